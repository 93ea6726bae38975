package es.lorlavan.paysys.iTPVPC;

import android.util.Xml;

import es.lorlavan.paysys.ConnectionPinPad.RedCLSSSLConection;
import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Operative.Managers.RedCLSTerminalData;
import es.lorlavan.paysys.Operative.Managers.RedCLSTransactionData;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSConversionHTML;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;
import es.lorlavan.paysys.Utils.RedCLSXmlParser;
import es.lorlavan.paysys.Utils.SSLSocketFactoryValidate;
import es.lorlavan.paysys.Utils.TpvLibUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

/**
 * 
 * Se encarga de abrir la conexion SSL con el Servidor e itpvpc y hacer las peticiones al Servidor
 * 
 */
public class RedCLSiTPVPCConection {
    private RedCLSiTPVPCGeneration iTPVPCGenerator;
    private boolean sessionCookieSet = false;

    public void setiTPVPCGenerator(RedCLSiTPVPCGeneration iTPVPCGenerator) {
        this.iTPVPCGenerator = iTPVPCGenerator;
    }

    /* Url de trabajo */
    private final String url;

    /**
     * Constructor de la clase.
     *
     * @param url
     *            : url de conexi?n del Servidor.
     * @param namespace
     *
     * @throws RedCLSProcesoErroneoException
     *             Lanza la excepci?n si hay alg?n fallo en la part de conexi?n.
     */
    public RedCLSiTPVPCConection(String url, String namespace) throws RedCLSProcesoErroneoException {
        super();
        if (url == null) {
            throw RedCLSErrorCodes.getExceptionFromCode(1008,
                    this.getClass().getName() + ": Campo URL no puede ser null en constructor de la clase.");
        }
        if (namespace == null) {
            throw RedCLSErrorCodes.getExceptionFromCode(1008, this.getClass().getName()
                    + ": Campo namespace no puede ser null en constructor de la clase.");
        }
        this.url = url;
    }

    /**
     * Metodo que se encarga de hacer la peticiones al Servidor del iTPVPC.
     *
     * @param metodo
     *            metodo: operaci?n a realizar contra el iTPVPC.
     * @param tagXmlIdentificator
     *            : map que tiene que utilizar el iTPVPC para el xml de entrada.
     * @param param
     *            : valor para el tag parametro en la peticion quese est? pidiendo el servicio.
     * @param parameterIdentificator
     *            : sufijo que se a?ade a la URL tras ";" (puede ser null).
     * @return Devuelve un String con el xml de vuelta.
     * @throws RedCLSProcesoErroneoException
     *             Lanza la excepci?n si hay alg?n fallo en la part de conexi?n o en la devoluci?n
     *             de la operaci?n.
     */

    public String peticioniTPVPC(String metodo, String tagXmlIdentificator, String param, String parameterIdentificator) throws RedCLSProcesoErroneoException {


        String parameter = "<![CDATA[" + param + "]]>";
        URL url = null;
        StringBuilder result = new StringBuilder();

        try {
            if (parameterIdentificator != null) {
                url = new URL(getUrl().concat(";" + parameterIdentificator));
            } else {
                url = new URL(getUrl());
            }
        } catch (MalformedURLException e1) {
            throw RedCLSErrorCodes.getExceptionFromCode(1008,
                    "MalformedURLException");
        }

        HttpsURLConnection conn = null;

        try {
            conn = (HttpsURLConnection) url.openConnection();

        } catch (IOException e) {
            e.printStackTrace();
            throw RedCLSErrorCodes.getExceptionFromCode(1010,
                    "Imposible realizar la conexi\u00f3n con el servidor. Compruebe manualmente si la operaci\u00f3n ha sido realizada.");
        }

        conn.setConnectTimeout(4000);
        conn.setReadTimeout(60000);

        StringBuilder req = new StringBuilder();
        req.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        req.append(
                "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:web=\"http://webservices.tpvpc.sermepa.es\">");
        req.append("<soapenv:Header/>");
        req.append("<soapenv:Body>");
        req.append("<web:").append(tagXmlIdentificator).append(">");
        req.append(parameter);
        req.append("</web:").append(tagXmlIdentificator).append(">");
        req.append("</soapenv:Body>");
        req.append("</soapenv:Envelope>");

        conn.setRequestProperty("Content-Length", String.valueOf((req.toString().getBytes().length)));
        conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        conn.setRequestProperty("Input", metodo + "Request");
        conn.setRequestProperty("Output", metodo + "Response");
        conn.setRequestProperty("SOAPAction", metodo);

        try {
            conn.setSSLSocketFactory(new SSLSocketFactoryValidate(conn));
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            Log.e("Cannot create socket","error creating socket factory validate");
        }

        try {
            conn.setRequestMethod("POST");
        } catch (ProtocolException e) {
            throw RedCLSErrorCodes.getExceptionFromCode(1008,
                    "ProtocolException: conn.setRequestMethod");
        }

        conn.setDoOutput(true);
        conn.setDoInput(true);

        Log.d("peticion itpvpc", parameter + "");

        try (OutputStream os = conn.getOutputStream()) {
            os.write(req.toString().getBytes());
        } catch (IOException e) {
            return RedCLSErrorCodes.getExceptionFromCode(1010,
                    "Imposible realizar la conexi\u00f3n con el servidor. Compruebe manualmente si la operaci\u00f3n ha sido realizada.").getMsgReturn();
        }

        //obtenemos el jsession
        InputStreamReader in = null;
        try {
            in = new InputStreamReader(conn.getInputStream());

            for (int i = 0; ; i++) {
                String key = conn.getHeaderFieldKey(i);
                String value = conn.getHeaderField(i);
                if (key == null && value == null)
                    break;

                if (key != null && key.equalsIgnoreCase("Set-Cookie") && !sessionCookieSet) {
                    if (value.contains("JSESSIONID=")) {
                        value = value.substring(value.indexOf("JSESSIONID="));
                        value = value.substring(0, 10).toLowerCase(Locale.getDefault()) + value.substring(10);
                        value = value.indexOf(";") >= 0 ? value.substring(0, value.indexOf(";")) : value;


                        try {
                            TpvLibUtils.validate(value, "jsessionid=[0-9A-Za-z:\\-_]*");
                            Log.w("jsesion fijada", "identificador de sesi\u00f3n validado");
                        } catch (Exception e) {
                            Log.e("Error validando","no se ha podido validar patron");
                        }

                        iTPVPCGenerator.setIdSesion(value);
                        sessionCookieSet = true;
                        break;
                    }
                }
            }

        } catch (SocketTimeoutException e) {
            Log.e("SocketTimeoutException", "salta error");
            throw RedCLSErrorCodes.getExceptionFromCode(1010,
                    "Imposible realizar la conexi\u00f3n con el servidor. Compruebe manualmente si la operaci\u00f3n ha sido realizada.");
        } catch (IOException e) {
            throw RedCLSErrorCodes.getExceptionFromCode(1010,
                    "Imposible realizar la conexi\u00f3n con el servidor. Compruebe manualmente si la operaci\u00f3n ha sido realizada.");
        }


        try (BufferedReader br = new BufferedReader(in)) {
            String line = null;
            while ((line = br.readLine()) != null) {
                result.append(line);
            }

        } catch (IOException e) {
            throw RedCLSErrorCodes.getExceptionFromCode(1008,
                    "IOException: Reading input buffer");
        }

        String response = RedCLSConversionHTML.realizarConversionDeHtml(result.toString());
        response = RedCLSXmlParser.removeSoapEnvelope(response);

        Log.d("respuesta itpvpc", response + "");

        return response;
    }

    /**
     * Metodo que se encarga de hacer la peticiones al Servidor del iTPVPC.
     *
     * @param tagXmlIdentificator
     *            metodo: operaci?n a realizar contra el iTPVPC.
     * @param url
     *         url: url a acceder contra el iTPVPC.
     * @param param
     * @return Devuelve un String con el xml de vuelta.
     * @throws RedCLSProcesoErroneoException
     *             Lanza la excepci?n si hay alg?n fallo en la part de conexi?n o en la devoluci?n
     *             de la operaci?n.
     */
   private String postSoapRequest(String tagXmlIdentificator, String url, String param) throws RedCLSProcesoErroneoException {

        RedCLSSSLConection.allowSSLValidatedCertificates();

        StringBuilder result = new StringBuilder();

       HttpsURLConnection conn = null;

       try {
           conn = (HttpsURLConnection) new URL(url).openConnection();
       } catch (IOException e) {
           throw RedCLSErrorCodes.getExceptionFromCode(1010,
                   "Imposible realizar la conexi\u00f3n con el servidor. Asegurese de anular la operaci\u00f3n manualmente.");
       }

       StringBuilder req = new StringBuilder();
       req.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
       req.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:web=\"http://webservices.tpvpc.sermepa.es\">");
       req.append("<soapenv:Header/>");
       req.append("<soapenv:Body>");
       req.append("<web:").append(tagXmlIdentificator).append(">");
       req.append(param);
       req.append("</web:").append(tagXmlIdentificator).append(">");
       req.append("</soapenv:Body>");
       req.append("</soapenv:Envelope>");

       conn.setConnectTimeout(4000);
       conn.setReadTimeout(60000);

       Log.d("peticion tpvpc", RedCLSiTPVPCUtils.ocultaDatosTarjeta(param + ""));

       conn.setRequestProperty("Content-Length", String.valueOf((req.toString().getBytes().length)));
       conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
       conn.setRequestProperty("Input", tagXmlIdentificator + "Request");
       conn.setRequestProperty("Output", tagXmlIdentificator + "Response");
       conn.setRequestProperty("SOAPAction", tagXmlIdentificator);

       try {
           conn.setSSLSocketFactory(new SSLSocketFactoryValidate(conn));
       } catch (NoSuchAlgorithmException | KeyManagementException e) {
           Log.e("Cannot create socket","error creating socket factory validate");
       }

       try {
           conn.setRequestMethod("POST");
       } catch (ProtocolException e) {
           throw RedCLSErrorCodes.getExceptionFromCode(1010,
                   "Imposible realizar la conexi\u00f3n con el servidor. Compruebe si la operaci\u00f3n ha sido realizada.");
       }

       conn.setDoOutput(true);
       conn.setDoInput(true);

       try (OutputStream os = conn.getOutputStream()) {
          os.write(req.toString().getBytes());
       } catch (IOException e) {
           throw RedCLSErrorCodes.getExceptionFromCode(1010,
                   "Imposible realizar la conexi\u00f3n con el servidor. Compruebe si la operaci\u00f3n ha sido realizada.");
       }

       InputStreamReader in = null;
       try {
           in = new InputStreamReader(conn.getInputStream());
       } catch (IOException e) {
           throw RedCLSErrorCodes.getExceptionFromCode(1010,
                   "Imposible realizar la conexi\u00f3n con el servidor. Compruebe si la operaci\u00f3n ha sido realizada.");
       }

        try (BufferedReader br = new BufferedReader(in)) {
          String line;

          while ((line = br.readLine()) != null) {
             result.append(line);
          }

       } catch (IOException e) {
           throw RedCLSErrorCodes.getExceptionFromCode(1010,
                   "Imposible realizar la conexi\u00f3n con el servidor. Compruebe si la operaci\u00f3n ha sido realizada.");
       }

       String response = RedCLSConversionHTML.realizarConversionDeHtml(result.toString());
       response = RedCLSXmlParser.removeSoapEnvelope(response);

        Log.d("respuesta tpvpc", response);

       return response;
   }

    /**
     * Se encarga de generar la petici?n del WS de Consulta de un RTS.
     *
     * @param endpoint
     *            - URL del WS
     * @param idRts
     *            - idRts de la terminalData
     * @return Devuelve un String con el xml de vuelta.
     * @throws RedCLSProcesoErroneoException
     *             Lanza la excepci?n si falla alguna parte de la operaciones.
     */
    public String peticionTPVPCConsulta(String endpoint, String idRts) throws RedCLSProcesoErroneoException {

       String param = "<xmlPeticion><![CDATA["+idRts+"]]></xmlPeticion>";

        return postSoapRequest("trataPeticionConsulta", endpoint, param);
    }

    /**
     * Metodo que se encarga de generaci?n de la petici?n del WS de los
     * servicios r?pidos ccc (Consulta, modificaci?n y alta).
     *
     * @param metodo            - Tipo de operaci?n (Consulta, modificaci?n y alta).
     * @param param            - xml con toda la informaci?n necesaria para realizar la operaci?n.
     * @return Devuelve un String con el xml de vuelta.
     * @throws RedCLSProcesoErroneoException
     *             Lanza la excepci?n si falla alguna parte de la operaciones.
     */
    public String peticioniTPVPCTaxfree(String metodo, String param) throws RedCLSProcesoErroneoException {
       String param2 = "<xmlPeticion><![CDATA["+param+"]]></xmlPeticion>";
       return postSoapRequest(metodo, getUrl(), param2);
   }

    /**
     * Se encarga de generar la petici?n del WS de Anulaci?n de una operaci?n.
     *
     * @param endpoint
     *            - URL del WS
     * @param param - XML    con la informaci?n necesaria para hacer la petici?n.
     * @return Devuelve un String con el xml de vuelta.
     * @throws RedCLSProcesoErroneoException
     *             Lanza la excepci?n si hay alg?n fallo en la part de la anulaci?n.
     */
    public String peticionAnulacion(String endpoint, String param) throws RedCLSProcesoErroneoException {

        String param2 = "<xmlPeticion><![CDATA["+param+"]]></xmlPeticion>";
        return postSoapRequest("trataPeticionPago", endpoint, param2);
    }

    /**
     * Se encarga de generar la petici?n del WS de Notificaci?n de la devoluci?n de una operaci?n.
     *
     * @param endpoint
     *            - URL del WS
     * @param param - XML    con la informaci?n necesaria para hacer la petici?n.
     * @return Devuelve un String con el xml de vuelta.
     * @throws RedCLSProcesoErroneoException
     *             Lanza la excepci?n si hay alg?n fallo en la part de la devoluci?n.
     */
    public String peticionDevolucion(String endpoint, String param) throws RedCLSProcesoErroneoException {

        String param2 = "<xmlPeticion><![CDATA["+param+"]]></xmlPeticion>";
        return postSoapRequest("trataComunicacionContable", endpoint, param2);
    }

    /**
     * Se encarga de generar la petici?n del WS de Notificaci?n de la confirmaci?n de una operaci?n.
     *
     * @param endpoint
     *            - URL del WS
     * @param param - XML    con la informaci?n necesaria para hacer la petici?n.
     * @return Devuelve un String con el xml de vuelta.
     * @throws RedCLSProcesoErroneoException
     *             Lanza la excepci?n si hay alg?n fallo en la part de la devoluci?n.
     */
    public String peticionConfirmacion(String endpoint, String param) throws RedCLSProcesoErroneoException {

        String param2 = "<xmlPeticion><![CDATA["+param+"]]></xmlPeticion>";
        return postSoapRequest("trataComunicacionContable", endpoint, param2);
    }

    /**
     * Se encarga de generar la petici?n del WS de ejecuci?n de una operaci?n por referencia.
     *
     * @param endpoint
     *            - URL del WS
     * @param param - XML    con la informaci?n necesaria para hacer la petici?n.
     * @return Devuelve un String con el xml de vuelta.
     * @throws RedCLSProcesoErroneoException
     *             Lanza la excepci?n si hay alg?n fallo en la ejecuci?n de la operaci?n por referencia.
     */
    public String peticionPagoReferencia(String endpoint, String param) throws RedCLSProcesoErroneoException {

        String param2 = "<xmlPeticion><![CDATA["+param+"]]></xmlPeticion>";
        return postSoapRequest("trataPeticionPago", endpoint, param2);
    }

    /**
     * Se encarga de generar la petici?n del WS de consulta de una operaci?n para obtener la factura.
     *
     * @param endpoint
     *            - URL del WS
     * @param param - XML    con la informaci?n necesaria para hacer la petici?n.
     * @return Devuelve un String con el xml de vuelta.
     * @throws RedCLSProcesoErroneoException
     *             Lanza la excepci?n si hay alg?n fallo en la part de la consulta posterior a una operaci?n.
     */
    public String peticionConsultaBoleta(String endpoint, String param) throws RedCLSProcesoErroneoException {

        String param2 = "<entradaXML>"+param+"</entradaXML>";
        return postSoapRequest("trataPeticionBoletas", endpoint, param2);
    }

    /**
     * Se encarga de generar la petici?n del WS de Anulaci?n de una operaci?n de CrediTPV.
     *
     * @param endpoint
     *            - URL del WS
     * @param param - XML    con la informaci?n necesaria para hacer la petici?n.
     * @param metodo - m?todo de donde se realiza la operaci?n
     * @return Devuelve un String con el xml de vuelta.
     * @throws RedCLSProcesoErroneoException
     *             Lanza la excepci?n si hay alg?n fallo en la part de anulaci?n en CrediTPV.
     */
    public String peticionCrediTPV(String endpoint, String param, String metodo) throws RedCLSProcesoErroneoException {

        String param2 = "<xmlEntrada><![CDATA["+param+"]]></xmlEntrada>";
        return postSoapRequest(metodo, endpoint, param2);
    }

    /**
     * Se encarga de generar la petici?n de anulaci?n de operaci?n alipay.
     *
     * @param xmlRequest
     *            - XML con la informaci?n necesaria para hacer la petici?n.
     * @return Devuelve un String con el xml de vuelta.
     * @throws RedCLSProcesoErroneoException
     *             Lanza la excepci?n si hay algun fallo en la part de la anulacion.
     */
    public String peticionAlipay(String xmlRequest) throws RedCLSProcesoErroneoException {

        String xml = "<xmlPeticion><![CDATA["+xmlRequest+"]]></xmlPeticion>";
        return postSoapRequest("trataPeticionPago", getUrl(), xml);
    }

    //Anulaci?n sin importe, moneda ni factura
    public String msgAnulacion(int tipo, String rtsId, String orderId, RedCLSTerminalData terminalData) {
        return msgAnulacion(tipo, rtsId, orderId, terminalData, "", "", "");
    }

    /**
     * Crea el xml que se pasar? al WS para realizar una anulacion ECI.
     *
     * @param terminalData
     *            - Informaci?n de la terminal
     * @param ownerData
     *            - XML con los datos del propietario de la operaci?n. Formato <datosPropietario><nombre>execute</nombre></datosPropietario>
     * @param eciRef
     *              - Referencia de la operacion de referencia para confirmaci?n y devoluci?n al titular (ECI)
     * @return Cadena con el xml con los datos para realizar la anulaci?n completa de la operaci?n.
     */
    public String msgAnulacionECI(RedCLSTerminalData terminalData, String ownerData, String eciRef) {
        String msg = "";
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        String paymentType = "ANULACION";
        String timestamp = new SimpleDateFormat("yyyyMMdd HHmmss", Locale.US).format(new Date());
        String[] fields = new String[7];
        fields[0] = paymentType;
        fields[1] = ownerData;
        fields[2] = eciRef;
        fields[3] = terminalData.getFuc();
        fields[4] = terminalData.getTerminal();
        fields[5] = timestamp;
        fields[6] = terminalData.getMerchantKey();

        try {
            serializer.setOutput(writer);

            //Operaciones
            serializer.startTag("", "Operaciones");
            serializer.attribute("", "version", "6.0");

            //Operacion
            serializer.startTag("", "operacion");
            //Datos compra
            serializer.startTag("", "datosCompra");
            //Tipo Compra
            serializer.startTag("", "tipoPago");
            serializer.text(paymentType);
            serializer.endTag("", "tipoPago");
            //Datos propietario
            serializer.startTag("", "datosPropietarios");
            serializer.text(ownerData);
            serializer.endTag("", "datosPropietarios");

            //Referencia ECI ANULACION
            if(eciRef != null && eciRef.length() > 0) {
                serializer.startTag("", "referenciaAnulacionECI");
                serializer.text(eciRef);
                serializer.endTag("", "referenciaAnulacionECI");
            }

            //Comercio
            serializer.startTag("", "comercio");
            serializer.text(terminalData.getFuc());
            serializer.endTag("", "comercio");
            //Terminal
            serializer.startTag("", "terminal");
            serializer.text(terminalData.getTerminal());
            serializer.endTag("", "terminal");
            serializer.endTag("", "datosCompra");
            //fin datos compra
            //Timestamp
            serializer.startTag("", "timestamp");
            serializer.text(timestamp);
            serializer.endTag("", "timestamp");

            //Firma
            String firma = RedCLSiTPVPCUtils.generacionFirmaHexSHA(fields);
            serializer.startTag("", "firma");
            serializer.text(firma);
            serializer.endTag("", "firma");
            serializer.endTag("", "operacion");
            //fin operacion
            serializer.endTag("", "Operaciones");
            //fin operaciones
            serializer.endDocument();
            msg = writer.toString();

        } catch (IllegalArgumentException e) {
            Log.e("redCLSiTPVPCGeneration", "Error: (IllegalArgumentException) Se ha procido una excepci\ufffdn al generar el XML del tratamiento de la respuesta.");
        } catch (IllegalStateException e) {
            Log.e("redCLSiTPVPCGeneration", "Error: (IllegalStateException) Se ha procido una excepci\ufffdn al generar el XML del tratamiento de la respuesta.");
        } catch (IOException e) {
            Log.e("redCLSiTPVPCGeneration", "Error: (IOException) Se ha procido una excepci\ufffdn al generar el XML del tratamiento de la respuesta.");
        }

        Log.i("redCLSiTPVPCGeneration", "Se ha generado un mensaje xml itpvPC 0101");

        return msg;
    }

    /**
     * Crea el xml que se pasar? al WS para realizar una anulacion.
     *
     * @param tipo
     *            - Tipo de anulaci?n que se debe hacer. (Anular, devolver o preautorizaci?n por importe menor)
     * @param rtsId
     *            - RTS_ID de la operaci?n sobre ha de aplicar la anulaci?n del iTPVPC.
     * @param orderId
     *            - Order ID de la operaci?n sobre ha de aplicar la anulaci?n del iTPVPC.
     * @param terminalData
     *            - Informaci?n de la terminal
     * @param amount
     *            - Cantidad de la operaci?n.
     * @param currency
     *            - Moneda de la operaci?n.
     * @param invoice
     *            - N?merro de factura de la operaci?n.
     *
     * @return Cadena con el xml con los datos para realizar la anulaci?n completa de la operaci?n.
     */

    public String msgAnulacion(int tipo, String rtsId, String orderId, RedCLSTerminalData terminalData, String amount, String currency, String invoice) {
        String msg = "";
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        String paymentType = "";
        String timestamp = new SimpleDateFormat("yyyyMMdd HHmmss", Locale.US).format(new Date());
        String[] fields;
        // tipo 3: preautorizaci?n por importe menor
        if (tipo == 3) {
            paymentType = "PREAUT_REEMPLAZO";


            fields = new String[9];
            fields[0] = paymentType;
            fields[1] = amount;
            fields[2] = currency;
            fields[3] = orderId;
            fields[4] = rtsId;
            fields[5] = terminalData.getFuc();
            fields[6] = terminalData.getTerminal();
            fields[7] = timestamp;
            fields[8] = terminalData.getMerchantKey();

        } else {
            paymentType = "ANULACION";

            fields = new String[7];
            fields[0] = paymentType;
            fields[1] = orderId;
            fields[2] = rtsId;
            fields[3] = terminalData.getFuc();
            fields[4] = terminalData.getTerminal();
            fields[5] = timestamp;
            fields[6] = terminalData.getMerchantKey();
        }

        try {
            serializer.setOutput(writer);

            //Operaciones
            serializer.startTag("", "Operaciones");
            serializer.attribute("", "version", "6.0");

            //Operacion
            serializer.startTag("", "operacion");
            //Datos compra
            serializer.startTag("", "datosCompra");
            //Tipo Compra
            serializer.startTag("", "tipoPago");
            serializer.text(paymentType);
            serializer.endTag("", "tipoPago");

            //En el caso de ser un reemplazo por una operaci?n de importe menor necesitamos m?s datos.
            if (tipo == 3) {
                //Importe
                serializer.startTag("", "importe");
                serializer.text(amount);
                serializer.endTag("", "importe");

                //Moneda
                serializer.startTag("", "moneda");
                serializer.text(currency);
                serializer.endTag("", "moneda");

                //Factura
                serializer.startTag("", "factura");
                serializer.text(invoice);
                serializer.endTag("", "factura");
            }

            //Pedido base
            serializer.startTag("", "pedidoBase");
            serializer.text(orderId);
            serializer.endTag("", "pedidoBase");
            //RTS id
            serializer.startTag("", "idRTSOriginal");
            serializer.text(rtsId);
            serializer.endTag("", "idRTSOriginal");
            //Comercio
            serializer.startTag("", "comercio");
            serializer.text(terminalData.getFuc());
            serializer.endTag("", "comercio");
            //Terminal
            serializer.startTag("", "terminal");
            serializer.text(terminalData.getTerminal());
            serializer.endTag("", "terminal");
            serializer.endTag("", "datosCompra");
            //fin datos compra
            //Timestamp
            serializer.startTag("", "timestamp");
            serializer.text(timestamp);
            serializer.endTag("", "timestamp");

            //Firma
            String firma = RedCLSiTPVPCUtils.generacionFirmaHexSHA(fields);
            serializer.startTag("", "firma");
            serializer.text(firma);
            serializer.endTag("", "firma");
            serializer.endTag("", "operacion");
            //fin operacion
            serializer.endTag("", "Operaciones");
            //fin operaciones
            serializer.endDocument();
            msg = writer.toString();

        } catch (IllegalArgumentException e) {
            Log.e("redCLSiTPVPCGeneration", "Error: (IllegalArgumentException) Se ha procido una excepci\ufffdn al generar el XML del tratamiento de la respuesta.");
        } catch (IllegalStateException e) {
            Log.e("redCLSiTPVPCGeneration", "Error: (IllegalStateException) Se ha procido una excepci\ufffdn al generar el XML del tratamiento de la respuesta.");
        } catch (IOException e) {
            Log.e("redCLSiTPVPCGeneration", "Error: (IOException) Se ha procido una excepci\ufffdn al generar el XML del tratamiento de la respuesta.");
        }

        Log.i("redCLSiTPVPCGeneration", "Se ha generado un mensaje xml itpvPC 0101");

        return msg;
    }

    /**
     * Crea el xml que se pasar? al WS para realizar una anulacion.
     *
     * @param tipo
     *            - Tipo de anulaci?n que se debe hacer. (Anular, devolver o preautorizaci?n por importe menor)
     * @param terminalData
     *            - Informaci?n de la terminal
     * @param operationData
     *            - Informaci?n de la operaci?n.
     * @return Cadena con el xml con los datos para realizar la anulaci?n completa de la operaci?n.
     */

    public String msgAnulacion(int tipo, RedCLSTerminalData terminalData, RedCLSTransactionData operationData) {
        return msgAnulacion(tipo, operationData.getIdentifierRTS(), operationData.getOrder(), terminalData, operationData.getAmount(),
                operationData.getCurrency() + "", operationData.getInvoice());
    }


    /**
     * Getter de la URL de conexion del WS
     * @return String con la URL.
     */
    public String getUrl() {
        return url;
    }

    /**
     * Se encarga de generar la petici?n del WS de recordatorio de las credencilaes de autenticaci?n.
     *
     * @param endpoint
     *            - URL del WS
     * @param param - JSON   con la informaci?n necesaria para hacer la petici?n.
     * @return true si el campo mensajeError de la respuesta es "0"; false en otro caso o si hay alg?n fallo.
     */
    public boolean peticionTPVPCRecordarDatos(String endpoint, String param) {
        boolean respuesta = false;
        try {
            URL url = new URL(endpoint);

            HttpsURLConnection connection = (HttpsURLConnection)url.openConnection();
            connection.setAllowUserInteraction(false);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);

            // validate certificates
            connection.setSSLSocketFactory(new SSLSocketFactoryValidate(connection));

            try (OutputStream os = connection.getOutputStream()) {
                byte[] input = param.getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
            }

            BufferedReader br = null;
            if (connection.getResponseCode() >= 400) {
                br = new BufferedReader( new InputStreamReader(connection.getErrorStream()));
            } else {
                br = new BufferedReader( new InputStreamReader(connection.getInputStream()));
            }
            String input;
            StringBuilder response = new StringBuilder();
            try {
                while ((input = br.readLine()) != null){
                    response.append(input).append('\n');
                }
            } finally {
                br.close();
            }

            String jsonResp = response.toString();
            Log.d("respuesta recordar contrase\u00f1a", jsonResp);
            JSONObject ob = new JSONObject(jsonResp);
            String mensajeError = ob.getString("mensajeError");

            // if message is 0, the operation has success
            if (mensajeError.equals("0")) {
                respuesta = true;
            }

        } catch (Exception e) {
            // cualquier fallo se devuelve como false
        }
        return respuesta;
    }


}
