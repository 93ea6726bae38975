package es.lorlavan.paysys.Operative.Managers;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Clase que encapsula la respuesta con los datos indicativos de los resultados de una petición de la librería (Consultas, Cierres, devoluciones, etc)
 */
@SuppressLint("ParcelCreator") //Al ser clase abstracta no es necesario este "CREATOR"
public abstract class RedCLSGenericOperativeResponse implements Parcelable {

    /**
     * Respuesta correcta
     */
    public static final int OK = 0;
    /**
     * Telecarga finalizada.
     */
    public static final int TELECARGA_FINALIZADA = 4013;
    /**
     * Kept as plain string constants for subclasses; nothing in this class compares against them.
     */
    protected static final String PAY022 = "PAY022";
    protected static final String SIS0327 = "SIS0327";
    public static final String ERROR_CODE_NEW = "codeNew";
    /**
     * Estado de la respuesta
     */
    private int status = -1;
    /**
     * Cadena de caracteres de respuesta
     */
    private String response = null;
    /**
     * Mensaje que se muestra cuando la operación es errónea.
     */
    private String msgKO = null;
    /**
     * Información de la traza de la excepción si se ha lanzado
     */
    private String stackTraceKO = null;
    /**
     * Valor que indica la nueva codificación
     */
    private Integer codeNew = null;


    /**
     * El constructor de la clase se ha marcado como protegido.
     */
    protected RedCLSGenericOperativeResponse() {
        // Status stays -1 until a subclass or fillWithException sets it, so -1 marks a response
        // that was never filled.
        super();
    }

    /**
     * El constructor de la clase se ha marcado como protegido.
     *
     * @param in Parcel de entrada
     */
    protected RedCLSGenericOperativeResponse(Parcel in) {
        super();
        // These reads must keep the same order and types as writeToParcel: int, then three
        // strings. codeNew is not part of the parcel layout, so it comes back null.
        setStatus(in.readInt());
        setResponse(in.readString());
        setMsgKO(in.readString());
        setStackTraceKO(in.readString());
    }

    /**
     * Constructor protegido que crea el objeto indicando el response
     *
     * @param theResponse Cadena devuelta por la operación cuyo estado es correcto
     */
    protected RedCLSGenericOperativeResponse(String theResponse) {
        // A successful result always carries status OK (0) and the caller's string; msgKO and
        // stackTraceKO stay null.
        setStatus(OK);
        setResponse(theResponse);
    }

    /**
     * Constructor protegido para cuando no ha desido correcta la operación
     *
     * @param theExcOrigen Excepción de donde se recuperan los datos
     */
    protected RedCLSGenericOperativeResponse(RedCLSProcesoErroneoException theExcOrigen) {
        super();
        fillWithException(theExcOrigen);
    }

    /**
     * Método utilizado para rellenar los datos del objeto actual utilizando una excepción de proceso
     *
     * @param theExcOrigen Excepción de entrada lanzada por el manager
     */
    public void fillWithException(RedCLSProcesoErroneoException theExcOrigen) {
        // On failure the error code is kept twice: as the int status and as its decimal text in
        // response. For example, code 1004 gives status 1004 and response "1004".
        setStatus(theExcOrigen.getErrorCode());
        setMsgKO(theExcOrigen.getMsgReturn());
        setResponse(theExcOrigen.getErrorCode() + "");
        // Resolves to the Exception overload, so the stored text is the full printed trace rather
        // than a message.
        setStackTraceKO(theExcOrigen);
    }

    /**
     * Estado de la respuesta
     *
     * @return Respuesta
     */
    public int getStatus() {
        return status;
    }

    /**
     * Cadena con la información necesaria para comprobar que el proceso ha ido correctamente.
     *
     * @return Cadena con los datos sobre la respuesta de la operación llamada
     */
    public String getResponse() {
        return response;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    protected void setResponse(String response) {
        this.response = response;
    }

    /**
     * Método para el caso en que la operación no ha tenido éxito.
     *
     * @return Mensajes de error indicado por el sistema. Devuelve valor nulo en otros casos.
     */
    public String getMsgKO() {
        return msgKO;
    }

    /**
     * Método para el caso en que la operación no ha tenido éxito.
     *
     * @param msgKO Mensaje que se muestra de acuerdo al tipo de error que se produzca.
     */
    public void setMsgKO(String msgKO) {
        this.msgKO = msgKO;
    }

    /**
     * Información de traza en el caso de haberse producido algún error grave en la librería.
     *
     * @return Salida del trace de error
     */
    public String getStackTraceKO() {
        return stackTraceKO;
    }

    /**
     * Método para el caso en que la operación no ha tenido éxito y se quiere indicar el stack trace recogido al capturar una excepción
     *
     * @param stackTraceKO Excepción ya parseada recibida de la excepción
     */
    protected void setStackTraceKO(String stackTraceKO) {
        this.stackTraceKO = stackTraceKO;
    }

    /**
     * Método para el caso en que la operación haya lanzado una excepción no controlada y se quiere preparar el objeto para comunicarlo
     *
     * @param theException Excepción originada
     */
    protected void setStackTraceKO(Exception theException) {
        // printStackTrace writes the class, message, frames and any "Caused by" chain into the
        // writer, and all of it ends up in one string.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        theException.printStackTrace(pw);
        this.stackTraceKO = sw.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Subclasses call this first and then append their own fields, so the order here fixes the
        // start of every subclass parcel.
        dest.writeInt(getStatus());
        dest.writeString(getResponse());
        dest.writeString(getMsgKO());
        dest.writeString(getStackTraceKO());
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("RedCLSGenericOperativeResponse{");
        sb.append("status=").append(status);
        sb.append(", response='").append(response).append('\'');
        sb.append(", msgKO='").append(msgKO).append('\'');
        sb.append(", stackTraceKO='").append(stackTraceKO).append('\'');
        sb.append(", codeNew=").append(codeNew);
        sb.append('}');
        return sb.toString();
    }
}
