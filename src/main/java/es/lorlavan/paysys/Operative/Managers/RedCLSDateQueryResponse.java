package es.lorlavan.paysys.Operative.Managers;

import android.os.Parcel;
import android.os.Parcelable;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;
import es.lorlavan.paysys.Utils.RedCLSXmlParser;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Respuesta de una consulta de operaciones (por fecha o por rango de importes): una lista de operaciones,
 * una por cada resultadoConsulta/operacion de la respuesta y en el mismo orden, o el error del servidor.
 */
public class RedCLSDateQueryResponse extends RedCLSGenericOperativeResponse implements Parcelable {

    public static final Parcelable.Creator<RedCLSDateQueryResponse> CREATOR = new Parcelable
            .Creator<RedCLSDateQueryResponse>() {
        public RedCLSDateQueryResponse createFromParcel(Parcel in) {
            return new RedCLSDateQueryResponse(in);
        }

        public RedCLSDateQueryResponse[] newArray(int size) {
            return new RedCLSDateQueryResponse[size];
        }
    };

    /**
     * Operaciones devueltas por la consulta.
     */
    private List<RedCLSTransactionData> transactionDataList = new ArrayList<>();

    /**
     * Constructor vacio, para cuando la consulta no se ha podido hacer.
     */
    protected RedCLSDateQueryResponse() {
    }

    /**
     * Constructor que parsea el XML de respuesta del servidor.
     *
     * @param response Respuesta del servidor
     */
    protected RedCLSDateQueryResponse(String response) {
        super(response);
        parseResponse();
    }

    /**
     * Constructor usado al leer los datos de un Parcel.
     *
     * @param in Parcel de entrada
     */
    protected RedCLSDateQueryResponse(Parcel in) {
        super(in);
        in.readTypedList(transactionDataList, RedCLSTransactionData.CREATOR);
    }

    /**
     * Constructor para cuando se ha lanzado una RedCLSProcesoErroneoException.
     *
     * @param exception Excepcion lanzada
     */
    public RedCLSDateQueryResponse(RedCLSProcesoErroneoException exception) {
        super(exception);
    }

    /**
     * Recorre la respuesta: cada resultadoConsulta/operacion da un RedCLSTransactionData y Error/codigo y
     * Error/mensaje dan el estado y el mensaje de error.
     */
    private void parseResponse() {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(new ByteArrayInputStream(getResponse().getBytes()));
            Element elemento = doc.getDocumentElement();
            NodeList nodos = elemento.getChildNodes();

            for (int i = 0; i < nodos.getLength(); i++) {
                String nombre = "" + nodos.item(i).getNodeName();

                if (nombre.equalsIgnoreCase("resultadoConsulta")) {
                    NodeList nodosOperacion = nodos.item(i).getChildNodes();
                    for (int j = 0; j < nodosOperacion.getLength(); j++) {
                        if (nodosOperacion.item(j).getNodeName().equalsIgnoreCase("operacion")) {
                            transactionDataList.add(parseOperacion(nodosOperacion.item(j).getChildNodes()));
                            setStatus(0);
                            setMsgKO("Operación realizada correctamente");
                        }
                    }
                } else if (nombre.equalsIgnoreCase("Error")) {
                    NodeList errores = nodos.item(i).getChildNodes();
                    for (int j = 0; j < errores.getLength(); j++) {
                        Node error = errores.item(j);
                        if (error.getNodeName().equalsIgnoreCase("codigo")) {
                            setStatus(RedCLSErrorCodes.getErrorCodeFromName(RedCLSXmlParser.secureGetNodeValue(error)));
                        } else if (error.getNodeName().equalsIgnoreCase("mensaje")) {
                            setMsgKO(RedCLSXmlParser.secureGetNodeValue(error));
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(RedCLSDateQueryResponse.class.getName(), "Exception in parse response");
        }
    }

    /**
     * Lee los campos de una operacion con las mismas etiquetas que la consulta de boletas.
     */
    private RedCLSTransactionData parseOperacion(NodeList campos) {
        RedCLSTransactionData transData = new RedCLSTransactionData();
        for (int k = 0; k < campos.getLength(); k++) {
            Node no = campos.item(k);
            String nombre = no.getNodeName();

            if (nombre.equalsIgnoreCase("tipoOperacion") || nombre.equalsIgnoreCase("tipoPago")) {
                transData.setType(RedCLSXmlParser.secureGetNodeValue(no));
            } else if (nombre.equalsIgnoreCase("tarjetaClienteRecibo") || nombre.equalsIgnoreCase("tarjetaComercioRecibo")) {
                transData.setCardReceipt(RedCLSXmlParser.secureGetNodeValue(no));
            } else if (nombre.equalsIgnoreCase("caducidad")) {
                transData.setExpiryDate(RedCLSXmlParser.secureGetNodeValue(no));
            } else if (nombre.equalsIgnoreCase("moneda")) {
                transData.setCurrency(RedCLSXmlParser.secureGetNodeValue(no));
            } else if (nombre.equalsIgnoreCase("importe")) {
                transData.setAmount(RedCLSXmlParser.secureGetNodeValue(no));
            } else if (nombre.equalsIgnoreCase("terminal")) {
                transData.setTerminal(RedCLSXmlParser.secureGetNodeValue(no));
            } else if (nombre.equalsIgnoreCase("pedido")) {
                transData.setOrder(RedCLSXmlParser.secureGetNodeValue(no));
            } else if (nombre.equalsIgnoreCase("identificadorRTS")) {
                transData.setIdentifierRTS(RedCLSXmlParser.secureGetNodeValue(no));
            } else if (nombre.equalsIgnoreCase("factura")) {
                transData.setInvoice(RedCLSXmlParser.secureGetNodeValue(no));
            } else if (nombre.equalsIgnoreCase("fechaOperacion")) {
                transData.setOperationDate(RedCLSXmlParser.secureGetNodeValue(no));
            } else if (nombre.equalsIgnoreCase("estado")) {
                transData.setState(RedCLSXmlParser.secureGetNodeValue(no));
            } else if (nombre.equalsIgnoreCase("datosEMV")) {
                transData.setEmvData(RedCLSXmlParser.secureGetNodeValue(no));
            } else if (nombre.equalsIgnoreCase("resultado")) {
                transData.setResult(RedCLSXmlParser.secureGetNodeValue(no));
            } else if (nombre.equalsIgnoreCase("codigoRespuesta")) {
                transData.setResponseCode(RedCLSXmlParser.secureGetNodeValue(no));
            }
        }
        return transData;
    }

    /**
     * Operaciones devueltas por la consulta, en el orden de la respuesta (la primera es la mas reciente).
     *
     * @return Lista de operaciones, vacia si no hay ninguna o la consulta ha fallado
     */
    public List<RedCLSTransactionData> getTransactionDataList() {
        return transactionDataList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(transactionDataList);
    }
}
