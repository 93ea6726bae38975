package es.lorlavan.paysys.Operative.Managers;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;

import java.util.ArrayList;
import java.util.List;

/**
 * Clase que encapsula la respuesta obtenida de una petición de initPinPad
 */

public class RedCLSInitPinPadResponse extends RedCLSGenericOperativeResponse {

    // Tipo de Pinpad asociado a la aplicación
    private int tipoConexion = 4;

    //Variables getDeviceInfo
    //Código fabricante
    private String codFabricante;
    //Descripción fabricante
    private String descFabricante;
    //Modelo pinpad
    private String modeloPinpad;
    //Descripción modelo
    private String descModeloPinpad;
    //Número de serie
    private String numeroSerie;
    //Versión aplicación pinpad
    private String versAppPinpad;
    //Versión SDK
    private String versSDK;

    //Indica si puede o no operar en modo offline
    private boolean canOperateOffline = false;
    //Si puede operar con la banda
    private boolean canOperateOfflineWithBand = false;
    //Límite por días para operación en modo OffLine
    private long limOpOff = 0;
    //Límite por operación para operación en modo OffLine
    private double limImpOff = 0.0;


    /**
     * Defaults to 0 until set.
     */
    private int estadoUltimaCargaClaves;
    private List<Cajon> cajones;

    /**
     * Concrete subclasses must supply CREATOR because the abstract base does not.
     */
    public static final Parcelable.Creator<RedCLSInitPinPadResponse> CREATOR = new Parcelable.Creator<RedCLSInitPinPadResponse>() {
        @Override
        public RedCLSInitPinPadResponse createFromParcel(Parcel in) {
            return new RedCLSInitPinPadResponse(in);
        }

        @Override
        public RedCLSInitPinPadResponse[] newArray(int size) {
            return new RedCLSInitPinPadResponse[size];
        }
    };

    void setTipoConexion(int tipoConexion) {
        this.tipoConexion = tipoConexion;
    }

    public int getTipoConexion() {
        return tipoConexion;
    }

    public String getCodFabricante() {
        return codFabricante;
    }

    void setCodFabricante(String codFabricante) {
        this.codFabricante = codFabricante;
    }

    /* Si supera los 10 caracteres se devuelven los 9 primeros */
    public String getDescFabricante() {
        // Only values longer than 10 characters are cut, and then to 9. "ABCDEFGHIJK" (11) gives
        // "ABCDEFGHI", while a 10-character value is returned whole. A null field is returned as
        // null.
        if (descFabricante != null && descFabricante.length() > 10) {
            return descFabricante.substring(0, 9);
        }
        return descFabricante;
    }

    void setDescFabricante(String descFabricante) {

        this.descFabricante = descFabricante;
    }

    public String getModeloPinpad() {
        return modeloPinpad;
    }

    void setModeloPinpad(String modeloPinpad) {
        this.modeloPinpad = modeloPinpad;
    }


    /* Si supera los 10 caracteres se devuelven los 9 primeros */
    public String getDescModeloPinpad() {
        // Same rule as getDescFabricante: more than 10 characters gives the first 9, and a null
        // field is returned as null.
        if (descModeloPinpad != null && descModeloPinpad.length() > 10) {
            return descModeloPinpad.substring(0, 9);
        }
        return descModeloPinpad;
    }

    void setDescModeloPinpad(String descModeloPinpad) {
        this.descModeloPinpad = descModeloPinpad;
    }

    public String getNumeroSerie() {
        return numeroSerie;
    }

    void setNumeroSerie(String numeroSerie) {
        this.numeroSerie = numeroSerie;
    }

    public String getVersAppPinpad() {
        return versAppPinpad;
    }

    void setVersAppPinpad(String versAppPinpad) {
        this.versAppPinpad = versAppPinpad;
    }

    public String getVersSDK() {
        return versSDK;
    }

    void setVersSDK(String versSDK) {
        this.versSDK = versSDK;
    }

    public int getEstadoUltimaCargaClaves() {
        return estadoUltimaCargaClaves;
    }

    void setEstadoUltimaCargaClaves(int estadoUltimaCargaClaves) {
        this.estadoUltimaCargaClaves = estadoUltimaCargaClaves;
    }

    public List<Cajon> getCajones() {
        // With no list set, each call returns a new empty list, so anything added to it is not
        // kept.
        if (cajones == null) {
            return new ArrayList<>();
        }
        return cajones;
    }

    void setCajones(List<Cajon> cajones) {
        this.cajones = cajones;
    }

    /**
     * Constructor que utilizaremos para reconstruir el objeto
     *
     * @param theIn Parcel de entrada
     */
    private RedCLSInitPinPadResponse(Parcel theIn) {
        // The base fields are read first, then these in the same order writeToParcel writes
        // them. Booleans travel as int, and only 1 counts as true. Each cajon follows its count.
        super(theIn);
        setCanOperateOffline(theIn.readInt() == 1);
        setCanOperateOfflineWithBand(theIn.readInt() == 1);
        setLimOpOff(theIn.readLong());
        setLimImpOff(theIn.readDouble());
        setTipoConexion(theIn.readInt());
        setCodFabricante(theIn.readString());
        setDescFabricante(theIn.readString());
        setModeloPinpad(theIn.readString());
        setDescModeloPinpad(theIn.readString());
        setNumeroSerie(theIn.readString());
        setVersAppPinpad(theIn.readString());
        setVersSDK(theIn.readString());
        setEstadoUltimaCargaClaves(theIn.readInt());
        int numeroCajones = theIn.readInt();
        if (numeroCajones > 0) {
            cajones = new ArrayList<>();
            for (int i = 0; i < numeroCajones; i++) {
                Cajon cajon = new Cajon();
                cajon.setCajonClave(theIn.readInt());
                cajon.setVersionClave(theIn.readString());
                cajon.setVersionCI(theIn.readString());
                cajon.setValorCI(theIn.readString());
                cajon.setValorCA(theIn.readString());
                cajon.setValorCTC(theIn.readString());
                cajon.setValorCPin(theIn.readString());
                cajon.setIndiceCPin(theIn.readInt());
                cajon.setEstadoCargaClaves(theIn.readInt());
                cajones.add(cajon);
            }
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Booleans are written as 1/0 to match the readInt() == 1 test in the Parcel constructor.
        dest.writeInt(canOperateOffline ? 1 : 0);
        dest.writeInt(canOperateOfflineWithBand ? 1 : 0);
        dest.writeLong(getLimOpOff());
        dest.writeDouble(getLimImpOff());
        dest.writeInt(tipoConexion);
        dest.writeString(codFabricante);
        dest.writeString(descFabricante);
        dest.writeString(modeloPinpad);
        dest.writeString(descModeloPinpad);
        dest.writeString(numeroSerie);
        dest.writeString(versAppPinpad);
        dest.writeString(versSDK);
        dest.writeInt(estadoUltimaCargaClaves);
        dest.writeInt(getCajones().size());
        for (Cajon cajon : getCajones()) {
            dest.writeInt(cajon.getCajonClave());
            dest.writeString(cajon.getVersionClave());
            dest.writeString(cajon.getVersionCI());
            dest.writeString(cajon.getValorCI());
            dest.writeString(cajon.getValorCA());
            dest.writeString(cajon.getValorCTC());
            dest.writeString(cajon.getValorCPin());
            dest.writeInt(cajon.getIndiceCPin());
            dest.writeInt(cajon.getEstadoCargaClaves());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * El constructor tiene visibilidad de paquete.
     */
    RedCLSInitPinPadResponse() {
        super();
    }


    /**
     * Constructor generado para cuando el proceso es erróneo, para rellenar la excepción recibida
     *
     * @param theExcOrigen Excepción de donde se recuperan los datos
     */
    RedCLSInitPinPadResponse(RedCLSProcesoErroneoException theExcOrigen) {
        super(theExcOrigen);
    }

    /**
     * El constructor tiene visibilidad de paquete.
     *
     * @param theResponse Cadena devuelta por la operación cuyo estado es correcto
     */
    RedCLSInitPinPadResponse(String theResponse) {
        super(theResponse);
    }

    /**
     * Indica si puede operar o no en modo Off-Line
     *
     * @return "true" si se puede operar; "false" de lo contrario.
     */
    boolean getCanOperateOffline() {
        return canOperateOffline;
    }


    void setCanOperateOffline(boolean canOperateOffline) {
        this.canOperateOffline = canOperateOffline;
    }

    /**
     * Indica si puede operar o no en modo OffLine con tarjeta banda
     *
     * @return "true" si se puede operar; "false" de lo contrario.
     */
    public boolean canOperateOfflineWithBand() {
        return canOperateOfflineWithBand;
    }

    /**
     * Establece si el dispositivo puede operar en offline con banda
     *
     * @param canOperateOfflineWithBand true si el dispositivo puede operar en OffLine con banda
     */
    public void setCanOperateOfflineWithBand(boolean canOperateOfflineWithBand) {
        this.canOperateOfflineWithBand = canOperateOfflineWithBand;
    }

    /**
     * Límite por días para operación en modo OffLine
     *
     * @return Límite por días para operación en modo OffLine
     */
    public long getLimOpOff() {
        return limOpOff;
    }

    void setLimOpOff(long limOpOff) {
        this.limOpOff = limOpOff;
    }

    /**
     * Límite por operación para operación en modo OffLine
     *
     * @return Límite por operación para operación en modo OffLine
     */
    public double getLimImpOff() {
        return limImpOff;
    }

    void setLimImpOff(double limImpOff) {
        this.limImpOff = limImpOff;
    }

    @Override
    @NonNull
    public String toString() {
        String cajonesDatos = "RedCLSInitPinPadResponse{" +
                ", codFabricante='" + codFabricante + '\'' +
                ", descFabricante='" + descFabricante + '\'' +
                ", modeloPinpad='" + modeloPinpad + '\'' +
                ", descModeloPinpad='" + descModeloPinpad + '\'' +
                ", numeroSerie='" + numeroSerie + '\'' +
                ", versAppPinpad='" + versAppPinpad + '\'' +
                ", versSDK='" + versSDK + '\'' +
                ", estadoUltimaCargaClaves='" + estadoUltimaCargaClaves + '\'' +
                ", tipoConexion=" + tipoConexion;
        // When size() > 0 the cajones field cannot be null, so looping over the field directly is
        // fine here.
        if (getCajones().size() > 0) {
            for (Cajon c : cajones) {
                cajonesDatos = cajonesDatos.concat(", cajon " + c.getCajonClave() + "= " + c.toString());
            }
        }
        return cajonesDatos + '}';
    }

    /**
     * Inner, non-static class: every Cajon needs an enclosing response instance, created as
     * response.new Cajon().
     */
    public class Cajon {

        private String versionCI;
        private String valorCI;
        private String valorCA;
        private String valorCTC;
        private String valorCPin;
        /**
         * -1 marks an unset PIN key index. estadoCargaClaves starts at 1, not 0.
         */
        private int indiceCPin = -1;
        private int estadoCargaClaves = 1;

        Cajon() {

        }

        public int getCajonClave() {
            return cajonClave;
        }

        void setCajonClave(int cajonClave) {
            this.cajonClave = cajonClave;
        }

        public String getVersionCI() {
            return versionCI;
        }

        void setVersionCI(String versionCI) {
            this.versionCI = versionCI;
        }

        public String getValorCI() {
            return valorCI;
        }

        void setValorCI(String valorCI) {
            this.valorCI = valorCI;
        }

        public String getValorCA() {
            return valorCA;
        }

        void setValorCA(String valorCA) {
            this.valorCA = valorCA;
        }

        public String getValorCTC() {
            return valorCTC;
        }

        void setValorCTC(String valorCTC) {
            this.valorCTC = valorCTC;
        }

        public String getValorCPin() {
            return valorCPin;
        }

        void setValorCPin(String valorCPin) {
            this.valorCPin = valorCPin;
        }

        public int getIndiceCPin() {
            return indiceCPin;
        }

        void setIndiceCPin(int indiceCPin) {
            this.indiceCPin = indiceCPin;
        }

        public int getEstadoCargaClaves() {
            return estadoCargaClaves;
        }

        void setEstadoCargaClaves(int estadoCargaClaves) {
            this.estadoCargaClaves = estadoCargaClaves;
        }

        private int cajonClave;
        private String versionClave;

        void setVersionClave(String versionClave) {
            this.versionClave = versionClave;
        }

        public String getVersionClave() {
            return versionClave;
        }

        @NonNull
        @Override
        public String toString() {
            return "Cajon{" +
                    "cajonClave=" + cajonClave +
                    ", versionClave='" + getVersionClave() + '\'' +
                    ", versionCI='" + getVersionCI() + '\'' +
                    ", valorCI='" + valorCI + '\'' +
                    ", valorCA='" + valorCA + '\'' +
                    ", valorCTC='" + valorCTC + '\'' +
                    ", valorCPin='" + valorCPin + '\'' +
                    ", indiceCPin=" + indiceCPin +
                    ", estadoCargaClaves=" + estadoCargaClaves +
                    '}';
        }

    }
}
