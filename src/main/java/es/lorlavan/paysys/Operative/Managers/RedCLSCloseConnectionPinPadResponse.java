package es.lorlavan.paysys.Operative.Managers;

import android.os.Parcel;
import android.os.Parcelable;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;

/**
 * Respuesta del cierre de conexiones con el PinPad. Solo lleva el estado del cierre.
 */
public class RedCLSCloseConnectionPinPadResponse extends RedCLSGenericOperativeResponse implements Parcelable {

    /**
     * Constructor usado para una respuesta cuyo status no sea OK.
     *
     * @param e Excepción lanzada por el error
     */
    protected RedCLSCloseConnectionPinPadResponse(RedCLSProcesoErroneoException e) {
        super(e);
    }

    /**
     * Constructor usado cuando el cierre se ha realizado.
     *
     * @param response Respuesta del cierre
     */
    protected RedCLSCloseConnectionPinPadResponse(String response) {
        super(response);
    }

    /**
     * Método usado para reconstruir el objeto a partir de un parcelable
     *
     * @param in Datos
     */
    protected RedCLSCloseConnectionPinPadResponse(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<RedCLSCloseConnectionPinPadResponse> CREATOR =
            new Parcelable.Creator<RedCLSCloseConnectionPinPadResponse>() {

        @Override
        public RedCLSCloseConnectionPinPadResponse createFromParcel(Parcel source) {
            return new RedCLSCloseConnectionPinPadResponse(source);
        }

        @Override
        public RedCLSCloseConnectionPinPadResponse[] newArray(int size) {
            return new RedCLSCloseConnectionPinPadResponse[size];
        }
    };
}
