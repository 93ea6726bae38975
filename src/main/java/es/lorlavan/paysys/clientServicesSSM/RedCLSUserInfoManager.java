/*
 * Saves, loads and clears per-user registration data (user, terminal and application ids,
 * activation code, control digit) in a SharedPreferences file whose name comes from
 * RedCLSCifradoUtil.SHA applied to the user string. saveInfo, getInfo and removeInfo each derive
 * that name the same way, so they reach the same file. getInfoLT instead reads only the control
 * digit from LTPreferences.
 */
package es.lorlavan.paysys.clientServicesSSM;

import android.content.Context;
import android.content.SharedPreferences;

import es.lorlavan.paysys.Exceptions.RedCLSCifradoException;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSCifradoUtil;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.LTPreferences;

class RedCLSUserInfoManager {

    private static final String TAG = "RedCLSUserInfoManager";

    static boolean saveInfo(Context context, String user, RedCLSInitializationLibraryResponse initResponse, int dc){

        boolean result=false;
        String prefName = getPrefNameFromUser(user);

        if(prefName != null){

            SharedPreferences.Editor e = context.getSharedPreferences(prefName, 0).edit();

            e.putString(RedCLSUserInfo.USER_ID, initResponse.getUsuarioIdDb());
            e.putString(RedCLSUserInfo.TERMINAL_ID, initResponse.getTerminalIdDb());
            e.putString(RedCLSUserInfo.APPLICATION_ID, initResponse.getApplicationIdDb());
            e.putString(RedCLSUserInfo.ACTIVATION_CODE, initResponse.getActivationCode());
            e.putInt(RedCLSUserInfo.CONTROL_DIGIT, dc);
            // apply() writes in the background, so a true result means the edit was queued, not
            // that it reached disk.
            e.apply();
            result=true;

        }

        return result;
    }

    static RedCLSUserInfo getInfo(Context context, String user){

        RedCLSUserInfo info = null;
        String prefName = getPrefNameFromUser(user);

        if(prefName != null){

            SharedPreferences prefs = context.getSharedPreferences(prefName, 0);

            info = new RedCLSUserInfo();
            String uid = prefs.getString(RedCLSUserInfo.USER_ID, null);
            String tid = prefs.getString(RedCLSUserInfo.TERMINAL_ID, null);
            String aid = prefs.getString(RedCLSUserInfo.APPLICATION_ID, null);
            String cod = prefs.getString(RedCLSUserInfo.ACTIVATION_CODE, null);
            // A missing digit reads as -1, and the check below needs dc > 0, so a stored 0 also
            // fails: saveInfo with dc = 0 followed by getInfo returns null.
            int dc = prefs.getInt(RedCLSUserInfo.CONTROL_DIGIT, -1);

            if(uid != null && tid != null && aid != null && cod != null && dc > 0){

                // Storing the file name lets getNextDC write the incremented digit back into this
                // same file.
                info.setUser(prefName);
                info.setUserId(uid);
                info.setTerId(tid);
                info.setAppId(aid);
                info.setCodAct(cod);
                info.setDc(dc);

            } else {
                info = null;
            }
        }

        return info;
    }

    static void removeInfo(Context context, String user){

        String prefName = getPrefNameFromUser(user);

        if(prefName != null){

            SharedPreferences.Editor e = context.getSharedPreferences(prefName, 0).edit();
            e.clear();
            e.apply();

        }
    }

    static RedCLSUserInfo getInfoLT(Context context){

        RedCLSUserInfo info = new RedCLSUserInfo();
       // Only the digit is filled in, so the ids stay null and getCodAct returns an empty string.
       info.setDc(LTPreferences.getInstance(context).getControlDigit());

        return info;
    }

    // Static methods

    private static String getPrefNameFromUser(String user){

        String prefName;

        try {
            prefName = RedCLSCifradoUtil.SHA(user);
        } catch (RedCLSCifradoException e) {
            Log.e(TAG, "Error: Imposible to get preferences name by user.");
            // A null name makes saveInfo return false, getInfo return null and removeInfo do
            // nothing.
            prefName = null;
        }

        return prefName;
    }

}
