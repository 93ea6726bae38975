/*
 * Holds one operation as read from a server reply, every value kept as the text the server sent.
 * Setters are protected, so only code in this package or a subclass fills it; readOperation in
 * RedCLSRtsQueryResponse sets eleven of the fields and leaves the rest null. Parcel support writes
 * the 22 strings, the literal list and the DCC data in one fixed order, and the Parcel constructor
 * reads them back in that same order.
 */
package es.lorlavan.paysys.Operative.Managers;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Datos de una operacion leidos de una consulta al servidor (consulta por fecha o de boletas). Todos los
 * valores se guardan como texto, tal y como llegan en la respuesta.
 */
public class RedCLSTransactionData implements Parcelable {
    /**
     * Tipo de operacion o de pago.
     */
    private String type = null;
    /**
     * Tarjeta tal y como se imprime en el recibo.
     */
    private String cardReceipt = null;
    /**
     * Caducidad de la tarjeta.
     */
    private String expiryDate = null;
    /**
     * Moneda de la operacion.
     */
    private String currency = null;
    /**
     * Importe de la operacion, tal y como llega del servidor.
     */
    private String amount = null;
    /**
     * Terminal de la operacion.
     */
    private String terminal = null;
    /**
     * Numero de pedido.
     */
    private String order = null;
    /**
     * Identificador RTS de la operacion.
     */
    private String identifierRTS = null;
    /**
     * Factura.
     */
    private String invoice = null;
    /**
     * Fecha de la operacion.
     */
    private String operationDate = null;
    /**
     * Estado de la operacion (F finalizada).
     */
    private String state = null;
    /**
     * Datos EMV.
     */
    private String emvData = null;
    /**
     * Resultado de la operacion (AUTORIZADA...).
     */
    private String result = null;
    /**
     * Codigo de respuesta.
     */
    private String responseCode = null;
    /**
     * Identificador de la aplicacion de la tarjeta.
     */
    private String appId = null;
    /**
     * Indica si la operacion fue contactless.
     */
    private String contactless = null;
    /**
     * Codigo de respuesta de la autorizacion.
     */
    private String autoResponseCode = null;
    /**
     * Contador de transacciones.
     */
    private String transactionCounter = null;
    /**
     * Etiqueta de la aplicacion de la tarjeta.
     */
    private String appLabel = null;
    /**
     * Secuencia de la tarjeta.
     */
    private String cardSecurity = null;
    /**
     * Resultado de la verificacion.
     */
    private String verificationResult = null;
    /**
     * Literal de autenticacion por PIN.
     */
    private String pinAuthenticated = null;
    /**
     * Literales del recibo, en el orden de la respuesta.
     */
    private List<String> literals = new ArrayList<>();
    /**
     * Datos DCC del recibo, null si la operacion no fue DCC.
     */
    private RedCLSDccSelectionData dccSelectionData = null;

    /**
     * Leaves every text field null and literals as an empty list, ready for the protected setters.
     */
    public RedCLSTransactionData() {
    }

    /**
     * Constructor para leer los datos de un Parcel, en el mismo orden en que los escribe writeToParcel.
     *
     * @param in Parcel de entrada
     */
    protected RedCLSTransactionData(Parcel in) {
        // Each read must sit at the same position as its field in writeToParcel; swapping two
        // lines here silently swaps their values, since all 22 are plain strings and nothing
        // checks them.
        type = in.readString();
        cardReceipt = in.readString();
        expiryDate = in.readString();
        currency = in.readString();
        amount = in.readString();
        terminal = in.readString();
        order = in.readString();
        identifierRTS = in.readString();
        invoice = in.readString();
        operationDate = in.readString();
        state = in.readString();
        emvData = in.readString();
        result = in.readString();
        responseCode = in.readString();
        appId = in.readString();
        contactless = in.readString();
        autoResponseCode = in.readString();
        transactionCounter = in.readString();
        appLabel = in.readString();
        cardSecurity = in.readString();
        verificationResult = in.readString();
        pinAuthenticated = in.readString();
        // If the written list was null, createStringArrayList gives null, so after unparcelling
        // literals can be null even though the field starts as an empty list.
        literals = in.createStringArrayList();
        // The class loader lets the nested Parcelable be found; a null written by writeToParcel
        // comes back as null, meaning no DCC data.
        dccSelectionData = in.readParcelable(RedCLSDccSelectionData.class.getClassLoader());
    }

    public String getType() {
        return type;
    }

    /**
     * readOperation passes here either the tipoOperacion or the tipoPago text.
     */
    protected void setType(String type) {
        this.type = type;
    }

    public String getCardReceipt() {
        return cardReceipt;
    }

    protected void setCardReceipt(String cardReceipt) {
        this.cardReceipt = cardReceipt;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    protected void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getCurrency() {
        return currency;
    }

    protected void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getAmount() {
        return amount;
    }

    /**
     * Kept unparsed, so "12.50" stays a string; the totals response instead parses its amounts
     * into doubles.
     */
    protected void setAmount(String amount) {
        this.amount = amount;
    }

    public String getTerminal() {
        return terminal;
    }

    protected void setTerminal(String terminal) {
        this.terminal = terminal;
    }

    public String getOrder() {
        return order;
    }

    protected void setOrder(String order) {
        this.order = order;
    }

    public String getIdentifierRTS() {
        return identifierRTS;
    }

    /**
     * Filled by readOperation from the identificadorRTS tag.
     */
    protected void setIdentifierRTS(String identifierRTS) {
        this.identifierRTS = identifierRTS;
    }

    public String getInvoice() {
        return invoice;
    }

    protected void setInvoice(String invoice) {
        this.invoice = invoice;
    }

    public String getOperationDate() {
        return operationDate;
    }

    /**
     * The date text keeps whatever format the reply uses; nothing here parses or checks it.
     */
    protected void setOperationDate(String operationDate) {
        this.operationDate = operationDate;
    }

    public String getState() {
        return state;
    }

    /**
     * Taken as sent; the class checks it against no list of states.
     */
    protected void setState(String state) {
        this.state = state;
    }

    public String getEmvData() {
        return emvData;
    }

    /**
     * Stored as a single string, with no splitting into tags.
     */
    protected void setEmvData(String emvData) {
        this.emvData = emvData;
    }

    public String getResult() {
        return result;
    }

    protected void setResult(String result) {
        this.result = result;
    }

    public String getResponseCode() {
        return responseCode;
    }

    protected void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public String getAppId() {
        return appId;
    }

    protected void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * Held as text, not a boolean, so reading it as yes or no is left to the caller.
     */
    public String getContactless() {
        return contactless;
    }

    protected void setContactless(String contactless) {
        this.contactless = contactless;
    }

    public String getAutoResponseCode() {
        return autoResponseCode;
    }

    protected void setAutoResponseCode(String autoResponseCode) {
        this.autoResponseCode = autoResponseCode;
    }

    public String getTransactionCounter() {
        return transactionCounter;
    }

    protected void setTransactionCounter(String transactionCounter) {
        this.transactionCounter = transactionCounter;
    }

    public String getAppLabel() {
        return appLabel;
    }

    protected void setAppLabel(String appLabel) {
        this.appLabel = appLabel;
    }

    public String getCardSecurity() {
        return cardSecurity;
    }

    protected void setCardSecurity(String cardSecurity) {
        this.cardSecurity = cardSecurity;
    }

    public String getVerificationResult() {
        return verificationResult;
    }

    protected void setVerificationResult(String verificationResult) {
        this.verificationResult = verificationResult;
    }

    public String getPinAuthenticated() {
        return pinAuthenticated;
    }

    protected void setPinAuthenticated(String pinAuthenticated) {
        this.pinAuthenticated = pinAuthenticated;
    }

    /**
     * Returns the stored list itself, not a copy, so a caller that adds to it changes this object;
     * with no setter, this is the only way to fill it.
     */
    public List<String> getLiterals() {
        return literals;
    }

    public RedCLSDccSelectionData getDccSelectionData() {
        return dccSelectionData;
    }

    /**
     * Passing null marks the operation as not DCC.
     */
    protected void setDccSelectionData(RedCLSDccSelectionData dccSelectionData) {
        this.dccSelectionData = dccSelectionData;
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is the contract with the Parcel constructor: the 22 strings, then the
        // literal list, then the DCC data.
        dest.writeString(type);
        dest.writeString(cardReceipt);
        dest.writeString(expiryDate);
        dest.writeString(currency);
        dest.writeString(amount);
        dest.writeString(terminal);
        dest.writeString(order);
        dest.writeString(identifierRTS);
        dest.writeString(invoice);
        dest.writeString(operationDate);
        dest.writeString(state);
        dest.writeString(emvData);
        dest.writeString(result);
        dest.writeString(responseCode);
        dest.writeString(appId);
        dest.writeString(contactless);
        dest.writeString(autoResponseCode);
        dest.writeString(transactionCounter);
        dest.writeString(appLabel);
        dest.writeString(cardSecurity);
        dest.writeString(verificationResult);
        dest.writeString(pinAuthenticated);
        // writeStringList also accepts a null list, which reads back as null.
        dest.writeStringList(literals);
        // flags is passed on to the nested object's own writeToParcel.
        dest.writeParcelable(dccSelectionData, flags);
    }

    /**
     * Android rebuilds objects through this creator; newArray returns an array of nulls for the
     * framework to fill.
     */
    public static final Parcelable.Creator<RedCLSTransactionData> CREATOR = new Parcelable.Creator<RedCLSTransactionData>() {
        @Override
        public RedCLSTransactionData createFromParcel(Parcel in) {
            return new RedCLSTransactionData(in);
        }

        @Override
        public RedCLSTransactionData[] newArray(int size) {
            return new RedCLSTransactionData[size];
        }
    };

    @Override
    public String toString() {
        // Null text fields print as the word null inside quotes, e.g. type='null', and the
        // literals print through List.toString, e.g. [A, B].
        final StringBuffer sb = new StringBuffer("RedCLSTransactionData{");
        sb.append("type='").append(type).append('\'');
        sb.append(", cardReceipt='").append(cardReceipt).append('\'');
        sb.append(", expiryDate='").append(expiryDate).append('\'');
        sb.append(", currency='").append(currency).append('\'');
        sb.append(", amount='").append(amount).append('\'');
        sb.append(", terminal='").append(terminal).append('\'');
        sb.append(", order='").append(order).append('\'');
        sb.append(", identifierRTS='").append(identifierRTS).append('\'');
        sb.append(", invoice='").append(invoice).append('\'');
        sb.append(", operationDate='").append(operationDate).append('\'');
        sb.append(", state='").append(state).append('\'');
        sb.append(", emvData='").append(emvData).append('\'');
        sb.append(", result='").append(result).append('\'');
        sb.append(", responseCode='").append(responseCode).append('\'');
        sb.append(", appId='").append(appId).append('\'');
        sb.append(", contactless='").append(contactless).append('\'');
        sb.append(", autoResponseCode='").append(autoResponseCode).append('\'');
        sb.append(", transactionCounter='").append(transactionCounter).append('\'');
        sb.append(", appLabel='").append(appLabel).append('\'');
        sb.append(", cardSecurity='").append(cardSecurity).append('\'');
        sb.append(", verificationResult='").append(verificationResult).append('\'');
        sb.append(", pinAuthenticated='").append(pinAuthenticated).append('\'');
        sb.append(", literals=").append(literals);
        sb.append(", dccSelectionData=").append(dccSelectionData);
        sb.append('}');
        return sb.toString();
    }
}
