/*
 * Builds the result of a virtual payment or refund request from the service's XML reply and
 * carries it between Android components as a Parcelable. The String constructor hands the reply to
 * the parent, and then parseResponse walks the root's children. RECIBIDO/DATOSENTRADA and
 * OPERACION fill a RedCLSVirtualTransactionData, CODIGO and codeNew set the status and error
 * message, and DESCRIPCION supplies error text. Status and message belong to the parent; response
 * code, signature, error description, transaction data and the customer-data flag belong to this
 * class and go into and out of a Parcel in one fixed order.
 */
package es.lorlavan.paysys.Operative.Managers;

import android.os.Parcel;
import android.os.Parcelable;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSXmlParser;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RedCLSVirtualPaymentResponse extends RedCLSGenericOperativeResponse implements Parcelable {
    /**
     * Etiqueta para logs.
     */
    private final String logTag = this.getClass().getName();

    /**
     * Mensaje de error cuando la respuesta es KO.
     */
    private String errorDescription = "";

    /**
     * Código de respuesta del servidor.
     */
    private String responseCode = null;

    /**
     * Indica si el usuario ha rellenado los datos opcionales de cliente.
     */
    private boolean customerDataAdded = false;



    /**
     * Datos de la transacción.
     */
    private RedCLSVirtualTransactionData transactionData = null;

    /**
     * Firma de la respuesta.
     */
    private String signature = null;

    /**
     * Constructor vacío.
     */
    protected RedCLSVirtualPaymentResponse() {

    }

    /**
     * Constructor usado para una respuesta cuyo status no sea STATUS_OK.
     *
     * @param e Excepción lanzada por el error
     */
    protected RedCLSVirtualPaymentResponse(RedCLSProcesoErroneoException e) {
        // On this error path parseResponse does not run, so transactionData, signature and
        // responseCode stay null.
        super(e);
    }

    /**
     * Constructor usado para crear un nuevo objeto de respuesta a partir de datos recibidos de un servicio.
     *
     * @param response Respuesta recibida desde el servicio
     */
    protected RedCLSVirtualPaymentResponse(String response) {
        // parseResponse reads the reply back through getResponse(), so it runs only after the
        // parent constructor.
        super(response);
        // The full reply text is logged at error level before parsing.
        Log.e("Virtual Payment Response", response);
        parseResponse();
    }

    /**
     * Método usado para reconstruir el objeto a partir de un parcelable
     *
     * @param in Datos
     */
    protected RedCLSVirtualPaymentResponse(Parcel in) {
        // The parent must consume its part of the Parcel first; readFromParcel then reads this
        // class's fields in the order writeToParcel wrote them.
        super(in);
        readFromParcel(in);
    }

    /**
     * Parsea el xml de respuesta, obteniendo los datos relevantes.
     */
    private void parseResponse() {
        // Se prepara el objeto para los datos de la transacción
        transactionData = new RedCLSVirtualTransactionData();

        // Se parsea la respuesta
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // No se resuelven entidades externas
        try {
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException ignored) {
            // El parser no admite estas opciones
        }
        DocumentBuilder db = null;
        try {
            db = dbf.newDocumentBuilder();
            // The reply is turned into bytes with the platform default charset; any failure from
            // here on goes to the catch below, which keeps transactionData non-null and keeps
            // whatever fields were set before the failure.
            Document dom = db.parse(new ByteArrayInputStream(getResponse().getBytes()));
            Element doc = dom.getDocumentElement();

            // Only direct children of the root are examined, one at a time in document order, so
            // when several nodes set the status, the one that comes last wins.
            NodeList children = doc.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                if (children.item(i).getNodeName().equalsIgnoreCase("RECIBIDO")) {
                    // The DATOSENTRADA check counts every child node, text nodes included, so it
                    // matches only when DATOSENTRADA is the only child of RECIBIDO and has no
                    // whitespace around it.
                    NodeList childrenOperacion = children.item(i).getChildNodes();
                    // Hay 1 nodo "DATOSENTRADA"
                    if (childrenOperacion.getLength() == 1
                            && childrenOperacion.item(0).getNodeName().equalsIgnoreCase("DATOSENTRADA")) {
                        NodeList datosEntrada = childrenOperacion.item(0).getChildNodes();
                        for (int j = 0; j < datosEntrada.getLength(); j++) {
                            Node localNode = datosEntrada.item(j);
                            if (localNode.getNodeName().equalsIgnoreCase("DS_MERCHANT_AMOUNT")) {
                                String amount = RedCLSXmlParser.secureGetNodeValue(localNode);
                                // Amounts arrive in hundredths, so "905" is stored as 9.05; text
                                // that is not a number throws here and ends parsing through the
                                // outer catch.
                                transactionData.setAmount(Double.valueOf(amount) / 100);
                            } else if (localNode.getNodeName().equalsIgnoreCase("DS_MERCHANT_CURRENCY")) {
                                transactionData.setCurrency(RedCLSXmlParser.secureGetNodeValue(localNode));
                            } else if (localNode.getNodeName().equalsIgnoreCase("DS_MERCHANT_ORDER")) {
                                transactionData.setOrder(RedCLSXmlParser.secureGetNodeValue(localNode));
                            } else if (localNode.getNodeName().equalsIgnoreCase("DS_MERCHANT_MERCHANTCODE")) {
                                transactionData.setMerchant(RedCLSXmlParser.secureGetNodeValue(localNode));
                            } else if (localNode.getNodeName().equalsIgnoreCase("DS_MERCHANT_MERCHANTSIGNATURE")) {
                                // The signature echoed in the request data goes into this
                                // response's own signature field, not into transactionData.
                                setSignature(RedCLSXmlParser.secureGetNodeValue(localNode));
                            } else if (localNode.getNodeName().equalsIgnoreCase("codeNew")) {
                                // A codeNew inside DATOSENTRADA sets the status directly;
                                // Integer.parseInt throws on non-numeric text, which stops the
                                // rest of the parsing.
                                setStatus(Integer.parseInt(RedCLSXmlParser.secureGetNodeValue(localNode)));
                            } else if (localNode.getNodeName().equalsIgnoreCase("DS_MERCHANT_TERMINAL")) {
                                transactionData.setTerminal(RedCLSXmlParser.secureGetNodeValue(localNode));
                            } else if (localNode.getNodeName().equalsIgnoreCase("Ds_AuthorisationCode")) {
                                transactionData.setAuthorizationCode(RedCLSXmlParser.secureGetNodeValue(localNode));
                            } else if (localNode.getNodeName().equalsIgnoreCase("DS_MERCHANT_TRANSACTIONTYPE")) {
                                transactionData.setType(RedCLSXmlParser.secureGetNodeValue(localNode));
                            }
                        }
                    } else {
                        // Any other shape of RECIBIDO is only logged, and nothing from it is
                        // stored.
                        Log.e(logTag, "Unexpected structure in XML - No encountered:OPERACION");
                    }
                } else if (children.item(i).getNodeName().equalsIgnoreCase("CODIGO")) {
                    // The code is mapped as follows: PAY022 gives status 521 and the message "No
                    // sesion: PAY022"; SOAP-TPVPC0002 gives 33 and keeps the message; SIS0327
                    // gives 353; SIS0057 gives 328; any other code except "0" gives 1021 with the
                    // code as the message; "0" leaves the status as it was.
                    setResponseCode(RedCLSXmlParser.secureGetNodeValue(children.item(i)));
                    if ("PAY022".equals(getResponseCode())) {
                        setStatus(521);
                        setMsgKO("No sesion: " + getResponseCode());
                    } else if ("SOAP-TPVPC0002".equals(getResponseCode())) {
                        setStatus(33);
                    } else if (getResponseCode().equals("SIS0327")) {
                        setStatus(353);
                        // errorDescription holds the DESCRIPCION text only if that node came
                        // before CODIGO in the document; otherwise the fixed permission text is
                        // used.
                        if (!errorDescription.equals("")) {
                            setMsgKO(errorDescription);
                        } else {
                            setMsgKO("El comercio no dispone de permiso para esa operación");
                        }
                    } else if (!getResponseCode().equals("0")) {
                        if (getResponseCode().equals("SIS0057")) {
                            setStatus(328);
                            setMsgKO("El importe a devolver supera el permitido");
                        } else {
                            setStatus(1021);
                            setMsgKO("" + getResponseCode());
                        }
                    }
                } else if (children.item(i).getNodeName().equalsIgnoreCase("DESCRIPCION")) {
                    // Concatenating with "" always gives a non-null string, which the equals check
                    // in the SIS0327 branch relies on.
                    errorDescription = RedCLSXmlParser.secureGetNodeValue(children.item(i)) + "";
                } else if (children.item(i).getNodeName().equalsIgnoreCase("codeNew")) {
                    setStatus(Integer.parseInt(RedCLSXmlParser.secureGetNodeValue(children.item(i))));
                } else if (children.item(i).getNodeName().equalsIgnoreCase("OPERACION")) {
                    // OPERACION carries the processed operation under Ds_ names and has more
                    // fields than DATOSENTRADA, such as Ds_Response, card country and type,
                    // language, merchant data and the two-phase URL.
                    NodeList childrenOperacion = children.item(i).getChildNodes();
                    for (int j = 0; j < childrenOperacion.getLength(); j++) {
                        Node localNode = childrenOperacion.item(j);
                        if (localNode.getNodeName().equalsIgnoreCase("Ds_Amount")) {
                            String amount = RedCLSXmlParser.secureGetNodeValue(localNode);
                            // This uses the same hundredths conversion as the DATOSENTRADA branch,
                            // so "1999" becomes 19.99.
                            transactionData.setAmount(Double.valueOf(amount) / 100);
                        } else if (localNode.getNodeName().equalsIgnoreCase("Ds_Currency")) {
                            transactionData.setCurrency(RedCLSXmlParser.secureGetNodeValue(localNode));
                        } else if (localNode.getNodeName().equalsIgnoreCase("Ds_Order")) {
                            transactionData.setOrder(RedCLSXmlParser.secureGetNodeValue(localNode));
                        } else if (localNode.getNodeName().equalsIgnoreCase("Ds_MerchantCode")) {
                            transactionData.setMerchant(RedCLSXmlParser.secureGetNodeValue(localNode));
                        } else if (localNode.getNodeName().equalsIgnoreCase("Ds_Signature")) {
                            setSignature(RedCLSXmlParser.secureGetNodeValue(localNode));
                        } else if (localNode.getNodeName().equalsIgnoreCase("Ds_Terminal")) {
                            transactionData.setTerminal(RedCLSXmlParser.secureGetNodeValue(localNode));
                        } else if (localNode.getNodeName().equalsIgnoreCase("Ds_Response")) {
                            transactionData.setDsResponse(RedCLSXmlParser.secureGetNodeValue(localNode));
                        } else if (localNode.getNodeName().equalsIgnoreCase("Ds_AuthorisationCode")) {
                            transactionData.setAuthorizationCode(RedCLSXmlParser.secureGetNodeValue(localNode));
                        } else if (localNode.getNodeName().equalsIgnoreCase("Ds_TransactionType")) {
                            transactionData.setType(RedCLSXmlParser.secureGetNodeValue(localNode));
                        } else if (localNode.getNodeName().equalsIgnoreCase("Ds_SecurePayment")) {
                            transactionData.setSecurePayment(RedCLSXmlParser.secureGetNodeValue(localNode));
                        } else if (localNode.getNodeName().equalsIgnoreCase("Ds_Language")) {
                            transactionData.setLanguage(RedCLSXmlParser.secureGetNodeValue(localNode));
                        } else if (localNode.getNodeName().equalsIgnoreCase("Ds_MerchantData")) {
                            transactionData.setMerchantData(RedCLSXmlParser.secureGetNodeValue(localNode));
                        } else if (localNode.getNodeName().equalsIgnoreCase("Ds_Card_Country")) {
                            transactionData.setCardCountry(RedCLSXmlParser.secureGetNodeValue(localNode));
                        } else if (localNode.getNodeName().equalsIgnoreCase("Ds_Card_Type")) {
                            transactionData.setCardType(RedCLSXmlParser.secureGetNodeValue(localNode));
                        } else if (localNode.getNodeName().equalsIgnoreCase("Ds_UrlPago2Fases")) {
                            transactionData.setUrl2Phases(RedCLSXmlParser.secureGetNodeValue(localNode));
                        }
                    }
                }
            }
        } catch (Exception e) {
            //se ha producido un error al parsear la respuesta
            Log.e(logTag, "Exception in parse response: " + e.getLocalizedMessage());
        }
    }

    /**
     * Devuelve el código de respuesta del servidor.
     *
     * @return El código de respuesta
     */
    public String getResponseCode() {
        // Null until a CODIGO node is parsed or a value is read back from a Parcel.
        return responseCode;
    }

    /**
     * Devuelve la firma de la respuesta servidor.
     *
     * @return La firma de la respuesta
     */
    protected String getSignature() {
        return signature;
    }

    /**
     * Devuelve los datos de la transacción.
     *
     * @return Los datos de la transacción
     */
    public RedCLSVirtualTransactionData getTransactionData() {
        // Non-null once a reply has gone through parseResponse, even if parsing failed part way;
        // on the exception constructor it stays null unless set.
        return transactionData;
    }

    /**
     * Establece los datos de la transacción.
     *
     * @param transactionData Los datos de la transacción
     */
    protected void setTransactionData(RedCLSVirtualTransactionData transactionData) {
        this.transactionData = transactionData;
    }

    /**
     * Establece la firma de la respuesta del servidor.
     *
     * @param signature La firma de la respuesta
     */
    protected void setSignature(String signature) {
        this.signature = signature;
    }

    /**
     * Establece el código de respuesta de la petición
     *
     * @param responseCode El código de respuesta
     */
    protected void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        // The own fields follow the parent's data, and readFromParcel must read them in this
        // order.
        super.writeToParcel(out, i);
        // transactionData can be null, for example on the error path; Parcel records the null, and
        // readParcelable gives it back as null.
        out.writeParcelable(transactionData, i);
        out.writeString(signature);
        out.writeString(errorDescription);
        out.writeString(responseCode);
        // The flag is stored as one byte, 1 for true and 0 for false, and read back as true for
        // any nonzero byte.
        out.writeByte((byte) (customerDataAdded ? 1 : 0));
    }

    /**
     * Reconstruye el objeto.
     *
     * @param in Los datos contenidos en el parcelable
     */
    private void readFromParcel(Parcel in) {
        // The class loader of RedCLSVirtualTransactionData lets the Parcel create that type again
        // when reading.
        setTransactionData((RedCLSVirtualTransactionData) in.readParcelable(RedCLSVirtualTransactionData.class.getClassLoader()));
        setSignature(in.readString());
        errorDescription = in.readString();
        setResponseCode(in.readString());
        customerDataAdded = in.readByte() != 0;
    }

    /**
     * Android looks up this static CREATOR field to rebuild the object; createFromParcel goes
     * through the Parcel constructor, which reads the parent's data before this class's fields.
     */
    public static final Parcelable.Creator<RedCLSVirtualPaymentResponse> CREATOR =
            new Parcelable.Creator<RedCLSVirtualPaymentResponse>() {

        @Override
        public RedCLSVirtualPaymentResponse createFromParcel(Parcel source) {
            return new RedCLSVirtualPaymentResponse(source);
        }

        @Override
        public RedCLSVirtualPaymentResponse[] newArray(int size) {
            return new RedCLSVirtualPaymentResponse[size];
        }
    };



    /**
     * peticionPaygold in RedCLSVirtualManager sets this to true when the customer mail or mobile
     * is non-empty, and to false otherwise.
     */
    protected void setCustomerDataAdded(boolean enabled) {
        customerDataAdded = enabled;
    }

    /**
     * Devuelve si se han indicado datos de cliente (email o móvil).
     *
     * @return true si se han indicado datos de cliente o false en caso contrario
     */
    public boolean isCustomerDataAdded() {
        return customerDataAdded;
    }

    //region:Override methods

    @Override
    public String toString() {
        // Only this class's own fields are printed; the parent's status and error message are left
        // out.
        return "RedCLSVirtualPaymentResponse{" +
                "errorDescription='" + errorDescription + '\'' +
                ", responseCode='" + responseCode + '\'' +
                ", transactionData=" + transactionData +
                ", signature='" + signature + '\'' +
                ", isCustomerDataAdded=" + customerDataAdded +
                '}';
    }

    //endregion
}
