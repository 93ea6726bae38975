/*
 * Holds the values shown to the user during a DCC operation: the original amount and currency, the
 * converted amount with its currency code, name and symbol, the commission and exchange rates, a
 * DCC on/off flag and a set of display literals. Callers fill the object through its setters and
 * read it through its getters. It crosses Android component boundaries as a Parcelable:
 * writeToParcel flattens the fields in a fixed order, and CREATOR rebuilds an instance through the
 * Parcel constructor, which reads them back in that same order. The nullable Boolean flag travels
 * as a string so that null is preserved.
 */
package es.lorlavan.paysys.Operative.Managers;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Este objeto representa la información que hay que mostrarle al usuario cuando se este realizando una operativa con DCC.
 * 
 */
public class RedCLSDccSelectionData implements Parcelable{
    public static final String ORIGINAL_AMOUNT = "ImporteOriginal";
    public static final String ORIGINAL_CURRENCY = "MonedaOriginal";
    public static final String CURRENCY_CHANGE_AMOUNT = "ImporteDivisa";
    public static final String CURRENCY_CHANGE_CODE = "CodigoDivisa";
    public static final String CURRENCY_CHANGE_NAME = "NombreDivisa";
    public static final String CURRENCY_CHANGE_SYMBOL = "SimboloDivisa";
    public static final String PERCENTAGE_COMMISSION = "PorcentajeComision";
    public static final String PERCENTAGE_COMMISSIONWRONGSPELL = "PocentajeComision";
    public static final String CURRENCY_RATE_WITH_COMMISSION = "TasaDivisaConComision";
    public static final String CURRENCY_RATE_WITH_OUT_COMMISSION = "TasaDivisaSinComision";
    public static final String NAME_ENT_TERM_ACT = "NombreEntTermAct";
    public static final String DATOS_DCC = "DatosDCC";

    // Campos de respuesta con los literales
    public static final String LIN_LIN_TRANS = "LinLitTrans";
    public static final String LIN_MARCA = "LinMarca";
    public static final String LIN_MARKUP = "LinMarkUp";
    public static final String LIN_LIT_COMISION = "LinLitComision";
    public static final String LIN_LIT_ENTIDAD = "LinLitEntidad";
    public static final String LIN_CAMBIO = "LinCambio";
    public static final String LIN_LIT_INF_CAMBIO = "LinLitInfCambio";
    public static final String LIN_LIT_INF = "LinLitInf";

    public static final String LIN_LIT_DIVISA = "LinLitDivisa";







    private String originalAmount = null;
    private String originalCurrency = null;
    /**
     * Unlike the other values this is a primitive double, so it has no unset state: it starts at
     * 0.0, and toString and writeToParcel report 0.0 until one of the setters runs.
     */
    private double currencyChangeAmount;
    private String currencyChangeCode = null;
    private String currencyChangeName = null;
    private String currencyChangeSymbol = null;
    private String percentageCommission = null;
    private String currencyRateWithCommission = null;
    private String currencyRateWithOutCommission = null;
    private String nameEntTermAct = null;




    /**
     * A Boolean object rather than a primitive, so there are three states: null means the flag was
     * never set, as distinct from true or false. The parcel methods preserve null through
     * booleanToString and stringToBoolean.
     */
    private Boolean isDCCOperation = null;

    // Campos de respuesta con los literales
    private String literalLinLitTrans = null;
    private String literalLinMarca = null;
    private String literalLinMarkUp= null;
    private String literalLinLitComision = null;
    private String literalLinLitEntidad = null;
    private String literalLinCambio = null;
    private String literalLinLitInfCambio = null;

    private String literalLinLitDivisa = null;


	
	/**
	 * Leaves every string and the flag null and the amount at 0.0. Because the constructor is
	 * protected, only this package and subclasses can create empty instances.
	 */
	protected RedCLSDccSelectionData(){
		
	}

    /**
     * Used only by CREATOR. The object is rebuilt entirely from the parcel stream, so the stream
     * must have been produced by writeToParcel.
     */
    protected RedCLSDccSelectionData(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Este metodo devuelve el importe en la divisa original (sin convertir).
     * @return
     */
	public String getOriginalAmount() {
		return originalAmount;
	}
	
	
	
	/**
	 * Este metodo devuelve la divisa original (sin convertir).
	 * @return
	 */
	public String getOriginalCurrency() {
		return originalCurrency;
	}

    /**
     * Este metodo devuelve el importe en la nueva divisa.
     * @return
     */
	public double getCurrencyChangeAmount() {
		return currencyChangeAmount;
	}

    /**
     * Este metodo devuelve el c&oacute;digo de la nueva divisa.
     * @return
     */
	public String getCurrencyChangeCode() {
		return currencyChangeCode;
	}
	
	/**
	 * Este metodo devuelve el nombre de la nueva divisa.
	 * @return
	 */
	public String getCurrencyChangeName() {
		return currencyChangeName;
	}
	
	/**
	 * Este metodo devuelve el simbolo con el que se representa la nueva divisa.
	 * @return
	 */
	public String getCurrencyChangeSymbol() {
		return currencyChangeSymbol;
	}

	/**
	 * Este metodo devuelve el porcentaje de comision.
	 * @return
	 */
	public String getPercentageCommission() {
		return percentageCommission;
	}

	public String getCurrencyRateWithCommission() {
		return currencyRateWithCommission;
	}

	public String getCurrencyRateWithOutCommission() {
		return currencyRateWithOutCommission;
	}
	
	public String getNameEntTermAct() {
		return nameEntTermAct;
	}

	public void setOriginalAmount(String originalAmount) {
		this.originalAmount = originalAmount;
	}

	public void setOriginalCurrency(String originalCurrency) {
		this.originalCurrency = originalCurrency;
	}


	/**
	 * The numeric overload, which readFromParcel uses. It stores the value as given, with no
	 * parsing.
	 */
	protected void setCurrencyChangeAmount(double currencyChangeAmount) {
		this.currencyChangeAmount = currencyChangeAmount;
	}

    /**
     * Double.parseDouble ignores surrounding whitespace and reads "12.50" as 12.5. A decimal comma
     * such as "12,50" throws NumberFormatException, and null throws NullPointerException. In
     * either case the field keeps its previous value, and the exception reaches the caller.
     */
    public void setCurrencyChangeAmount(String currencyChangeAmount) {
        this.currencyChangeAmount=Double.parseDouble(currencyChangeAmount);
    }

	public void setCurrencyChangeCode(String currencyChangeCode) {
		this.currencyChangeCode = currencyChangeCode;
	}

	public void setCurrencyChangeName(String currencyChangeName) {
		this.currencyChangeName = currencyChangeName;
	}

	public void setCurrencyChangeSymbol(String currencyChangeSymbol) {
		this.currencyChangeSymbol = currencyChangeSymbol;
	}

	public void setPercentageCommission(String percentageCommission) {
		this.percentageCommission = percentageCommission;
	}

	public void setCurrencyRateWithCommission(String currencyRateWithCommission) {
		this.currencyRateWithCommission = currencyRateWithCommission;
	}

	public void setCurrencyRateWithOutCommission(String currencyRateWithOutCommission) {
		this.currencyRateWithOutCommission = currencyRateWithOutCommission;
	}

	public void setNameEntTermAct(String nameEntTermAct) {
		this.nameEntTermAct = nameEntTermAct;
	}


    /**
     * Indica si la operacion es con DCC o sin DCC
     *
     * @return
     */
    public Boolean getIsDCCOperation() {
        return isDCCOperation;
    }

    public void setIsDCCOperation(Boolean isDCCOperation) {
        this.isDCCOperation = isDCCOperation;
    }

    public String getLiteralLinLitTrans() {
        return literalLinLitTrans;
    }

    public void setLiteralLinLitTrans(String literalLinLitTrans) {
        this.literalLinLitTrans = literalLinLitTrans;
    }

    public String getLiteralLinMarca() {
        return literalLinMarca;
    }

    public void setLiteralLinMarca(String literalLinMarca) {
        this.literalLinMarca = literalLinMarca;
    }

    public String getLiteralLinMarkUp() {
        return literalLinMarkUp;
    }

    public void setLiteralLinMarkUp(String literalLinMarkUp) {
        this.literalLinMarkUp = literalLinMarkUp;
    }

    public String getLiteralLinLitComision() {
        return literalLinLitComision;
    }

    public void setLiteralLinLitComision(String literalLinLitComision) {
        this.literalLinLitComision = literalLinLitComision;
    }

    public String getLiteralLinLitEntidad() {
        return literalLinLitEntidad;
    }

    public void setLiteralLinLitEntidad(String literalLinLitEntidad) {
        this.literalLinLitEntidad = literalLinLitEntidad;
    }

    public String getLiteralLinCambio() {
        return literalLinCambio;
    }

    public void setLiteralLinCambio(String literalLinCambio) {
        this.literalLinCambio = literalLinCambio;
    }

    public String getLiteralLinLitInfCambio() {
        return literalLinLitInfCambio;
    }

    public String getLiteralLinLitDivisa() {
        return literalLinLitDivisa;
    }

    public void setLiteralLinLitInfCambio(String literalLinLitInfCambio) {
        this.literalLinLitInfCambio = literalLinLitInfCambio;
    }


    public void setLiteralLinLitDivisa(String literalLinLitDivisa) {
        this.literalLinLitDivisa = literalLinLitDivisa;
    }




    /**
     * Returns 0 because the parcel holds only strings and a double, with no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * A Parcel is read by position, so this sequence must match writeToParcel entry for entry.
     * There are 19 values: the double is third and the DCC flag is eleventh. The literals follow
     * in the order Cambio, Comision, Entidad, InfCambio, Marca, MarkUp, Trans, Divisa, not in
     * field-declaration order. Reordering or skipping any entry here or in writeToParcel shifts
     * every later value into the wrong field.
     */
    private void readFromParcel(Parcel in) {
        setOriginalAmount(in.readString());
        setOriginalCurrency(in.readString());
        // The third value is read with readDouble because it was written with writeDouble. Reading
        // it as a string would misalign the rest of the stream.
        setCurrencyChangeAmount(in.readDouble());
        setCurrencyChangeCode(in.readString());
        setCurrencyChangeName(in.readString());
        setCurrencyChangeSymbol(in.readString());
        setPercentageCommission(in.readString());
        setCurrencyRateWithCommission(in.readString());
        setCurrencyRateWithOutCommission(in.readString());
        setNameEntTermAct(in.readString());
        // The flag was written as a string, which lets null survive the round trip: null stays
        // null, "true" becomes true and "false" becomes false.
        setIsDCCOperation(stringToBoolean(in.readString()));
        setLiteralLinCambio(in.readString());
        setLiteralLinLitComision(in.readString());
        setLiteralLinLitEntidad(in.readString());
        setLiteralLinLitInfCambio(in.readString());
        setLiteralLinMarca(in.readString());
        setLiteralLinMarkUp(in.readString());
        setLiteralLinLitTrans(in.readString());
        setLiteralLinLitDivisa(in.readString());

    }

    /**
     * Writes the 19 values in exactly the order readFromParcel consumes them. A new field has to
     * be added at the same position in both methods. The flags argument is not consulted.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getOriginalAmount());
        dest.writeString(getOriginalCurrency());
        dest.writeDouble(getCurrencyChangeAmount());
        dest.writeString(getCurrencyChangeCode());
        dest.writeString(getCurrencyChangeName());
        dest.writeString(getCurrencyChangeSymbol());
        dest.writeString(getPercentageCommission());
        dest.writeString(getCurrencyRateWithCommission());
        dest.writeString(getCurrencyRateWithOutCommission());
        dest.writeString(getNameEntTermAct());
        // A null flag is written as a null string, not as false, so readFromParcel restores it as
        // null.
        dest.writeString(booleanToString(getIsDCCOperation()));
        dest.writeString(getLiteralLinCambio());
        dest.writeString(getLiteralLinLitComision());
        dest.writeString(getLiteralLinLitEntidad());
        dest.writeString(getLiteralLinLitInfCambio());
        dest.writeString(getLiteralLinMarca());
        dest.writeString(getLiteralLinMarkUp());
        dest.writeString(getLiteralLinLitTrans());
        dest.writeString(getLiteralLinLitDivisa());

    }

    /**
     * Lists every field, with null values shown as the text null and the amount shown as a plain
     * double, for example currencyChangeAmount=12.5.
     */
    @Override
    public String toString() {
        return "RedCLSDccSelectionData{" +
                "originalAmount='" + originalAmount + '\'' +
                ", originalCurrency='" + originalCurrency + '\'' +
                ", currencyChangeAmount=" + currencyChangeAmount +
                ", currencyChangeCode='" + currencyChangeCode + '\'' +
                ", currencyChangeName='" + currencyChangeName + '\'' +
                ", currencyChangeSymbol='" + currencyChangeSymbol + '\'' +
                ", percentageCommission='" + percentageCommission + '\'' +
                ", currencyRateWithCommission='" + currencyRateWithCommission + '\'' +
                ", currencyRateWithOutCommission='" + currencyRateWithOutCommission + '\'' +
                ", nameEntTermAct='" + nameEntTermAct + '\'' +
                ", isDCCOperation=" + isDCCOperation +
                ", literalLinLitTrans='" + literalLinLitTrans + '\'' +
                ", literalLinMarca='" + literalLinMarca + '\'' +
                ", literalLinMarkUp='" + literalLinMarkUp + '\'' +
                ", literalLinLitComision='" + literalLinLitComision + '\'' +
                ", literalLinLitEntidad='" + literalLinLitEntidad + '\'' +
                ", literalLinCambio='" + literalLinCambio + '\'' +
                ", literalLinLitInfCambio='" + literalLinLitInfCambio + '\'' +
                ", literalLinLitDivisa='" + literalLinLitDivisa + '\'' +
                '}';
    }

    /**
     * Maps null to null, true to "true" and false to "false". The output is always a value that
     * stringToBoolean reads back unchanged.
     */
    private String booleanToString(Boolean bool) {
        if (bool == null) {
            return null;
        }
        return bool ? "true" : "false";
    }

    /**
     * Returns null for null. Otherwise the comparison ignores case, so "TRUE" and "true" both give
     * true, while any other text, including "", "1" or "yes", gives false.
     */
    private Boolean stringToBoolean(String cadena) {
        if (cadena == null) {
            return null;
        }
        return cadena.equalsIgnoreCase("true") ? true : false;
    }

    /**
     * Android calls createFromParcel to unparcel an instance. newArray returns an array of the
     * requested size with every element null.
     */
    public static final Creator<RedCLSDccSelectionData> CREATOR = new Creator<RedCLSDccSelectionData>() {
        @Override
        public RedCLSDccSelectionData createFromParcel(Parcel in) {
            return new RedCLSDccSelectionData(in);
        }

        @Override
        public RedCLSDccSelectionData[] newArray(int size) {
            return new RedCLSDccSelectionData[size];
        }
    };


}
