/*
 * Turns the server's reply text into a query result. The XML is parsed to its root element, the
 * first "operacion" element anywhere in the tree becomes a RedCLSTransactionData, and any
 * Error/codigo and Error/mensaje values then overwrite the inherited status and message. Any
 * parsing problem ends in status 1008 with a fixed message instead of an exception. The static
 * helpers parseDocument, readError and readOperation keep no state and are also called by the
 * refund and totals responses, so a change to them changes all three.
 */
package es.lorlavan.paysys.Operative.Managers;

import android.os.Parcel;
import android.os.Parcelable;

import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;
import es.lorlavan.paysys.Utils.RedCLSXmlParser;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Respuesta de la consulta de una operación por su identificador RTS: la operación encontrada, o el
 * código de error del servidor (Error/codigo, Error/mensaje).
 */
public class RedCLSRtsQueryResponse extends RedCLSGenericOperativeResponse implements Parcelable {

    public static final Parcelable.Creator<RedCLSRtsQueryResponse> CREATOR = new Parcelable.Creator<RedCLSRtsQueryResponse>() {
        public RedCLSRtsQueryResponse createFromParcel(Parcel in) {
            return new RedCLSRtsQueryResponse(in);
        }

        public RedCLSRtsQueryResponse[] newArray(int size) {
            return new RedCLSRtsQueryResponse[size];
        }
    };

    /**
     * Stays null when the reply has no "operacion" element, when parsing failed before one was
     * read, or when the no-argument constructor was used.
     */
    private RedCLSTransactionData transactionData = null;

    /**
     * Respuesta vacía, devuelta cuando la petición no se ha podido hacer (status -1).
     */
    protected RedCLSRtsQueryResponse() {
    }

    /**
     * @param response respuesta del servidor sin el sobre SOAP
     */
    protected RedCLSRtsQueryResponse(String response) {
        super(response);
        parseResponse();
    }

    protected RedCLSRtsQueryResponse(Parcel in) {
        super(in);
        // Read last, after the superclass fields, in the order writeToParcel writes them; reading
        // it earlier would shift every value.
        transactionData = in.readParcelable(RedCLSTransactionData.class.getClassLoader());
    }

    private void parseResponse() {
        try {
            Element raiz = parseDocument(getResponse());
            // getElementsByTagName searches all descendants in document order; only the first
            // match is read and further operations are ignored.
            NodeList operaciones = raiz.getElementsByTagName("operacion");
            if (operaciones.getLength() > 0) {
                transactionData = readOperation(operaciones.item(0));
            }
            // Runs whether or not an operation was found, so a reply can carry both data and an
            // error code; with no Error element the status stays as the superclass set it.
            readError(raiz, this);
        } catch (Exception e) {
            // Malformed XML lands here, and so does a null text from getResponse, which fails at
            // getBytes; an operation read before the failure stays in transactionData.
            Log.e(RedCLSRtsQueryResponse.class.getName(), "Exception in parse response");
            setStatus(1008);
            setMsgKO("Respuesta del servidor no válida");
        }
    }

    /**
     * Lee el documento de respuesta y devuelve su elemento raíz.
     */
    static Element parseDocument(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
    }

    /**
     * Si la respuesta trae Error/codigo y Error/mensaje, pasa su código y mensaje a la respuesta.
     */
    static void readError(Element raiz, RedCLSGenericOperativeResponse response) {
        NodeList errores = raiz.getElementsByTagName("Error");
        if (errores.getLength() == 0) {
            return;
        }
        // Only the first Error element counts, and its tag match above is case-sensitive while
        // child names ignore case; whitespace text nodes match neither name and are skipped, and a
        // repeated codigo leaves the later value.
        NodeList campos = errores.item(0).getChildNodes();
        for (int i = 0; i < campos.getLength(); i++) {
            Node campo = campos.item(i);
            if (campo.getNodeName().equalsIgnoreCase("codigo")) {
                // The code text is mapped to a numeric status by getErrorCodeFromName, not parsed
                // as a number.
                response.setStatus(RedCLSErrorCodes.getErrorCodeFromName(RedCLSXmlParser.secureGetNodeValue(campo)));
            } else if (campo.getNodeName().equalsIgnoreCase("mensaje")) {
                response.setMsgKO(RedCLSXmlParser.secureGetNodeValue(campo));
            }
        }
    }

    /**
     * Datos de una operación a partir de su nodo "operacion" (mismas etiquetas que la consulta de boletas).
     */
    static RedCLSTransactionData readOperation(Node operacion) {
        RedCLSTransactionData data = new RedCLSTransactionData();
        NodeList campos = operacion.getChildNodes();
        // Unknown names are skipped and a repeated name overwrites, so the last one in document
        // order wins; fields with no tag here, such as card or EMV data, stay null.
        for (int k = 0; k < campos.getLength(); k++) {
            Node no = campos.item(k);
            String nombre = no.getNodeName();
            String valor = RedCLSXmlParser.secureGetNodeValue(no);
            if (nombre.equalsIgnoreCase("tipoOperacion") || nombre.equalsIgnoreCase("tipoPago")) {
                // Both tipoOperacion and tipoPago fill the same field; if both appear, whichever
                // comes later wins.
                data.setType(valor);
            } else if (nombre.equalsIgnoreCase("moneda")) {
                data.setCurrency(valor);
            } else if (nombre.equalsIgnoreCase("importe")) {
                data.setAmount(valor);
            } else if (nombre.equalsIgnoreCase("terminal")) {
                data.setTerminal(valor);
            } else if (nombre.equalsIgnoreCase("pedido")) {
                data.setOrder(valor);
            } else if (nombre.equalsIgnoreCase("identificadorRTS")) {
                data.setIdentifierRTS(valor);
            } else if (nombre.equalsIgnoreCase("factura")) {
                data.setInvoice(valor);
            } else if (nombre.equalsIgnoreCase("fechaOperacion")) {
                data.setOperationDate(valor);
            } else if (nombre.equalsIgnoreCase("estado")) {
                data.setState(valor);
            } else if (nombre.equalsIgnoreCase("resultado")) {
                data.setResult(valor);
            } else if (nombre.equalsIgnoreCase("codigoRespuesta")) {
                data.setResponseCode(valor);
            }
        }
        // A new object is built on each call, with every value kept as unparsed text.
        return data;
    }

    /**
     * Operación consultada; null si no se encontró o la petición falló.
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
