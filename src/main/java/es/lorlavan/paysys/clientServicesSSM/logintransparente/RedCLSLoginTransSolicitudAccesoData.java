/*
 * Builds the first request of the transparent login, made before the device has any keys. The
 * constructor captures the device id, OS, app bundle and the library and app versions. The caller
 * then sets fuc, terminal and tipo through the setters. getPetition stamps the current time,
 * serializes the instance fields with Gson and wraps that JSON in a mensaje/firma envelope.
 */
package es.lorlavan.paysys.clientServicesSSM.logintransparente;

import android.content.Context;

import com.google.gson.Gson;

import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.clientServicesSSM.RedCLSClientServicesSSMUtils;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.data.PetitionData;

import java.io.Serializable;

/**
 * Solicitud de acceso del login transparente: comercio, terminal y tipo que pide la aplicacion y
 * los datos del dispositivo. Aun no hay claves del dispositivo, por lo que se firma con el SHA-256
 * del mensaje seguido de la licencia, el dispositivo y el bundle.
 */
public class RedCLSLoginTransSolicitudAccesoData implements Serializable {

	private static final long serialVersionUID = 2893117485263390613L;
	private String fuc;
	private int terminal;
	private int tipo;
	private String idDisp;
	private String so;
	private String bundle;
	private String versionLib;
	private String versionApp;
	private long timestamp;

	/**
	 * Device values are read only once, here, so a reused instance keeps them, while timestamp is
	 * refreshed on each getPetition call.
	 */
	public RedCLSLoginTransSolicitudAccesoData(Context context) {
		this.idDisp = RedCLSClientServicesSSMUtils.getUniqueDispotiveIdentifier(context);
		this.so = RedCLSClientServicesSSMUtils.getOperativeSystem();
		this.bundle = RedCLSClientServicesSSMUtils.getAppBundle(context);
		this.versionLib = RedCLSConfigurationLibrary.getVerSdk();
		this.versionApp = RedCLSClientServicesSSMUtils.getVerApp(context);
	}

	public String getFuc() {
		return fuc;
	}

	public void setFuc(String fuc) {
		this.fuc = fuc;
	}

	public int getTerminal() {
		return terminal;
	}

	public void setTerminal(int terminal) {
		this.terminal = terminal;
	}

	public int getTipo() {
		return tipo;
	}

	public void setTipo(int tipo) {
		this.tipo = tipo;
	}

	public String getIdDisp() {
		return idDisp;
	}

	public String getSO() {
		return so;
	}

	public String getBundle() {
		return bundle;
	}

	public String getVersionLib() {
		return versionLib;
	}

	public String getVersionApp() {
		return versionApp;
	}

	public String getPetition() {
		Gson gson = new Gson();
		// The timestamp is set before toJson so it is part of the hashed text, and each call
		// produces a new message and digest.
		this.timestamp = System.currentTimeMillis();
		String data = gson.toJson(this);
		String digest = "";
		try {
			// The hash covers the JSON followed by license, device id and bundle with no
			// separators, so any change to this order changes the firma. On failure, only a log
			// line is written and firma stays empty.
			digest = CifradoUtil.sha256(data + RedCLSConfigurationLibrary.getAppLicense() + idDisp + bundle);
		} catch (Exception e) {
			Log.e("RedCLSLoginTransSolicitudAccesoData", "error generando firma");
		}
		PetitionData petitionData = new PetitionData();
		petitionData.setMensaje(data);
		petitionData.setFirma(digest);
		return gson.toJson(petitionData);
	}
}
