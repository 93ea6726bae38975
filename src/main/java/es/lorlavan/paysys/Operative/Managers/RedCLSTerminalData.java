package es.lorlavan.paysys.Operative.Managers;

import android.os.Parcel;
import android.os.Parcelable;

import es.lorlavan.paysys.clientServicesSSM.RedCLSUser;

import java.util.List;

/**
 * Datos de un terminal de un comercio tal y como llegan en el login: identificacion (FUC, terminal, tipo),
 * moneda, servicios contratados, claves de firma y cifrado, y el usuario con el que se hizo el login.
 * Los datos sin nombre (dato2, dato3...) llegan del servidor en esa posicion y la libreria no los lee:
 * solo se guardan, se empaquetan y se muestran en toString.
 */
public class RedCLSTerminalData implements Parcelable {

    /**
     * Codigo de comercio (FUC).
     */
    private String fuc = null;
    private String dato2 = null;
    private String dato3 = null;
    /**
     * Clave secreta de las peticiones iTPVPC del PinPad.
     */
    String configurationData = null;
    /**
     * Moneda numerica ISO 4217 (978 euro).
     */
    private Integer currency = null;
    private String dato6 = null;
    private String dato7 = null;
    private String dato8 = null;
    /**
     * Codigos de servicio contratados (RedCLSConstantes: 100101 TPV, 100201 SmartSys, 100301 Paygold).
     */
    private List<String> services = null;
    private String dato10 = null;
    /**
     * Numero de terminal.
     */
    private String terminal = null;
    private String dato12 = null;
    private String merchantName = null;
    /**
     * Tipo de terminal: 1 virtual, 2 TPV con PinPad.
     */
    private int type = 0;
    private String dato15 = null;
    /**
     * Clave de firma del comercio.
     */
    String merchantKey = null;
    /**
     * Moneda alfabetica ISO 4217 ("EUR").
     */
    private String alphaCurrency = null;
    /**
     * Usuario con el que se hizo el login y firma de su contraseña.
     */
    private RedCLSUser user = null;
    private String userSignature = null;
    private String dato20 = null;
    /**
     * Clave de firma del terminal.
     */
    String terminalKey = null;

    /**
     * Constructor con los datos del terminal en el orden en que los da el login.
     *
     * @param fuc               Codigo de comercio
     * @param dato2             Dato del servidor no usado por la libreria
     * @param dato3             Dato del servidor no usado por la libreria
     * @param configurationData Clave secreta de las peticiones iTPVPC
     * @param currency          Moneda numerica (null se toma como 978)
     * @param dato6             Dato del servidor no usado por la libreria
     * @param dato7             Dato del servidor no usado por la libreria
     * @param dato8             Dato del servidor no usado por la libreria
     * @param services          Codigos de servicio del terminal
     * @param dato10            Dato del servidor no usado por la libreria
     * @param terminal          Numero de terminal
     * @param dato12            Dato del servidor no usado por la libreria
     * @param merchantName      Nombre del comercio
     * @param type              Tipo de terminal (1 virtual, 2 TPV con PinPad)
     * @param dato15            Dato del servidor no usado por la libreria
     * @param merchantKey       Clave de firma del comercio
     * @param alphaCurrency     Moneda alfabetica
     * @param user              Usuario del login
     * @param userSignature     Firma de la contraseña del usuario
     * @param dato20            Dato del servidor no usado por la libreria
     * @param terminalKey       Clave de firma del terminal
     */
    public RedCLSTerminalData(String fuc, String dato2, String dato3, String configurationData, Integer currency,
                              String dato6, String dato7, String dato8, List<String> services, String dato10,
                              String terminal, String dato12, String merchantName, int type, String dato15,
                              String merchantKey, String alphaCurrency, RedCLSUser user, String userSignature,
                              String dato20, String terminalKey) {
        this.fuc = fuc;
        this.dato2 = dato2;
        this.dato3 = dato3;
        this.configurationData = configurationData;
        this.currency = currency;
        this.dato6 = dato6;
        this.dato7 = dato7;
        this.dato8 = dato8;
        this.services = services;
        this.dato10 = dato10;
        this.terminal = terminal;
        this.dato12 = dato12;
        this.merchantName = merchantName;
        this.type = type;
        this.dato15 = dato15;
        this.merchantKey = merchantKey;
        this.alphaCurrency = alphaCurrency;
        this.user = user;
        this.userSignature = userSignature;
        this.dato20 = dato20;
        this.terminalKey = terminalKey;
    }

    /**
     * Constructor para leer los datos de un Parcel, en el mismo orden en que los escribe writeToParcel.
     *
     * @param in Parcel de entrada
     */
    protected RedCLSTerminalData(Parcel in) {
        fuc = in.readString();
        dato2 = in.readString();
        dato3 = in.readString();
        configurationData = in.readString();
        currency = (Integer) in.readValue(Integer.class.getClassLoader());
        dato6 = in.readString();
        dato7 = in.readString();
        dato8 = in.readString();
        services = in.createStringArrayList();
        dato10 = in.readString();
        terminal = in.readString();
        dato12 = in.readString();
        merchantName = in.readString();
        type = in.readInt();
        dato15 = in.readString();
        merchantKey = in.readString();
        alphaCurrency = in.readString();
        user = in.readParcelable(RedCLSUser.class.getClassLoader());
        userSignature = in.readString();
        dato20 = in.readString();
        terminalKey = in.readString();
    }

    public String getFuc() {
        return fuc;
    }

    public String getTerminal() {
        return terminal;
    }

    public Integer getCurrency() {
        return currency;
    }

    public int getType() {
        return type;
    }

    public List<String> getServices() {
        return services;
    }

    public String getMerchantKey() {
        return merchantKey;
    }

    public String getTerminalKey() {
        return terminalKey;
    }

    public RedCLSUser getUser() {
        return user;
    }

    public String getUserSignature() {
        return userSignature;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fuc);
        dest.writeString(dato2);
        dest.writeString(dato3);
        dest.writeString(configurationData);
        dest.writeValue(currency);
        dest.writeString(dato6);
        dest.writeString(dato7);
        dest.writeString(dato8);
        dest.writeStringList(services);
        dest.writeString(dato10);
        dest.writeString(terminal);
        dest.writeString(dato12);
        dest.writeString(merchantName);
        dest.writeInt(type);
        dest.writeString(dato15);
        dest.writeString(merchantKey);
        dest.writeString(alphaCurrency);
        dest.writeParcelable(user, flags);
        dest.writeString(userSignature);
        dest.writeString(dato20);
        dest.writeString(terminalKey);
    }

    public static final Parcelable.Creator<RedCLSTerminalData> CREATOR = new Parcelable.Creator<RedCLSTerminalData>() {
        @Override
        public RedCLSTerminalData createFromParcel(Parcel in) {
            return new RedCLSTerminalData(in);
        }

        @Override
        public RedCLSTerminalData[] newArray(int size) {
            return new RedCLSTerminalData[size];
        }
    };

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("RedCLSTerminalData{");
        sb.append("fuc='").append(fuc).append('\'');
        sb.append(", dato2='").append(dato2).append('\'');
        sb.append(", dato3='").append(dato3).append('\'');
        sb.append(", configurationData='").append(configurationData == null ? null : "****").append('\'');
        sb.append(", currency=").append(currency);
        sb.append(", dato6='").append(dato6).append('\'');
        sb.append(", dato7='").append(dato7).append('\'');
        sb.append(", dato8='").append(dato8).append('\'');
        sb.append(", services=").append(services);
        sb.append(", dato10='").append(dato10).append('\'');
        sb.append(", terminal='").append(terminal).append('\'');
        sb.append(", dato12='").append(dato12).append('\'');
        sb.append(", merchantName='").append(merchantName).append('\'');
        sb.append(", type=").append(type);
        sb.append(", dato15='").append(dato15).append('\'');
        sb.append(", merchantKey='").append(merchantKey == null ? null : "****").append('\'');
        sb.append(", alphaCurrency='").append(alphaCurrency).append('\'');
        sb.append(", user=").append(user);
        sb.append(", userSignature='").append(userSignature == null ? null : "****").append('\'');
        sb.append(", dato20='").append(dato20).append('\'');
        sb.append(", terminalKey='").append(terminalKey == null ? null : "****").append('\'');
        sb.append('}');
        return sb.toString();
    }
}
