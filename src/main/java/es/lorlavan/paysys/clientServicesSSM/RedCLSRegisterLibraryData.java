package es.lorlavan.paysys.clientServicesSSM;

import android.content.Context;

import es.lorlavan.paysys.Exceptions.RedCLSCifradoException;
import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSCifradoUtil;

/**
 * Modela los datos de la peticion de registro de la libreria.
 *
 */
class RedCLSRegisterLibraryData extends RedCLSGenericLibraryData {
    // tag identificativo de la clase
    private String TAG = this.getClass().getName();

    // campo differenciador
    private String userId = null;
    /**
     * Holds SHA(password + userId), never the typed password.
     */
    private String pwd = null;
    // Datos necesarios para la peticion
    private String terId = null;
    private String appId = null;
    private String verSdk = null;
    private String verApp = null;
    private String operativeSystem = null;
    /**
     * -1 marks the control digit as unset, and isParametersValid rejects negative values. The
     * constructor sets it to 1.
     */
    private int controlDigit = -1;
    private String activationCode = null;

    RedCLSRegisterLibraryData(Context context, String userId, String password,
                           String terminalId, String appId, String validationCode) {

        // inicializamos el contexto recibido
        this.setContext(context);

        // seteo de parametros basicos
        this.setUserId(userId);
        // The user id is passed explicitly, so the hash does not depend on setUserId having run
        // first.
        this.setPwd(password, userId);
        this.setTerId(terminalId);
        this.setAppId(appId);
        this.setVerSdk(RedCLSConfigurationLibrary.getVerSdk());
        this.setVerApp(RedCLSClientServicesSSMUtils.getVerApp(context));
        this.setOperativeSystem(RedCLSClientServicesSSMUtils.getOperativeSystem());
        this.setControlDigit(1);
        this.setActivationCode(validationCode);
    }

    /**
     * Returns null when a required field is missing or hashing fails. Callers then send a null
     * body.
     */
    @Override
    public String generateXML() {

        // comprobaciones y preparacion de los datos necesarios para la peticion || campo HC
        if (isParametersValid()) {
            String hc = generateSignature();

            StringBuilder xml = new StringBuilder();

            // hc is null only when the SHA computation failed.
            if (hc != null) {
                xml.append("<registro>");
                xml.append("<userId>"); xml.append(getUserId()); xml.append("</userId>");
                xml.append("<pwd>"); xml.append(getPwd()); xml.append("</pwd>");
                xml.append("<terId>"); xml.append(getTerId()); xml.append("</terId>");
                xml.append("<appId>"); xml.append(getAppId()); xml.append("</appId>");
                xml.append("<verSdk>"); xml.append(getVerSdk()); xml.append("</verSdk>");
                xml.append("<verApp>"); xml.append(getVerApp()); xml.append("</verApp>");
                xml.append("<so>"); xml.append(getOperativeSystem()); xml.append("</so>");
                xml.append("<dc>"); xml.append(getControlDigit()); xml.append("</dc>");
                xml.append("<hc>"); xml.append(hc); xml.append("</hc>");
                xml.append("</registro>");
                // no se registra el contenido, incluye el hash del password
                Log.d("peticion registro paysys", "peticion generada");
                return xml.toString();
            } else {
                return null;
            }

        } else {
            return null;
        }
    }

    /**
     * Este metodo comprueba que todos los parametros necesarios para hacer una peticion al ssm esten anteriormente setteados e inicializados
     *
     * @return si todos necesarios estan setteados
     */
    private boolean isParametersValid() {
        // activationCode is not checked here. A null code enters the signature as the text "null"
        // through string concatenation.
        return  getUserId() != null &&
                getPwd() != null &&
                getTerId() != null &&
                getAppId() != null &&
                getVerSdk() != null &&
                getVerApp() != null &&
                getOperativeSystem() != null &&
                (getControlDigit() >= 0);
    }

    /**
     * Este metodo generara la firma para la primera peticion de registro
     *
     * @return el HC calculado
     */
    private String generateSignature() {
        // Campo HC SHA (userId+pwd+terId+appId+verSdk+verApp+os+dc+licencia+identificador del dispositivo+bundle+codigo de activacion+pwd)
        String toSign =
                getUserId() +
                getPwd() +
                getTerId() +
                getAppId() +
                getVerSdk() +
                getVerApp() +
                getOperativeSystem() +
                getControlDigit() +
                RedCLSConfigurationLibrary.getAppLicense() +
                RedCLSClientServicesSSMUtils.getUniqueDispotiveIdentifier(getContext()) +
                RedCLSClientServicesSSMUtils.getAppBundle(getContext()) +
                getActivationCode() +
                getPwd();

        // The signed string joins the fields in a fixed order and repeats the hashed pwd at the
        // end. Reordering any field or dropping the second pwd changes hc.
        try {
            return RedCLSCifradoUtil.SHA(toSign);
        } catch (RedCLSCifradoException e1) {
            return null;
        }
    }

    /**
     * Se calcula el SHA del password junto con el login que tecleo el usuario
     *
     * @param newPwd     es el password del usuario con el que se setea
     * @param userIdCopy es el id de ususario
     */
    private void setPwd(String newPwd, String userIdCopy) {
        // campo pwd = sha(pwd + userId)
        StringBuilder sb = new StringBuilder();
        // Example: password "abc" with userId "u1" is hashed as SHA("abcu1").
        sb.append(newPwd);
        sb.append(userIdCopy);

        try {
            pwd = RedCLSCifradoUtil.SHA(sb.toString());
        } catch (RedCLSCifradoException e) {
            // A null pwd makes isParametersValid fail, so generateXML returns null.
            pwd = null;
            Log.e(TAG, "Exception: Imposible setPwd");
        }
    }

    /**
     * Return user id.
     *
     * @return the id of the user introduced
     */
    String getUserId() {
        return userId;
    }

    /**
     * Set user id.
     *
     * @param newUserId the id of the user introduced
     */
    void setUserId(String newUserId) {
        this.userId = newUserId;
    }

    /**
     * Return terminal id.
     *
     * @return terminal id
     */
    String getTerId() {
        return terId;
    }

    /**
     * Set terminal id.
     *
     * @param newTerId the terminal id
     */
    void setTerId(String newTerId) {
        this.terId = newTerId;
    }

    /**
     * Return Application Id.
     *
     * @return application Id
     */
    String getAppId() {
        return appId;
    }

    /**
     * Set Application Id.
     *
     * @param newAppId the application id
     */
    void setAppId(String newAppId) {
        this.appId = newAppId;
    }

    /**
     * Return version of SDK.
     *
     * @return the sdk version
     */
    String getVerSdk() {
        return verSdk;
    }

    /**
     * Set version of SDK.
     *
     * @param newVerSdk the version of sdk
     */
    void setVerSdk(String newVerSdk) {
        this.verSdk = newVerSdk;
    }

    /**
     * Return version of App.
     *
     * @return the app version
     */
    String getVerApp() {
        return verApp;
    }

    /**
     * Set version of App.
     *
     * @param newVerApp the version of the App
     */
    void setVerApp(String newVerApp) {
        this.verApp = newVerApp;
    }

    /**
     * Get control digit.
     *
     * @return the control digit
     */
    int getControlDigit() {
        return controlDigit;
    }

    /**
     * Set control digit.
     *
     * @param newControlDigit the control digit
     */
    void setControlDigit(int newControlDigit) {
        this.controlDigit = newControlDigit;
    }

    /**
     * Return password || PWD.
     *
     * @return password
     */
    String getPwd() {
        return pwd;
    }

    /**
     * Return operative System.
     *
     * @return operative system
     */
    String getOperativeSystem() {
        return operativeSystem;
    }

    /**
     * Set operative system.
     *
     * @param newOperativeSystem the new newOperativeSystem
     */
    void setOperativeSystem(String newOperativeSystem) {
        this.operativeSystem = newOperativeSystem;
    }

    /**
     * Return code of activation.
     *
     * @return the code of activation
     */
    protected String getActivationCode() {
        return activationCode;
    }

    /**
     * Set code of activation.
     *
     * @param newActivationCode the code of activation introduced by user
     */
    protected void setActivationCode(String newActivationCode) {
        this.activationCode = newActivationCode;
    }
}
