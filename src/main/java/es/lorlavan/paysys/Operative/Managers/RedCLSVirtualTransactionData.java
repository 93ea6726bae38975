/*
 * Holds the data of one virtual-terminal operation and carries it between Android components as a
 * Parcelable. The setters are package-private, so only code in this package can fill an instance;
 * other code reads it through the getters. writeToParcel and the Parcel constructor handle the
 * fourteen fields in the same order, so a field added to one must go at the same position in the
 * other.
 */
package es.lorlavan.paysys.Operative.Managers;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Datos de una operación del TPV virtual (pago Paygold, devolución o resultado de una consulta), tal como
 * los devuelve el servidor. El importe está en unidades (el servidor lo envía en céntimos).
 */
public class RedCLSVirtualTransactionData implements Parcelable {

    /**
     * Android looks this object up by the name CREATOR to rebuild instances. createFromParcel
     * delegates to the Parcel constructor, and newArray returns an array whose elements are all
     * null.
     */
    public static final Parcelable.Creator<RedCLSVirtualTransactionData> CREATOR = new Parcelable.Creator<RedCLSVirtualTransactionData>() {
        public RedCLSVirtualTransactionData createFromParcel(Parcel in) {
            return new RedCLSVirtualTransactionData(in);
        }

        public RedCLSVirtualTransactionData[] newArray(int size) {
            return new RedCLSVirtualTransactionData[size];
        }
    };

    private double amount;
    private String currency;
    private String order;
    private String merchant;
    private String terminal;
    private String authorizationCode;
    private String type;
    private String dsResponse;
    private String securePayment;
    private String language;
    private String merchantData;
    private String cardCountry;
    private String cardType;
    private String url2Phases;

    /**
     * Leaves every String field null and the amount at 0 until the setters fill them.
     */
    public RedCLSVirtualTransactionData() {
    }

    /**
     * Must read the fields in exactly the order writeToParcel writes them; the parcel has no field
     * names, so any mismatch shifts every later value into the wrong field.
     */
    protected RedCLSVirtualTransactionData(Parcel in) {
        // The amount is written first as a double, so it is read first with readDouble before the
        // thirteen strings.
        amount = in.readDouble();
        currency = in.readString();
        order = in.readString();
        merchant = in.readString();
        terminal = in.readString();
        authorizationCode = in.readString();
        type = in.readString();
        dsResponse = in.readString();
        securePayment = in.readString();
        language = in.readString();
        merchantData = in.readString();
        cardCountry = in.readString();
        cardType = in.readString();
        url2Phases = in.readString();
    }

    public double getAmount() {
        return amount;
    }

    void setAmount(double amount) {
        this.amount = amount;
    }

    public String getCurrency() {
        return currency;
    }

    void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getOrder() {
        return order;
    }

    void setOrder(String order) {
        this.order = order;
    }

    public String getMerchant() {
        return merchant;
    }

    void setMerchant(String merchant) {
        this.merchant = merchant;
    }

    public String getTerminal() {
        return terminal;
    }

    void setTerminal(String terminal) {
        this.terminal = terminal;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    void setAuthorizationCode(String authorizationCode) {
        this.authorizationCode = authorizationCode;
    }

    public String getType() {
        return type;
    }

    void setType(String type) {
        this.type = type;
    }

    /**
     * Código de respuesta del servidor de pagos (Ds_Response).
     */
    public String getDsResponse() {
        return dsResponse;
    }

    void setDsResponse(String dsResponse) {
        this.dsResponse = dsResponse;
    }

    public String getSecurePayment() {
        return securePayment;
    }

    void setSecurePayment(String securePayment) {
        this.securePayment = securePayment;
    }

    public String getLanguage() {
        return language;
    }

    void setLanguage(String language) {
        this.language = language;
    }

    public String getMerchantData() {
        return merchantData;
    }

    void setMerchantData(String merchantData) {
        this.merchantData = merchantData;
    }

    public String getCardCountry() {
        return cardCountry;
    }

    void setCardCountry(String cardCountry) {
        this.cardCountry = cardCountry;
    }

    public String getCardType() {
        return cardType;
    }

    void setCardType(String cardType) {
        this.cardType = cardType;
    }

    /**
     * Enlace de pago (Paygold) que se envía al cliente.
     */
    public String getUrl2Phases() {
        return url2Phases;
    }

    void setUrl2Phases(String url2Phases) {
        this.url2Phases = url2Phases;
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
        // This write order is the contract with the Parcel constructor; the amount goes first,
        // then the strings from currency to url2Phases.
        dest.writeDouble(amount);
        dest.writeString(currency);
        dest.writeString(order);
        dest.writeString(merchant);
        dest.writeString(terminal);
        dest.writeString(authorizationCode);
        dest.writeString(type);
        dest.writeString(dsResponse);
        dest.writeString(securePayment);
        dest.writeString(language);
        dest.writeString(merchantData);
        dest.writeString(cardCountry);
        dest.writeString(cardType);
        dest.writeString(url2Phases);
    }

    /**
     * Lists only the amount and eight of the strings. securePayment, language, merchantData,
     * cardCountry and cardType are left out of the text.
     */
    @Override
    public String toString() {
        return "RedCLSVirtualTransactionData{" +
                "amount=" + amount +
                ", currency='" + currency + '\'' +
                ", order='" + order + '\'' +
                ", merchant='" + merchant + '\'' +
                ", terminal='" + terminal + '\'' +
                ", authorizationCode='" + authorizationCode + '\'' +
                ", type='" + type + '\'' +
                ", dsResponse='" + dsResponse + '\'' +
                ", url2Phases='" + url2Phases + '\'' +
                '}';
    }
}
