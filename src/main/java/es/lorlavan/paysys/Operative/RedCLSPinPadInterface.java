package es.lorlavan.paysys.Operative;

import android.content.Context;

import es.lorlavan.paysys.Operative.Managers.RedCLSDccSelectionData;
import es.lorlavan.paysys.Operative.Managers.RedCLSDeferPaymentData;

/**
 * Interfaz que implementa la aplicacion para recibir los avisos del PinPad y resolver las
 * selecciones que requiere la operativa (divisa DCC, pago aplazado).
 */
public interface RedCLSPinPadInterface {

	Context getContext();

	void conexionPinPadRealizada();

	void pinPadNoEncontrado();

	/** Devuelve el codigo de la divisa elegida, o null si no se elige ninguna. */
	String seleccionMonedaPagoDCC(RedCLSDccSelectionData dccSelectionData);

	/** Devuelve el codigo de la opcion de pago aplazado elegida. */
	String selectionDeferPayment(RedCLSDeferPaymentData deferPaymentData);
}
