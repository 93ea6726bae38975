/*
 * Reads a server reply from a byte buffer into idVenta, respCode, respDesc and a Ventas object. It
 * returns a BackupException describing the first failure, or null otherwise.
 * setupFromServerResponse decodes the bytes, rejects 404 pages, rewrites certain byte pairs,
 * parses the JSON, and reads the mensaje object for respCode, respDesc and idVenta. The fields are
 * filled as side effects of that parse.
 */
package es.lorlavan.paysys.clientServicesSSM.Sync;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;
import es.lorlavan.paysys.Utils.RedCLSJSONParser;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.BackupException;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.Ventas;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class RedCLSRespuestaAltaVentaDTO
        extends BackupGenericLibraryResponse {
    private static final String TAG = "RedCLSRespuestaAltaVentaDTO";
    private int idVenta;
    private int respCode;
    private String respDesc;
    /**
     * Kept at the same id as idVenta by the constructors and by the parser, but setIdVenta alone
     * does not touch it, and the parser sets it to null when idVenta is missing.
     */
    private Ventas venta;

    /**
     * Starts with id 0, code 0, an empty description and a non-null Ventas whose id is 0.
     */
    public RedCLSRespuestaAltaVentaDTO() {
        this.idVenta = 0;
        this.respCode = 0;
        this.respDesc = "";
        this.venta = new Ventas();
        this.venta.setIdVenta(0);
    }

    public RedCLSRespuestaAltaVentaDTO(int idVenta, int respCode, String respDesc) {
        this.idVenta = idVenta;
        this.respCode = respCode;
        this.respDesc = respDesc;
        this.venta = new Ventas();
        this.venta.setIdVenta(idVenta);
    }


    public int getIdVenta() {
        return idVenta;
    }

    public void setIdVenta(int idVenta) {
        this.idVenta = idVenta;
    }

    public int getRespCode() {
        return respCode;
    }

    public void setRespCode(int respCode) {
        this.respCode = respCode;
    }

    public String getRespDesc() {
        return respDesc;
    }

    public void setRespDesc(String respDesc) {
        this.respDesc = respDesc;
    }

    public Ventas getVenta() {
        return venta;
    }

    public void setVenta(Ventas venta) {
        this.venta = venta;
    }

    /**
     * Requires a non-null buffer with an accessible backing array; a null or direct buffer goes to
     * the empty-response error with code 1008.
     */
    public BackupException setupFromServerResponse(final ByteBuffer output) {
        Log.i(TAG, "setupFromServerResponse::begin");
        BackupException backupException = null;

        if ((output != null) && (output.hasArray())) {
            String srespuesta = "";
            try {
                // Decodes a duplicate so the caller's buffer position is untouched; if UTF-8
                // decoding fails, the ISO-8859-1 retry decodes the original buffer and advances
                // its position.
                srespuesta = Charset.forName("UTF-8").newDecoder().decode(output.duplicate()).toString();
            } catch (CharacterCodingException e) {
                Log.i(TAG, e.getMessage());
                try {
                    srespuesta = Charset.forName("ISO-8859-1").newDecoder().decode(output).toString();
                } catch (CharacterCodingException ex) {
                    Log.i(TAG, ex.getMessage());
                    backupException = new BackupException(ex.getMessage(), 1008);
                    return backupException;
                }
            }

            // Any occurrence of this text, even inside an otherwise valid JSON value, is reported
            // as a 404 with code 1008.
            if (srespuesta.contains("Error 404")) {
                backupException = new BackupException("Error 404 en respuesta del servidor", 1008);
                return backupException;
            }

            // Tratamiento para en caso de respuesta mal formada
            byte[] prohibido1 = {(byte) 92, (byte) 34};
            // Each replacement swaps a two-byte sequence for one byte across the whole text,
            // including inside string values. Going by the comments on the second and third pairs,
            // a quote next to a brace is dropped, so an object sent as a quoted string parses as
            // an object.
            byte[] sustitucion1 = {(byte) 34};
            srespuesta = srespuesta.replace(new String(prohibido1), new String(sustitucion1));
            byte[] prohibido2 = {(byte) 34, (byte) 123};//"{
            byte[] sustitucion2 = {(byte) 123};//{
            srespuesta = srespuesta.replace(new String(prohibido2), new String(sustitucion2));
            byte[] prohibido3 = {(byte) 125, (byte) 34};//}"
            byte[] sustitucion3 = {(byte) 125};//}
            srespuesta = srespuesta.replace(new String(prohibido3), new String(sustitucion3));

            Log.i(TAG, "srespuestaAux=[[" + srespuesta + "]]");

            JSONObject respuestaJSON=null;
            try {
                // Any parse failure returns INDETERMINADO carrying the parser's message.
                respuestaJSON = new JSONObject(srespuesta);
            } catch (JSONException e) {
                backupException = new BackupException(e.getMessage(), BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
                return  backupException;
            }


            //Comprueba error en respuesta en caso de firma vacia
            if (srespuesta.contains("\"firma\":\"\"")) {
                //Se extrae objeto mensaje
                if (respuestaJSON.has("mensaje") == false) {
                    // When firma is empty, mensaje and its respCode are mandatory and a nonzero
                    // code ends parsing here; a zero code falls through to the normal path below.
                    backupException = new BackupException("Error en la respuesta del servidor", BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
                    return backupException;
                }

                JSONObject mensajeJSON = null;

                mensajeJSON = RedCLSJSONParser.getJsonObject(respuestaJSON, "mensaje");

                //Se comprueba codigo de error
                if (mensajeJSON.has("respCode") == false) {
                    backupException = new BackupException("Error en la respuesta del servidor", BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
                    return backupException;
                }

                int respCode = RedCLSJSONParser.getJsonInt(mensajeJSON, "respCode");

                if (respCode != 0) { //0 NO tienen error
                    // The message comes from BackupErrorType when it has text for the code,
                    // otherwise from RedCLSErrorCodes; in both cases respCode is kept as the error
                    // code, so respCode 5 yields code 5 whichever source supplies the text.
                    String description = BackupErrorType.getDescription(respCode);

                    if (description.isEmpty()) {
                        RedCLSProcesoErroneoException backupException1 = RedCLSErrorCodes.getExceptionFromCode(respCode, "Error en la respuesta del servidor");
                        backupException = new BackupException(backupException1.getMsgReturn(), respCode);
                    } else {
                        backupException = new BackupException(description, respCode);
                    }

                    return backupException;
                }
            }//Comprueba error respuesta en caso de firma vacia

            JSONObject mensajeJSON = null;
            //Se extrae objeto mensaje
            if (respuestaJSON.has("mensaje") == false) {
                backupException = new BackupException("Error en la respuesta del servidor", BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
                return backupException;
            }

            mensajeJSON = RedCLSJSONParser.getJsonObject(respuestaJSON, "mensaje");

            int idVenta = 0;

            if (mensajeJSON.has("respDesc")) {
                // respDesc is stored in the field before the code is checked, so it stays
                // available after an error return.
                respDesc = RedCLSJSONParser.getJsonString(mensajeJSON, "respDesc");
            }

            //Se comprueba codigo de error
            if (mensajeJSON.has("respCode")) {
                // respCode is stored in the field as well; when the key is missing, the check is
                // skipped and the field keeps its previous value.
                respCode = RedCLSJSONParser.getJsonInt(mensajeJSON, "respCode");

                if (respCode != 0) {
                    String description = BackupErrorType.getDescription(respCode);

                    if (description.isEmpty()) {
                        RedCLSProcesoErroneoException backupException1 = RedCLSErrorCodes.getExceptionFromCode(respCode, "Error en la respuesta del servidor");
                        backupException = new BackupException(backupException1.getMsgReturn(), respCode);
                    } else {
                        backupException = new BackupException(description, respCode);
                    }

                    return backupException;
                }
            }

            // idVenta is required for a successful parse and is written to both the field and the
            // Ventas object.
            if (mensajeJSON.has("idVenta")) {
                idVenta = RedCLSJSONParser.getJsonInt(mensajeJSON, "idVenta");
                Log.i(TAG, "idVenta=" + idVenta);
                this.setIdVenta(idVenta);
                this.venta.setIdVenta(idVenta);
            }
            else
            {
                //Campo es obligatorio
                this.respCode = BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode();
                // A missing idVenta is recorded only in the fields, with respCode set to
                // INDETERMINADO and venta set to null, while the method still returns null, so
                // callers must check getRespCode or getVenta.
                this.setRespDesc("Error en la respuesta del servidor");
                this.setIdVenta(0);
                this.venta =null;
            }
        } else {
            // A null or array-less buffer ends here with code 1008.
            backupException = new BackupException("Respuesta vac\u00eda desde servidor", 1008);
            return backupException;
        }

        // Null covers both full success and the missing-idVenta case recorded in the fields.
        return backupException; //null
    }
}
