/*
 * Turns a server reply held in a ByteBuffer into this product-management response, filling
 * respCode, respDesc and a DataProducto. setupFromServerResponse decodes the bytes as text,
 * rewrites the quoting so the body parses as one JSON object, then reads its "mensaje" object: a
 * nonzero respCode becomes an error, otherwise the "producto" object is copied field by field with
 * defaults for absent or out-of-range values. Failures are returned as a BackupException rather
 * than thrown, and a null return means the fields were filled, so callers check the return value
 * before using the getters.
 */
package es.lorlavan.paysys.clientServicesSSM.Sync;

import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;
import es.lorlavan.paysys.Utils.RedCLSJSONParser;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.BackupException;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.DataProducto;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields start as code 0, an empty description and an empty DataProducto, and
 * setupFromServerResponse overwrites them in place, so an instance holds the outcome of its most
 * recent parse.
 */
public class RedCLSRespuestaGestionProductoDTO extends BackupGenericLibraryResponse {

    final private static String TAG = "RedCLSRespuestaGestionProductoDTO";
    private int respCode;
    private String respDesc;
    private DataProducto producto;

    public RedCLSRespuestaGestionProductoDTO() {
        respCode = 0;
        respDesc = "";
        producto = new DataProducto();
    }

    /**
     * Stores the arguments as given with no checks, so a null description or product stays null.
     */
    public RedCLSRespuestaGestionProductoDTO(int pRespCode, String pRespDesc,
                                             DataProducto pProducto) {
        respCode = pRespCode;
        respDesc = pRespDesc;
        producto = pProducto;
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

    public DataProducto getProducto() {
        return producto;
    }

    public void setProducto(DataProducto pProducto) {
        producto = pProducto;
    }


    /**
     * Steps run in a fixed order: decode, quote rewrite, JSON parse, optional empty-firma check,
     * respDesc, respCode, then producto; each early return leaves whatever fields were already
     * written in place.
     */
    public BackupException setupFromServerResponse(ByteBuffer pRespuesta) {

        final String TAG = "setupFromServerResponse";
        Log.i(RedCLSRespuestaGestionProductoDTO.TAG, TAG + "::begin");

        // hasArray is false for direct or read-only buffers, so those are rejected here with code
        // 1008 before any decoding is attempted.
        if (pRespuesta == null || !pRespuesta.hasArray()) {
            return new BackupException("Respuesta vacía desde servidor", 1008);
        }

        String sRespuesta = null;

        /**
         * Problemas a la hora de establecer la codificación
         * Best shot: Try UTF-8, on fail try ISO
         */
        try {
            // Decoding a duplicate leaves the caller's buffer position where it was, so if strict
            // UTF-8 decoding rejects malformed bytes the fallback below still reads the buffer
            // from the same start.
            sRespuesta = Charset.forName("UTF-8").newDecoder().decode(pRespuesta.duplicate()).toString();
        } catch (CharacterCodingException e) {
            Log.i(RedCLSRespuestaGestionProductoDTO.TAG, e.getMessage());
            try {
                // ISO-8859-1 maps each byte to one character; this attempt decodes pRespuesta
                // itself, which moves that buffer's position to its limit.
                sRespuesta = Charset.forName("ISO-8859-1").newDecoder().decode(pRespuesta).toString();
            } catch (CharacterCodingException e1) {
                Log.i(RedCLSRespuestaGestionProductoDTO.TAG, e1.getMessage());
                return new BackupException(e1.getMessage(), 1008);
            }
        }

        // The check is a plain substring match over the whole decoded body, so the text appearing
        // inside any field value also ends parsing here with code 1008.
        if (sRespuesta.contains("Error 404")) {
            return new BackupException("Error 404 en respuesta del servidor", 1008);
        }

        // Se quitan las comillas con backslash
        String srespuestaAux = sRespuesta.replace(new String(new byte[]{0x5C, 0x22}), new String(new byte[]{0x22}));
        // Se quitan las comillas que envuelven el dto
        srespuestaAux = srespuestaAux.replace(new String(new byte[]{0x22, 0x7B}), new String(new byte[]{0x7B}));
        srespuestaAux = srespuestaAux.replace(new String(new byte[]{0x7D, 0x22}), new String(new byte[]{0x7D}));
        Log.i(RedCLSRespuestaGestionProductoDTO.TAG, "srespuestaAux=[[" + srespuestaAux + "]]");

        JSONObject json_data = null;

        try {
            // A body that is not a JSON object after the rewrite, such as an empty string or a
            // JSON array, yields a BackupException carrying the generic undetermined code.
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

            int iRespCode = 0;

            // In this empty-firma branch an absent respCode is itself an error, whereas the main
            // path below tolerates its absence.
            if (jsonMensaje.has("respCode")) {
                iRespCode = RedCLSJSONParser.getJsonInt(jsonMensaje, "respCode");
                // Only 0 counts as success; with 0 the branch ends and the main path reads
                // "mensaje" again from the start.
                if (iRespCode != 0) {
                    // No está en la librería, miramos en el otro objeto
                    String sDescErr = BackupErrorType.getDescription(iRespCode);
                    // The code is first looked up in BackupErrorType; an empty description means
                    // it is unknown there, so the message comes from RedCLSErrorCodes with the
                    // generic text as its fallback. The server code is kept as the exception code
                    // either way.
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
            // Without "mensaje" there is nothing to read, whether or not the empty-firma branch
            // ran.
            return new BackupException("Error en la respuesta del servidor", BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
        }

        // respDesc, respCode and producto below are read from "mensaje".
        JSONObject jsonMensaje = RedCLSJSONParser.getJsonObject(json_data, "mensaje");

        /** Lectura de respDesc **/
        if (jsonMensaje.has("respDesc")) {
            // respDesc is stored before respCode is checked, so the server's description stays on
            // the instance even when an error is returned below.
            respDesc = RedCLSJSONParser.getJsonString(jsonMensaje, "respDesc");
        }

        /** Obtención de respCode **/
        if (jsonMensaje.has("respCode")) {
            /** En caso de que venga con el error, pasamos error **/
            respCode = RedCLSJSONParser.getJsonInt(jsonMensaje, "respCode");
            // On a nonzero code the respCode field keeps that value as well, so the getters agree
            // with the returned exception.
            if (respCode != 0) {
                // No está en la librería, miramos en el otro objeto
                String sDescErr = BackupErrorType.getDescription(respCode);
                if (sDescErr.isEmpty()) {
                    return new BackupException(RedCLSErrorCodes.getExceptionFromCode(respCode, "Error en la respuesta del servidor").getMsgReturn(), respCode);
                } else {
                    //Se delega la gestión del error al wrapper
                    return new BackupException(sDescErr, respCode);
                }
            }
        }

        /** Obtención del objeto producto **/

        JSONObject jsonProducto = null;

        // Only the presence of the key is tested here; whether its value is a usable object is
        // decided by the lookup below.
        if (jsonMensaje.has("producto")) {

            // Clearing the product before rebuilding it keeps values from an earlier parse from
            // mixing with this one.
            producto = null;
            jsonProducto = new JSONObject();

            try {
                // getJSONObject throws when the value is not an object, for example JSON null or a
                // string; that case is read as a deletion, which returns no product data.
                jsonProducto = jsonMensaje.getJSONObject("producto");
            } catch (JSONException e) {
                jsonProducto = null;
            }

            /**
             * Implementación simplificada de gestión producto
             * Método sugerido de diferenciación de operación alta/modificación/borrado
             * La lógica de si es borrado o no la tiene que discernir el wrapper
             * Alta y modificación son similares, borrado no vuelve en absoluto
             */


            if (jsonProducto == null) {
                /** Estamos en un borrado **/
                Log.i(RedCLSRespuestaGestionProductoDTO.TAG, TAG + "::Retornando de operación borrado");
                // A deletion yields a fresh empty DataProducto rather than null, so callers can
                // still call its getters.
                producto = new DataProducto();
            } else {
                /** Estamos en un alta/modificación **/
                Log.i(RedCLSRespuestaGestionProductoDTO.TAG, TAG + "::Retornando de operación alta/modificación");
                producto = new DataProducto();

                // The text fields fuc, nombre, descripcion, refProducto and urlImagen each fall
                // back to an empty string when the key is absent.
                if (jsonProducto.has("fuc")) {
                    String sAux = RedCLSJSONParser.getJsonString(jsonProducto, "fuc");
                    Log.i(RedCLSRespuestaGestionProductoDTO.TAG, "fuc=" + sAux);
                    producto.setFuc(sAux);
                } else {
                    producto.setFuc("");
                }

                // idProducto is set only when present; otherwise it keeps whatever value a new
                // DataProducto starts with.
                if (jsonProducto.has("idProducto")) {
                    int iAux = 0;
                    iAux = RedCLSJSONParser.getJsonInt(jsonProducto, "idProducto");
                    Log.i(RedCLSRespuestaGestionProductoDTO.TAG, "idProducto=" + iAux);
                    producto.setIdProducto(iAux);
                }

                if (jsonProducto.has("nombre")) {
                    String sAux = RedCLSJSONParser.getJsonString(jsonProducto, "nombre");
                    Log.i(RedCLSRespuestaGestionProductoDTO.TAG, "nombre=" + sAux);
                    producto.setNombre(sAux);
                } else {
                    producto.setNombre("");
                }

                if (jsonProducto.has("descripcion")) {
                    String sAux = RedCLSJSONParser.getJsonString(jsonProducto, "descripcion");
                    Log.i(RedCLSRespuestaGestionProductoDTO.TAG, "descripcion=" + sAux);
                    producto.setDescripcion(sAux);
                } else {
                    producto.setDescripcion("");
                }

                /**
                 * Parsing comes in the next form:
                 * Case 0 : []
                 * Case 1 : [6]
                 * Case 2 : [6,5,4,...]
                 */
                if (jsonProducto.has("idCategoria")) {
                    // Each listed id is kept in order, e.g. "idCategoria":[6,5,4] gives [6,5,4];
                    // only the first entry is logged, and only when the list is non-empty.
                    List<Integer> list_ids = RedCLSJSONParser.getJsonArrayListInteger(jsonProducto, "idCategoria");
                    if (!list_ids.isEmpty()) {
                        Log.i(RedCLSRespuestaGestionProductoDTO.TAG, "list_ids(0)=" + list_ids.get(0));
                    }
                    producto.setIdCategoria(list_ids);
                } else {
                    // An absent key gives an empty list, the same result as Case 0, so the product
                    // never carries a null category list from this path.
                    List<Integer> list_ids = new ArrayList<>();
                    producto.setIdCategoria(list_ids);
                }

                if (jsonProducto.has("refProducto")) {
                    String sAux = RedCLSJSONParser.getJsonString(jsonProducto, "refProducto");
                    Log.i(RedCLSRespuestaGestionProductoDTO.TAG, "refProducto=" + sAux);
                    producto.setRefProducto(sAux);
                } else {
                    producto.setRefProducto("");
                }

                // Like idProducto, idTipoMedida is left at the DataProducto starting value when
                // absent.
                if (jsonProducto.has("idTipoMedida")) {
                    int iAux = 0;
                    iAux = RedCLSJSONParser.getJsonInt(jsonProducto, "idTipoMedida");
                    Log.i(RedCLSRespuestaGestionProductoDTO.TAG, "idTipoMedida=" + iAux);
                    producto.setIdTipoMedida(iAux);
                }

                if (jsonProducto.has("importe")) {
                    double dAux = 0;
                    try {
                        // getDouble accepts a number or a numeric string; any other value throws,
                        // and the amount then falls back to 0, the same as when the key is absent.
                        dAux = jsonProducto.getDouble("importe");
                        Log.i(RedCLSRespuestaGestionProductoDTO.TAG, "importe=" + dAux);
                        producto.setImporte(dAux);
                    } catch (JSONException e1) {
                        producto.setImporte(0);
                    }

                } else {
                    producto.setImporte(0);
                }

                if (jsonProducto.has("codMoneda")) {
                    int iAux = RedCLSJSONParser.getJsonInt(jsonProducto, "codMoneda");
                    Log.i(RedCLSRespuestaGestionProductoDTO.TAG, "codMoneda=" + iAux);
                    // Values of 0 or below count as absent, so "codMoneda":0 and a missing key
                    // both give BackupCommonUtils.DEFAULT_CODE_MONEDA.
                    if (iAux > 0) {
                        producto.setCodMoneda(iAux);
                    } else {
                        producto.setCodMoneda(BackupCommonUtils.DEFAULT_CODE_MONEDA);
                    }
                } else {
                    producto.setCodMoneda(BackupCommonUtils.DEFAULT_CODE_MONEDA);
                }

                if (jsonProducto.has("codIdioma")) {
                    int iAux = RedCLSJSONParser.getJsonInt(jsonProducto, "codIdioma");
                    Log.i(RedCLSRespuestaGestionProductoDTO.TAG, "codIdioma=" + iAux);
                    // Same rule as codMoneda but with 2 as the fallback: "codIdioma":-1 gives 2,
                    // "codIdioma":3 gives 3.
                    if (iAux > 0) {
                        producto.setCodIdioma(iAux);
                    } else {
                        producto.setCodIdioma(2);
                    }
                } else {
                    producto.setCodIdioma(2);
                }

                if (jsonProducto.has("impOferta")) {
                    double dAux = 0;
                    try {
                        // Handled like importe: a non-numeric value or a missing key gives 0.
                        dAux = jsonProducto.getDouble("impOferta");
                        Log.i(RedCLSRespuestaGestionProductoDTO.TAG, "impOferta=" + dAux);
                        producto.setImpOferta(dAux);
                    } catch (JSONException e1) {
                        producto.setImpOferta(0);
                    }
                } else {
                    producto.setImpOferta(0);
                }

                if (jsonProducto.has("porcentDescuento")) {
                    double dAux = 0;
                    try {
                        // Handled like importe: a non-numeric value or a missing key gives 0.
                        dAux = jsonProducto.getDouble("porcentDescuento");
                        Log.i(RedCLSRespuestaGestionProductoDTO.TAG, "porcentDescuento=" + dAux);
                        producto.setPorcentDescuento(dAux);
                    } catch (JSONException e1) {
                        producto.setPorcentDescuento(0);
                    }
                } else {
                    producto.setPorcentDescuento(0);
                }

                if (jsonProducto.has("pais")) {
                    int iAux = RedCLSJSONParser.getJsonInt(jsonProducto, "pais");
                    Log.i(RedCLSRespuestaGestionProductoDTO.TAG, "pais=" + iAux);
                    // Values of 0 or below fall back to BackupCommonUtils.DEFAULT_CODE_PAIS, as
                    // codMoneda does with its own default.
                    if (iAux > 0) {
                        producto.setPais(iAux);
                    } else {
                        producto.setPais(BackupCommonUtils.DEFAULT_CODE_PAIS);
                    }
                } else {
                    producto.setPais(BackupCommonUtils.DEFAULT_CODE_PAIS);
                }

                if (jsonProducto.has("iva")) {
                    int iAux = RedCLSJSONParser.getJsonInt(jsonProducto, "iva");
                    Log.i(RedCLSRespuestaGestionProductoDTO.TAG, "iva=" + iAux);
                    // Unlike codIdioma, 0 is accepted here: "iva":0 gives 0, "iva":-5 gives 2, and
                    // a missing key also gives 2.
                    if (iAux >= 0) {
                        producto.setIva(iAux);
                    } else {
                        producto.setIva(2);
                    }
                } else {
                    producto.setIva(2);
                }

                if (jsonProducto.has("urlImagen")) {
                    String sAux = RedCLSJSONParser.getJsonString(jsonProducto, "urlImagen");
                    Log.i(RedCLSRespuestaGestionProductoDTO.TAG, "urlImagen=" + sAux);
                    producto.setUrlImagen(sAux);
                } else {
                    producto.setUrlImagen("");
                }

                // Image data is never taken from the reply; it is always reset to an empty string.
                producto.setImg64("");

            }

        } else {
            // A missing "producto" marks the instance with the undetermined code and a null
            // product, yet the method still returns null, so callers must also check getRespCode
            // and handle a null getProducto.
            respCode = BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode();
            setRespDesc("Error en la respuesta del servidor");
            producto = null;
        }

        // Reaching here without an exception means the fields above now hold the parsed reply.
        return null;

    }

}
