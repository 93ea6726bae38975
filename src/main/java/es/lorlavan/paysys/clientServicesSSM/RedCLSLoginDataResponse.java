/*
 * Turns the JSON of a login reply into days to password expiry, user type and a list of merchants,
 * each with its terminals. getDataFromJson first lets the superclass read the common fields and
 * then reads the login keys. dameComercio builds each merchant and its terminals, and gives every
 * terminal a new RedCLSUser made from the context, userName and userSignature, so the subclass
 * must set those three before parsing. setJsession pushes the session id into the user of each
 * terminal already in the list, so it only reaches terminals once getDataFromJson has built them.
 * Subclasses supply getSignatureExtraParams.
 */
package es.lorlavan.paysys.clientServicesSSM;

import android.content.Context;

import es.lorlavan.paysys.Operative.Managers.RedCLSTerminalData;
import es.lorlavan.paysys.Utils.RedCLSJSONParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Respuesta comun de los login (SSM y login transparente): dias hasta que caduca la contrasena,
 * tipo de usuario, comercios con sus terminales y la cookie de sesion.
 */
public abstract class RedCLSLoginDataResponse extends RedCLSGenericLibraryResponse {

	// Claves del JSON de login
	private static final String DIAS_CADUCIDAD = "diasCaducidad";
	private static final String TIPO_USUARIO = "tipoUsuario";
	private static final String COMERCIOS = "comercios";
	private static final String FUC = "fuc";
	private static final String NOMBRE_COMPLETO = "nombreCompleto";
	private static final String NOMBRE_REDUCIDO = "nombreReducido";
	private static final String CLAVE_COMERCIO = "claveComercio";
	private static final String ACEPTA_TYC = "aceptaTYC";
	private static final String SERVICIOS = "servicios";
	private static final String TERMINALES = "terminales";
	private static final String TERMINAL = "terminal";
	private static final String TIPO = "tipo";
	private static final String MONEDA = "moneda";
	private static final String MONEDA_ALFA = "monedaAlfa";
	private static final String CLAVE_TERMINAL = "claveTerminal";
	private static final String DATOS_CONFIGURACION = "datosConfiguracion";

	/**
	 * Null and -1 mean the key was not in the reply, because getDataFromJson only calls a setter
	 * when its key is present.
	 */
	private List<RedCLSMerchantData> merchantList = null;
	private String jsession = null;
	private int daysExpire = -1;
	private int userType = -1;

	/**
	 * Contexto, nombre de usuario y firma de su contrasena con los que se crean los terminales
	 * recibidos. Los rellena cada subclase.
	 */
	protected transient Context context = null;
	protected transient String userName = null;
	protected String userSignature = null;

	/**
	 * Parametros que se anaden al mensaje para firmarlo cuando no hay login transparente activado.
	 */
	public abstract String getSignatureExtraParams();

	/**
	 * Only delegates to the superclass.
	 */
	@Override
	public void setCode(int code) {
		super.setCode(code);
	}

	@Override
	public void setDesc(String desc) {
		super.setDesc(desc);
	}

	public List<RedCLSMerchantData> getMerchantList() {
		return merchantList;
	}

	public void setMerchantList(List<RedCLSMerchantData> merchantList) {
		this.merchantList = merchantList;
	}

	public String getJsession() {
		return jsession;
	}

	/**
	 * Guarda la sesion y la pasa al usuario de cada terminal, que la envia como cookie.
	 */
	public void setJsession(String jsession) {
		// Only terminals already in merchantList are updated. A list set later through
		// setMerchantList or getDataFromJson does not get this session unless setJsession is
		// called again.
		this.jsession = jsession;
		if (merchantList != null) {
			for (RedCLSMerchantData merchant : merchantList) {
				if (merchant.getTerminalList() != null) {
					for (RedCLSTerminalData terminal : merchant.getTerminalList()) {
						if (terminal.getUser() != null) {
							terminal.getUser().setJsession(jsession);
						}
					}
				}
			}
		}
	}

	public int getDaysExpire() {
		return daysExpire;
	}

	public void setDaysExpire(int daysExpire) {
		this.daysExpire = daysExpire;
	}

	public int getUserType() {
		return userType;
	}

	public void setUserType(int userType) {
		this.userType = userType;
	}

	@Override
	protected void getDataFromJson(JSONObject response) {
		super.getDataFromJson(response);
		// Each key is tested with has(), so a missing key leaves the earlier value in place rather
		// than overwriting it.
		if (response.has(DIAS_CADUCIDAD)) {
			this.setDaysExpire(RedCLSJSONParser.getJsonInt(response, DIAS_CADUCIDAD));
		}
		if (response.has(TIPO_USUARIO)) {
			this.setUserType(RedCLSJSONParser.getJsonInt(response, TIPO_USUARIO));
		}
		// The merchant list is replaced only when "comercios" is present. optJSONObject returns
		// null for elements that are not objects, and those are skipped, so [{..}, 5, {..}] yields
		// two merchants.
		if (response.has(COMERCIOS)) {
			ArrayList<RedCLSMerchantData> comercios = new ArrayList<>();
			JSONArray jsonComercios = RedCLSJSONParser.getJsonArray(response, COMERCIOS);
			for (int i = 0; i < jsonComercios.length(); i++) {
				JSONObject comercio = jsonComercios.optJSONObject(i);
				if (comercio != null) {
					comercios.add(dameComercio(comercio));
				}
			}
			this.setMerchantList(comercios);
		}
	}

	/**
	 * Copies the merchant's fuc, full name and key into every terminal it builds, then builds the
	 * merchant from the same values plus its services, short name and terms flag.
	 */
	private RedCLSMerchantData dameComercio(JSONObject comercio) {
		String fuc = RedCLSJSONParser.getJsonString(comercio, FUC);
		String nombreCompleto = RedCLSJSONParser.getJsonString(comercio, NOMBRE_COMPLETO);
		String claveComercio = RedCLSJSONParser.getJsonString(comercio, CLAVE_COMERCIO);

		ArrayList<RedCLSTerminalData> terminales = new ArrayList<>();
		JSONArray jsonTerminales = RedCLSJSONParser.getJsonArray(comercio, TERMINALES);
		for (int i = 0; i < jsonTerminales.length(); i++) {
			JSONObject terminal = jsonTerminales.optJSONObject(i);
			if (terminal != null) {
				// A missing "moneda" gives a null currency instead of whatever getJsonInt would
				// return for an absent key.
				Integer moneda = terminal.has(MONEDA) ? RedCLSJSONParser.getJsonInt(terminal, MONEDA) : null;
				// Each terminal gets its own new RedCLSUser, not one shared user. Those users
				// receive the session only through a later setJsession.
				terminales.add(new RedCLSTerminalData(fuc, null, null,
						RedCLSJSONParser.getJsonString(terminal, DATOS_CONFIGURACION), moneda, null, null, null,
						RedCLSJSONParser.getJsonArrayListString(terminal, SERVICIOS), null,
						RedCLSJSONParser.getJsonString(terminal, TERMINAL), null, nombreCompleto,
						RedCLSJSONParser.getJsonInt(terminal, TIPO), null, claveComercio,
						RedCLSJSONParser.getJsonString(terminal, MONEDA_ALFA),
						new RedCLSUser(context, userName), userSignature, null,
						RedCLSJSONParser.getJsonString(terminal, CLAVE_TERMINAL)));
			}
		}

		// getBoolean throws JSONException when the key is missing or its value is not a boolean
		// (org.json also accepts the strings "true" and "false"). In either case the merchant is
		// treated as not having accepted.
		boolean aceptaTYC;
		try {
			aceptaTYC = comercio.getBoolean(ACEPTA_TYC);
		} catch (JSONException e) {
			aceptaTYC = false;
		}

		return new RedCLSMerchantData(fuc, RedCLSJSONParser.getJsonArrayListString(comercio, SERVICIOS), terminales,
				nombreCompleto, RedCLSJSONParser.getJsonString(comercio, NOMBRE_REDUCIDO), claveComercio, aceptaTYC);
	}
}
