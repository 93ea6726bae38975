package es.lorlavan.paysys.Operative.Managers;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Respuesta de la confirmación de una preautorización: la operación confirmada, o el código de error.
 * Se lee igual que la respuesta de una devolución; una respuesta vacía ("") queda con status 1008.
 */
public class RedCLSConfirmationResponse extends RedCLSRefundResponse implements Parcelable {

    public static final Parcelable.Creator<RedCLSConfirmationResponse> CREATOR = new Parcelable.Creator<RedCLSConfirmationResponse>() {
        public RedCLSConfirmationResponse createFromParcel(Parcel in) {
            return new RedCLSConfirmationResponse(in);
        }

        public RedCLSConfirmationResponse[] newArray(int size) {
            return new RedCLSConfirmationResponse[size];
        }
    };

    /**
     * @param response respuesta del servidor sin el sobre SOAP
     */
    protected RedCLSConfirmationResponse(String response) {
        super(response);
    }

    protected RedCLSConfirmationResponse(Parcel in) {
        super(in);
    }
}
