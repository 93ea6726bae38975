/*
 * Declares what a pin pad link offers: opening and closing the connection, sending whole or
 * block-split messages, reading with a timeout and exposing its configuration. The USB class
 * implements it and reports connection outcomes through callbacks.
 */
package es.lorlavan.paysys.ConnectionPinPad;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Operative.DTO.RedCLSConfigurationPinPadData;

import java.util.concurrent.TimeoutException;

public interface RedCLSConnectionPinPad {
	
	public void connectWithDevice();
	public int closeConnection();
	public byte[] readStreamTimeOut() throws RedCLSProcesoErroneoException, TimeoutException;
	public void sendMessage(byte [] msg) throws RedCLSProcesoErroneoException;

	public void sendMessageFractionated(RedCLSConnectionPinPad conected, String entrada, int limiteBytes) throws RedCLSProcesoErroneoException;
	public boolean isDeviceConnected();

	public RedCLSConfigurationPinPadData getConfigurationPinPad();
	public void cleanQueue();

	boolean isUsbConnected();
}
