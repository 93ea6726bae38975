/*
 * Connects to a pin pad over Android USB host and exchanges framed messages with it through bulk
 * transfers. connectWithDevice picks an attached device and asks for permission when needed.
 * openUsbInterface claims the first interface with bulk in and out endpoints and stores the
 * connection and endpoints that every send and read then uses. Permission arrives later in
 * permissionReceiver, which runs on a handler thread made for each request and then quits it,
 * while detachReceiver closes the connection when the device is unplugged. Outcomes reach the
 * caller through pinPadInterface callbacks, not return values.
 */
package es.lorlavan.paysys.ConnectionPinPad;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Operative.DTO.RedCLSConfigurationPinPadData;
import es.lorlavan.paysys.Operative.RedCLSPinPadInterface;
import es.lorlavan.paysys.PUP.RedCLSPupGenerationManager;
import es.lorlavan.paysys.PUP.RedCLSPupProcessingManager;
import es.lorlavan.paysys.PUP.RedCLSPupUtils;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;
import es.lorlavan.paysys.Utils.TpvLibUtils;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCUtils;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.TimeoutException;

import lombok.SneakyThrows;

@SuppressLint("NewApi")
public class RedCLSConnectionPinPadUsb implements RedCLSConnectionPinPad {

	/**
	 * Set by openUsbInterface and cleared by closeConnection; null means no device is open, and
	 * each send and read checks it before transferring.
	 */
	private UsbDeviceConnection usbConnection = null;
	/**
	 * Bulk IN and OUT endpoints of the claimed interface; reads use readEndpoint and writes use
	 * writeEndpoint.
	 */
	private UsbEndpoint readEndpoint = null;
	private UsbEndpoint writeEndpoint = null;
	private RedCLSPinPadInterface pinPadInterface;
	private BroadcastReceiver permissionReceiver = null;
	private BroadcastReceiver detachReceiver = null;
	/**
	 * Supplies the transfer timeout and the pin pad buffer size that decides when a message is
	 * split.
	 */
	private RedCLSConfigurationPinPadData configuration;
	
	/**
	 * Neither receiver is registered here; requestUsbPermission registers permissionReceiver, and
	 * openUsbInterface registers detachReceiver once an interface is claimed.
	 */
	public RedCLSConnectionPinPadUsb(RedCLSPinPadInterface pinPadInterface, final RedCLSConfigurationPinPadData configuration) {
		
		this.pinPadInterface = pinPadInterface;
		this.configuration = configuration;
		
		permissionReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				
				String action = intent.getAction();
				// Ignores any action other than the one requestUsbPermission broadcasts through
				// its PendingIntent.
				if (!"com.android.paysys.USB_PERMISSION".equals(action)) {
					return;
				}
				
				// Locks the receiver object itself, not the connection object.
				synchronized (this) {
					Log.d("mPOSLOG_permissionUsbReceiver", "Permiso autorizado para la comunicación USB");
					UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					
					// On a grant the interface is opened and exactly one of the two callbacks
					// reports the outcome; a grant with no device in the intent gives no callback.
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						
						if (device != null) {
							UsbManager usbManager = (UsbManager) RedCLSConnectionPinPadUsb.this.pinPadInterface.getContext().getSystemService(Context.USB_SERVICE);

							boolean success = openUsbInterface(usbManager, device);
							
							if (success && usbConnection != null) {
								usbConnection.close();
							}
							if (isDeviceConnected()) {

								Log.d("mPOSLOG_isDeviceConnected()", "conexion pinpad realizada");
								RedCLSConnectionPinPadUsb.this.pinPadInterface.conexionPinPadRealizada();

							} else {
								Log.d("mPOSLOG_isDeviceConnected()", "pinpadNoEncontrado");
								RedCLSConnectionPinPadUsb.this.pinPadInterface.pinPadNoEncontrado();
							}
						}
					} else {
						try {
							// Checks the device's text form against a fixed pattern before logging
							// it; a failed check or a null device lands in the catch and is only
							// logged.
							TpvLibUtils.validate(device.toString(), "UsbDevice\\[mName=(\\S)*,mVendorID=(\\S)*,mProductID=(\\S)*,mClass=(\\S)*,mSubclass=(\\S)*,mProtocol=(\\S)*,mManufacturerName=(\\S)*,mProductName=(\\S)*,mVersion=(\\S)*,mSerialNumber=(\\S)*,mConfigurations=\\[([^\\t\\x0B\\f\\r\\]])*]{1}");
							Log.d("mPOSLOG_TpvLibUtils.validate", "Permiso denegado para la comunicación USB" + device);
						} catch (Exception e) {
							Log.d("mPOSLOG_TpvLibUtils.validate", "No se ha podido validar el dispositivo");
						}
					}
					
					// Runs for grant and denial alike: the receiver is unregistered, and since it
					// was registered with a handler on the thread made by requestUsbPermission,
					// this quits that thread's looper so the thread can end.
					RedCLSConnectionPinPadUsb.this.pinPadInterface.getContext().unregisterReceiver(permissionReceiver);
					Looper.myLooper().quitSafely();
				}

			}
			
		};
		
		detachReceiver = new BroadcastReceiver() {

			public void onReceive(Context context, Intent intent) {
				// Registered only by registerDetachReceiver, after an interface has been claimed.
				UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				try {
					TpvLibUtils.validate(device.toString(), "UsbDevice\\[mName=(\\S)*,mVendorID=(\\S)*,mProductID=(\\S)*,mClass=(\\S)*,mSubclass=(\\S)*,mProtocol=(\\S)*,mManufacturerName=(\\S)*,mProductName=(\\S)*,mVersion=(\\S)*,mSerialNumber=(\\S)*,mConfigurations=\\[([^\\t\\x0B\\f\\r\\]])*]{1}");
				} catch (Exception e) {
					Log.w("RedCLSConnectionPinPadUsb","No se ha podido validar el dispositivo");
				}
				String action = intent.getAction();
				if (!UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
					return;
				}

				synchronized (this) {
					if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
						Log.i("RedCLSConnectionPinPadUsb", "Device disconnected");
						// closeConnection closes the device and also tries to unregister
						// permissionReceiver; this receiver then unregisters itself, so a later
						// claim registers it afresh.
						RedCLSConnectionPinPadUsb.this.closeConnection();
						RedCLSConnectionPinPadUsb.this.pinPadInterface.getContext().unregisterReceiver(detachReceiver);
					}
				}
			}

		};

	}
	
	// Returns false when an interface with bulk in/out endpoints was opened and claimed, true otherwise.
	@SuppressLint("NewApi")
	private boolean openUsbInterface(UsbManager myUsbManager, UsbDevice mUsbDevice)  {
		UsbInterface usbInterface;
		// Any earlier connection is closed first, so each call starts with no open device.
		if (usbConnection != null) {
			usbConnection.close();
		}
		usbConnection = null;
	
		for (int i = 0; i < mUsbDevice.getInterfaceCount(); i++) {
			usbInterface = mUsbDevice.getInterface(i);
			// Endpoints are reset per interface so an IN from one interface is never paired with
			// an OUT from another; with several bulk endpoints of one direction, the last one
			// found wins.
			readEndpoint = null;
			writeEndpoint = null;
			Log.d("mPOSLOG_detectUsbEndPointFromPinPad","busqueda de dispositivo, interfaz: "+usbInterface.getInterfaceClass());
			for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
				if (usbInterface.getEndpoint(j).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
					if (usbInterface.getEndpoint(j).getDirection() == UsbConstants.USB_DIR_OUT) {
						writeEndpoint = usbInterface.getEndpoint(j);
					} else if (usbInterface.getEndpoint(j).getDirection() == UsbConstants.USB_DIR_IN) {
						readEndpoint = usbInterface.getEndpoint(j);
					}
				}
			}
	
			// Only the first interface with both endpoints is tried; if opening or claiming it
			// fails, later interfaces are not examined.
			if (readEndpoint != null && writeEndpoint != null) {
				usbConnection = myUsbManager.openDevice(mUsbDevice);
	
				// claimInterface with force true detaches a kernel driver bound to the interface
				// when needed.
				if (usbConnection != null && usbConnection.claimInterface(usbInterface, true)) {
					registerDetachReceiver();
					return false;
				}
				if (usbConnection == null) {
					Log.d("mPOSLOG_connectioNull", "No se ha podido abrir el dispositivo a pesar de tener epIn y epOut");
				} else {
					Log.d("mPOSLOG_claimInterface", "No se ha podido realizar el acceso exclusivo al dispositivo");
					usbConnection.close();
					usbConnection = null;
				}
				return true;
			}
		}
		// Reached when no interface has both bulk endpoints; usbConnection stays null.
		return true;
	}

	private void registerDetachReceiver() {
		Context context = pinPadInterface.getContext();
		try {
			// Unregistering first keeps the receiver from being registered twice when a device is
			// opened again; IllegalArgumentException means it was not registered.
			context.unregisterReceiver(detachReceiver);
		} catch (IllegalArgumentException e) {
			// Not registered yet.
		}
		context.registerReceiver(detachReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
	}

	@Override
	public boolean isUsbConnected() {
		UsbManager myUsbManager = (UsbManager)pinPadInterface.getContext().getSystemService(Context.USB_SERVICE);
		UsbDevice device_temp = null;

		// Returns false only when no device is attached or a permitted CDC device cannot be
		// opened; no CDC device and no permission both return true.
		HashMap<String, UsbDevice> usbDevices = myUsbManager.getDeviceList();
		Log.d("mPOSLOG_isUsbConnected","num ispositivos conectados: "+usbDevices.size());
		if (usbDevices.size()<1)
			return false;
		else {
			Iterator<UsbDevice> it = usbDevices.values().iterator();

			// Stops at the first CDC device; when none matches, device_temp is left at the last
			// device seen, and the check below sends that case to the true branch.
			while (it.hasNext()) {
				device_temp = it.next();

				Log.d("mPOSLOG_dispositivo detectado", nameDeviceConnected() + " - " + device_temp.getDeviceClass());
				if (device_temp.getDeviceClass() == UsbConstants.USB_CLASS_COMM) {
					Log.d("mPOSLOG_dispositivo tipoUSB", nameDeviceConnected() + "");
					break;
				}
			}

			if (device_temp != null && device_temp.getDeviceClass() == UsbConstants.USB_CLASS_COMM) {
				if (myUsbManager.hasPermission(device_temp)) {
					// Opening here replaces any current connection and registers the detach
					// receiver on success.
					return !openUsbInterface(myUsbManager, device_temp);
				} else
					return true;
			} else
				return true;
		}
	}

	@Override
	public void connectWithDevice() {

		try {
			
			UsbManager myUsbManager = (UsbManager) pinPadInterface.getContext().getSystemService(Context.USB_SERVICE);
			HashMap<String, UsbDevice> usbDevices = myUsbManager.getDeviceList();
			UsbDevice device_temp = null;
			Log.d("mPOSLOG_connectWithDevice","num dispositivos disponibles: "+usbDevices.size());
			if (usbDevices.size()<1) {
				Log.d("mPOSLOG_pinpadNoEncontrado", "No PinPad detected for connection");
				pinPadInterface.pinPadNoEncontrado();
				return;
			}
			else {

				Iterator<UsbDevice> it = usbDevices.values().iterator();
				boolean encontrado = false;
				while (it.hasNext()) {
					device_temp = it.next();
					// Takes the first CDC device, or a per-interface device with vendor id 0x11ca.
					// When none matches, pinPadNoEncontrado is reported.
					if (device_temp.getDeviceClass() == UsbConstants.USB_CLASS_COMM ||
							(device_temp.getDeviceClass() == UsbConstants.USB_CLASS_PER_INTERFACE && device_temp.getVendorId() == 0x11ca)) {
							Log.d("mPOSLOG_dispositivoCfwriteToFileonnect", nameDeviceConnected() + " - " + device_temp.getDeviceClass());
						encontrado = true;
						break;
					}
				}

				if (!encontrado) {
					Log.d("mPOSLOG_pinpadNoEncontrado", "No PinPad detected for connection");
					pinPadInterface.pinPadNoEncontrado();
					return;
				}

				// With permission the device is opened at once; otherwise requestUsbPermission
				// takes over and the outcome arrives later through the receiver.
				if (myUsbManager.hasPermission(device_temp)) {
					if (device_temp != null && device_temp.getDeviceClass() == UsbConstants.USB_CLASS_COMM) {
						finishConnection(myUsbManager, device_temp);
					} else if (device_temp != null && device_temp.getDeviceClass() == UsbConstants.USB_CLASS_PER_INTERFACE) {
						// finishConnection runs once for each CDC interface, reopening the device
						// and repeating the callback per match; a device with no such interface
						// gets no callback.
						for (int i = 0; i < device_temp.getInterfaceCount(); i++) {
							int usbType = device_temp.getInterface(i).getInterfaceClass();
							if (usbType == UsbConstants.USB_CLASS_COMM) {
								finishConnection(myUsbManager, device_temp);
							}
						}
					} else {
						pinPadInterface.pinPadNoEncontrado();
					}
				} else {
					requestUsbPermission(myUsbManager, device_temp);
				}

			}
		}catch(NoClassDefFoundError e)
		{
			// Thrown when the USB host classes cannot be loaded; it is only logged and no callback
			// is made.
			Log.d("mPOSLOG_CannotConnectUSB","ENABLE BLUETOOTH");
		}
	}

	/**
	 * Reports through conexionPinPadRealizada or pinPadNoEncontrado, judged by isDeviceConnected
	 * rather than by what openUsbInterface returns.
	 */
	private void finishConnection(UsbManager myUsbManager, UsbDevice device_temp){
		boolean success = openUsbInterface(myUsbManager, device_temp);

		if (success && usbConnection != null) {
			usbConnection.close();
		}

		if (isDeviceConnected()) {
			Log.d("mPOSLOG_connectWithUsbDevice",device_temp.getDeviceId()+" : conexionPinPadRealizada");
			pinPadInterface.conexionPinPadRealizada();
		} else {
			Log.d("mPOSLOG_connectWithUsbDevice", device_temp.getDeviceId() + " : pinPadNoEncontrado");
			pinPadInterface.pinPadNoEncontrado();
		}
	}

	private void requestUsbPermission(UsbManager myUsbManager, UsbDevice device_temp) {

		Log.d("RedCLSConnectionPinPadUsb", "NO Permission");
		IntentFilter filter = new IntentFilter();

		filter.addAction("com.android.paysys.USB_PERMISSION");

		// A dedicated looper thread receives the permission broadcast; permissionReceiver quits it
		// once the broadcast is handled.
		HandlerThread thread = new HandlerThread("Handler");
		thread.start();


		Looper looper = thread.getLooper();
		Handler handler = new Handler(looper);

		// Only broadcasts from senders holding the named permission are delivered to the receiver.
		pinPadInterface.getContext().registerReceiver(this.permissionReceiver, filter, "permission.ALLOW_BROADCAST", handler);

		myUsbManager.requestPermission(device_temp, PendingIntent.getBroadcast(pinPadInterface.getContext(), 0, new Intent("com.android.paysys.USB_PERMISSION"),0));

		// After one second permission is checked again; if it is already granted,
		// connectWithDevice repeats the search and takes the permitted branch, while the receiver
		// can still react to the same grant.
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			Log.w("InterruptedException",e.getMessage()+"");

		}
		if (myUsbManager.hasPermission(device_temp)) {

			connectWithDevice();
		}
	}
	
	@Override
	public int closeConnection() {
		
		// Returns 0 only when a connection was open and permissionReceiver was still registered;
		// the connection is closed even when -1 comes back because that receiver was already
		// unregistered.
		if ( usbConnection != null) {
			usbConnection.close();
			usbConnection = null;
			try {
				pinPadInterface.getContext().unregisterReceiver(permissionReceiver);
				return 0;
			} catch (IllegalArgumentException ex) {

				return -1;
			}
		}else {
			return -1;
		}
	}


	/**
	 * SneakyThrows lets the error-code exceptions and TimeoutException leave without being
	 * declared.
	 */
	@SneakyThrows
	@Override
	public byte[] readStreamTimeOut() {

		// Each read allocates a 9999-byte buffer and returns it whole; bytes beyond those received
		// stay zero.
		byte [] mbuffer = new byte[9999];
		if (usbConnection == null) {
			throw RedCLSErrorCodes.getExceptionFromCode(1009, "Device not connected");
		}
		// bulkTransfer returns -1 on failure or once getTimeOutUser milliseconds pass; both are
		// reported as a timeout.
		if (usbConnection.bulkTransfer(readEndpoint, mbuffer, mbuffer.length, configuration.getTimeOutUser())==-1) {
			throw new TimeoutException("readStreamTimeOut: TimeOut ("+configuration.getTimeOutUser()+")ms en la lectura vencido.");
		}
		RedCLSPupUtils.recuperaStringPosiciones(mbuffer, 0, 5);
		
		return mbuffer; 
	}

	/**
	 * Sends the hex message entrada in blocks of the connection's buffer size, framed as the WiFi and
	 * Bluetooth links frame them, each by its own bulk transfer; every block but the last must be
	 * confirmed before the next one is sent.
	 */
	@SneakyThrows
	@Override
	public void sendMessageFractionated(RedCLSConnectionPinPad conected, String entrada, int limiteBytes) {

		int bufferSize = conected.getConfigurationPinPad().getSizeBufferPinPad();
		// The block count uses limiteBytes minus 16 and the slice length uses the buffer size
		// minus 16; with both at 56, a 100-char entrada gives ceil(100 / 40) = 3 blocks of 40, 40
		// and 20.
		int numBloques = (int) Math.ceil((double) entrada.length() / (limiteBytes - 16));

		for (int i = 0; i < numBloques; i++) {
			String datoEnviar = entrada.length() > bufferSize - 16 ? entrada.substring(0, bufferSize - 16) : entrada;
			entrada = entrada.substring(datoEnviar.length());
			// The final block ends with DlEx and every earlier one with DlEb, marking whether it
			// is the last.
			String contenidoTrama = RedCLSiTPVPCUtils.hexToString(RedCLSiTPVPCUtils.duplicateDLEChar(datoEnviar))
					+ ((i == numBloques - 1) ? RedCLSPupUtils.DlEx() : RedCLSPupUtils.DlEb());
			int crc16 = RedCLSPupUtils.CRC16Telecarga(contenidoTrama.toCharArray());
			// The CRC covers the content and end marker and is appended high byte first;
			// ISO-8859-1 maps each char up to 255 to a single byte.
			byte[] trama = (RedCLSPupUtils.DlSx() + contenidoTrama + (char) ((crc16 >> 8) & 0xff) + (char) (crc16 & 0xff))
					.getBytes(StandardCharsets.ISO_8859_1);

			if (usbConnection == null) {
				throw RedCLSErrorCodes.getExceptionFromCode(1009, "Device not connected");
			}
			if (usbConnection.bulkTransfer(writeEndpoint, trama, trama.length, configuration.getTimeOutUser()) < 0) {
				throw RedCLSErrorCodes.getExceptionFromCode(1009, "Problem writing msg in destination device");
			}
			try {
				// No confirmation is awaited after the last block; a timeout while waiting is
				// rethrown as code 1009.
				if (i < numBloques - 1 && !readConfirmation()) {
					throw RedCLSErrorCodes.getExceptionFromCode(1009, "RedCLSConectionPinPad: Se ha recibo una confirmación negativa al envio de un bloque que forma parte de un mensaje.");
				}
			} catch (TimeoutException e) {
				throw RedCLSErrorCodes.getExceptionFromCode(1009, e.getMessage());
			}
		}
	}


	@SneakyThrows
	@Override
	public void sendMessage(byte [] msg) {

		String header = RedCLSPupUtils.recuperaStringPosiciones(msg, 0, 5);

		Log.i("RedCLSConectionPinPad", "Enviando...");

		// Messages longer than the buffer go as several pieces, each confirmed before the next;
		// shorter ones go in a single transfer.
		if (msg.length > configuration.getSizeBufferPinPad()) {

			if (usbConnection == null) {
				throw RedCLSErrorCodes.getExceptionFromCode(1009, "Device not connected");
			}
			boolean confirmacion = false;
			int nroMsg = 1;
			// The headers are stripped and each piece is passed to finalizacionMSGSinCabecera,
			// with true for intermediate pieces and false for the last.
			byte[] finalMsg = RedCLSPupUtils.recuperaMsgSinCabeceras(msg).getBytes();

			// Keeps cutting while the rest plus headers and CRC would overflow the buffer; the cut
			// point comes from corteSinPartirCaracter given the room left after them.
			while (finalMsg.length + RedCLSPupUtils.longitudCabecerasYCrc() > configuration.getSizeBufferPinPad()) {
			
				int corte = RedCLSPupUtils.corteSinPartirCaracter(finalMsg,
						configuration.getSizeBufferPinPad() - RedCLSPupUtils.longitudCabecerasYCrc());
				byte[] mensajeEnviar = new byte[corte];
				System.arraycopy(finalMsg, 0, mensajeEnviar, 0, mensajeEnviar.length);
			
				byte[] msgAux = RedCLSPupGenerationManager.finalizacionMSGSinCabecera(new String(mensajeEnviar), true);

				Integer transfer = usbConnection.bulkTransfer(writeEndpoint, msgAux, msgAux.length, configuration.getTimeOutUser());
				
				if (transfer < 0) {
					throw new RedCLSProcesoErroneoException("Problem writing msg in destination device", 1009);
				}
				
				// nroMsg starts at 1 for the final piece and counts each intermediate one, so two
				// loop passes log 3 pieces.
				++nroMsg;
			
				byte[] msgRestante = new byte[finalMsg.length - corte];
				System.arraycopy(finalMsg, corte, msgRestante, 0, msgRestante.length);
			
				try {
					// A negative confirmation or a timeout aborts the send with code 1009, and the
					// remaining bytes are not sent.
					confirmacion = readConfirmation();
				
					if (confirmacion) {
						Log.i("RedCLSConectionPinPad", "confirmacion = true");
					} else {
						Log.i("RedCLSConectionPinPad", "Confirmacion negativa");
						throw new RedCLSProcesoErroneoException("RedCLSConectionPinPad: Se ha recibo una confirmación negativa al envio de un bloque que forma parte de un mensaje.",
								1009);
					}
				} catch (TimeoutException e) {
					Log.e("RedCLSConectionPinPad", "TimeOutException waiting for a confirmation block");
					throw new RedCLSProcesoErroneoException(e,e.getMessage(), 1009);
				}
				
				finalMsg = msgRestante;
				
			}

			byte[] mensajeFinal = RedCLSPupGenerationManager.finalizacionMSGSinCabecera(new String(finalMsg), false);
			
			Integer resultadoEnvioBulkTransfer = usbConnection.bulkTransfer(writeEndpoint, mensajeFinal, mensajeFinal.length, configuration.getTimeOutUser());
			
			if (resultadoEnvioBulkTransfer < 0) {
				throw new RedCLSProcesoErroneoException("Problem writing msg in destination device", 1009);
			}
			
			Log.d("mPOSLOG_redCLSConectionPinPad", "Envio:" + header + " divido en " + nroMsg + " trozos.");

		} else {
			if (usbConnection != null) {
				int resultadoEnvioBulkTransfer = usbConnection.bulkTransfer(writeEndpoint, msg, msg.length, configuration.getTimeOutUser());
				if (resultadoEnvioBulkTransfer < 0) {
					throw RedCLSErrorCodes.getExceptionFromCode(1009, "Problem writing msg in destination device");
				}
			} else {
				throw RedCLSErrorCodes.getExceptionFromCode(1009, "Device not connected");
			}
		}

	}

	/**
	 * Reads one buffer and hands it with the configuration to responseProcess for the returned
	 * string; a read timeout leaves through SneakyThrows in readStreamTimeOut.
	 */
	public String waitResponseInString() throws RedCLSProcesoErroneoException {

		byte[] buffer = readStreamTimeOut(); 
		
		RedCLSPupUtils.recuperaStringPosiciones(buffer, 0, 5);
		
		return RedCLSPupProcessingManager.responseProcess(configuration, buffer);
	}

	
	/**
	 * Used between message pieces; a TimeoutException goes to the caller, which turns it into code
	 * 1009.
	 */
	private boolean readConfirmation() throws RedCLSProcesoErroneoException, TimeoutException {

		byte[] mensaje = readStreamTimeOut();

		RedCLSPupUtils.recuperaStringPosiciones(mensaje, 0, 5);
		
		return RedCLSPupProcessingManager.isConfirmation(mensaje);
		
	}
	
	@Override
	public boolean isDeviceConnected() {
	
		 // A connection whose file descriptor is -1 counts as not connected.
		 if (usbConnection != null) {
			 if (usbConnection.getFileDescriptor() == -1) { 
				 return false; 
			 } else { 
				 return true; 
			 }
		 }else {
			 return false;
		 }
	}

	/**
	 * Gives the configured name, not one read from the device, and null while disconnected.
	 */
	public String nameDeviceConnected() {
		if(isDeviceConnected())
			return configuration.getName();
		else
			return null;

	}
	
	@Override
	public RedCLSConfigurationPinPadData getConfigurationPinPad() {
		return configuration;
	}

	/**
	 * Does nothing on this link.
	 */
	@Override
	public void cleanQueue() {
		
	}

}
