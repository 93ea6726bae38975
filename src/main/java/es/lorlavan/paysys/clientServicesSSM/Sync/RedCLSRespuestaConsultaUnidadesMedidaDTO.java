package es.lorlavan.paysys.clientServicesSSM.Sync;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;
import es.lorlavan.paysys.Utils.RedCLSJSONParser;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.BackupException;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.TiposMedida;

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
 * Respuesta del servicio de consulta tipos de medida
 */
public class RedCLSRespuestaConsultaUnidadesMedidaDTO extends BackupGenericLibraryResponse {

    private static final String TAG = "RedCLSRespuestaConsultaUnidadesMedidaDTO";
    private int respCode; // Código de respuesta de operación
    private String respDesc; // Descripción de respuesta de operación
    private List<TiposMedida> medidas; // Información de las unidades de medida

    /**
     * Public and overwritten for every measure read. After parsing it holds the language of the
     * last valid entry, 2 when that entry has none, and its old value when the list is empty.
     */
    public int idioma; // Código de idioma de la última medida procesada

    /**
     * Constructor vacío
     */
    public RedCLSRespuestaConsultaUnidadesMedidaDTO() {
        respCode = 0;
        respDesc = "";
        medidas = new ArrayList<TiposMedida>();
    }

    /**
     * Constructor con todos los parámetros
     * @param respCode
     * @param respDesc
     * @param medidas
     */
    public RedCLSRespuestaConsultaUnidadesMedidaDTO(int respCode, String respDesc, List<TiposMedida> medidas) {
        this.respCode = respCode;
        this.respDesc = respDesc;
        this.medidas = medidas;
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
     * Obtiene la información de las unidades de medida
     * @return información de las unidades de medida
     */
    public List<TiposMedida> getMedidas() {
        return medidas;
    }


    /**
     * Asigna la información de las unidades de medida
     * @param medidas contiene la información de las unidades de medida
     */
    public void setMedidas(List<TiposMedida> medidas) {
        this.medidas = medidas;
    }

    /**
     * Uses the same decoding and error handling as the product reply, but reads respCode, respDesc
     * and medidas from the "mensaje" object. Returns null when accepted. A reply without medidas also
     * returns null, leaving respCode set to an error and medidas null.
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

        if (resp == null || !resp.hasArray()) {
            excep = new BackupException("Respuesta vacía desde servidor", 1008);
        } else {
            // Kept so the ISO-8859-1 retry decodes from the same start. After a successful decode
            // the buffer ends at its limit.
            int inicio = resp.position();
            try {
                charset = Charset.forName("UTF-8");
                decoder = charset.newDecoder();
                charBuffer = decoder.decode(resp);
                srespuesta = charBuffer.toString();
            } catch (CharacterCodingException e) {
                Log.i(TAG, e.getMessage());
                // La decodificación fallida deja el buffer avanzado; se vuelve al inicio de los datos
                resp.position(inicio);
                try {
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

            // Matched anywhere in the decoded text, so any reply containing it fails with code
            // 1008.
            if (srespuesta.contains("Error 404")){
                excep = new BackupException("Error 404 en respuesta del servidor", 1008);
                return excep;
            }
        }

        if (excep == null) {

            // Applied in sequence to the whole text before parsing. Each step sees the previous
            // one's output, so the order matters.
            srespuesta = srespuesta.replace(new String(new byte[]{0x5C, 0x22}), new String(new byte[]{0x22}));
            srespuesta = srespuesta.replace(new String(new byte[]{0x22, 0x7B}), new String(new byte[]{0x7B}));
            srespuesta = srespuesta.replace(new String(new byte[]{0x7D, 0x22}), new String(new byte[]{0x7D}));
            srespuestaAux = srespuesta;
            Log.i(TAG, "srespuestaAux=[[" + srespuestaAux + "]]");

            JSONObject jsonOuter = null;

            try {
                jsonOuter = new JSONObject(srespuestaAux);
            } catch (JSONException e) {
                return new BackupException(e.getMessage(), BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
            }

            String desc;

            JSONObject jsonInner = null;

            if (jsonOuter.has("mensaje") == true) {
                // Los datos se leen del objeto 'mensaje' de la respuesta
                jsonInner = RedCLSJSONParser.getJsonObject(jsonOuter, "mensaje");
                if (jsonInner.has("respDesc") == true)
                    respDesc = RedCLSJSONParser.getJsonString(jsonInner, "respDesc");
                // respDesc and respCode are stored in the fields before the check, so after an
                // error return the getters hold the server values.
                if (jsonInner.has("respCode") == true) {
                    respCode = RedCLSJSONParser.getJsonInt(jsonInner, "respCode");
                    if (respCode != 0) {
                        desc = BackupErrorType.getDescription(respCode);
                        // An unknown code takes its message from RedCLSErrorCodes, but the
                        // returned code is still the server's.
                        if (desc.isEmpty()) {
                            RedCLSProcesoErroneoException ex = RedCLSErrorCodes.getExceptionFromCode(respCode, "Error en la respuesta del servidor");
                            excep = new BackupException(ex.getMsgReturn(), respCode);
                        } else {
                            excep = new BackupException(desc, respCode);
                        }

                        return excep;
                    }
                }

                // An empty or null array leaves an empty list and the current respCode, which
                // counts as success.
                if (jsonInner.has("medidas")) {
                    medidas = null;
                    medidas = new ArrayList<TiposMedida>();
                    TiposMedida med = null;
                    JSONArray jsonarray = RedCLSJSONParser.getJsonArray(jsonInner, "medidas");

                    if (jsonarray != null && jsonarray.length() > 0) {
                        int t = jsonarray.length();
                        for (int i = 0; i < t; i++) {
                            JSONObject jsonmedidas = null;
                            try {
                                // Entries that are not JSON objects are skipped, so the list can
                                // be shorter than the array.
                                jsonmedidas = jsonarray.getJSONObject(i);
                            } catch (JSONException e) {
                            }
                            if (jsonmedidas != null) {
                                med = new TiposMedida();

                                // A missing id becomes 0 and a missing language 2, unlike the
                                // product reply, which uses null for missing numbers.
                                if (jsonmedidas.has("idMedida"))
                                    med.setIdMedida(RedCLSJSONParser.getJsonInt(jsonmedidas, "idMedida"));
                                else
                                    med.setIdMedida(0);

                                if (jsonmedidas.has("codIdioma")) {
                                    int codIdioma = RedCLSJSONParser.getJsonInt(jsonmedidas, "codIdioma");
                                    med.setCodIdioma(codIdioma);
                                    idioma = codIdioma;
                                }
                                else {
                                    med.setCodIdioma(2);
                                    idioma = 2;
                                }

                                if (jsonmedidas.has("descripcionMedida"))
                                    med.setDescripcionMedida(RedCLSJSONParser.getJsonString(jsonmedidas, "descripcionMedida"));
                                else
                                    med.setDescripcionMedida("");

                                if (jsonmedidas.has("nombreMedida"))
                                    med.setNombreMedida(RedCLSJSONParser.getJsonString(jsonmedidas, "nombreMedida"));
                                else
                                    med.setNombreMedida("");

                                medidas.add(med);
                            }
                        }
                    }
                } else {
                    // The error is only recorded in the fields. The method still returns null, so
                    // callers must also check getRespCode.
                    respCode = BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode();
                    setRespDesc("Error en la respuesta del servidor");
                    medidas = null;
                }
            } else {
                excep = new BackupException("Error en la respuesta del servidor", BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
            }
        }
        return excep;
    }
}
