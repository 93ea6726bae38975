/*
 * Parses an XML query reply from the server into a RedCLSTransactionData and a merchant id, and
 * carries both across Android Parcels. The String constructor passes the raw text to the base
 * class, then parseResponse walks the direct children of the root element. A resultadoConsulta
 * child supplies the operation fields and marks success, resultadoOperacion supplies receipt
 * literals and DCC lines, and Error supplies the status code and message. Whichever of these
 * blocks comes last in the document decides the final status. writeToParcel and readFromParcel
 * must keep one field order: base fields first, then the transaction data, then the merchant.
 */
package es.lorlavan.paysys.Operative.Managers;

import android.os.Parcel;
import android.os.Parcelable;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;
import es.lorlavan.paysys.Utils.RedCLSXmlParser;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Data class used to read query operation responses, adding information related to cloud queries
 */
public class RedCLSQueryTicketCloudResponse extends RedCLSGenericOperativeResponse
        implements Parcelable {

    /**
     * Parcelable creator, required to pass a query response between activities or between processes
     */
    public static final Parcelable.Creator<RedCLSQueryTicketCloudResponse> CREATOR = new Parcelable
            .Creator<RedCLSQueryTicketCloudResponse>() {
        // Rebuilds the response through the Parcel constructor, which reads the base-class fields
        // before this class's own fields.
        public RedCLSQueryTicketCloudResponse createFromParcel(Parcel in) {
            return new RedCLSQueryTicketCloudResponse(in);
        }

        public RedCLSQueryTicketCloudResponse[] newArray(int size) {
            return new RedCLSQueryTicketCloudResponse[size];
        }
    };

    /**
     * TAG for transaction amount
     */
    protected static final String AMOUNT = "importe";
    /**
     * TAG for transaction currency
     */
    protected static final String CURRENCY = "moneda";
    /**
     * TAG for terminal number in transaction
     */
    protected static final String TERMINAL = "terminal";
    /**
     * TAG for texts
     */
    protected static final String LITERALES = "Literales";
    /**
     * TAG for DCC data
     */
    protected static final String DCC_DATA = "datosDCC";
    /**
     * Stays null for responses built from an exception. parseResponse fills it, and the Parcel
     * constructor always leaves it non-null.
     */
    private RedCLSTransactionData transactionData = null;
    /**
     * Set only from a comercio element or from a Parcel. A null value from the parser is stored as
     * the text "null".
     */
    private String merchant = null;

    /**
     * Get merchant ID
     *
     * @return merchant ID
     */
    public String getMerchant() {
        return merchant;
    }

    /**
     * Set merchant ID
     *
     * @param merchant merchant ID
     */
    protected void setMerchant(String merchant) {
        this.merchant = merchant;
    }

    /**
     * Default constructor
     */
    protected RedCLSQueryTicketCloudResponse() {
    }

    /**
     * Constructor used when loading data from a parcelable
     *
     * @param in object read from Parcelable
     */
    protected RedCLSQueryTicketCloudResponse(Parcel in) {
        // Must come first, because the base class reads its fields from the Parcel before
        // readFromParcel takes the fields written after them.
        super(in);
        readFromParcel(in);
    }

    /**
     * Constructor called when a ProcesoErroneoException has been thrown
     *
     * @param exception exception thrown
     */
    protected RedCLSQueryTicketCloudResponse(
            RedCLSProcesoErroneoException exception) {
        // Nothing is parsed here, so transactionData and merchant stay null and callers of
        // getTransactionData must handle null.
        super(exception);
    }

    /**
     * Constructor to parse a response XML
     *
     * @param response server response to parse
     */
    protected RedCLSQueryTicketCloudResponse(String response) {
        super(response);
        // Parsing reads the text back through the inherited getResponse(), so it must run after
        // the superclass constructor has received it.
        this.parseResponse();
    }

    /**
     * Analyze server response to create a RedCLSTransactionData object
     */
    private void parseResponse() {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = null;
        Document doc = null;
        NodeList nodos = null;
        Element elemento = null;
        try {
            db = dbf.newDocumentBuilder();
            // The text is turned into bytes with the platform default charset. A malformed or null
            // response throws here and is caught below, which leaves transactionData null.
            doc = db.parse(new ByteArrayInputStream(getResponse().getBytes()));
            elemento = doc.getDocumentElement();
            nodos = elemento.getChildNodes();

            // Registered at once so the fields filled so far stay visible if a later step throws.
            // From here on the field and transData are the same object, which is why the DCC code
            // below can use the field.
            RedCLSTransactionData transData = new RedCLSTransactionData();
            setTransactionData(transData);

            for (int i = 0; i < nodos.getLength(); i++) {
                Node nodo = nodos.item(i);
                // Concatenating with "" turns a null node name into the text "null" instead of
                // throwing.
                String nombre = "" + nodo.getNodeName();

                // Only direct children of the root are matched, ignoring case, and any other child
                // is skipped.
                if (nombre.equalsIgnoreCase("resultadoConsulta")) {
                    NodeList nodosOperacion = nodos.item(i).getChildNodes();
                    // Walks every child of resultadoConsulta. The fields of an operacion child are
                    // mapped inside it, and the other names are handled by the branches after it.
                    for (int j = 0; j < nodosOperacion.getLength(); j++) {
                        Node no = nodosOperacion.item(j);
                        String nombre2 = no.getNodeName();

                        if (nombre2.equalsIgnoreCase("operacion")) {

                            NodeList nodos2 = nodosOperacion.item(j).getChildNodes();

                            for (int k = 0; k < nodos2.getLength(); k++) {
                                no = nodos2.item(k);
                                nombre2 = no.getNodeName();

                                // Both names feed the same setter, so if both elements are present
                                // the one that appears later in the operacion block wins.
                                if (nombre2.equalsIgnoreCase("tipoOperacion") ||
                                        nombre2.equalsIgnoreCase("tipoPago")) {
                                    transData.setType(RedCLSXmlParser.secureGetNodeValue(no));
                                } else if (nombre2.equalsIgnoreCase("tarjetaClienteRecibo")
                                        || nombre2.equalsIgnoreCase("tarjetaComercioRecibo")) {
                                    // The same last-one-wins rule applies to the client and
                                    // merchant receipt card elements.
                                    transData.setCardReceipt(RedCLSXmlParser.secureGetNodeValue(no));
                                } else if (nombre2.equalsIgnoreCase("caducidad")) {
                                    transData.setExpiryDate(RedCLSXmlParser.secureGetNodeValue(no));
                                } else if (nombre2.equalsIgnoreCase(CURRENCY)) {
                                    transData.setCurrency(RedCLSXmlParser.secureGetNodeValue(no));
                                } else if (nombre2.equalsIgnoreCase(AMOUNT)) {
                                    transData.setAmount(RedCLSXmlParser.secureGetNodeValue(no));
                                } else if (nombre2.equalsIgnoreCase("comercio")) {
                                    // Appending "" stores a null value as the text "null".
                                    this.setMerchant(RedCLSXmlParser.secureGetNodeValue(no) + "");
                                } else if (nombre2.equalsIgnoreCase(TERMINAL)) {
                                    transData.setTerminal(RedCLSXmlParser.secureGetNodeValue(no));
                                } else if (nombre2.equalsIgnoreCase("pedido")) {
                                    transData.setOrder(RedCLSXmlParser.secureGetNodeValue(no));
                                } else if (nombre2.equalsIgnoreCase("identificadorRTS")) {
                                    transData.setIdentifierRTS(RedCLSXmlParser.secureGetNodeValue(no));
                                } else if (nombre2.equalsIgnoreCase("factura")) {
                                    transData.setInvoice(RedCLSXmlParser.secureGetNodeValue(no));
                                } else if (nombre2.equalsIgnoreCase("fechaOperacion")) {
                                    transData.setOperationDate(RedCLSXmlParser.secureGetNodeValue(no));
                                } else if (nombre2.equalsIgnoreCase("estado")) {
                                    transData.setState(RedCLSXmlParser.secureGetNodeValue(no));
                                } else if (nombre2.equalsIgnoreCase("datosEMV")) {
                                    transData.setEmvData(RedCLSXmlParser.secureGetNodeValue(no));
                                } else if (nombre2.equalsIgnoreCase("resultado")) {
                                    transData.setResult(RedCLSXmlParser.secureGetNodeValue(no));
                                } else if (nombre2.equalsIgnoreCase("codigoRespuesta")) {
                                    transData.setResponseCode(RedCLSXmlParser.secureGetNodeValue(no));
                                }
                            }
                            // Set after each operacion element, so the reply counts as successful
                            // unless an Error block appears later under the root. If Error comes
                            // first, for example, the status ends at 0 with the success text.
                            setStatus(0);
                            setMsgKO("Operación realizada correctamente");
                        } else if (nodosOperacion.item(j).getNodeName().equalsIgnoreCase("idapp")) {
                            // These elements are siblings of operacion inside resultadoConsulta,
                            // not its children, and are read whatever their position.
                            transData.setAppId(RedCLSXmlParser.secureGetNodeValue(nodosOperacion.item(j)));
                        } else if (nodosOperacion.item(j).getNodeName().equalsIgnoreCase("OperContactLess")) {
                            transData.setContactless(RedCLSXmlParser.secureGetNodeValue(nodosOperacion.item(j)));
                        } else if (nodosOperacion.item(j).getNodeName().equalsIgnoreCase("codrespauto")) {
                            transData.setAutoResponseCode(RedCLSXmlParser.secureGetNodeValue(nodosOperacion.item(j)));
                        } else if (nodosOperacion.item(j).getNodeName().equalsIgnoreCase("conttrans")) {
                            transData.setTransactionCounter(RedCLSXmlParser.secureGetNodeValue(nodosOperacion.item(j)));
                        } else if (nodosOperacion.item(j).getNodeName().equalsIgnoreCase("etiquetaApp")) {
                            transData.setAppLabel(RedCLSXmlParser.secureGetNodeValue(nodosOperacion.item(j)));
                        } else if (nodosOperacion.item(j).getNodeName().equalsIgnoreCase("sectarjeta")) {
                            transData.setCardSecurity(RedCLSXmlParser.secureGetNodeValue(nodosOperacion.item(j)));
                        } else if (nodosOperacion.item(j).getNodeName().equalsIgnoreCase("resverificacion")) {
                            transData.setVerificationResult(RedCLSXmlParser.secureGetNodeValue(nodosOperacion.item(j)));
                        }
                    }
                } else if (nombre.equalsIgnoreCase("resultadoOperacion")) {
                    // Children of resultadoOperacion other than Literales are ignored.
                    NodeList nodosDatos2 = nodos.item(i).getChildNodes();
                    for (int j = 0; j < nodosDatos2.getLength(); j++) {
                        Node no = nodosDatos2.item(j);
                        String nombre2 = no.getNodeName();

                        if (nombre2.equalsIgnoreCase(LITERALES)) {
                            // Looks up every element named exactly Literales anywhere under the
                            // root, not only under this resultadoOperacion. The literals are read
                            // only when there is exactly one such element; with zero or two the
                            // list is left as it was.
                            NodeList nodosLiterales = elemento.getElementsByTagName(LITERALES);
                            if (nodosLiterales.getLength() == 1) {
                                Node nodoLiterales = nodosLiterales.item(0);
                                NodeList literales = nodoLiterales.getChildNodes();
                                // Cleared first because each Literales child of
                                // resultadoOperacion, matched ignoring case, reprocesses the same
                                // single element. Without this, two such children would add every
                                // literal twice.
                                getTransactionData().getLiterals().clear();
                                for (int m = 0; m < literales.getLength(); m++) {
                                    Node nodoLiteral = literales.item(m);
                                    String valorLiteral;
                                    // The PIN flag is stored here. There is no continue after it,
                                    // so the same node is also appended to the literals list at
                                    // the end of this pass.
                                    if (nodoLiteral.getNodeName().equalsIgnoreCase("autenticadoPorPin")) {
                                        valorLiteral = RedCLSXmlParser.secureGetNodeValue(nodoLiteral);
                                        getTransactionData().setPinAuthenticated(valorLiteral);
                                    }

                                    if (nodoLiteral.getNodeName().equalsIgnoreCase(DCC_DATA)) {
                                        NodeList datosDCC = nodoLiteral.getChildNodes();
                                        for (int k = 0; k < datosDCC.getLength(); k++) {
                                            Node dccDato = datosDCC.item(k);

                                            // All DCC lines go into one lazily created
                                            // RedCLSDccSelectionData. A datosDCC block with no
                                            // recognised child therefore creates none.
                                            if (dccDato.getNodeName().equalsIgnoreCase("LinCambio")) {
                                                RedCLSDccSelectionData dccData = getOrCreateDccSelectionData(transactionData);
                                                dccData.setLiteralLinCambio(RedCLSXmlParser.secureGetNodeValue(dccDato));
                                            } else if (dccDato.getNodeName().equalsIgnoreCase("LinLitTrans")) {
                                                RedCLSDccSelectionData dccData = getOrCreateDccSelectionData(transactionData);
                                                dccData.setLiteralLinLitTrans(RedCLSXmlParser.secureGetNodeValue(dccDato));
                                            } else if (dccDato.getNodeName().equalsIgnoreCase("LinLitComision")) {
                                                RedCLSDccSelectionData dccData = getOrCreateDccSelectionData(transactionData);
                                                dccData.setLiteralLinLitComision(RedCLSXmlParser.secureGetNodeValue(dccDato));
                                            } else if (dccDato.getNodeName().equalsIgnoreCase("LinLitEntidad")) {
                                                valorLiteral = RedCLSXmlParser.secureGetNodeValue(dccDato);
                                                // The marker #N# becomes a line break, so "A#N#B"
                                                // turns into two lines, A and B. Only this line and
                                                // LinLitInfCambio are converted.
                                                valorLiteral = valorLiteral.replace("#N#", "\n");
                                                RedCLSDccSelectionData dccData = getOrCreateDccSelectionData(transactionData);
                                                dccData.setLiteralLinLitEntidad(valorLiteral);
                                            } else if (dccDato.getNodeName().equalsIgnoreCase("LinLitInfCambio")) {
                                                valorLiteral = RedCLSXmlParser.secureGetNodeValue(dccDato);
                                                valorLiteral = valorLiteral.replace("#N#", "\n");
                                                RedCLSDccSelectionData dccData = getOrCreateDccSelectionData(transactionData);
                                                dccData.setLiteralLinLitInfCambio(valorLiteral);
                                            } else if (dccDato.getNodeName().equalsIgnoreCase("LinMarca")) {
                                                RedCLSDccSelectionData dccData = getOrCreateDccSelectionData(transactionData);
                                                dccData.setLiteralLinMarca(RedCLSXmlParser.secureGetNodeValue(dccDato));
                                            } else if (dccDato.getNodeName().equalsIgnoreCase("LinMarkUp")) {
                                                RedCLSDccSelectionData dccData = getOrCreateDccSelectionData(transactionData);
                                                dccData.setLiteralLinMarkUp(RedCLSXmlParser.secureGetNodeValue(dccDato));
                                            } else if (dccDato.getNodeName().equalsIgnoreCase("LinLitDivisa")) {
                                                RedCLSDccSelectionData dccData = getOrCreateDccSelectionData(transactionData);
                                                dccData.setLiteralLinLitDivisa(RedCLSXmlParser.secureGetNodeValue(dccDato));
                                            }
                                        }
                                        // Skips the generic append below, so the datosDCC
                                        // container itself never lands in the literals list.
                                        continue;
                                    }
                                    // Every other child node of Literales, including text nodes
                                    // between elements, has its value appended in document order.
                                    valorLiteral = RedCLSXmlParser.secureGetNodeValue(nodoLiteral);
                                    transData.getLiterals().add(valorLiteral);
                                }
                            }
                        }
                    }
                } else if (nombre.equalsIgnoreCase("Error")) {
                    // Only codigo and mensaje are read. If mensaje is absent, the message keeps
                    // any earlier value, such as the success text set by an operacion block.
                    NodeList errores = nodos.item(i).getChildNodes();

                    for (int j = 0; j < errores.getLength(); j++) {
                        Node error = errores.item(j);

                        if (error.getNodeName().equalsIgnoreCase("codigo")) {
                            // The error code name is mapped to the numeric status, which overrides
                            // a 0 set earlier by an operacion block.
                            setStatus(RedCLSErrorCodes.getErrorCodeFromName(RedCLSXmlParser.secureGetNodeValue(error)));
                        } else if (error.getNodeName().equalsIgnoreCase("mensaje")) {
                            setMsgKO(RedCLSXmlParser.secureGetNodeValue(error));
                        }
                    }
                }
                setTransactionData(transData);
            }
        } catch (Exception e) {
            // Any failure is only logged. The status, message, merchant and transaction fields
            // keep whatever was set before the exception.
            es.lorlavan.paysys.Utils.Log.e(RedCLSQueryTicketCloudResponse.class.getName() + "", "Exception in parse response");
        }
    }

    /**
     * Get the operation data read from the cloud
     *
     * @return data read from the cloud
     */
    public RedCLSTransactionData getTransactionData() {
        return transactionData;
    }

    /**
     * Set the transaction data
     *
     * @param transactionData transaction data
     */
    protected void setTransactionData(RedCLSTransactionData transactionData) {
        this.transactionData = transactionData;
    }

    /**
     * Returns 0 because nothing written to the Parcel contains file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Creates the DCC holder on first use and returns the stored one afterwards, so all DCC lines
     * of one reply share a single object.
     */
    private RedCLSDccSelectionData getOrCreateDccSelectionData(RedCLSTransactionData transData) {
        if (transData.getDccSelectionData() == null)
            transData.setDccSelectionData(new RedCLSDccSelectionData());
        return transData.getDccSelectionData();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written after the base fields and before the merchant, and readFromParcel reads them
        // back in this order.
        dest.writeParcelable(getTransactionData(), flags);
        dest.writeString(merchant);
    }

    private void readFromParcel(Parcel in) {
        // A fresh empty object is set first, so a null written by writeToParcel comes back as an
        // empty RedCLSTransactionData rather than null.
        setTransactionData(new RedCLSTransactionData());
        RedCLSTransactionData readData = in.readParcelable(RedCLSQueryTicketCloudResponse.class.getClassLoader());
        if (readData != null) {
            setTransactionData(readData);
        }
        // Read last to match the write order in writeToParcel.
        setMerchant(in.readString());
    }
}
