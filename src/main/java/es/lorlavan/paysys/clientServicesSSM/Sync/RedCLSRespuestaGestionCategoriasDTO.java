package es.lorlavan.paysys.clientServicesSSM.Sync;

import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;
import es.lorlavan.paysys.Utils.RedCLSJSONParser;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.BackupException;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.DataCategoria;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Server reply to a category management request. setupFromServerResponse fills respCode, respDesc
 * and categoria from the JSON body and returns a BackupException on failure, or null otherwise.
 */
public class RedCLSRespuestaGestionCategoriasDTO extends BackupGenericLibraryResponse {

    final private static String TAG = "RedCLSRespuestaGestionCategoriasDTO";
    private int respCode;
    private String respDesc;
    private DataCategoria categoria;

    public RedCLSRespuestaGestionCategoriasDTO() {
        respCode = 0;
        respDesc = "";
        categoria = new DataCategoria();
    }

    public RedCLSRespuestaGestionCategoriasDTO(int pRespCode, String pRespDesc,
                                               DataCategoria pCategoria) {
        respCode = pRespCode;
        respDesc = pRespDesc;
        categoria = pCategoria;
    }

    public int getRespCode() {
        return respCode;
    }

    public void setRespCode(int pRespCode) {
        respCode = pRespCode;
    }

    public String getRespDesc() {
        return respDesc;
    }

    public void setRespDesc(String pRespDesc) {
        respDesc = pRespDesc;
    }

    public DataCategoria getCategoria() {
        return categoria;
    }

    public void setCategoria(DataCategoria pCategoria) {
        categoria = pCategoria;
    }

    public BackupException setupFromServerResponse(ByteBuffer pRespuesta) {

        // This local TAG shadows the class constant, hence the qualified name for the class tag in
        // the log calls.
        final String TAG = "setupFromServerResponse";
        Log.i(RedCLSRespuestaGestionCategoriasDTO.TAG, TAG + "::begin");

        // Buffers without an accessible backing array, such as direct buffers, are rejected with
        // the same code as an empty reply.
        if (pRespuesta == null || !pRespuesta.hasArray()) {
            return new BackupException("Respuesta vacía desde servidor", 1008);
        }

        String sRespuesta = null;

        /**
         * Problemas a la hora de establecer la codificación
         * Best shot: Try UTF-8, on fail try ISO
         */
        try {
            // Decodes a duplicate so that a failed UTF-8 attempt leaves the buffer position
            // untouched and the ISO-8859-1 fallback reads from the start. ISO-8859-1 maps every
            // byte to a character, so the fallback is not expected to throw.
            sRespuesta = Charset.forName("UTF-8").newDecoder().decode(pRespuesta.duplicate()).toString();
        } catch (CharacterCodingException e) {
            Log.i(RedCLSRespuestaGestionCategoriasDTO.TAG, e.getMessage());
            try {
                sRespuesta = Charset.forName("ISO-8859-1").newDecoder().decode(pRespuesta).toString();
            } catch (CharacterCodingException e1) {
                Log.i(RedCLSRespuestaGestionCategoriasDTO.TAG, e1.getMessage());
                return new BackupException(e1.getMessage(), 1008);
            }
        }

        // The match is on the whole text, so "Error 404" anywhere, even inside a field value,
        // rejects the reply.
        if (sRespuesta.contains("Error 404")) {
            return new BackupException("Error 404 en respuesta del servidor", 1008);
        }

        // Se quitan las comillas con backslash
        String srespuestaAux = sRespuesta.replace(new String(new byte[]{0x5C, 0x22}), new String(new byte[]{0x22}));
        // Se quitan las comillas que envuelven el dto
        srespuestaAux = srespuestaAux.replace(new String(new byte[]{0x22, 0x7B}), new String(new byte[]{0x7B}));
        // These run after the backslash-quote replacement, so a nested DTO sent as a quoted,
        // escaped string becomes a plain nested object that JSONObject can parse.
        srespuestaAux = srespuestaAux.replace(new String(new byte[]{0x7D, 0x22}), new String(new byte[]{0x7D}));
        Log.i(RedCLSRespuestaGestionCategoriasDTO.TAG, "srespuestaAux=[[" + srespuestaAux + "]]");

        JSONObject json_data = null;

        try {
            json_data = new JSONObject(srespuestaAux);
        } catch (JSONException e1) {
            /** Si la lectura del json falla, devolvemos la excepción genérica **/
            return new BackupException(e1.getMessage(), BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
        }

        /**
         * Logic bypass
         * Casilla firma del json está vacía
         */
        if (srespuestaAux.contains("\"firma\":\"\"")) {
            /**
             * Dentro del mensaje ha de venir respCode y respDesc
             * La descripción puede ser genérica
             * Lo demás lo procesamos tal cual está ahora
             */
            JSONObject jsonMensaje;

            /** Obtención de respCode **/
            if (json_data.has("mensaje")) {
                jsonMensaje = RedCLSJSONParser.getJsonObject(json_data, "mensaje");
            } else {
                return new BackupException("Error en la respuesta del servidor", BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
            }

            // Only respCode 0 leaves this branch and goes on to the common parsing below. Any
            // other code, or a missing "mensaje" or "respCode", returns at once.
            int iRespCode = 0;

            if (jsonMensaje.has("respCode")) {
                iRespCode = RedCLSJSONParser.getJsonInt(jsonMensaje, "respCode");
                if (iRespCode != 0) {
                    // No está en la librería, miramos en el otro objeto
                    String sDescErr = BackupErrorType.getDescription(iRespCode);
                    if (sDescErr.isEmpty()) {
                        return new BackupException(RedCLSErrorCodes.getExceptionFromCode(iRespCode, "Error en la respuesta del servidor").getMsgReturn(), iRespCode);
                    } else {
                        //Se delega la gestión del error al wrapper
                        return new BackupException(sDescErr, iRespCode);
                    }
                }
            } else {
                return new BackupException("Error en la respuesta del servidor", BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
            }
        }

        /** Al venir de un bypassLogic venimos con un DTO dentro de mensaje **/
        if (!json_data.has("mensaje")) {
            return new BackupException("Error en la respuesta del servidor", BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
        }

        // respDesc, respCode and categoria below are read from "mensaje".
        JSONObject jsonMensaje = RedCLSJSONParser.getJsonObject(json_data, "mensaje");

        /** Lectura de respDesc **/
        if (jsonMensaje.has("respDesc")) {
            // When the key is absent, respDesc keeps its previous value, which is empty after the
            // default constructor.
            respDesc = RedCLSJSONParser.getJsonString(jsonMensaje, "respDesc");
        }

        /** Obtención de respCode **/
        if (jsonMensaje.has("respCode")) {
            /** En caso de que venga con el error, pasamos error **/
            respCode = RedCLSJSONParser.getJsonInt(jsonMensaje, "respCode");
            if (respCode != 0) {
                // No está en la librería, miramos en el otro objeto
                String sDescErr = BackupErrorType.getDescription(respCode);
                // An empty description means BackupErrorType does not know the code, so the
                // message comes from RedCLSErrorCodes instead. respCode keeps the error code after
                // returning.
                if (sDescErr.isEmpty()) {
                    return new BackupException(RedCLSErrorCodes.getExceptionFromCode(respCode, "Error en la respuesta del servidor").getMsgReturn(), respCode);
                } else {
                    //Se delega la gestión del error al wrapper
                    return new BackupException(sDescErr, respCode);
                }
            }
        }

        /** Obtención del objeto categoria **/

        JSONObject jsonCategoria = null;

        if (jsonMensaje.has("categoria")) {

            categoria = null;
            jsonCategoria = new JSONObject();

            try {
                // Any value that is not a JSON object, such as JSON null, throws here and is
                // handled as a deletion. The result is then an empty DataCategoria, not null.
                jsonCategoria = jsonMensaje.getJSONObject("categoria");
            } catch (JSONException e) {
                jsonCategoria = null;
            }

            /**
             * Implementación simplificada de gestión categoría
             * Método sugerido de diferenciación de operación alta/modificación/borrado
             * La lógica de si es borrado o no la tiene que discernir el wrapper
             * Alta y modificación son similares, borrado no vuelve en absoluto
             */


            if (jsonCategoria == null) {
                /** Estamos en un borrado **/
                Log.i(RedCLSRespuestaGestionCategoriasDTO.TAG, TAG + "::Retornando de operación borrado");
                categoria = new DataCategoria();
            } else {
                /** Estamos en un alta/modificación **/
                Log.i(RedCLSRespuestaGestionCategoriasDTO.TAG, TAG + "::Retornando de operación alta/modificación");
                categoria = new DataCategoria();

                // catPadre, ivaDef and idCategoria are set only when present, so absent keys leave
                // DataCategoria's own defaults. nombre and descripcion default to empty strings.
                if (jsonCategoria.has("catPadre")) {
                    int iAux = RedCLSJSONParser.getJsonInt(jsonCategoria, "catPadre");
                    categoria.setCatPadre(iAux);
                }

                if (jsonCategoria.has("codIdioma")) {
                    int iAux = RedCLSJSONParser.getJsonInt(jsonCategoria, "codIdioma");
                    // A missing, zero or negative codIdioma becomes 2.
                    if (iAux > 0) {
                        categoria.setCodIdioma(iAux);
                    } else {
                        categoria.setCodIdioma(2);
                    }
                } else {
                    categoria.setCodIdioma(2);
                }

                if (jsonCategoria.has("descripcion")) {
                    String sAux = RedCLSJSONParser.getJsonString(jsonCategoria, "descripcion");
                    categoria.setDescripcion(sAux);
                } else {
                    categoria.setDescripcion("");
                }

                /** Como ivaDef es un campo opcional, no establecemos error si no viene **/
                if (jsonCategoria.has("ivaDef")) {
                    int iAux = RedCLSJSONParser.getJsonInt(jsonCategoria, "ivaDef");
                    categoria.setIvaDef(iAux);
                }

                if (jsonCategoria.has("nombre")) {
                    String sAux = RedCLSJSONParser.getJsonString(jsonCategoria, "nombre");
                    categoria.setNombre(sAux);
                } else {
                    categoria.setNombre("");
                }

                if (jsonCategoria.has("idCategoria")) {
                    int iAux = RedCLSJSONParser.getJsonInt(jsonCategoria, "idCategoria");
                    categoria.setIdCategoria(iAux);
                }

            }

        } else {
            // A reply without "categoria" returns null, not an exception, but still sets respCode
            // to the indeterminate error and categoria to null. Callers must check getRespCode as
            // well as the returned value.
            respCode = BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode();
            setRespDesc("Error en la respuesta del servidor");
            categoria = null;
        }

        return null;

    }

}
