/*
 * Holds a user's name and session cookie value and parcels them in that order. The other accessors
 * look values up on each call from RedCLSUserInfoManager or RedCLSClientServicesSSMUtils, using
 * the context passed in. jsession starts null and changes only through setJsession or the parcel.
 */
package es.lorlavan.paysys.clientServicesSSM;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import es.lorlavan.paysys.Operative.Managers.RedCLSMerchantConfigurationManager;

public class RedCLSUser implements Parcelable{
    private String name = null;
    private String jsession = null;

    protected RedCLSUser(Parcel in) {
        name = in.readString();
        jsession = in.readString();
    }

    /**
     * The context is not stored, and jsession stays null.
     */
    public RedCLSUser(Context context, String name) {
        this.setName(name);
    }

    public String getActivationCode(Context context){
        return RedCLSUserInfoManager.getInfo(context, getName()).getCodAct();
    }
    public int getDc(Context context){
        // When the stored login-trans state is CODIGO_ACTIVADO, the value comes from the
        // login-trans info; otherwise it comes from the info kept for this user's name.
        if(RedCLSMerchantConfigurationManager.getCurrentLoginTransState(context) == LoginTransState.CODIGO_ACTIVADO){
            return RedCLSUserInfoManager.getInfoLT(context).getNextDCLoginTrans(context);
        } else {
            return RedCLSUserInfoManager.getInfo(context, getName()).getNextDC(context);
        }
    }
    public String getUniqueDispositiveIdentifier(Context context){
        return RedCLSClientServicesSSMUtils.getUniqueDispotiveIdentifier(context);
    }
    public String getAppBundle(Context context){
        return RedCLSClientServicesSSMUtils.getAppBundle(context);
    }
    public String getName() {
        return name;
    }
    public void setName(String name) { this.name = name; }
    public String getJsession() {
        return jsession;
    }
    public void setJsession(String jsession) { this.jsession = jsession; }

    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor, which reads name first and then jsession.
        dest.writeString(name);
        dest.writeString(jsession);
    }
    public static final Creator<RedCLSUser> CREATOR = new Creator<RedCLSUser>() {
        @Override
        public RedCLSUser createFromParcel(Parcel in) {
            return new RedCLSUser(in);
        }

        @Override
        public RedCLSUser[] newArray(int size) {
            return new RedCLSUser[size];
        }
    };

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("RedCLSUser{");
        sb.append("name='").append(name).append('\'');
        sb.append(", jsession='").append(jsession).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
