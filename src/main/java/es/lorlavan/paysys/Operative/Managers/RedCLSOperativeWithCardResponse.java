package es.lorlavan.paysys.Operative.Managers;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;
import es.lorlavan.paysys.Utils.RedCLSXmlParser;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.LTPreferences;

/**
 * Respuesta de una operativa con tarjeta (venta, devolución, preautorización, pago con referencia).
 * Se construye a partir de la respuesta final de iTPVPC, de la lectura en claro de una tarjeta
 * ("modo||pista1||pista2" o "1||tarjeta||caducidad") o, sin conectividad, de la operación
 * autorizada offline por el PinPad.
 */
public class RedCLSOperativeWithCardResponse extends RedCLSGenericOperativeResponse implements Parcelable {

    /**
     * Etiqueta para logs.
     */
    private final String logTag = this.getClass().getName();

    /**
     * Separador de los campos de una lectura en claro.
     */
    private static final String SEPARADOR_LECTURA = "\\|\\|";

    private String identifierRTS = null;
    private String order = null;
    private String state = null;
    private String result = null;
    private double amount = 0;
    private String currency = null;
    private String operationType = null;
    private String invoice = null;
    private String authorizationCode = null;
    private String arc = null;
    private String responseCode = null;
    private String responseDescription = null;
    private String terminal = null;
    private String operationDate = null;
    private String operationNumber = null;
    private String captureMode = null;
    private String track1 = null;
    private String track2 = null;
    private String cardNumber = null;
    private String expiryDate = null;
    private boolean offline = false;

    /**
     * Datos DCC de la operación; null cuando no se ofreció DCC.
     */
    private RedCLSDccSelectionData dccSelectionData = null;

    /**
     * Constructor usado para una respuesta cuyo status no sea OK.
     *
     * @param e Excepción lanzada por el error
     */
    protected RedCLSOperativeWithCardResponse(RedCLSProcesoErroneoException e) {
        super(e);
    }

    /**
     * Constructor usado con la respuesta final de iTPVPC o con la lectura en claro de la tarjeta.
     * Un código de error (1005 cuando la respuesta llega vacía) da ese error.
     *
     * @param response Respuesta recibida
     */
    protected RedCLSOperativeWithCardResponse(String response) {
        super(response);
        Log.d(logTag, response != null && response.contains("||") ? "Lectura en claro recibida" : response + "");
        if (response != null && response.matches("\\d+")) {
            fillWithException(RedCLSErrorCodes.getExceptionFromCode(Integer.parseInt(response), "Respuesta vac\u00eda"));
        } else if (response != null && response.contains("||")) {
            parseClearCard(response);
        } else {
            parseResponse(response);
        }
    }

    /**
     * Constructor de una operación resuelta offline por el PinPad (sin conectividad con el servidor).
     * La fecha y el número de operación son los que se acaban de guardar al escribir el registro offline.
     *
     * @param context  Contexto de la aplicación
     * @param pupMsg   Mensaje de tarjeta del PinPad ya procesado
     * @param amount   Importe de la operación
     * @param terminal Terminal
     * @param result   Resultado offline: 0 autorizada, -10 denegada por la tarjeta (EMV), otro valor denegada por límites
     */
    protected RedCLSOperativeWithCardResponse(Context context, String pupMsg, double amount, String terminal, int result) {
        super(pupMsg);
        this.offline = true;
        this.amount = amount;
        this.terminal = terminal;
        this.captureMode = RedCLSXmlParser.parserCampoRespuesta(pupMsg, "contactless");
        this.operationType = "PAGO";

        if (result == 0) {
            LTPreferences preferences = LTPreferences.getInstance(context);
            this.operationDate = preferences.getOO();
            this.operationNumber = preferences.getONA();
            this.result = "Autorizada";
        } else {
            this.result = "Denegada";
            fillWithException(RedCLSErrorCodes.getExceptionFromCode(result == -10 ? 1006 : result,
                    "Operaci\u00f3n offline no autorizada"));
        }
    }

    /**
     * Método usado para reconstruir el objeto a partir de un parcelable
     *
     * @param in Datos
     */
    protected RedCLSOperativeWithCardResponse(Parcel in) {
        super(in);
        readFromParcel(in);
    }

    /**
     * Lectura en claro: "modo||pista1||pista2" (banda) o "1||tarjeta||caducidad" (entrada manual).
     */
    private void parseClearCard(String response) {
        // La banda con modo 1 (sin contacto) se rechaza antes, así que el modo 1 es la entrada manual.
        String[] campos = response.split(SEPARADOR_LECTURA, -1);
        this.captureMode = campos[0];
        if (campos.length == 3 && "1".equals(campos[0])) {
            // El número llega alineado a la izquierda en su campo de 19 posiciones.
            this.cardNumber = campos[1].trim();
            this.expiryDate = campos[2];
        } else if (campos.length == 3) {
            this.track1 = campos[1];
            this.track2 = campos[2];
        }
    }

    /**
     * Parsea la respuesta final de iTPVPC.
     */
    private void parseResponse(String response) {
        if (response == null) {
            return;
        }
        this.identifierRTS = RedCLSXmlParser.parserCampoRespuesta(response, "IdentificadorRTS");
        this.order = RedCLSXmlParser.parserCampoRespuesta(response, "Pedido");
        this.state = RedCLSXmlParser.parserCampoRespuesta(response, "estado");
        this.result = RedCLSXmlParser.parserCampoRespuesta(response, "resultado");
        this.currency = RedCLSXmlParser.parserCampoRespuesta(response, "Moneda");
        this.operationType = RedCLSXmlParser.parserCampoRespuesta(response, "TipoOper");
        this.invoice = RedCLSXmlParser.parserCampoRespuesta(response, "Factura");
        this.authorizationCode = RedCLSXmlParser.parserCampoRespuesta(response, "CodAut");
        this.arc = RedCLSXmlParser.parserCampoRespuesta(response, "ARC");
        this.responseCode = RedCLSXmlParser.parserCampoRespuesta(response, "Codigo");
        this.responseDescription = RedCLSXmlParser.parserCampoRespuesta(response, "Descripcion");
        this.terminal = RedCLSXmlParser.parserCampoRespuesta(response, "NumTerm");
        this.operationDate = RedCLSXmlParser.parserCampoRespuesta(response, "FechaOperacion");

        String importe = RedCLSXmlParser.parserCampoRespuesta(response, "Importe");
        try {
            if (importe != null) {
                this.amount = Double.parseDouble(importe);
            }
        } catch (NumberFormatException e) {
            Log.e(logTag, "Importe no numerico: " + importe);
        }

        // Con DCC ofrecido la respuesta lleva los datos de la divisa; es operación DCC cuando
        // la moneda cobrada es la del titular.
        String codigoDivisa = RedCLSXmlParser.parserCampoRespuesta(response, RedCLSDccSelectionData.CURRENCY_CHANGE_CODE);
        if (codigoDivisa != null) {
            this.dccSelectionData = new RedCLSDccSelectionData();
            this.dccSelectionData.setCurrencyChangeCode(codigoDivisa);
            this.dccSelectionData.setOriginalAmount(RedCLSXmlParser.parserCampoRespuesta(response, RedCLSDccSelectionData.ORIGINAL_AMOUNT));
            this.dccSelectionData.setOriginalCurrency(RedCLSXmlParser.parserCampoRespuesta(response, RedCLSDccSelectionData.ORIGINAL_CURRENCY));
            this.dccSelectionData.setCurrencyChangeAmount(RedCLSXmlParser.parserCampoRespuesta(response, RedCLSDccSelectionData.CURRENCY_CHANGE_AMOUNT));
            this.dccSelectionData.setCurrencyChangeName(RedCLSXmlParser.parserCampoRespuesta(response, RedCLSDccSelectionData.CURRENCY_CHANGE_NAME));
            this.dccSelectionData.setCurrencyChangeSymbol(RedCLSXmlParser.parserCampoRespuesta(response, RedCLSDccSelectionData.CURRENCY_CHANGE_SYMBOL));
            this.dccSelectionData.setIsDCCOperation(codigoDivisa.equals(this.currency));
        }
    }

    public String getIdentifierRTS() {
        return identifierRTS;
    }

    public String getOrder() {
        return order;
    }

    public String getState() {
        return state;
    }

    public String getResult() {
        return result;
    }

    public double getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }

    public String getOperationType() {
        return operationType;
    }

    public String getInvoice() {
        return invoice;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public String getArc() {
        return arc;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public String getResponseDescription() {
        return responseDescription;
    }

    public String getTerminal() {
        return terminal;
    }

    public String getOperationDate() {
        return operationDate;
    }

    public String getOperationNumber() {
        return operationNumber;
    }

    public String getCaptureMode() {
        return captureMode;
    }

    public String getTrack1() {
        return track1;
    }

    public String getTrack2() {
        return track2;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public boolean isOffline() {
        return offline;
    }

    public RedCLSDccSelectionData getDccSelectionData() {
        return dccSelectionData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(identifierRTS);
        out.writeString(order);
        out.writeString(state);
        out.writeString(result);
        out.writeDouble(amount);
        out.writeString(currency);
        out.writeString(operationType);
        out.writeString(invoice);
        out.writeString(authorizationCode);
        out.writeString(arc);
        out.writeString(responseCode);
        out.writeString(responseDescription);
        out.writeString(terminal);
        out.writeString(operationDate);
        out.writeString(operationNumber);
        out.writeString(captureMode);
        out.writeString(track1);
        out.writeString(track2);
        out.writeString(cardNumber);
        out.writeString(expiryDate);
        out.writeInt(offline ? 1 : 0);
        out.writeParcelable(dccSelectionData, flags);
    }

    /**
     * Reconstruye el objeto en el mismo orden en que writeToParcel lo escribe.
     *
     * @param in Los datos contenidos en el parcelable
     */
    private void readFromParcel(Parcel in) {
        identifierRTS = in.readString();
        order = in.readString();
        state = in.readString();
        result = in.readString();
        amount = in.readDouble();
        currency = in.readString();
        operationType = in.readString();
        invoice = in.readString();
        authorizationCode = in.readString();
        arc = in.readString();
        responseCode = in.readString();
        responseDescription = in.readString();
        terminal = in.readString();
        operationDate = in.readString();
        operationNumber = in.readString();
        captureMode = in.readString();
        track1 = in.readString();
        track2 = in.readString();
        cardNumber = in.readString();
        expiryDate = in.readString();
        offline = in.readInt() == 1;
        dccSelectionData = in.readParcelable(RedCLSDccSelectionData.class.getClassLoader());
    }

    public static final Parcelable.Creator<RedCLSOperativeWithCardResponse> CREATOR =
            new Parcelable.Creator<RedCLSOperativeWithCardResponse>() {

        @Override
        public RedCLSOperativeWithCardResponse createFromParcel(Parcel source) {
            return new RedCLSOperativeWithCardResponse(source);
        }

        @Override
        public RedCLSOperativeWithCardResponse[] newArray(int size) {
            return new RedCLSOperativeWithCardResponse[size];
        }
    };

    @Override
    public String toString() {
        return "RedCLSOperativeWithCardResponse{" +
                "status=" + getStatus() +
                ", identifierRTS='" + identifierRTS + '\'' +
                ", order='" + order + '\'' +
                ", result='" + result + '\'' +
                ", amount=" + amount +
                ", currency='" + currency + '\'' +
                ", authorizationCode='" + authorizationCode + '\'' +
                ", offline=" + offline +
                '}';
    }
}
