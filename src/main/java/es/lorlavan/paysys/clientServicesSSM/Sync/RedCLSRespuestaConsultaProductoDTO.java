/*
 * Turns a raw server reply buffer for a product query into a response code, a description and a
 * list of DataProducto. Failures are returned as a BackupException rather than thrown.
 * setupFromServerResponse decodes the bytes as UTF-8, falling back to ISO-8859-1, rewrites the
 * text and parses it as JSON, then reads the "mensaje" object. A non-zero respCode there becomes
 * the returned error, and otherwise each product entry is copied field by field, with defaults for
 * missing keys. A null result means no exception, but callers must still read getRespCode, because
 * a "mensaje" without "productos" only puts the fields into an error state.
 */
package es.lorlavan.paysys.clientServicesSSM.Sync;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;
import es.lorlavan.paysys.Utils.RedCLSJSONParser;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.BackupException;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.DataProducto;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Respuesta del servicio de consulta de productos
 */
public class RedCLSRespuestaConsultaProductoDTO extends BackupGenericLibraryResponse {

    /**
     * TAG prefixes every Log line the parser writes.
     */
    private static final String TAG = "RedCLSRespuestaConsultaProductoDTO";
    private int respCode; // Código de respuesta de operación
    private String respDesc; // Descripción de respuesta de operación
    private List<DataProducto> productos; // Información de los productos

    /**
     * Constructor vacío
     */
    public RedCLSRespuestaConsultaProductoDTO() {
        // The no-argument state is code 0, an empty description and an empty list, so getProductos
        // returns a list until a parse sets it to null.
        respCode = 0;
        respDesc = "";
        productos = new ArrayList<DataProducto>();
    }


    /**
     * Constructor con todos los parámetros
     * @param respCode
     * @param respDesc
     * @param productos
     */
    public RedCLSRespuestaConsultaProductoDTO(int respCode, String respDesc, List<DataProducto> productos) {
        // The given list is stored by reference, not copied; setupFromServerResponse later
        // replaces it with a new list rather than adding to it.
        this.respCode = respCode;
        this.respDesc = respDesc;
        this.productos = productos;
    }


    /**
     * Obtiene el código de respuesta de operación
     * @return código de respuesta de operación
     */
    public int getRespCode() {
        return respCode;
    }


    /**
     * Asigna el código de respuesta de operación
     * @param respCode contiene el código de respuesta de operación
     */
    public void setRespCode(int respCode) {
        this.respCode = respCode;
    }


    /**
     * Obtiene la descripción de respuesta de operación
     * @return descripción de respuesta de operación
     */
    public String getRespDesc() {
        return respDesc;
    }


    /**
     * Asigna la descripción de respuesta de operación
     * @param respDesc contiene la descripción de respuesta de operación
     */
    public void setRespDesc(String respDesc) {
        this.respDesc = respDesc;
    }


    /**
     * Obtiene la información de los productos
     * @return información de los productos
     */
    public List<DataProducto> getProductos() {
        return productos;
    }


    /**
     * Asigna la información de los productos
     * @param productos contiene la información de los productos
     */
    public void setProductos(List<DataProducto> productos) {
        this.productos = productos;
    }

    /**
     * Returns null when the reply is accepted, otherwise a BackupException for the first failure
     * found. The fields are filled along the way, so respDesc can already hold the server's text
     * when a non-zero respCode causes an early return.
     */
    @Override
    public BackupException setupFromServerResponse(ByteBuffer resp) {

        Log.i(TAG, "setupFromServerResponse::begin");

        BackupException excep = null;
        Charset charset = null;
        CharsetDecoder decoder = null;
        CharBuffer charBuffer = null;
        String srespuesta = null;
        String srespuestaAux = null;

        // A null buffer, or one without an accessible backing array, is rejected with code 1008
        // before any decoding is tried.
        if (resp == null || !resp.hasArray()) {
            excep = new BackupException("Respuesta vacía desde servidor", 1008);
        } else {
            int inicio = resp.position();
            try {
                charset = Charset.forName("UTF-8");
                decoder = charset.newDecoder();
                // decode reads from position to limit and throws on malformed UTF-8 instead of
                // substituting characters, which is what sends such input to the ISO-8859-1 pass.
                charBuffer = decoder.decode(resp);
                srespuesta = charBuffer.toString();
            } catch (CharacterCodingException e) {
                Log.i(TAG, e.getMessage());
                // La decodificación fallida deja el buffer avanzado; se vuelve al inicio de los datos
                resp.position(inicio);
                try {
                    // ISO-8859-1 maps every byte value to a character, so this pass turns the
                    // remaining bytes into text; its catch returns code 1008 only if decoding
                    // still fails.
                    charset = Charset.forName("ISO-8859-1");
                    decoder = charset.newDecoder();
                    charBuffer = decoder.decode(resp);
                    srespuesta = charBuffer.toString();
                } catch (CharacterCodingException ec) {
                    Log.i(TAG, ec.getMessage());
                    excep = new BackupException(ec.getMessage(), 1008);
                    return excep;
                }
            }

            // A reply containing "Error 404" anywhere in its text, even inside a field value, is
            // returned as code 1008 before any JSON parsing.
            if (srespuesta.contains("Error 404")){
                excep = new BackupException("Error 404 en respuesta del servidor", 1008);
                return excep;
            }
        }

        // excep is still null here only when decoding succeeded, because every earlier failure
        // either set it or returned.
        if (excep == null) {

            srespuesta = srespuesta.replace(new String(new byte[]{0x5C, 0x22}), new String(new byte[]{0x22}));
            srespuesta = srespuesta.replace(new String(new byte[]{0x22, 0x7B}), new String(new byte[]{0x7B}));
            srespuesta = srespuesta.replace(new String(new byte[]{0x7D, 0x22}), new String(new byte[]{0x7D}));
            srespuestaAux = srespuesta;
            // The whole rewritten reply, including every product, is written to the log.
            Log.i(TAG, "srespuestaAux=[[" + srespuestaAux + "]]");

            JSONObject jsonOuter = null;

            // Text that is not a JSON object fails here and returns the indeterminate-error code
            // with the parser's own message.
            try {
                jsonOuter = new JSONObject(srespuestaAux);
            } catch (JSONException e) {
                return new BackupException(e.getMessage(), BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
            }

            /** Respuesta con firma vacía: se comprueba el código de error del mensaje **/
            if (srespuestaAux.contains("\"firma\":\"\"")) {

                // When the reply carries an empty "firma" string, "mensaje" and its "respCode"
                // become mandatory. If either is missing, the indeterminate error is returned, and
                // a non-zero code returns at once. A zero code falls through to the normal
                // handling below.
                if (!jsonOuter.has("mensaje")) {
                    return new BackupException("Error en la respuesta del servidor", BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
                }

                String desc;
                JSONObject jsonInner = RedCLSJSONParser.getJsonObject(jsonOuter, "mensaje");

                if (jsonInner.has("respCode")) {

                    int respCode = RedCLSJSONParser.getJsonInt(jsonInner, "respCode");

                    // The error text comes from BackupErrorType when it has a description for the
                    // code; an empty description falls back to the message RedCLSErrorCodes gives.
                    // Either way, the server's own code goes into the BackupException.
                    if (respCode != 0) {
                        desc = BackupErrorType.getDescription(respCode);

                        if (desc.isEmpty()) {
                            RedCLSProcesoErroneoException ex = RedCLSErrorCodes.getExceptionFromCode(respCode, "Error en la respuesta del servidor");
                            excep = new BackupException(ex.getMsgReturn(), respCode);
                        } else {
                            excep = new BackupException(desc, respCode);
                        }

                        return excep;
                    }
                } else {
                    return new BackupException("Error en la respuesta del servidor", BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
                }
            }

            // Without a "mensaje" object the reply is rejected at the end with the indeterminate
            // error. With one, respDesc is copied before respCode is checked.
            if (jsonOuter.has("mensaje") == true) {
                String desc;
                JSONObject jsonInner = RedCLSJSONParser.getJsonObject(jsonOuter, "mensaje");
                if (jsonInner.has("respDesc") == true)
                    respDesc = RedCLSJSONParser.getJsonString(jsonInner, "respDesc");
                // A missing "respCode" leaves the field at its earlier value (0 after the
                // no-argument constructor), so parsing continues as a success.
                if (jsonInner.has("respCode") == true) {
                    respCode = RedCLSJSONParser.getJsonInt(jsonInner, "respCode");
                    if (respCode != 0) {
                        desc = BackupErrorType.getDescription(respCode);
                        if (desc.isEmpty()) {
                            RedCLSProcesoErroneoException ex = RedCLSErrorCodes.getExceptionFromCode(respCode, "Error en la respuesta del servidor");
                            excep = new BackupException(ex.getMsgReturn(), respCode);
                        } else {
                            excep = new BackupException(desc, respCode);
                        }

                        return excep;
                    }
                }
                RedCLSJSONParser.getJsonString(jsonOuter, "firma");

                // Each call starts a fresh list, so products from an earlier call on the same
                // object are dropped; a null or empty array leaves the new list empty but
                // non-null.
                if (jsonInner.has("productos")) {
                    productos = null;
                    productos = new ArrayList<DataProducto>();
                    DataProducto prod = null;
                    JSONArray jsonarray = RedCLSJSONParser.getJsonArray(jsonInner, "productos");

                    if (jsonarray != null && jsonarray.length() > 0) {

                        int t = jsonarray.length();
                        for (int i = 0; i < t; i++) {
                            JSONObject jsonpub = null;
                            try {
                                // An element that is not a JSON object leaves jsonpub null and is
                                // skipped, so the list can be shorter than the array. For example,
                                // [ {…}, 5, {…} ] yields two products.
                                jsonpub = jsonarray.getJSONObject(i);
                            } catch (JSONException e) {
                            }
                            if (jsonpub != null) {
                                prod = new DataProducto();

                                // Every parsed product gets bajaLogica 0 here and an empty img64
                                // at the end; neither value is read from the reply.
                                prod.setBajaLogica(0);

                                // For each key, a numeric field missing from the entry becomes
                                // null, a missing text field becomes an empty string, and a
                                // missing idCategoria becomes an empty list.
                                if (jsonpub.has("codIdioma"))
                                    prod.setCodIdioma(RedCLSJSONParser.getJsonInt(jsonpub, "codIdioma"));
                                else
                                    prod.setCodIdioma(null);

                                if (jsonpub.has("codMoneda"))
                                    prod.setCodMoneda(RedCLSJSONParser.getJsonInt(jsonpub, "codMoneda"));
                                else
                                    prod.setCodMoneda(null);

                                if (jsonpub.has("descripcion"))
                                    prod.setDescripcion(RedCLSJSONParser.getJsonString(jsonpub, "descripcion"));
                                else
                                    prod.setDescripcion("");

                                if (jsonpub.has("fuc"))
                                    prod.setFuc(RedCLSJSONParser.getJsonString(jsonpub, "fuc"));
                                else
                                    prod.setFuc("");

                                if (jsonpub.has("idCategoria"))
                                    prod.setIdCategoria(RedCLSJSONParser.getJsonArrayListInteger(jsonpub, "idCategoria"));
                                else
                                    prod.setIdCategoria(new ArrayList<Integer>());

                                if (jsonpub.has("idProducto"))
                                    prod.setIdProducto(RedCLSJSONParser.getJsonInt(jsonpub, "idProducto"));
                                else
                                    prod.setIdProducto(null);

                                if (jsonpub.has("idTipoMedida"))
                                    prod.setIdTipoMedida(RedCLSJSONParser.getJsonInt(jsonpub, "idTipoMedida"));
                                else
                                    prod.setIdTipoMedida(null);

                                // The three decimal fields call getDouble directly. org.json
                                // accepts a number or a numeric string, and any other value (for
                                // example "abc") sets that field to null instead of failing the
                                // whole reply.
                                if (jsonpub.has("impOferta")) {
                                    Double impOfertaD = 0.0;
                                    try {
                                        impOfertaD = jsonpub.getDouble("impOferta");
                                    } catch (JSONException jx) {
                                        impOfertaD = null;
                                    }
                                    prod.setImpOferta(impOfertaD);
                                } else
                                    prod.setImpOferta(null);

                                if (jsonpub.has("importe")) {
                                    Double importeD = 0.0;

                                    try {
                                        importeD = jsonpub.getDouble("importe");
                                    } catch (JSONException jx) {
                                        importeD = null;
                                    }
                                    prod.setImporte(importeD);
                                } else
                                    prod.setImporte(null);

                                if (jsonpub.has("iva"))
                                    prod.setIva(RedCLSJSONParser.getJsonInt(jsonpub, "iva"));
                                else
                                    prod.setIva(null);

                                if (jsonpub.has("nombre"))
                                    prod.setNombre(RedCLSJSONParser.getJsonString(jsonpub, "nombre"));
                                else
                                    prod.setNombre("");

                                if (jsonpub.has("pais"))
                                    prod.setPais(RedCLSJSONParser.getJsonInt(jsonpub, "pais"));
                                else
                                    prod.setPais(null);


                                if (jsonpub.has("porcentDescuento")) {
                                    Double porcentDescuentoD = 0.0;

                                    try {
                                        porcentDescuentoD = jsonpub.getDouble("porcentDescuento");
                                    } catch (JSONException jx) {
                                        porcentDescuentoD = null;
                                    }
                                    prod.setPorcentDescuento(porcentDescuentoD);
                                } else
                                    prod.setPorcentDescuento(null);

                                if (jsonpub.has("refProducto"))
                                    prod.setRefProducto(RedCLSJSONParser.getJsonString(jsonpub, "refProducto"));
                                else
                                    prod.setRefProducto("");

                                if (jsonpub.has("urlImagen"))
                                    prod.setUrlImagen(RedCLSJSONParser.getJsonString(jsonpub, "urlImagen"));
                                else
                                    prod.setUrlImagen("");

                                // The product is added only after all fields are set, so the list
                                // never holds a partly filled entry.
                                prod.setImg64("");
                                productos.add(prod);
                            }
                        }
                    }
                } else {
                    // A "mensaje" without "productos" produces no exception: the method still
                    // returns null, but respCode becomes the indeterminate-error code and
                    // productos becomes null. Callers must therefore check getRespCode and guard
                    // against a null list.
                    respCode = BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode();
                    setRespDesc("Error en la respuesta del servidor");
                    productos = null;
                }

            } else {
                // A reply with no "mensaje" at all is reported as the indeterminate error, and the
                // three fields are left as they were.
                excep = new BackupException("Error en la respuesta del servidor", BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
            }
        }
        // Null here means success or the missing-products case above; otherwise excep holds the
        // empty-buffer error set at the start.
        return excep;
    }
}
