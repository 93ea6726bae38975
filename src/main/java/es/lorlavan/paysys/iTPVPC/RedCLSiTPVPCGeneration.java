/*
 * Builds the XML request strings that the library sends for iTPVPC PIN Pad exchanges, plus a
 * tax-free purchase message, a token payment message and a receipt query. Each instance message
 * method writes a tree with Android's XmlSerializer into a StringWriter: a Peticion root, DatIni
 * identifiers taken from the constructor, optional PinPad and DatosEntrada blocks, an
 * OperativaAdicional block, a TimeStamp, and a Firma computed over the same values in a fixed
 * order. MSG_iTPVPC_2010 and msgPagoReferencia work without a session, while every other instance
 * message method throws error 1013 until setIdSesion has stored one. The signing key is a static
 * field, so the constructor and msgConsultaBoleta change it for every instance and for the static
 * MSG_TAXFREE.
 */
package es.lorlavan.paysys.iTPVPC;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.Xml;

import es.lorlavan.paysys.Operative.Managers.RedCLSOperativeWithCardData;
import es.lorlavan.paysys.Operative.Managers.RedCLSTaxfreeData;
import es.lorlavan.paysys.Operative.Managers.RedCLSTerminalData;
import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;
import es.lorlavan.paysys.PUP.RedCLSPupUtils;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;
import es.lorlavan.paysys.Utils.RedCLSTaxfreeProduct;
import es.lorlavan.paysys.clientServicesSSM.RedCLSClientServicesSSMUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Date;

import org.xmlpull.v1.XmlSerializer;

/**
 *
 * #RedCLSiTPVPCGeneration
 * Clase que engloba las operaciones relacionadas con la generación de los mensajes
 * para la comunicación con los distintos PinPad que se pueden presentar tras la operativa iTPVPC.
 *
 * Se genera la firma del timeStamp. Este timestamp debe ser el mismo que el enviado.
 */

@SuppressLint("SimpleDateFormat")
public class RedCLSiTPVPCGeneration {
    /**
     * Protocol version, written as the version attribute of every Peticion root; the tax-free,
     * token payment and receipt query messages use their own fixed version values instead.
     */
    private String version;
    /**
     * Holds the fuc constructor argument; it is emitted as Fuc in DatIni and as comercio in the
     * token payment message, and it is the first entry of every Peticion signature array.
     */
    private String merchantCode;
	/**
     * Numero que identifica al teminal que se conecta con el pinpad para realizar las operaciones.
     */
	private String terminalNumber;
    /**
     * Numero de version de la PUP con que la que trabaja el pinpad
     */
    private String pupVersion;
    /**
     * Etiquetar del tag que aparecera en el mensaje destinado al cliente
     */
    private String messageTag;
    /**
     * Mensaje que aparecera por la pantalla del pinpad, a mostrar en el proceso de inicializacion.
     */
    private String messageHex;
    /**
     * Clave secreta recibida en la configuracion
     */
    private static String secretKey;
    /**
     * Clave usada para firmar el mensaje enviado
     */
    private static String signatureKey;
    
    /**
     * Identificador de la sesion recibida por el pp tras completar el proceso de inicializacion.
     * Debe ser establecido el valor para generar cualquier mensaje segun el protocolo IXI
     */
    private String idSesion=null;
    /**
     * Application context, kept so that addOperativaAdicional can read the client app version
     * again each time it writes VerAPPClient.
     */
    private Context context;
    
    /**
     * Client app version up to the first hyphen, computed once in the constructor. Every Peticion
     * signature includes it in the slot that matches VerAPPClient, so the signed value and the
     * emitted element agree only as long as getVerApp keeps returning the same string.
     */
    private String appVersion;
    
    /**
     * Only 1, 2, 3, 4, 6 and 7 have a case in the tipoOper switches. Value 5 falls to the
     * default and is sent as PAGO, and 4 and 6 are sent as ANULACION.
     */
    public static final int TIPO_OPERACION_PAGO = 1;
   public static final int TIPO_OPERACION_PREAUTORIZACION = 2;
   public static final int TIPO_OPERACION_PREAUT_REEMPLAZO = 3;
   public static final int TIPO_OPERACION_ANULACION = 4;
	public static final int TIPO_OPERACION_PREAUTORIZACION_CONFIRMACION = 5;
	public static final int TIPO_OPERACION_PREAUTORIZACION_ANULACION = 6;
	public static final int TIPO_OPERACION_DEVOLUCION = 7;
    
    /**
     * Constructor de la clase
     *
     * @param version Version del protocolo iTPVPC
     * @param fuc Numero identificador del comercio
     * @param terminalNumber Numero identificador del terminal
     * @param pupVersion Version de la PUP en la que se basa el Pinpad
     * @param messageTag Etiqueta con la que se mostrara la informacion por el PinPad al usuario
     * @param messageText Texto que se mostrara durante el proceso de inicializacion de la conexion en el PinPad
     * @param signatureKey Clave usada para firmar el mensaje enviado
     * @param context Referencia al contexto de la aplicación
     * @param secretKey Clave secreta
     */
    public RedCLSiTPVPCGeneration(String version, String fuc, String terminalNumber, String pupVersion, String messageTag, String messageText, String signatureKey, Context context, String secretKey){
        this.version=version;
        this.merchantCode=fuc;
        this.terminalNumber=terminalNumber;
        this.pupVersion=pupVersion;
        this.messageTag=messageTag;
        // The display text is stored hex-encoded from its bytes in the platform default charset.
        // This hex form, not the plain text, is the content of the messageTag element and the
        // fourth entry of every Peticion signature.
        this.messageHex=RedCLSiTPVPCUtils.bytetoHex(messageText.getBytes());
        // Both keys are static, so constructing another instance replaces the keys that earlier
        // instances and MSG_TAXFREE sign with.
        RedCLSiTPVPCGeneration.secretKey = secretKey;
        RedCLSiTPVPCGeneration.signatureKey = signatureKey;
        this.context=context;
        
        // split("-")[0] keeps the part before the first hyphen, so "A-B-C" becomes "A", and a
        // value without a hyphen is kept whole.
        this.appVersion=RedCLSClientServicesSSMUtils.getVerApp(context).split("-")[0];
        
    }
   
  /**
   * Static, so it signs with signatureKey as set by whichever constructor or msgConsultaBoleta
   * call ran last; if neither has run, the key entry in the signature array is null. It returns
   * the serialized Operaciones document, or "" when a serializer call throws.
   */
  public  static String MSG_TAXFREE(RedCLSTaxfreeData taxfreeData) {
      
    String res = "";
    // setOutput must be called before the first tag, and endDocument must run before the writer is
    // read, because it flushes buffered output into the StringWriter.
    XmlSerializer serializer = Xml.newSerializer();
    StringWriter writer = new StringWriter();

    try {
      serializer.setOutput(writer);
      serializer.startTag("", "Operaciones");
      serializer.attribute("", "version", "1.0");
        serializer.startTag("", "operacion");
        
        serializer.startTag("", "detalleCompra");
        
        //Se relleno los productos
        for(RedCLSTaxfreeProduct product: taxfreeData.getProducts()){
            serializer.startTag("", "producto");

            serializer.attribute("", "descripcion", product.getDescripcion());
            serializer.attribute("", "cantidad", product.getCantidad());
            serializer.attribute("", "tipoIva", product.getTipoIva());
            // Concatenating "" turns whatever getImporte returns into its string form, and the
            // signature uses the same expression, so the emitted and signed text match.
            serializer.text(product.getImporte() + "");
            serializer.endTag("", "producto");
        }
        serializer.startTag("", "paisTitular");
        serializer.text(taxfreeData.getPaisTitular());
        serializer.endTag("", "paisTitular");
        
        serializer.endTag("", "detalleCompra");
        
        serializer.startTag("", "datosCompra");
        
        serializer.startTag("", "identificadorRTS");
        serializer.text(taxfreeData.getIdentificadorRTS());
        serializer.endTag("", "identificadorRTS");
        
        serializer.startTag("", "comercio");
        serializer.text(taxfreeData.getComercio());
        serializer.endTag("", "comercio");
        
        serializer.startTag("", "terminal");
        serializer.text(taxfreeData.getTerminal());
        serializer.endTag("", "terminal");
        
        serializer.startTag("", "importe");
        serializer.text(taxfreeData.getImporte());
        serializer.endTag("", "importe");
        
        serializer.startTag("", "moneda");
        serializer.text(taxfreeData.getMoneda());
        serializer.endTag("", "moneda");
        
        serializer.endTag("", "datosCompra");
        
        // A single Date is captured and formatted twice, once for the timestamp element and once
        // for the signature, so both carry the same 15-character "yyyyMMdd HHmmss" text even if
        // the clock ticks between the two calls.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd HHmmss", Locale.US);
        Date date = new Date();
        
        
        serializer.startTag("","timestamp");
        serializer.text(dateFormat.format(date));
        serializer.endTag("","timestamp");
        
        
        // The signature input starts empty and grows through concatArrays by four entries per
        // product, in the same order as the producto attributes followed by the amount.
        String[] datosFirmar = new String[0];
        
        for(int i = 0;i < taxfreeData.getProducts().size();i++){
            RedCLSTaxfreeProduct producto = taxfreeData.getProducts().get(i);
            String[] datos = {producto.getDescripcion(),producto.getCantidad(),producto.getTipoIva(),producto.getImporte() + ""};
            datosFirmar = concatArrays(datosFirmar,datos);
        }
        
        // A fixed tail of eight entries follows the product entries. With two products the array
        // holds 2×4 + 8 = 16 entries, and signatureKey is always last. A null paisTitular is
        // signed as "".
        String[] datos = {(taxfreeData.getPaisTitular() == null) ? "" : taxfreeData.getPaisTitular(),taxfreeData.getIdentificadorRTS(),taxfreeData.getComercio(),taxfreeData.getTerminal(),taxfreeData.getImporte(),taxfreeData.getMoneda(),dateFormat.format(date),signatureKey};
        datosFirmar = concatArrays(datosFirmar,datos);
        
        
                //Se rellena el apartado de la firma
        serializer.startTag("","firma");
            serializer.text(RedCLSiTPVPCUtils.generacionFirmaHexSHA(datosFirmar));
            serializer.endTag("","firma");
        
            serializer.endTag("", "operacion");
            
        serializer.endTag("", "Operaciones");
        serializer.endDocument();

        // This line is reached only when no serializer call threw. Otherwise the catch blocks
        // leave res as "", and callers receive that empty string instead of an exception.
        res = writer.toString();

    } catch (IllegalArgumentException e) {

      Log.e("redCLSiTPVPCGeneration", "Error:Se ha procido una excepcion al generar el XML del tratamiento de la respuesta.");

    } catch (IllegalStateException e) {

      Log.e("redCLSiTPVPCGeneration", "Error:Se ha procido una excepcion al generar el XML del tratamiento de la respuesta.");

    } catch (IOException e) {
        Log.e("redCLSiTPVPCGeneration", "Error:Se ha procido una excepcion al generar el XML del tratamiento de la respuesta.");
    }
    
    return res;
  }
    
    /**
     * Funcion que genera el mensaje de solicitud de inicializacion
     *
     * @param accion Especifica tipo de accion a realizar; puede ser nula
     * @return Mensaje en el formato XML
     */
    public String MSG_iTPVPC_2010(Integer accion){
        // Stays "" if any serializer step throws; the error is only logged.
        String res = "";
        // Generated once and used both for the TimeStamp element and inside the signature array,
        // so the two match; calling generacionFecha a second time for either one would let them
        // differ.
        String timeStamp=RedCLSiTPVPCUtils.generacionFecha();
        //Generamos el nodo padre
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        try {
            serializer.setOutput(writer);
            serializer.startTag("", "Peticion");
            serializer.attribute("", "version", ""+version);
            serializer.startTag("", "DatIni");//IDENTIFICADORES
            serializer.startTag("", "Fuc");
            serializer.text(merchantCode);
            serializer.endTag("", "Fuc");
            serializer.startTag("", "NumTerm");
            serializer.text(terminalNumber);
            serializer.endTag("", "NumTerm");
            serializer.startTag("", "VerPup");
            serializer.text(pupVersion);
            serializer.endTag("", "VerPup");
            // messageTag is used as the element name itself, so the element that carries
            // messageHex is named by configuration, not fixed in code.
            serializer.startTag("", ""+messageTag);
            serializer.text(messageHex);
            serializer.endTag("", ""+messageTag);
            serializer.endTag("", "DatIni");//IDENTIFICADORES

            // When accion is null the whole PinPad block is omitted, but its signature slot
            // becomes "" rather than disappearing. The array therefore always has eleven entries.
            if(accion!=null){
	            // The action number goes through completarCerosIzquierda with width 2. The
	            // signature array repeats the same call, so the emitted and signed text are
	            // identical.
	            String accionHex = RedCLSPupUtils.completarCerosIzquierda(String.valueOf(accion), 2);
	        	serializer.startTag("", "PinPad");
	            serializer.startTag("", "Accion");
	            serializer.text(accionHex);
	            serializer.endTag("", "Accion");
	            serializer.endTag("", "PinPad");
            }
            
            //Añadimos el nodo de OperativaAdicional
            serializer = this.addOperativaAdicional(context, serializer);
            
            serializer.startTag("", "TimeStamp");
            serializer.text(timeStamp);
            serializer.endTag("", "TimeStamp");

            //Firma
            String[] datosFirmar = {merchantCode,terminalNumber,pupVersion,messageHex,(accion != null) ? RedCLSPupUtils.completarCerosIzquierda(String.valueOf(accion), 2) : "","Android",Build.VERSION.RELEASE,RedCLSConfigurationLibrary.getVerSdk(),appVersion,timeStamp,signatureKey};
            serializer.startTag("", "Firma");
            serializer.text(RedCLSiTPVPCUtils.generacionFirmaHexSHA(datosFirmar));
            serializer.endTag("", "Firma");

            serializer.endTag("", "Peticion");
            serializer.endDocument();

            res = writer.toString();

        } catch (IllegalArgumentException e) {

            Log.e("redCLSiTPVPCGeneration", "Error:Se ha procido una excepcion al generar el XML del tratamiento de la respuesta.");

        } catch (IllegalStateException e) {

            Log.e("redCLSiTPVPCGeneration", "Error:Se ha procido una excepcion al generar el XML del tratamiento de la respuesta.");

        } catch (IOException e) {
            Log.e("redCLSiTPVPCGeneration", "Error:Se ha procido una excepcion al generar el XML del tratamiento de la respuesta.");
        }

        Log.i("redCLSiTPVPCGeneration","Se ha generado un mensaje xml itpvPC 2010");

        return res;
    }

    /**
     * Funcion que genera el mensaje de solicitud de inicializacion
     *
     * @param accion Especifica tipo de accion a realizar
     * @param datosEntrada Mensaje que se muestra en el PIN Pad
     * @return Mensaje en el formato XML
     */
    public String MSG_iTPVPC_2012_2013(Integer accion, String datosEntrada) {
        // Requires a session. Without a prior setIdSesion, the exception for code 1013 is thrown
        // here through sneakyThrow, before any XML is built.
        if(idSesion==null)
            throw sneakyThrow(RedCLSErrorCodes.getExceptionFromCode(1013, "RedCLSiTPVPC(MSG_iTPVPC_2012_2013): Se intentado generar un mensaje sin haber fijado previamente el idSesion"));

        // Unlike MSG_iTPVPC_2010, the action is mandatory here, and PinPad/Accion is always
        // written.
        String accionHex = RedCLSPupUtils.completarCerosIzquierda(String.valueOf(accion), 2);
        // Only non-empty text is hex-encoded. An empty string stays "", which removes the
        // DatosEntrada block below and leaves an empty slot in the signature.
        if(datosEntrada.length() > 0){
            datosEntrada = RedCLSiTPVPCUtils.bytetoHex(datosEntrada.getBytes());
        }

        String timeStamp=RedCLSiTPVPCUtils.generacionFecha();
        // Built before the try block, so its inputs are fixed before serialization starts. It has
        // thirteen entries, with idSesion after messageHex and the hex display text after the
        // action.
        String[] datosFirmar = {merchantCode,terminalNumber,pupVersion,messageHex,idSesion,accionHex,datosEntrada,"Android",Build.VERSION.RELEASE,RedCLSConfigurationLibrary.getVerSdk(),appVersion,timeStamp,signatureKey};

        String res = "";
        //Generamos el nodo padre
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        try {
            serializer.setOutput(writer);
            serializer.startTag("", "Peticion");
            serializer.attribute("", "version", ""+version);
            serializer.startTag("", "DatIni");//IDENTIFICADORES
            serializer.startTag("", "Fuc");
            serializer.text(merchantCode);
            serializer.endTag("", "Fuc");
            serializer.startTag("", "NumTerm");
            serializer.text(terminalNumber);
            serializer.endTag("", "NumTerm");
            serializer.startTag("", "VerPup");
            serializer.text(pupVersion);
            serializer.endTag("", "VerPup");
            serializer.startTag("", ""+messageTag);
            serializer.text(messageHex);
            serializer.endTag("", ""+messageTag);
            // IdSesion is the only addition to DatIni compared with the initialization request.
            serializer.startTag("", "IdSesion");
            serializer.text(idSesion);
            serializer.endTag("", "IdSesion");
            serializer.endTag("", "DatIni");//IDENTIFICADORES

            serializer.startTag("", "PinPad");
            serializer.startTag("", "Accion");
            serializer.text(accionHex);

            serializer.endTag("", "Accion");
            serializer.endTag("", "PinPad");

            if(datosEntrada.length() > 0){
                serializer.startTag("", "DatosEntrada");

                serializer.startTag("", "MsgPinPad");
                serializer.text(datosEntrada);
                serializer.endTag("", "MsgPinPad");

                serializer.endTag("", "DatosEntrada");
            }
            
            //Añadimos el nodo de OperativaAdicional
            serializer = this.addOperativaAdicional(context, serializer);
            
            serializer.startTag("", "TimeStamp");
            serializer.text(timeStamp);
            serializer.endTag("", "TimeStamp");

            serializer.startTag("", "Firma");
            serializer.text(RedCLSiTPVPCUtils.generacionFirmaHexSHA(datosFirmar));
            serializer.endTag("", "Firma");

            serializer.endTag("", "Peticion");
            serializer.endDocument();

            res = writer.toString();

        } catch (IllegalArgumentException e) {

            Log.e("redCLSiTPVPCGeneration", "Error:Se ha procido una excepcion al generar el XML del tratamiento de la respuesta.");

        } catch (IllegalStateException e) {

            Log.e("redCLSiTPVPCGeneration", "Error:Se ha procido una excepcion al generar el XML del tratamiento de la respuesta.");

        } catch (IOException e) {
            Log.e("redCLSiTPVPCGeneration", "Error:Se ha procido una excepcion al generar el XML del tratamiento de la respuesta.");
        }
        Log.i("redCLSiTPVPCGeneration", "Se ha generado un mensaje xml itpvPC 2012/2013");

        return res;
    }

    /**
     * Completa la informacion relacionada con una operacion de compraventa a enviar al PIN Pad
     * @param accion Especifica tipo de accion a realizar; puede ser nula
     * @param datosEntrada Mensaje que se muestra en el PIN Pad
     * @param data Datos de la operacion
     * @param tipoOper
     *          Operacion realizada
     *         1 Pago
     *         2 Preautorizacion
     *         3 Preautorizacion reemplazo
     *         6 Anulacion
     *         7 Devolucion
     *         Cualquier otro valor se envia como pago
     * @param moneda Moneda a utilizar
     * @param datosAdquiriente Datos suministrados por el comercio al adquiriente
     *
     * @return Mensaje en el formato XML
     */
    public String MSG_iTPVPC_0100_0200_0010_0102_0060(Integer accion, String datosEntrada,RedCLSOperativeWithCardData data,int tipoOper, int moneda, String datosAdquiriente) {

        // Same session precondition as the other post-initialization messages: without an
        // idSesion, the exception for code 1013 is thrown before any work is done.
        if(idSesion==null)
            throw sneakyThrow(RedCLSErrorCodes.getExceptionFromCode(1013, "RedCLSiTPVPC(MSG_iTPVPC_0100_0200_0010_0102): Se intentado generar un mensaje 0100 sin haber fijado previamente el idSesion"));


        // accionHex stays null when accion is null. In that case the PinPad block is skipped and
        // the action slot is removed from the signature array entirely, giving 20 entries instead
        // of 21.
        String accionHex = null;
        if(accion!=null)
            accionHex=RedCLSPupUtils.completarCerosIzquierda(String.valueOf(accion), 2);

        // The display text is always hex-encoded, even when empty, and is always emitted as
        // MsgPinPad.
        datosEntrada = RedCLSiTPVPCUtils.bytetoHex(datosEntrada.getBytes());

        // The amount is sent as String.valueOf of getAmount with no extra formatting, so its text
        // depends entirely on that getter's value.
        String importe = String.valueOf(data.getAmount());

        String tipoOperacion="";
        // Maps the numeric code to the text sent in TipoOper; 0 or 8, for example, fall to default
        // and become PAGO.
        switch (tipoOper) {
            case 1:
                tipoOperacion="PAGO";
                break;

            case 2:
               tipoOperacion="PREAUTORIZACION";
               break;

            case 3:
               tipoOperacion="PREAUT_REEMPLAZO";
               break;

			case 4:
			case 6: tipoOperacion="ANULACION"; break;
				case 7: tipoOperacion="DEVOLUCION";break;

               default:
                tipoOperacion="PAGO";
        }
        // The currency number is sent as plain decimal text with no padding.
        String monedaCodigo = String.valueOf(moneda);

        String timeStamp=RedCLSiTPVPCUtils.generacionFecha();

        String[] datosFirmar = null;

        // Every optional element left out of the XML below (proprietary data, recurring flag,
        // deferral, acquirer message) still keeps its slot as "" in the signature, so positions
        // stay stable. The recurring slot is "TRUE" exactly when getIsRecurrente is true.
        if(accion != null)
            datosFirmar = new String[] {merchantCode,terminalNumber,pupVersion,messageHex,idSesion,accionHex,datosEntrada,importe,tipoOperacion,monedaCodigo,data.getInvoice(),
                    (data.getPropietaryExtraData()!=null) ? data.getPropietaryExtraData() : "",(data.getIsRecurrente())? "TRUE" : "", (data.getAplazamiento() != null) ? data.getAplazamiento() : "",datosAdquiriente != null ? datosAdquiriente : "","Android",Build.VERSION.RELEASE,RedCLSConfigurationLibrary.getVerSdk(),appVersion, timeStamp, signatureKey};
        else
            datosFirmar = new String[] {merchantCode,terminalNumber,pupVersion,messageHex,idSesion,datosEntrada,importe,tipoOperacion,monedaCodigo,data.getInvoice(),
                    (data.getPropietaryExtraData()!=null) ? data.getPropietaryExtraData() : "",(data.getIsRecurrente())? "TRUE" : "", (data.getAplazamiento() != null) ? data.getAplazamiento() : "",datosAdquiriente != null ? datosAdquiriente : "","Android",Build.VERSION.RELEASE,RedCLSConfigurationLibrary.getVerSdk(),appVersion, timeStamp,signatureKey};


        String res = "";
        //Generamos el nodo padre
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        try {
            serializer.setOutput(writer);
            serializer.startTag("", "Peticion");
            serializer.attribute("", "version", ""+version);
            serializer.startTag("", "DatIni");//IDENTIFICADORES
            serializer.startTag("", "Fuc");
            serializer.text(merchantCode);
            serializer.endTag("", "Fuc");
            serializer.startTag("", "NumTerm");
            serializer.text(terminalNumber);
            serializer.endTag("", "NumTerm");
            serializer.startTag("", "VerPup");
            serializer.text(pupVersion);
            serializer.endTag("", "VerPup");
            serializer.startTag("", ""+messageTag);
            serializer.text(messageHex);
            serializer.endTag("", ""+messageTag);
            serializer.startTag("", "IdSesion");
            serializer.text(idSesion);
            serializer.endTag("", "IdSesion");
            serializer.endTag("", "DatIni");//IDENTIFICADORES

            if(accion!=null){
	        	serializer.startTag("", "PinPad");
	            serializer.startTag("", "Accion");
	            serializer.text(accionHex);
	            serializer.endTag("", "Accion");
	            serializer.endTag("", "PinPad");
            }

            // DatosEntrada holds the display text and the purchase data in the same order as the
            // corresponding signature entries.
            serializer.startTag("", "DatosEntrada");

            serializer.startTag("", "MsgPinPad");
            serializer.text(datosEntrada);
            serializer.endTag("", "MsgPinPad");

            serializer.startTag("", "Importe");
            serializer.text(importe);
            serializer.endTag("", "Importe");

            serializer.startTag("", "TipoOper");
            serializer.text(tipoOperacion);
            serializer.endTag("", "TipoOper");

            serializer.startTag("", "Moneda");
            serializer.text(monedaCodigo);
            serializer.endTag("", "Moneda");

            serializer.startTag("", "Factura");
            serializer.text(data.getInvoice());
            serializer.endTag("", "Factura");

            if(data.getPropietaryExtraData() != null){
                serializer.startTag("", "DatosPropietarios");
                serializer.text(data.getPropietaryExtraData());
                serializer.endTag("", "DatosPropietarios");
            }
            // Recurrente is written only for recurring operations, always with the text TRUE;
            // otherwise nothing is added.
            if(data.getIsRecurrente()){
	            serializer.startTag("", "Recurrente");
	            serializer.text("TRUE");
	            serializer.endTag("", "Recurrente");
            }
            if(data.getAplazamiento()!=null){
                serializer.startTag("", "FraccionamientoCaixaZD");
                serializer.text(data.getAplazamiento());
                serializer.endTag("", "FraccionamientoCaixaZD");
            }
            // MsgPinOn carries datosAdquiriente exactly as given, without the hex encoding applied
            // to datosEntrada.
            if(datosAdquiriente!=null){
                serializer.startTag("", "MsgPinOn");
                serializer.text(datosAdquiriente);
                serializer.endTag("", "MsgPinOn");
            }
            serializer.endTag("", "DatosEntrada");

            //Añadimos el nodo de OperativaAdicional
            serializer = this.addOperativaAdicional(context, serializer);
            
            serializer.startTag("", "TimeStamp");
            serializer.text(timeStamp);
            serializer.endTag("", "TimeStamp");

            serializer.startTag("", "Firma");
            serializer.text(RedCLSiTPVPCUtils.generacionFirmaHexSHA(datosFirmar));
            serializer.endTag("", "Firma");

            serializer.endTag("", "Peticion");
            serializer.endDocument();

            res = writer.toString();

        } catch (IllegalArgumentException e) {

            // Failures are only logged; res stays "" and is returned to the caller.
            Log.e("redCLSiTPVPCGeneration", "Error: (IllegalArgumentException) Se ha procido una excepcion al generar el XML del tratamiento de la respuesta.");

        } catch (IllegalStateException e) {

            Log.e("redCLSiTPVPCGeneration", "Error: (IllegalStateException) Se ha procido una excepcion al generar el XML del tratamiento de la respuesta.");

        } catch (IOException e) {
            Log.e("redCLSiTPVPCGeneration", "Error: (IOException) Se ha procido una excepcion al generar el XML del tratamiento de la respuesta.");
        }
        Log.i("redCLSiTPVPCGeneration","Se ha generado un mensaje xml itpvPC 0100_0200_0010_0102");
        return res;
    }
    
    /**
     * Private-read request. It carries no amount, currency or action, and TipoOper is fixed to
     * LECTURAPRIVADA. Like the purchase requests, it throws for code 1013 when idSesion is null.
     */
    public String MSG_iTPVPC_0300(String datosEntrada) {

        if(idSesion==null)
            throw sneakyThrow(RedCLSErrorCodes.getExceptionFromCode(1013, "RedCLSiTPVPC(MSG_iTPVPC_0300): Se intentado generar un mensaje 0100 sin haber fijado previamente el idSesion"));

        // The display text is hex-encoded and signed right after idSesion.
        datosEntrada = RedCLSiTPVPCUtils.bytetoHex(datosEntrada.getBytes());

        String timeStamp=RedCLSiTPVPCUtils.generacionFecha();

        String tipoOperacion="LECTURAPRIVADA";
        
        // Thirteen entries in the emitted order: identifiers, session, display text,
        // LECTURAPRIVADA, the four OperativaAdicional values, timestamp and key.
        String[] datosFirmar = {merchantCode,terminalNumber,pupVersion,messageHex,idSesion,datosEntrada,tipoOperacion,"Android",Build.VERSION.RELEASE,RedCLSConfigurationLibrary.getVerSdk(),appVersion, timeStamp, signatureKey};

        String res = "";
        //Generamos el nodo padre
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        try {
            serializer.setOutput(writer);
            serializer.startTag("", "Peticion");
            serializer.attribute("", "version", ""+version);
            serializer.startTag("", "DatIni");//IDENTIFICADORES
            serializer.startTag("", "Fuc");
            serializer.text(merchantCode);
            serializer.endTag("", "Fuc");
            serializer.startTag("", "NumTerm");
            serializer.text(terminalNumber);
            serializer.endTag("", "NumTerm");
            serializer.startTag("", "VerPup");
            serializer.text(pupVersion);
            serializer.endTag("", "VerPup");
            serializer.startTag("", ""+messageTag);
            serializer.text(messageHex);
            serializer.endTag("", ""+messageTag);
            serializer.startTag("", "IdSesion");
            serializer.text(idSesion);
            serializer.endTag("", "IdSesion");
            serializer.endTag("", "DatIni");//IDENTIFICADORES

            serializer.startTag("", "DatosEntrada");

            serializer.startTag("", "MsgPinPad");
            serializer.text(datosEntrada);
            serializer.endTag("", "MsgPinPad");

            serializer.startTag("", "TipoOper");
            serializer.text(tipoOperacion);
            serializer.endTag("", "TipoOper");
            
            serializer.endTag("", "DatosEntrada");

            //Añadimos el nodo de OperativaAdicional
            serializer = this.addOperativaAdicional(context, serializer);
            
            serializer.startTag("", "TimeStamp");
            serializer.text(timeStamp);
            serializer.endTag("", "TimeStamp");

            serializer.startTag("", "Firma");
            serializer.text(RedCLSiTPVPCUtils.generacionFirmaHexSHA(datosFirmar));
            serializer.endTag("", "Firma");

            serializer.endTag("", "Peticion");
            serializer.endDocument();

            res = writer.toString();

        } catch (IllegalArgumentException e) {

            Log.e("redCLSiTPVPCGeneration", "Error: (IllegalArgumentException) Se ha procido una excepcion al generar el XML del tratamiento de la respuesta.");

        } catch (IllegalStateException e) {

            Log.e("redCLSiTPVPCGeneration", "Error: (IllegalStateException) Se ha procido una excepcion al generar el XML del tratamiento de la respuesta.");

        } catch (IOException e) {
            Log.e("redCLSiTPVPCGeneration", "Error: (IOException) Se ha procido una excepcion al generar el XML del tratamiento de la respuesta.");
        }
        Log.i("redCLSiTPVPCGeneration","Se ha generado un mensaje xml itpvPC 0100_0200_0010_0102");
        return res;
    }
    
    
    /**
     * Completa la informacion relacionada con una operacion de compraventa a enviar al PIN Pad
     * 
     * @param accion 
     * 			Especifica tipo de accion a realizar; puede ser nula
     * @param datosEntrada 
     * 			Mensaje que se muestra en el PIN Pad
     * @param data
     * 			Datos de la operacion
     * @param tipoOper
     *        Operacion realizada
     *        	1 Pago
     *        	2 Preautorizacion
     *        	3 Preautorizacion reemplazo
     *        	6 Anulacion
     *        	7 Devolucion
     *        	Cualquier otro valor se envia como pago
     * @param monedaPago
     * 			Moneda en la que va a ser cobrada la operación
     * @param monedaEnTitular
     *        	Moneda elegida por el titular para visualizar la lectura
     * @return Mensaje en el formato XML
     */
    public String MSG_iTPVPC_0200_0100_0010_monedaTitular(Integer accion,
    		String datosEntrada,
    		RedCLSOperativeWithCardData data,
    		int tipoOper, 
    		int monedaPago, 
    		String monedaEnTitular) {
    	
        // Session precondition: a null idSesion throws the exception for code 1013 before anything
        // is built.
        if(idSesion==null)
            throw sneakyThrow(RedCLSErrorCodes.getExceptionFromCode(1013, "RedCLSiTPVPC(MSG_iTPVPC_0200_0100_0010_monedaTitular): Se intentado generar un mensaje 0101 sin haber fijado previamente el idSesion"));
        
        String accionHex = null;
        if(accion != null)
            accionHex=RedCLSPupUtils.completarCerosIzquierda(String.valueOf(accion), 2);
        
        datosEntrada = RedCLSiTPVPCUtils.bytetoHex(datosEntrada.getBytes());
        
        String importe = String.valueOf(data.getAmount());
        
        String tipoOperacion = "";
        // Same mapping as in the general purchase method. These switch copies have to stay in step
        // when a code is added.
        switch (tipoOper) {
	     	case 1: tipoOperacion="PAGO"; break;
	     	case 2: tipoOperacion="PREAUTORIZACION"; break;
	     	case 3: tipoOperacion="PREAUT_REEMPLAZO"; break;
			case 4:
			case 6: tipoOperacion="ANULACION"; break;
			case 7: tipoOperacion="DEVOLUCION";break;
			default: tipoOperacion="PAGO";
       }
        String monedaCodigo = String.valueOf(monedaPago);
        
        String timeStamp = RedCLSiTPVPCUtils.generacionFecha();
        
        String[] datosFirmar = null;
        
        // monedaEnTitular is signed right after the display text and before the amount, matching
        // the position of MonedaTitular. This variant has no recurring, deferral or acquirer
        // slots, so it signs 19 entries with an action and 18 without.
        if(accion != null)
            datosFirmar = new String[] {
            	merchantCode,
            	terminalNumber,
            	pupVersion,
            	messageHex,
            	idSesion,
            	accionHex,
            	datosEntrada,
            	monedaEnTitular,
               	importe,
               	tipoOperacion,
               	monedaCodigo,
                data.getInvoice(),
            	(data.getPropietaryExtraData() != null) ? data.getPropietaryExtraData() : "",
            	"Android",
            	Build.VERSION.RELEASE,
            	RedCLSConfigurationLibrary.getVerSdk(),
            	appVersion, 
            	timeStamp, 
            	signatureKey};
        else
            datosFirmar = new String[] {
            	merchantCode,
            	terminalNumber,
            	pupVersion,
            	messageHex,
            	idSesion,
            	datosEntrada,
            	monedaEnTitular,
               	importe,
               	tipoOperacion,
               	monedaCodigo,
               	data.getInvoice(),
               	(data.getPropietaryExtraData() != null) ? data.getPropietaryExtraData() : "",
               	"Android",
               	Build.VERSION.RELEASE,
               	RedCLSConfigurationLibrary.getVerSdk(),
               	appVersion, 
               	timeStamp,
               	signatureKey};
        
        String res = "";
        //Generamos el nodo padre
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        
        try {
            serializer.setOutput(writer);
            serializer.startTag("", "Peticion");
            serializer.attribute("", "version", ""+version);
            serializer.startTag("", "DatIni");//IDENTIFICADORES
            
            serializer.startTag("", "Fuc");
            serializer.text(merchantCode);
            serializer.endTag("", "Fuc");
            
            serializer.startTag("", "NumTerm");
            serializer.text(terminalNumber);
            serializer.endTag("", "NumTerm");
            
            serializer.startTag("", "VerPup");
            serializer.text(pupVersion);
            serializer.endTag("", "VerPup");
            
            serializer.startTag("", ""+messageTag);
            serializer.text(messageHex);
            serializer.endTag("", ""+messageTag);
            
            serializer.startTag("", "IdSesion");
            serializer.text(idSesion);
            serializer.endTag("", "IdSesion");
            
            serializer.endTag("", "DatIni");//IDENTIFICADORES
            
            if(accion != null){
	        	  serializer.startTag("", "PinPad");
	                serializer.startTag("", "Accion");
	                serializer.text(accionHex);
	                serializer.endTag("", "Accion");
	            serializer.endTag("", "PinPad");
            }
            
            serializer.startTag("", "DatosEntrada");
            
            serializer.startTag("", "MsgPinPad");
            serializer.text(datosEntrada);
            serializer.endTag("", "MsgPinPad");
            
            // MonedaTitular is always written with the caller's text as given, while Moneda below
            // carries the numeric monedaPago.
            serializer.startTag("", "MonedaTitular");
            serializer.text(monedaEnTitular);
            serializer.endTag("", "MonedaTitular");
            
            serializer.startTag("", "Importe");
            serializer.text(importe);
            serializer.endTag("", "Importe");
            
            serializer.startTag("", "TipoOper");
            serializer.text(tipoOperacion);
            serializer.endTag("", "TipoOper");
            
            serializer.startTag("", "Moneda");
            serializer.text(monedaCodigo);
            serializer.endTag("", "Moneda");
            
            serializer.startTag("", "Factura");
            serializer.text(data.getInvoice());
            serializer.endTag("", "Factura");
            
            // DatosPropietarios appears only when present; otherwise the signature keeps its slot
            // as "".
            if(data.getPropietaryExtraData() != null){
                serializer.startTag("", "DatosPropietarios");
                serializer.text(data.getPropietaryExtraData());
                serializer.endTag("", "DatosPropietarios");
            }
            
            serializer.endTag("", "DatosEntrada");
            
            //AÑADIMOS EL NODO OperativaAdicional
            serializer = this.addOperativaAdicional(context, serializer);
            
            serializer.startTag("", "TimeStamp");
            serializer.text(timeStamp);
            serializer.endTag("", "TimeStamp");
            
            serializer.startTag("", "Firma");
            serializer.text(RedCLSiTPVPCUtils.generacionFirmaHexSHA(datosFirmar));
            serializer.endTag("", "Firma");
            
            serializer.endTag("", "Peticion");
            serializer.endDocument();
            
            res = writer.toString();
            
        } catch (IllegalArgumentException e) {
            
            Log.e("redCLSiTPVPCGeneration", "Error: (IllegalArgumentException) Se ha procido una excepci\u00f3n al generar el XML del tratamiento de la respuesta.");
            
        } catch (IllegalStateException e) {
            
            Log.e("redCLSiTPVPCGeneration", "Error: (IllegalStateException) Se ha procido una excepci\u00f3n al generar el XML del tratamiento de la respuesta.");
            
        } catch (IOException e) {
            Log.e("redCLSiTPVPCGeneration", "Error: (IOException) Se ha procido una excepci\u00f3n al generar el XML del tratamiento de la respuesta.");
        }
        Log.i("redCLSiTPVPCGeneration","Se ha generado un mensaje xml itpvPC 0200_0100_0010_monedaTitular");
        
        return res;
    }
    
    /**
     * Completa la informacion relacionada con una operacion de compraventa a enviar al PIN Pad
     * 
     * @param accion 
     * 			Especifica tipo de accion a realizar; puede ser nula
     * @param datosEntrada 
     * 			Mensaje que se muestra en el PIN Pad
     * @param data
     * 			Datos de la operacion
     * @param tipoOper
     *        Operacion realizada
     *        	1 Pago
     *        	2 Preautorizacion
     *        	3 Preautorizacion reemplazo
     *        	6 Anulacion
     *        	7 Devolucion
     *        	Cualquier otro valor se envia como pago
     * @param monedaPago
     * 			Moneda de la operacion
     * @param opcionPago
     * 			Opcion de pago elegida
     * @return Mensaje en el formato XML
     */
    public String MSG_iTPVPC_0020_0100_0210_deferPayment(Integer accion,
    		String datosEntrada,
    		RedCLSOperativeWithCardData data,
    		int tipoOper, 
    		int monedaPago, 
    		String opcionPago) {
    	
        // Session precondition: a null idSesion throws the exception for code 1013 here.
        if(idSesion==null)
            throw sneakyThrow(RedCLSErrorCodes.getExceptionFromCode(1013, "RedCLSiTPVPC(MSG_iTPVPC_deferPayment): Se intentado generar un mensaje sin haber fijado previamente el idSesion"));
        
        String accionHex = null;
        if(accion != null)
            accionHex=RedCLSPupUtils.completarCerosIzquierda(String.valueOf(accion), 2);
        
        datosEntrada = RedCLSiTPVPCUtils.bytetoHex(datosEntrada.getBytes());
        
        String importe = String.valueOf(data.getAmount());
        
        String tipoOperacion = "";
        switch (tipoOper) {
	     	case 1: tipoOperacion="PAGO"; break;
	     	case 2: tipoOperacion="PREAUTORIZACION"; break;
	     	case 3: tipoOperacion="PREAUT_REEMPLAZO"; break;
			case 4:
			case 6: tipoOperacion="ANULACION"; break;
			case 7: tipoOperacion="DEVOLUCION";break;
			default: tipoOperacion="PAGO";
       }
        String monedaCodigo = String.valueOf(monedaPago);
        
        String timeStamp = RedCLSiTPVPCUtils.generacionFecha();
        
        String[] datosFirmar = null;
        
        // Same layout as the holder-currency variant, with opcionPago in the slot after the
        // display text: 19 entries with an action, 18 without.
        if(accion != null)
            datosFirmar = new String[] {
            	merchantCode,
            	terminalNumber,
            	pupVersion,
            	messageHex,
            	idSesion,
            	accionHex,
            	datosEntrada,
            	opcionPago,
               	importe,
               	tipoOperacion,
               	monedaCodigo,
                data.getInvoice(),
            	(data.getPropietaryExtraData() != null) ? data.getPropietaryExtraData() : "",
            	"Android",
            	Build.VERSION.RELEASE,
            	RedCLSConfigurationLibrary.getVerSdk(),
            	appVersion, 
            	timeStamp, 
            	signatureKey};
        else
            datosFirmar = new String[] {
            	merchantCode,
            	terminalNumber,
            	pupVersion,
            	messageHex,
            	idSesion,
            	datosEntrada,
            	opcionPago,
               	importe,
               	tipoOperacion,
               	monedaCodigo,
               	data.getInvoice(),
               	(data.getPropietaryExtraData() != null) ? data.getPropietaryExtraData() : "",
               	"Android",
               	Build.VERSION.RELEASE,
               	RedCLSConfigurationLibrary.getVerSdk(),
               	appVersion, 
               	timeStamp,
               	signatureKey};
        
        String res = "";
        //Generamos el nodo padre
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        
        try {
            serializer.setOutput(writer);
            serializer.startTag("", "Peticion");
            serializer.attribute("", "version", ""+version);
            serializer.startTag("", "DatIni");//IDENTIFICADORES
            
            serializer.startTag("", "Fuc");
            serializer.text(merchantCode);
            serializer.endTag("", "Fuc");
            
            serializer.startTag("", "NumTerm");
            serializer.text(terminalNumber);
            serializer.endTag("", "NumTerm");
            
            serializer.startTag("", "VerPup");
            serializer.text(pupVersion);
            serializer.endTag("", "VerPup");
            
            serializer.startTag("", ""+messageTag);
            serializer.text(messageHex);
            serializer.endTag("", ""+messageTag);
            
            serializer.startTag("", "IdSesion");
            serializer.text(idSesion);
            serializer.endTag("", "IdSesion");
            
            serializer.endTag("", "DatIni");//IDENTIFICADORES
            
            if(accion != null){
	        	  serializer.startTag("", "PinPad");
	                serializer.startTag("", "Accion");
	                serializer.text(accionHex);
	                serializer.endTag("", "Accion");
	            serializer.endTag("", "PinPad");
            }
            
            serializer.startTag("", "DatosEntrada");
            
            serializer.startTag("", "MsgPinPad");
            serializer.text(datosEntrada);
            serializer.endTag("", "MsgPinPad");
            
            // OpcionPago is always written, between MsgPinPad and Importe, the same position it
            // holds in the signature.
            serializer.startTag("", "OpcionPago");
            serializer.text(opcionPago);
            serializer.endTag("", "OpcionPago");
            
            serializer.startTag("", "Importe");
            serializer.text(importe);
            serializer.endTag("", "Importe");
            
            serializer.startTag("", "TipoOper");
            serializer.text(tipoOperacion);
            serializer.endTag("", "TipoOper");
            
            serializer.startTag("", "Moneda");
            serializer.text(monedaCodigo);
            serializer.endTag("", "Moneda");
            
            serializer.startTag("", "Factura");
            serializer.text(data.getInvoice());
            serializer.endTag("", "Factura");
            
            if(data.getPropietaryExtraData() != null){
                serializer.startTag("", "DatosPropietarios");
                serializer.text(data.getPropietaryExtraData());
                serializer.endTag("", "DatosPropietarios");
            }
            
            serializer.endTag("", "DatosEntrada");
            
            //AÑADIMOS EL NODO OperativaAdicional
            serializer = this.addOperativaAdicional(context, serializer);
            
            serializer.startTag("", "TimeStamp");
            serializer.text(timeStamp);
            serializer.endTag("", "TimeStamp");
            
            serializer.startTag("", "Firma");
            serializer.text(RedCLSiTPVPCUtils.generacionFirmaHexSHA(datosFirmar));
            serializer.endTag("", "Firma");
            
            serializer.endTag("", "Peticion");
            serializer.endDocument();
            
            res = writer.toString();
            
        } catch (IllegalArgumentException e) {
            
            Log.e("redCLSiTPVPCGeneration", "Error: (IllegalArgumentException) Se ha procido una excepci\u00f3n al generar el XML del tratamiento de la respuesta.");
            
        } catch (IllegalStateException e) {
            
            Log.e("redCLSiTPVPCGeneration", "Error: (IllegalStateException) Se ha procido una excepci\u00f3n al generar el XML del tratamiento de la respuesta.");
            
        } catch (IOException e) {
            Log.e("redCLSiTPVPCGeneration", "Error: (IOException) Se ha procido una excepci\u00f3n al generar el XML del tratamiento de la respuesta.");
        }
        Log.i("redCLSiTPVPCGeneration","Se ha generado un mensaje xml itpvPC 0020_0100_0210_deferPayment");
        
        return res;
    }
    
    /**
     * Completa la informacion relacionada con una operacion de compraventa a enviar al PIN Pad
     *
     * @param datosEntrada Mensaje que se muestra en el PIN Pad
     * @param idRts Identificador RTS de la operacion
     * @param data Datos de la operacion
     * @param tipoOper
     *        Operacion realizada
     *        1 Pago
     *        2 Preautorizacion
     *        3 Preautorizacion reemplazo
     *        6 Anulacion
     *        7 Devolucion
     *        Cualquier otro valor se envia como pago
     * @param moneda Moneda a utilizar
     * @return Mensaje en el formato XML
     */
    public String MSG_iTPVPC_0101(String datosEntrada,String idRts,RedCLSOperativeWithCardData data, int tipoOper, int moneda) {

        // Delegates with no additional data and pinAction 5, so the purchase-data branch is always
        // taken and Accion is sent as "5".
        return MSG_iTPVPC_0101_0040(datosEntrada,idRts,data,tipoOper,moneda,null,5);
        
    }
    
    /**
     * Always writes PinPad/Accion, and decides between two mutually exclusive DatosEntrada layouts
     * and matching signature layouts by whether datosPropietario is non-empty.
     */
    public String MSG_iTPVPC_0101_0040(String datosEntrada,String idRts,RedCLSOperativeWithCardData data, int tipoOper, int moneda, String datosPropietario, int pinAction)
    {
        // Session precondition: a null idSesion throws the exception for code 1013 here.
        if(idSesion==null)
            throw sneakyThrow(RedCLSErrorCodes.getExceptionFromCode(1013, "RedCLSiTPVPC(MSG_iTPVPC_0101_0040): Se intentado generar un mensaje 0101 sin haber fijado previamente el idSesion"));

        datosEntrada = RedCLSiTPVPCUtils.bytetoHex(datosEntrada.getBytes());
        
        String importe = String.valueOf(data.getAmount());

        String tipoOperacion = "";
        switch (tipoOper) {
	     	case 1: tipoOperacion="PAGO"; break;
	     	case 2: tipoOperacion="PREAUTORIZACION"; break;
	     	case 3: tipoOperacion="PREAUT_REEMPLAZO"; break;
			case 4:
			case 6: tipoOperacion="ANULACION"; break;
			case 7: tipoOperacion="DEVOLUCION";break;
			default: tipoOperacion="PAGO";
       }

        String monedaCodigo = String.valueOf(moneda);
        // pinAction+"" gives plain decimal text without the zero padding used elsewhere, so 5
        // becomes "5", and this same text is signed.
        String accionHex = pinAction+"";

        String timeStamp=RedCLSiTPVPCUtils.generacionFecha();

        String res = "";
        //Generamos el nodo padre
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        try {

            serializer.setOutput(writer);
            serializer.startTag("", "Peticion");
            serializer.attribute("", "version", ""+version);
            serializer.startTag("", "DatIni");//IDENTIFICADORES
            serializer.startTag("", "Fuc");
                serializer.text(merchantCode);
            serializer.endTag("", "Fuc");
            serializer.startTag("", "NumTerm");
                serializer.text(terminalNumber);
            serializer.endTag("", "NumTerm");
            serializer.startTag("", "VerPup");
                serializer.text(pupVersion);
            serializer.endTag("", "VerPup");
            serializer.startTag("", ""+messageTag);
                serializer.text(messageHex);
            serializer.endTag("", ""+messageTag);
            serializer.startTag("", "IdSesion");
                serializer.text(idSesion);
            serializer.endTag("", "IdSesion");
            serializer.endTag("", "DatIni");//IDENTIFICADORES
            
            serializer.startTag("", "PinPad");
                serializer.startTag("", "Accion");
                    serializer.text(accionHex);
                serializer.endTag("", "Accion");
            serializer.endTag("", "PinPad");


            serializer.startTag("", "DatosEntrada");

            serializer.startTag("", "MsgPinPad");
                serializer.text(datosEntrada);
            serializer.endTag("", "MsgPinPad");

            //Informamos el identificador RTS
            serializer.startTag("", "IdentificadorRTS");
                // idRts is written as given, and both signature variants sign it right after the
                // display text.
                serializer.text(idRts);
            serializer.endTag("", "IdentificadorRTS");


            //Si hay datos adicionales se envian en lugar de los datos de la compraventa
            if(datosPropietario!=null && datosPropietario.length()>0){
                serializer.startTag("", "DatosAdicionales");
                    serializer.text(datosPropietario);
                serializer.endTag("", "DatosAdicionales");
            }
            else{
                serializer.startTag("", "Importe");
                    serializer.text(importe);
                serializer.endTag("", "Importe");
                serializer.startTag("", "TipoOper");
                    serializer.text(tipoOperacion);
                serializer.endTag("", "TipoOper");
                serializer.startTag("", "Moneda");
                    serializer.text(monedaCodigo);
                serializer.endTag("", "Moneda");
                serializer.startTag("", "Factura");
                    serializer.text(data.getInvoice());
                serializer.endTag("", "Factura");
                if(data.getPropietaryExtraData() != null){
                    serializer.startTag("", "DatosPropietarios");
                    serializer.text(data.getPropietaryExtraData());
                    serializer.endTag("", "DatosPropietarios");
                }
            }

            serializer.endTag("", "DatosEntrada");

            //Añadimos el nodo de OperativaAdicional
            serializer = this.addOperativaAdicional(context, serializer);
            
            serializer.startTag("", "TimeStamp");
            serializer.text(timeStamp);
            serializer.endTag("", "TimeStamp");

            // Firma is opened before the branch. The branch tests the same condition as the
            // DatosEntrada branch above, so the signed fields correspond to the layout actually
            // emitted.
            serializer.startTag("", "Firma");

                //Dependiendo de los datos informados los campos para la generación de la firma son:
                if(datosPropietario != null && datosPropietario.length() > 0){
                    // Additional-data variant: after idRts come datosPropietario and then
                    // getPropietaryExtraData or "", giving 16 entries.
                    String[] datosFirmar = new String[] {merchantCode,terminalNumber,pupVersion,messageHex,idSesion,accionHex,datosEntrada,idRts,datosPropietario,(data.getPropietaryExtraData() != null) ? data.getPropietaryExtraData() : "","Android",Build.VERSION.RELEASE,RedCLSConfigurationLibrary.getVerSdk(),appVersion, timeStamp, signatureKey};
                    serializer.text(RedCLSiTPVPCUtils.generacionFirmaHexSHA(datosFirmar));
                }
                else{
                    // Purchase variant: after idRts come the amount, operation text, currency,
                    // invoice, and getPropietaryExtraData or "", giving 19 entries.
                    String[] datosFirmar = new String[] {merchantCode,terminalNumber,pupVersion,messageHex,idSesion,accionHex,datosEntrada,idRts,importe,tipoOperacion,monedaCodigo,data.getInvoice(),(data.getPropietaryExtraData() != null) ? data.getPropietaryExtraData() : "","Android",Build.VERSION.RELEASE,RedCLSConfigurationLibrary.getVerSdk(),appVersion, timeStamp, signatureKey};
                    serializer.text(RedCLSiTPVPCUtils.generacionFirmaHexSHA(datosFirmar));
                }
            serializer.endTag("", "Firma");
            
            

            serializer.endTag("", "Peticion");
            serializer.endDocument();

            res = writer.toString();
            

        } catch (IllegalArgumentException e) {

            Log.e("redCLSiTPVPCGeneration", "Error: (IllegalArgumentException) Se ha procido una excepci\ufffdn al generar el XML del tratamiento de la respuesta.");

        } catch (IllegalStateException e) {

            Log.e("redCLSiTPVPCGeneration", "Error: (IllegalStateException) Se ha procido una excepci\ufffdn al generar el XML del tratamiento de la respuesta.");

        } catch (IOException e) {
            Log.e("redCLSiTPVPCGeneration", "Error: (IOException) Se ha procido una excepci\ufffdn al generar el XML del tratamiento de la respuesta.");
        }
        Log.i("redCLSiTPVPCGeneration", "Se ha generado un mensaje xml itpvPC 0101");

        return res;
    }

    /**
     * Completa la informacion relacionada con la solicitud de telecarga del terminal
     *
     * @param datosEntrada Mensaje que se muestra en el PIN Pad
     * @return Mensaje en el formato XML
     */
    public String MSG_iTPVPC_4011_4012(String datosEntrada) {
        // Session precondition: a null idSesion throws the exception for code 1013 here.
        if(idSesion==null)
            throw sneakyThrow(RedCLSErrorCodes.getExceptionFromCode(1013, "RedCLSiTPVPC(MSG_iTPVPC_4011_4012): Se intentado generar un mensaje de telecarga sin haber fijado previamente el idSesion"));

        // The display text is always hex-encoded and always emitted as MsgPinPad.
        datosEntrada = RedCLSiTPVPCUtils.bytetoHex(datosEntrada.getBytes());

        String res = "";
        //Generamos el nodo padre
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        try {
            serializer.setOutput(writer);
            serializer.startTag("", "Peticion");
            serializer.attribute("", "version", ""+version);
            serializer.startTag("", "DatIni");//IDENTIFICADORES
            serializer.startTag("", "Fuc");
                serializer.text(merchantCode);
            serializer.endTag("", "Fuc");
            serializer.startTag("", "NumTerm");
                serializer.text(terminalNumber);
            serializer.endTag("", "NumTerm");
            serializer.startTag("", "VerPup");
                serializer.text(pupVersion);
            serializer.endTag("", "VerPup");
            serializer.startTag("", ""+messageTag);
                serializer.text(messageHex);
            serializer.endTag("", ""+messageTag);
            serializer.startTag("", "IdSesion");
                serializer.text(idSesion);
            serializer.endTag("", "IdSesion");
            serializer.endTag("", "DatIni");//IDENTIFICADORES
            
            serializer.startTag("", "DatosEntrada");

            serializer.startTag("", "MsgPinPad");
                serializer.text(datosEntrada);
            serializer.endTag("", "MsgPinPad");
            serializer.endTag("", "DatosEntrada");

            //Añadimos el nodo de OperativaAdicional
            serializer = this.addOperativaAdicional(context, serializer);
            
            // This timestamp is formatted inline with "yyyyMMdd HHmmss" in Locale.US rather than
            // by generacionFecha. It is computed once and reused for both the element and the
            // signature.
            String timeStamp = new SimpleDateFormat("yyyyMMdd HHmmss", Locale.US).format(new Date());
            serializer.startTag("", "TimeStamp");
            serializer.text(timeStamp);
            serializer.endTag("", "TimeStamp");

            serializer.startTag("", "Firma");
                // Twelve entries with no action, amount or operation type: identifiers, session,
                // display text, the OperativaAdicional values, timestamp and key.
                String[] datosFirmar = {merchantCode,terminalNumber,pupVersion,messageHex,idSesion,datosEntrada,"Android",Build.VERSION.RELEASE,RedCLSConfigurationLibrary.getVerSdk(), appVersion, timeStamp, signatureKey};
                serializer.text(RedCLSiTPVPCUtils.generacionFirmaHexSHA(datosFirmar));

            serializer.endTag("", "Firma");

            serializer.endTag("", "Peticion");
            serializer.endDocument();

            res = writer.toString();

        } catch (IllegalArgumentException | IllegalStateException | IOException e) {

            // The multi-catch behaves like the separate catches elsewhere: it logs, and the method
            // returns "".
            Log.e("redCLSiTPVPCGeneration", "Error:Se ha procido una excepcion al generar el XML del tratamiento de la respuesta.");

        }
        Log.i("redCLSiTPVPCGeneration", "Se ha generado un mensaje xml itpvPC 0101");

        return res;
    }

    
    public String getIdSesion() {
        return idSesion;
    }

    /**
     * Every message method that checks idSesion throws for code 1013 until this is called with a
     * non-null value. Setting it back to null makes them throw again.
     */
    public void setIdSesion(String idSesion) {
        this.idSesion = idSesion;
    }

    //Metodo para añadir el nodo de operativa adicional
    private XmlSerializer addOperativaAdicional(Context context, XmlSerializer serializer) throws IOException {
        //Añadimos el nodo de OperativaAdicional
        serializer.startTag("","OperativaAdicional");

        //Insertamos SistemaOperativo
        serializer.startTag("","SistemaOperativo");
        // The four values written in this block (Android, Build.VERSION.RELEASE, getVerSdk and the
        // app version prefix) are repeated literally in every Peticion signature array, so a
        // change here needs the same change in each datosFirmar.
        serializer.text("Android");
        serializer.endTag("","SistemaOperativo");

        //Insertamos VersSO
        serializer.startTag("","VersSO");
            serializer.text(Build.VERSION.RELEASE);
        serializer.endTag("","VersSO");

        //Insertamos la versión del SDK
        serializer.startTag("","VersLib");
        serializer.text(RedCLSConfigurationLibrary.getVerSdk());
        serializer.endTag("","VersLib");

        //Sacamos la version de la aplicación
        String verApp = RedCLSClientServicesSSMUtils.getVerApp(context);
        // Recomputed from the context on each call rather than read from appVersion, with the same
        // split, so VerAPPClient equals the signed appVersion only while getVerApp returns a
        // stable value.
        String[] verApps = verApp.split("-");
        //Añadimos el nodo VersAPPCliente
        serializer.startTag("","VerAPPClient");
        serializer.text(verApps[0]);
        serializer.endTag("","VerAPPClient");

        //Cerramos nodo de OperativaAdicional
        serializer.endTag("","OperativaAdicional");

        // Returns the same serializer it was given, now positioned after the closed
        // OperativaAdicional, so callers can keep writing. Any IOException propagates to the
        // caller's catch.
        return serializer;
    }
    
    /**
     * Token payment request in an Operaciones document with version 6.0. It does not check
     * idSesion and writes no OperativaAdicional block; it signs with the static signatureKey.
     */
    public String msgPagoReferencia(String token, String importe, String moneda){
    	String res = "";
		//Generamos el nodo padre
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
    	
		// tipoPago is fixed to PAGO, written as the tipoPago element, and is the first value
		// signed.
		String tipoPago = "PAGO";
    	
    	try {
            serializer.setOutput(writer);
            serializer.startTag("", "Operaciones");
            serializer.attribute("", "version", "6.0");
            
            serializer.startTag("", "operacion");
            
            serializer.startTag("", "datosPago");
            serializer.startTag("", "datosPagoToken");
            serializer.startTag("", "token");
            serializer.text(token);
            serializer.endTag("", "token");
            serializer.endTag("", "datosPagoToken");
            serializer.endTag("", "datosPago");
            
            serializer.startTag("", "datosCompra");
            
            serializer.startTag("", "moneda");
            serializer.text(moneda);
            serializer.endTag("", "moneda");
            
            serializer.startTag("", "importe");
            serializer.text(importe);
            serializer.endTag("", "importe");
            
            serializer.startTag("", "comercio");
            serializer.text(merchantCode);
            serializer.endTag("", "comercio");
            
            serializer.startTag("", "terminal");
            serializer.text(terminalNumber);
            serializer.endTag("", "terminal");
            
            serializer.startTag("", "tipoPago");
            serializer.text(tipoPago);
            serializer.endTag("", "tipoPago");
            
            serializer.endTag("", "datosCompra");
            
            // Formatted once, so the timestamp element written after firma holds the same text
            // that was signed.
            String timeStamp = new SimpleDateFormat("yyyyMMdd HHmmss", Locale.US).format(new Date());
            
            serializer.startTag("", "firma");
            // The signed order is tipoPago, token, importe, moneda, merchant, terminal, timestamp,
            // key, which differs from the element order, where moneda comes before importe.
            serializer.text(RedCLSiTPVPCUtils.generacionFirmaHexSHA(new String[]{tipoPago,token,importe,moneda,merchantCode,terminalNumber,timeStamp,signatureKey}));
            serializer.endTag("", "firma");
            
            serializer.startTag("", "timestamp");
            serializer.text(timeStamp);
            serializer.endTag("", "timestamp");
            
            
            serializer.endTag("", "operacion");
            
            serializer.endTag("", "Operaciones");
            
            serializer.endDocument();
            
            res = writer.toString();
            
        } catch (IllegalArgumentException e) {
            
            Log.e("redCLSiTPVPCGeneration", "Error: (IllegalArgumentException) Se ha procido una excepci\u00f3n al generar el XML del tratamiento de la respuesta.");
            
        } catch (IllegalStateException e) {
            
            Log.e("redCLSiTPVPCGeneration", "Error: (IllegalStateException) Se ha procido una excepci\u00f3n al generar el XML del tratamiento de la respuesta.");
            
        } catch (IOException e) {
            Log.e("redCLSiTPVPCGeneration", "Error: (IOException) Se ha procido una excepci\u00f3n al generar el XML del tratamiento de la respuesta.");
        }
		
        return res;
		
    }
    
    /**
     * Builds the receipt query by text substitution on a fixed template instead of XmlSerializer.
     * It also overwrites the static secretKey and signatureKey, which changes the key that every
     * instance and MSG_TAXFREE sign with afterwards.
     */
    public static String msgConsultaBoleta(String fuc, RedCLSTerminalData terminalData, String secretKey, String signatureKey){
    	/*
    	 * <![CDATA[<Consultas version='1.0'>
    		 <consultaBoletas>
			    <operacion>
			      <identificadorRTS>#idRTS</identificadorRTS>
			    </operacion>
			    <comercio>#comercio</comercio>
			    <terminal>#terminal</terminal>
			    <timestamp>#timestamp</timestamp>
			    <firma>#firma</firma>
		  	</consultaBoletas>
    		</Consultas> 
    	  	]]>
    	 
    	 */
    	
    	RedCLSiTPVPCGeneration.secretKey = secretKey;
        RedCLSiTPVPCGeneration.signatureKey = signatureKey;
        
    		// The returned string keeps the CDATA start and end markers around the Consultas
    		// document, including the space before the closing marker.
    		String msgConsultaBoleta = "<![CDATA[<Consultas version='1.0'><consultaBoletas><operacion><identificadorRTS>#idRTS</identificadorRTS></operacion><comercio>#comercio</comercio><terminal>#terminal</terminal><timestamp>#timestamp</timestamp><firma>#firma</firma></consultaBoletas></Consultas> ]]>";
        
        String timeStamp = new SimpleDateFormat("yyyyMMdd HHmmss", Locale.US).format(new Date());
    		// The fuc argument fills #idRTS, while the merchant code for #comercio comes from
    		// terminalData.getFuc.
    		String idRTS = fuc;
    		String comercio = terminalData.getFuc();
    		String terminal = terminalData.getTerminal();
    		
    		// Signed in the order idRTS, comercio, terminal, timestamp, key, the same order in
    		// which the placeholders appear in the template.
    		String firma = RedCLSiTPVPCUtils.generacionFirmaHexSHA(new String[]{fuc,terminalData.getFuc(),terminalData.getTerminal(),timeStamp,RedCLSiTPVPCGeneration.signatureKey});
    		
    		// replaceAll treats each placeholder as a regular expression and each value as a
    		// replacement string. The five placeholders do not overlap, so the order of the calls
    		// does not change which spots are filled.
    		msgConsultaBoleta = msgConsultaBoleta.replaceAll("#comercio", comercio).replaceAll("#terminal", terminal).replaceAll("#idRTS", idRTS).replaceAll("#timestamp", timeStamp).replaceAll("#firma", firma);
    		
    		return msgConsultaBoleta;
    }
    
    /**
     * Returns a new array of length arr1.length + arr2.length with arr1 first; lengths 8 and 8
     * give 16, with arr2 starting at index 8. Neither input array is changed.
     */
    private static String[] concatArrays(String[] arr1, String[] arr2) {
        final int len1 = arr1.length;
        final int len2 = arr2.length;
        final String[] result = new String[len1 + len2];
        System.arraycopy(arr1, 0, result, 0, len1);
        System.arraycopy(arr2, 0, result, len1, len2);
        return result;
     }

	public Context getContext() {
		return context;
	}

    //Lanza la excepcion recibida sin tener que declararla en la firma del metodo
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at run time, and T is inferred as an unchecked
        // type at each throw sneakyThrow(...) call site, so the exception from
        // getExceptionFromCode escapes without a throws clause. The RuntimeException return type
        // only lets callers write throw; no value is ever returned.
        throw (T) thrown;
    }
}
