/*
 * Holds a unit-of-measure query for one language code and wraps outgoing messages as unsigned
 * JSON. Each constructor copies the language into a new ConsultaUnidadesMedida, using 0 when none
 * is given. errorIsParametersValid checks the wrapper's own language field.
 */
package es.lorlavan.paysys.clientServicesSSM.Sync;

import android.content.Context;

import com.google.gson.Gson;

import es.lorlavan.paysys.clientServicesSSM.RedCLSGenericLibraryData;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.BackupException;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.ConsultaUnidadesMedida;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.MensajeDTO;

public class RedCLSConsultaUnidadesMedidasDTO extends RedCLSGenericLibraryData {


    private Context context;
    /**
     * Default language for the two constructors that take no language argument.
     */
    private int idioma = 0;
    private ConsultaUnidadesMedida consultaUnidadesMedida;


    public RedCLSConsultaUnidadesMedidasDTO() {
        this.consultaUnidadesMedida = new ConsultaUnidadesMedida();
        this.consultaUnidadesMedida.setIdioma(this.idioma);

    }


    public RedCLSConsultaUnidadesMedidasDTO(Context context) {
        this.context = context;
        this.consultaUnidadesMedida = new ConsultaUnidadesMedida();
        this.consultaUnidadesMedida.setIdioma(this.idioma);

    }

    public RedCLSConsultaUnidadesMedidasDTO(int idioma) {
        this.idioma = idioma;
        this.consultaUnidadesMedida = new ConsultaUnidadesMedida();
        this.consultaUnidadesMedida.setIdioma(idioma);

    }

    public RedCLSConsultaUnidadesMedidasDTO(int idioma, Context context) {
        this.idioma = idioma;
        this.context = context;
        this.consultaUnidadesMedida = new ConsultaUnidadesMedida();
        this.consultaUnidadesMedida.setIdioma(idioma);

    }

    /**
     * Serializes a MensajeDTO holding only the message with Gson. No login state, terminal data or
     * signature is involved, so this works even with a null context.
     */
    public String generateJSON(String mensaje) {
        Gson gson = new Gson();
        MensajeDTO output = new MensajeDTO();
        output.setMensaje(mensaje);

        return gson.toJson(output);
    }


    @Override
    public String generateXML() {
        return null;
    }

    public int getIdioma() {
        return idioma;
    }

    /**
     * Updates only this field, which errorIsParametersValid checks. The ConsultaUnidadesMedida
     * built in the constructor keeps its earlier language.
     */
    public void setIdioma(int idioma) {
        this.idioma = idioma;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }


    /**
     * Returns null unless the language is negative. For example, 0 and 5 pass, while -1 gives an
     * error with the INDETERMINADO code.
     */
    public BackupException errorIsParametersValid() {

        BackupException e = null;

        if (this.idioma < 0) {
            e = new BackupException("Parametro incorrecto: idioma", BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
        }

        return e;
    }

    public ConsultaUnidadesMedida getConsultaUnidadesMedida() {
        return consultaUnidadesMedida;
    }

    public void setConsultaUnidadesMedida(ConsultaUnidadesMedida consultaUnidadesMedida) {
        this.consultaUnidadesMedida = consultaUnidadesMedida;
    }
}
