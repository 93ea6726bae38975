package es.lorlavan.paysys.clientServicesSSM.logintransparente;

import com.google.gson.Gson;

import es.lorlavan.paysys.Operative.Managers.RedCLSMerchantConfigurationManager;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.data.PetitionData;

import java.io.Serializable;

/**
 * Alta de otro terminal del comercio en el dispositivo activado. La aplicacion indica comercio,
 * terminal y tipo; la libreria anade el identificador del dispositivo y firma con HMAC.
 */
public class RedCLSLoginTransPetNuevoTerminal implements Serializable {

	private static final long serialVersionUID = -3924125437095946126L;
	private long idTerm;
	private String fuc;
	private int terminal;
	private int tipo;
	private long timestamp;

	public RedCLSLoginTransPetNuevoTerminal(String fuc, int terminal, int tipo) {
		this.fuc = fuc;
		this.terminal = terminal;
		this.tipo = tipo;
	}

	public void setIdTerm(long idTerm) {
		this.idTerm = idTerm;
	}

	public String getPetition() {
		// Se firma con la clave guardada en la activacion
		LTPreferences ltPreferences = LTPreferences.getInstance(RedCLSMerchantConfigurationManager.context);
		Gson gson = new Gson();
		this.timestamp = System.currentTimeMillis();
		String data = gson.toJson(this);
		String digest = "";
		try {
			digest = CifradoUtil.firmaDatosHMAC(data, ltPreferences.getCipher());
		} catch (Exception e) {
			Log.e("RedCLSLoginTransPetNuevoTerminal", "error generando firma");
		}
		PetitionData petitionData = new PetitionData();
		petitionData.setMensaje(data);
		petitionData.setFirma(digest);
		return gson.toJson(petitionData);
	}
}
