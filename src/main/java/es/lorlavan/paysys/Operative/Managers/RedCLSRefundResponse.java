package es.lorlavan.paysys.Operative.Managers;

import android.os.Parcel;
import android.os.Parcelable;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Utils.Log;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Respuesta de una comunicación contable (devolución): la operación que ha generado el servidor, o el
 * código de error con el que la ha rechazado.
 */
public class RedCLSRefundResponse extends RedCLSGenericOperativeResponse implements Parcelable {

    public static final Parcelable.Creator<RedCLSRefundResponse> CREATOR = new Parcelable.Creator<RedCLSRefundResponse>() {
        public RedCLSRefundResponse createFromParcel(Parcel in) {
            return new RedCLSRefundResponse(in);
        }

        public RedCLSRefundResponse[] newArray(int size) {
            return new RedCLSRefundResponse[size];
        }
    };

    private RedCLSTransactionData transactionData = null;

    protected RedCLSRefundResponse() {
    }

    /**
     * @param response respuesta del servidor sin el sobre SOAP
     */
    protected RedCLSRefundResponse(String response) {
        super(response);
        parseResponse();
    }

    protected RedCLSRefundResponse(RedCLSProcesoErroneoException e) {
        super(e);
    }

    protected RedCLSRefundResponse(Parcel in) {
        super(in);
        transactionData = in.readParcelable(RedCLSTransactionData.class.getClassLoader());
    }

    private void parseResponse() {
        try {
            Element raiz = RedCLSRtsQueryResponse.parseDocument(getResponse());
            NodeList operaciones = raiz.getElementsByTagName("operacion");
            if (operaciones.getLength() > 0) {
                transactionData = RedCLSRtsQueryResponse.readOperation(operaciones.item(0));
            }
            RedCLSRtsQueryResponse.readError(raiz, this);
        } catch (Exception e) {
            Log.e(getClass().getName(), "Exception in parse response");
            setStatus(1008);
            setMsgKO("Respuesta del servidor no válida");
        }
    }

    /**
     * Operación generada por el servidor (identificador RTS, importe, resultado...); null si ha fallado.
     */
    public RedCLSTransactionData getTransactionData() {
        return transactionData;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(transactionData, flags);
    }
}
