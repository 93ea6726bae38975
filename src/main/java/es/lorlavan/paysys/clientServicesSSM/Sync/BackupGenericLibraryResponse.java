/*
 * Abstract backup response that exposes the inherited RedCLSGenericLibraryResponse accessors under
 * bkp-prefixed public names, each delegating directly to super. Subclasses must implement
 * setupFromServerResponse, which fills the response from raw server bytes and reports the outcome
 * through the BackupException it returns.
 */
package es.lorlavan.paysys.clientServicesSSM.Sync;

import es.lorlavan.paysys.clientServicesSSM.RedCLSGenericLibraryResponse;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.BackupException;

import org.json.JSONObject;

import java.nio.ByteBuffer;

public abstract class BackupGenericLibraryResponse extends RedCLSGenericLibraryResponse {

    private static final String TAG = "BackupGenericLibraryResponse";

    public BackupGenericLibraryResponse() {
        super();
    }

    public void bkpsetCode(int code) {
        super.setCode(code);
    }

    public void bkpsetDesc(String desc) {
        super.setDesc(desc);
    }

    public String bkpgetOperation() {
        return super.getOperation();
    }

    public void bkpsetOperation(String operation) {
        super.setOperation(operation);
    }

    public JSONObject bkpgetJson() {
        return super.getJson();
    }

    public void bkpsetJson(JSONObject json) {
        super.setJson(json);
    }

    /**
     * Both loaders take a JSONObject but delegate to different parent parsers, getDataFromJson
     * here and getDataFromGson below.
     */
    public void bkpgetDataFromJson(JSONObject data) {
        super.getDataFromJson(data);
    }

    public void bkpgetDataFromGson(JSONObject data) {
        super.getDataFromGson(data);
    }

    /**
     * Receives the raw body bytes, such as the ByteBuffer that BackupHttpPetition hands to its
     * callback.
     */
    public abstract BackupException setupFromServerResponse(ByteBuffer data);
}
