package es.lorlavan.paysys.Operative.Managers;

import android.os.Parcel;
import android.os.Parcelable;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCUtils;

/**
 * Data class for response received after reading private cards
 */
public class RedCLSReadPrivateCardResponse extends RedCLSGenericOperativeResponse
        implements Parcelable {

    /**
     * Parcelable creator, required to pass responses between activities or between processes
     */
    public static final Parcelable.Creator<RedCLSReadPrivateCardResponse> CREATOR = new Parcelable
            .Creator<RedCLSReadPrivateCardResponse>() {
        public RedCLSReadPrivateCardResponse createFromParcel(Parcel in) {
            return new RedCLSReadPrivateCardResponse(in);
        }

        public RedCLSReadPrivateCardResponse[] newArray(int size) {
            return new RedCLSReadPrivateCardResponse[size];
        }
    };
    private String tipoTarjetaPrivada;
    private boolean tarjetaPrivada;
    private String pista1;
    private String pista2;

    /**
     * Get the card capture mode of this response
     *
     * @return capture mode of the card reading process
     */
    public int getModoCaptura() {
        return 0;
    }

    /**
     * Constructor called when an exception has been thrown
     *
     * @param e exception thrown
     */
    RedCLSReadPrivateCardResponse(RedCLSProcesoErroneoException e) {
        super(e);
    }

    /**
     * Constructor for the data of a read private card
     *
     * @param tipoTarjeta private card type
     * @param pistaHex1   first track, encoded in hexadecimal
     * @param pistaHex2   second track, encoded in hexadecimal when isEncodedHex is true
     * @param priv        flag representing if the card is private
     * @param isEncodedHex whether the second track is encoded using hexadecimal
     */
    RedCLSReadPrivateCardResponse(String tipoTarjeta, String pistaHex1, String pistaHex2,
                                  boolean priv, boolean isEncodedHex) {
        this.setTipoTarjetaPrivada(tipoTarjeta);
        if (pistaHex1 != null) {
            this.setPista1(RedCLSiTPVPCUtils.hexToString(pistaHex1));
        }
        if(isEncodedHex) {
            this.setPista2(RedCLSiTPVPCUtils.hexToString(pistaHex2));
        } else {
            this.setPista2(pistaHex2);
        }
        this.setTarjetaPrivada(priv);
        this.setStatus(OK);
    }

    /**
     * Constructor used to load data from parcelable
     *
     * @param in data loaded from parcelable
     */
    private RedCLSReadPrivateCardResponse(Parcel in) {
        super(in);
        readFromParcel(in);
    }

    /**
     * Get the first track
     *
     * @return first track
     */
    public String getPista1() {
        return pista1;
    }

    /**
     * Set the value of the first track
     *
     * @param pista1 first track
     */
    void setPista1(String pista1) {
        this.pista1 = pista1;
    }

    /**
     * Get the second track
     *
     * @return second track
     */
    public String getPista2() {
        return pista2;
    }

    /**
     * Set the value of the second track
     *
     * @param pista2 second track
     */
    void setPista2(String pista2) {
        this.pista2 = pista2;
    }

    /**
     * Get the private card type
     *
     * @return private card type
     */
    public String getTipoTarjetaPrivada() {
        return tipoTarjetaPrivada;
    }

    /**
     * Set the private card type
     *
     * @param tipoTarjetaPrivada private card type
     */
    void setTipoTarjetaPrivada(String tipoTarjetaPrivada) {
        this.tipoTarjetaPrivada = tipoTarjetaPrivada;
    }

    /**
     * Get the flag representing if the card is private
     *
     * @return true when card used is private
     */
    public boolean isTarjetaPrivada() {
        return tarjetaPrivada;
    }

    /**
     * Set the flag representing if the card is private
     *
     * @param tarjetaPrivada true is the card used is private
     */
    private void setTarjetaPrivada(boolean tarjetaPrivada) {
        this.tarjetaPrivada = tarjetaPrivada;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.getTipoTarjetaPrivada());
        dest.writeString(this.getPista1());
        dest.writeString(this.getPista2());
        dest.writeInt(this.tarjetaPrivada ? 1 : 0);
    }

    private void readFromParcel(Parcel in) {
        this.setTipoTarjetaPrivada(in.readString());
        this.setPista1(in.readString());
        this.setPista2(in.readString());
        this.setTarjetaPrivada(in.readInt() == 1);
    }

    @Override
    public String toString() {
        return "RedCLSReadPrivateCardResponse{"
                + "tipoTarjetaPrivada=" + getTipoTarjetaPrivada()
                + ", tarjetaPrivada=" + isTarjetaPrivada()
                + ", pista1=" + getPista1()
                + ", pista2=" + getPista2()
                + ", modoCaptura=" + getModoCaptura() + '}';
    }
}
