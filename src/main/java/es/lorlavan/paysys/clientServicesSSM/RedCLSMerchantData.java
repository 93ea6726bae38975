/*
 * Holds a merchant's identifiers, names, key, accepted-terms flag, service names and terminal
 * list, and carries them between Android components as a Parcelable. writeToParcel and the Parcel
 * constructor must keep the same order: a four-string array, a one-boolean array, the services
 * list, then the terminal list. toString never prints the key itself.
 */
package es.lorlavan.paysys.clientServicesSSM;

import android.os.Parcel;
import android.os.Parcelable;

import es.lorlavan.paysys.Operative.Managers.RedCLSTerminalData;

import java.util.ArrayList;
import java.util.List;

public class RedCLSMerchantData implements Parcelable{
	private String fuc = null;
	private String nameComplete = null;
	private String nameReduced = null;
	private String merchantKey = null;
	private boolean terminosAceptados = false;

	private List<String> services = null;
	private List<RedCLSTerminalData> terminalList = null;
	
	public RedCLSMerchantData(String fuc, List<String> services, List<RedCLSTerminalData> terminalList, boolean terminosAceptados) {
		super();
		this.setFuc(fuc);
		this.setServices(services);
		this.setTerminalList(terminalList);
		this.setAcceptTYC(terminosAceptados);
	}

	public RedCLSMerchantData() {
		super();
	}

	// constructor para leer en los parcelable (recogida de datos)
	public RedCLSMerchantData(Parcel in) {
		// leemos los Strings
		String[] cadenas = new String[4];
		// The array length must equal the four strings written, and the indexes follow the same
		// order as writeToParcel.
		in.readStringArray(cadenas);

		this.fuc = cadenas[0];
		this.nameComplete = cadenas[1];
		this.nameReduced = cadenas[2];
		this.merchantKey = cadenas[3];

		// leemos los booleanos
		boolean[] boleanos = new boolean[1];
		in.readBooleanArray(boleanos);

		this.terminosAceptados = boleanos[0];

		// leemos la listas de strings
		List<String> servicios = new ArrayList<>();
		// The list created on the line above is replaced by the one read from the parcel.
		servicios = in.readArrayList(String.class.getClassLoader());
		this.services = servicios;

		// leemos la lista de terminales
		List<RedCLSTerminalData> terminales = new ArrayList<>();
		// readList adds the parcelled terminals to the new list and rebuilds them with
		// RedCLSTerminalData's class loader.
		in.readList(terminales, RedCLSTerminalData.class.getClassLoader());
		this.terminalList = terminales;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	// metodo para poder empaquetar los datos en formato parcelable
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeStringArray(
				new String[]
						{	this.fuc,
								this.nameComplete,
								this.nameReduced,
								this.merchantKey
						}
		);
		out.writeBooleanArray(
				new boolean[]
						{
								this.terminosAceptados
						}
		);
		out.writeList(this.services);
		out.writeList(this.terminalList);
	}

	// generador de paquetes parcelables de tipo RedCLSMerchantData
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		@Override
		public RedCLSMerchantData createFromParcel(Parcel source) {
			return new RedCLSMerchantData(source);
		}

		@Override
		public RedCLSMerchantData[] newArray(int size) {
			return new RedCLSMerchantData[size];
		}
	};


	/**
	 * Sets fuc, services, terminals and the terms flag through the four-argument constructor, then
	 * the names and key. Only this constructor and the parcel path can set those three fields.
	 */
	public RedCLSMerchantData(String fuc, List<String> services, List<RedCLSTerminalData> terminalList, String nameComplete, String nameReduced, String merchantKey, boolean terminosAceptados) {
		this(fuc, services, terminalList, terminosAceptados);
		this.nameComplete = nameComplete;
		this.nameReduced = nameReduced;
		this.merchantKey = merchantKey;
	}

	public String getFuc() {
		return fuc;
	}

	protected void setFuc(String fuc) {
		this.fuc = fuc;
	}

	protected List<String> getServices() {
		return services;
	}

	protected void setServices(List<String> services) {
		this.services = services;
	}

	public List<RedCLSTerminalData> getTerminalList() {
		return terminalList;
	}

	public String getNameComplete() {
		return nameComplete;
	}

	public String getNameReduced() {
		return nameReduced;
	}

	protected void setTerminalList(List<RedCLSTerminalData> terminalList) {
		this.terminalList = terminalList;
	}

	public boolean isAcceptTYC() {
		return terminosAceptados;
	}

	public void setAcceptTYC(boolean aceptarTerminos) {
		terminosAceptados = aceptarTerminos;
	}

	@Override
	public String toString() {
		String terminals="";
		// terminalList may be null here. The no-argument constructor leaves it null.
		for (int i=0;terminalList!=null && i<terminalList.size();i++){
			// Terminal strings are joined with no separator between them.
			terminals = terminals + (terminalList.get(i)).toString();
		}
		final StringBuffer sb = new StringBuffer("RedCLSMerchantData{");
		sb.append("fuc='").append(fuc).append('\'');
		sb.append(", nameComplete='").append(nameComplete).append('\'');
		sb.append(", nameReduced='").append(nameReduced).append('\'');
		// A set key prints as ****, and an unset one prints as null.
		sb.append(", merchantKey='").append(merchantKey == null ? null : "****").append('\'');
		sb.append(", services=").append(services);
		sb.append(", terminalList=").append(terminals);
		sb.append(", terminosAceptados=").append(isAcceptTYC());
		sb.append('}');
		return sb.toString();
	}
}
