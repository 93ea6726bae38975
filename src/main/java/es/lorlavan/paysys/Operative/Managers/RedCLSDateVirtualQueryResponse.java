package es.lorlavan.paysys.Operative.Managers;

import android.os.Parcel;
import android.os.Parcelable;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;
import es.lorlavan.paysys.Utils.RedCLSXmlParser;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Respuesta de la consulta de operaciones del TPV virtual entre dos fechas: CODIGO (0 correcto) y un
 * elemento OPERACION por operación, con las mismas etiquetas Ds_ que la respuesta de un pago virtual.
 */
public class RedCLSDateVirtualQueryResponse extends RedCLSGenericOperativeResponse implements Parcelable {

    public static final Parcelable.Creator<RedCLSDateVirtualQueryResponse> CREATOR = new Parcelable.Creator<RedCLSDateVirtualQueryResponse>() {
        public RedCLSDateVirtualQueryResponse createFromParcel(Parcel in) {
            return new RedCLSDateVirtualQueryResponse(in);
        }

        public RedCLSDateVirtualQueryResponse[] newArray(int size) {
            return new RedCLSDateVirtualQueryResponse[size];
        }
    };

    private List<RedCLSVirtualTransactionData> transactionDataList = new ArrayList<>();

    protected RedCLSDateVirtualQueryResponse() {
    }

    /**
     * @param response respuesta del servidor
     */
    protected RedCLSDateVirtualQueryResponse(String response) {
        super(response);
        parseResponse();
    }

    protected RedCLSDateVirtualQueryResponse(RedCLSProcesoErroneoException e) {
        super(e);
    }

    protected RedCLSDateVirtualQueryResponse(Parcel in) {
        super(in);
        in.readTypedList(transactionDataList, RedCLSVirtualTransactionData.CREATOR);
    }

    private void parseResponse() {
        try {
            Element raiz = RedCLSRtsQueryResponse.parseDocument(getResponse());
            NodeList hijos = raiz.getChildNodes();
            for (int i = 0; i < hijos.getLength(); i++) {
                Node hijo = hijos.item(i);
                if (hijo.getNodeName().equalsIgnoreCase("CODIGO")) {
                    String codigo = RedCLSXmlParser.secureGetNodeValue(hijo);
                    if (!"0".equals(codigo)) {
                        setStatus(RedCLSErrorCodes.getErrorCodeFromName(codigo));
                        setMsgKO(codigo);
                    }
                } else if (hijo.getNodeName().equalsIgnoreCase("OPERACION")) {
                    transactionDataList.add(readOperation(hijo));
                }
            }
        } catch (Exception e) {
            Log.e(RedCLSDateVirtualQueryResponse.class.getName(), "Exception in parse response");
            setStatus(1008);
            setMsgKO("Respuesta del servidor no válida");
        }
    }

    private static RedCLSVirtualTransactionData readOperation(Node operacion) {
        RedCLSVirtualTransactionData data = new RedCLSVirtualTransactionData();
        NodeList campos = operacion.getChildNodes();
        for (int j = 0; j < campos.getLength(); j++) {
            Node campo = campos.item(j);
            String nombre = campo.getNodeName();
            String valor = RedCLSXmlParser.secureGetNodeValue(campo);
            if (nombre.equalsIgnoreCase("Ds_Amount")) {
                data.setAmount(Double.valueOf(valor) / 100);
            } else if (nombre.equalsIgnoreCase("Ds_Currency")) {
                data.setCurrency(valor);
            } else if (nombre.equalsIgnoreCase("Ds_Order")) {
                data.setOrder(valor);
            } else if (nombre.equalsIgnoreCase("Ds_MerchantCode")) {
                data.setMerchant(valor);
            } else if (nombre.equalsIgnoreCase("Ds_Terminal")) {
                data.setTerminal(valor);
            } else if (nombre.equalsIgnoreCase("Ds_Response")) {
                data.setDsResponse(valor);
            } else if (nombre.equalsIgnoreCase("Ds_AuthorisationCode")) {
                data.setAuthorizationCode(valor);
            } else if (nombre.equalsIgnoreCase("Ds_TransactionType")) {
                data.setType(valor);
            }
        }
        return data;
    }

    /**
     * Operaciones encontradas, la más reciente primero (vacía si no hay ninguna o la petición falló).
     */
    public List<RedCLSVirtualTransactionData> getTransactionDataList() {
        return transactionDataList;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(transactionDataList);
    }
}
