package es.lorlavan.paysys.clientServicesSSM;

import android.content.Context;
import android.content.SharedPreferences;

import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.LTPreferences;

/**
 * Holds one user's stored identifiers and the correlative control digit, loaded from and written
 * to a preferences file named by the user hash.
 */
class RedCLSUserInfo {

    private final String TAG = getClass().getName();

    // Preference keys
    static final String USER_ID = "ui";
    static final String TERMINAL_ID = "ti";
    static final String APPLICATION_ID = "ai";
    static final String ACTIVATION_CODE = "ca";
    static final String CONTROL_DIGIT = "dc";

    private String userHash = null;
    private String userId = null;
    private String terId = null;
    private String appId = null;
    private String codAct = null;
    /**
     * -2 marks a control digit that was never set, and getNextDC reports this same value back.
     */
    private int dc = -2;

    String getUserId() {
        return userId;
    }
    String getTerId() {
        return terId;
    }
    String getAppId() {
        return appId;
    }
    String getCodAct() {
        // Never returns null: a missing activation code reads as an empty string.
        return (codAct!=null)?codAct:"";
    }

    protected int getDc() {
        return dc;
    }

    void setUserId(String userId) {

        this.userId = userId;
    }
    void setTerId(String terId) {

        this.terId = terId;
    }
    void setAppId(String appId) {

        this.appId = appId;
    }
    void setCodAct(String codAct) {

        this.codAct = codAct;
    }

    protected void setDc(int dc) {

        this.dc = dc;
    }



    private String getUser() { return userHash; }
    protected void setUser(String userHash) { this.userHash = userHash; }


    /**
     * Increments the correlative control digit and stores it in the user's preferences.
     *
     * @param c                   Context from the application in use.
     *
     * @return new value, -2 if the control digit is not initialized or -1 if the user is not initialized
     */
    int getNextDC(Context c) {

        // A negative dc is rejected before the user check, so an unset digit returns -2 even
        // without a user. On success the digit is raised in memory first and apply() writes it
        // later. Example: dc 5 is stored and returned as 6.
        if(dc>=0){
            if(getUser()!=null){
                // Same file RedCLSUserInfoManager reads and writes, named by the user hash; mode 0
                // is private.
                SharedPreferences.Editor e = c.getSharedPreferences(userHash, 0).edit();
                dc++;
                e.putInt(CONTROL_DIGIT, dc);
                e.apply();
            } else {
                Log.e(TAG,"The user is not initializated.");
                return -1;
            }
        } else {
            Log.e(TAG,"The dc is not initializated or less than 0.");
            return -2;
        }
        return dc;
    }

    /**
     * Increments the correlative control digit and stores it in the transparent login preferences.
     *
     * @param c                   Context from the application in use.
     *
     * @return new value or -1 if the control digit is not initialized
     */
    int getNextDCLoginTrans(Context c) {

        // No user hash is needed here because the counter goes to LTPreferences. A negative dc
        // returns -1 here, not -2 as in getNextDC.
        if(dc>=0){
                dc++;
                LTPreferences.getInstance(c).saveControlDigit(dc);
        } else {
            Log.e(TAG,"The user is not initializated.");
            return -1;
        }
        return dc;
    }

    @Override
    public String toString() {
        return "RedCLSUserInfo [TAG=" + TAG + ", userHash=" + userHash + ", userId=" + userId + ", terId=" + terId + ", appId=" + appId
                + ", codAct=" + codAct + ", dc=" + dc + "]";
    }
}
