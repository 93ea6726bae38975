/*
 * Persists this package's values in a private preferences file. Most values are stored as plain
 * text, while the sign and cipher strings go through KeyStorageHelper. One shared instance is
 * created on the first getInstance call. Each save writes one key with apply and each get reads it
 * back, returning null for missing strings and -1 for missing numbers. clear drops the request and
 * session entries and leaves the terminal id, state, encrypted values and offline values in place.
 */
package es.lorlavan.paysys.clientServicesSSM.logintransparente;

import android.content.Context;
import android.content.SharedPreferences;

public class LTPreferences {

    /**
     * Short keys in the preferences file. KeyStorageHelper writes its encrypted entries into the
     * same file, so every name here must stay distinct.
     */
    private static final String CIPHER = "cc";
    private static final String SIGN = "cf";

    private static final String IDTERM = "idt";
    private static final String ESTADO = "st";
    private static final String CODSOLICITUD = "cs";
    private static final String SESSIONHEADER = "sh";
    private static final String SESSION = "ss";
    private static final String LTRESPONSE = "ltr";
    private static final String SOLICITUDACCESODATA = "sad";

    private static final String CONTROL_DIGIT = "dc";

    //variables offline
    private static final String OFFLINE_NUMAUTO = "ona";
    private static final String OFFLINE_ORDER = "oo";

    private static LTPreferences instance;

    private KeyStorageHelper keyStorage;

    private static final String PREFERENCES_FILE = "libprefs";
    private SharedPreferences preferences;

    private LTPreferences(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        keyStorage = new KeyStorageHelper(context);
    }

    /**
     * The first call's context fixes the preferences and key storage for the rest of the process;
     * contexts passed later are ignored.
     */
    public static LTPreferences getInstance(Context context) {
        if (null == instance) {
            instance = new LTPreferences(context);
        }
        return instance;
    }

    private void saveStringItemToPrefs(String field, String item) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(field, item);
        editor.apply();
    }

    private void saveLongItemToPrefs(String field, long item){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(field, item);
        editor.apply();
    }

    private String getStringValueFromPrefs(String field) {
        return preferences.getString(field, null);
    }

    private long getLongValueFromPrefs(String field){
        // -1 is returned for an absent key, so getIDTerm, getLTState and getControlDigit return -1
        // when nothing was saved.
        return preferences.getLong(field, -1);
    }

    public void saveIdTerm(long idt){
        saveLongItemToPrefs(IDTERM, idt);
    }
    public long getIDTerm(){ return getLongValueFromPrefs(IDTERM); }

    public void savesign (String sign){
        // Both here and in getSign the platform default charset is used, so the round trip relies
        // on that charset staying the same.
        keyStorage.setData(SIGN, sign.getBytes());
    }
    public String getSign (){
        byte[] data = keyStorage.getData(SIGN);
        // Null when nothing is stored or the stored value cannot be decrypted.
        return data == null ? null : new String(data);
    }

    public void saveCipher (String enc){
        keyStorage.setData(CIPHER, enc.getBytes());
    }

    public String getCipher (){
        byte[] data = keyStorage.getData(CIPHER);
        return data == null ? null : new String(data);
    }

    /**
     * The int is widened to long for storage and narrowed back in getLTState, so any value saved
     * through this method comes back unchanged.
     */
    public void saveLTState (int state){ saveLongItemToPrefs(ESTADO, state); }
    public int getLTState (){
        return (int) getLongValueFromPrefs(ESTADO);
    }

    public void saveCS (String cs){
        saveStringItemToPrefs(CODSOLICITUD, cs );
    }
    public String getCS (){
        return getStringValueFromPrefs(CODSOLICITUD);
    }

    public void saveSessionHeader (String sh){
        saveStringItemToPrefs(SESSIONHEADER, sh);
    }
    public String getSesionHeader (){
        return getStringValueFromPrefs(SESSIONHEADER);
    }

    public void saveSession (String s){
        saveStringItemToPrefs(SESSION, s);
    }
    public String getSesion (){
        return getStringValueFromPrefs(SESSION);
    }

    public void saveControlDigit (int dc){
        saveLongItemToPrefs(CONTROL_DIGIT, dc);
    }
    public int getControlDigit (){
        return (int) getLongValueFromPrefs(CONTROL_DIGIT);
    }

    /**
     * Entries left untouched are IDTERM, ESTADO, OFFLINE_NUMAUTO, OFFLINE_ORDER and the encrypted
     * CIPHER and SIGN values.
     */
    public void clear(){
        //NO borramos la KEY ni INIT Vector
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(LTRESPONSE);
        editor.remove(SOLICITUDACCESODATA);
        editor.remove(CODSOLICITUD);
        editor.remove(SESSIONHEADER);
        editor.remove(SESSION);
        editor.remove(CONTROL_DIGIT);
        editor.apply();
    }

    public void saveLTResponse (String l){
        saveStringItemToPrefs(LTRESPONSE, l);
    }
    public String getLtresponse(){
        return getStringValueFromPrefs(LTRESPONSE);
    }

    public void saveSAData(String sadata ) {
        saveStringItemToPrefs(SOLICITUDACCESODATA, sadata);
    }

    public String getSAData( ){
        return getStringValueFromPrefs(SOLICITUDACCESODATA);
    }

    /**
     * Like the order value below, this survives clear.
     */
    public void saveONA(String numAutorizacion ) {
        saveStringItemToPrefs(OFFLINE_NUMAUTO, numAutorizacion);
    }

    public String getONA( ){
        return getStringValueFromPrefs(OFFLINE_NUMAUTO);
    }

    public void saveOO(String pedido ) {
        saveStringItemToPrefs(OFFLINE_ORDER, pedido);
    }

    public String getOO( ){
        return getStringValueFromPrefs(OFFLINE_ORDER);
    }
}
