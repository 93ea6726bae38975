/*
 * Holds the filters and options of a query against the payment query service and builds the signed
 * XML request for it. The inherited type picks the request: 2 builds a daily totals query, 3 a
 * date-range query with optional filters, 5 a lookup by RTS identifier and 6 an amount-range
 * query, while any other value makes generateXML return null. Each builder fills a text template
 * whose #name placeholders are swapped with String.replaceAll, and signs a fixed, ordered list of
 * the same values with SHA hex, ending with a key taken from the terminal data. The centralizada
 * flag decides whether the terminal code is sent and which key signs. The query manager sets the
 * type just before calling generateXML.
 */
package es.lorlavan.paysys.Operative.Managers;

import android.content.Context;

import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSTimeUtil;
import es.lorlavan.paysys.Utils.TpvLibUtils;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCUtils;

import java.util.Arrays;
import java.util.Date;

public class RedCLSQueryData extends RedCLSGenericOperativeData {

    /**
     * Used as the log tag for the built requests.
     */
    private final static String TAG = RedCLSQueryData.class.getName();

    //Consultas por rango de fechas
    private Date startDate = null;
    private Date endDate = null;
    /**
     * Sent as numpagina in the date-range and amount-range queries; it stays 0 unless a
     * constructor or setPage changes it.
     */
    private int page = 0;
    //Consultas por Rts
    private String idRts = null;

    //Consultas por montos
    private double maxAmount = 0;
    /**
     * Read only by the amount-range query, which formats both to two decimals; neither amount is
     * part of that query's signature.
     */
    private double minAmount = 0;

    //Filtros de la consulta
    private String operationType = null;
    /**
     * These filters reach only the date-range query, where each unset one becomes an empty element
     * and an empty slot in the signature.
     */
    private String operationResult = null;
    private String cardData = null;
    private String expirationTime = null;
    private String orderNum = null;
    private String invoice = null;
    private String codResponse = null;
    private String currency = null;
    private String currencyAmount = null;
    private String currencyRate = null;

    //Opciones de la consulta de totales
    private boolean centralizada;
    /**
     * When true, the totals query gets two breakdown elements and the string "SS" in its
     * signature.
     */
    private boolean desgloseMarcas;
    /**
     * When true, the totals query gets one breakdown element and the string "S" in its signature.
     */
    private boolean desgloseTurnos;

    /**
     * When true, the totals and date-range queries leave out the terminal, put an empty string in
     * its signature slot and sign with the terminal key instead of the merchant key.
     */
    public boolean isCentralizada() {
        return centralizada;
    }

    public void setCentralizada(boolean centralizada) {
        this.centralizada = centralizada;
    }

    public boolean isDesgloseMarcas() {
        return desgloseMarcas;
    }

    public void setDesgloseMarcas(boolean desgloseMarcas) {
        this.desgloseMarcas = desgloseMarcas;
    }

    public boolean isDesgloseTurnos() {
        return desgloseTurnos;
    }

    public void setDesgloseTurnos(boolean desgloseTurnos) {
        this.desgloseTurnos = desgloseTurnos;
    }



    public String getOperationType() {
        // The string getters turn an unset field into an empty string, so the templates never
        // receive null.
        return operationType != null ? operationType:"";
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    /**
     * Unlike the other string getters, this one can return null; the builders map null to an empty
     * string themselves.
     */
    public String getOperationResult() {
        return operationResult;
    }

    public void setOperationResult(String operationResult) {
        this.operationResult = operationResult;
    }

    public String getCardData() {
        return cardData != null ? cardData : "";
    }

    public void setCardData(String cardData) {
        this.cardData = cardData;
    }

    public String getExpirationTime() {
        return expirationTime != null ? expirationTime : "";
    }

    public void setExpirationTime(String expirationTime) {
        this.expirationTime = expirationTime;
    }

    public String getOrderNum() {
        return orderNum != null ? orderNum : "";
    }

    public void setOrderNum(String orderNum) {
        this.orderNum = orderNum;
    }

    public String getInvoice() {
        return invoice != null ? invoice : "";
    }

    public void setInvoice(String invoice) {
        this.invoice = invoice;
    }

    public String getCodResponse() {
        return codResponse != null ? codResponse : "";
    }

    public void setCodResponse(String codResponse) {
        this.codResponse = codResponse;
    }

    public String getCurrency() {
        return currency != null ? currency : "";
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getCurrencyAmount() {
        return currencyAmount != null ? currencyAmount : "";
    }

    public void setCurrencyAmount(String currencyAmount) {
        this.currencyAmount = currencyAmount;
    }

    public String getCurrencyRate() {
        return currencyRate != null ? currencyRate : "";
    }

    public void setCurrencyRate(String currencyRate) {
        this.currencyRate = currencyRate;
    }

    /**
     * Every other constructor chains down to this one, which passes the terminal data and the
     * value 2 to the superclass.
     */
    public RedCLSQueryData(RedCLSTerminalData terminalData) {
        super(terminalData, 2);
    }

    public RedCLSQueryData(RedCLSTerminalData terminalData, Date startDate) {
        this(terminalData);
        setStartDate(startDate);
    }

    public RedCLSQueryData(RedCLSTerminalData terminalData, Date startDate, Date endDate) {
        this(terminalData, startDate);
        setEndDate(endDate);
    }

    /**
     * Chains through the start-date constructor rather than the two-date one, then sets the end
     * date and the centralizada flag; amounts and page keep their defaults.
     */
    public RedCLSQueryData(RedCLSTerminalData terminalData, Date startDate, Date endDate, boolean centralizada) {
        this(terminalData, startDate);
        setEndDate(endDate);
        setCentralizada(centralizada);
    }

    /**
     * The minimum comes before the maximum in the parameters, though the setters are called in the
     * other order.
     */
    public RedCLSQueryData(RedCLSTerminalData terminalData, Date startDate, Date endDate, double minAmount, double maxAmount) {
        this(terminalData, startDate, endDate);
        setMaxAmount(maxAmount);
        setMinAmount(minAmount);
    }

    public RedCLSQueryData(RedCLSTerminalData terminalData, Date startDate, Date endDate, double minAmount, double maxAmount, int page) {
        this(terminalData, startDate, endDate, minAmount, maxAmount);
        setPage(page);
    }

    public RedCLSQueryData(RedCLSTerminalData terminalData, Date startDate, Date endDate, int page) {
        this(terminalData, startDate, endDate);
        setPage(page);
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }



    public String getIdRts() {
        return idRts != null ? idRts : "";
    }

    public double getMaxAmount() {
        return maxAmount;
    }

    public double getMinAmount() {
        return minAmount;
    }


    public void setIdRts(String idRts) {
        this.idRts = idRts;
    }

    public void setMaxAmount(double maxAmount) {
        this.maxAmount = maxAmount;
    }

    public void setMinAmount(double minAmount) {
        this.minAmount = minAmount;
    }

    @Override
    protected String generateXML(Context context)
    {
        String response= null;

        // Types 2, 3, 5 and 6 are the only ones with a builder; for any other type the method
        // returns null.
        if (type==2){
            response= buildTotalsXml();
        } else if (type==3){
            response= buildDateXml();
        } else if (type==5){
            response= buildRtsXml();
        } else if (type==6){
            response= buildAmountRangeXml();
        }

        return response;
    }

    /*
    Construye la firma con los campos vacios.
     */

    private String buildSignature(String fechaInicio, String fechaFin, String timestamp) {

        // The digest input order is fixed: card, expiry, operation type, order, RTS, terminal,
        // invoice, the two dates, response code, result, currency, rate, merchant code, timestamp
        // and key. The null checks turn the one getter that can return null, getOperationResult,
        // into an empty string, and a centralized query leaves the terminal slot empty and signs
        // with the terminal key.
        String signature = RedCLSiTPVPCUtils.generacionFirmaHexSHA(new String[]{
                getCardData() != null ? getCardData() : "",
                getExpirationTime() != null ? getExpirationTime() : "",
                getOperationType() != null ? getOperationType() : "",
                getOrderNum() != null ? getOrderNum() : "",
                getIdRts() != null ? getIdRts() : "",
                isCentralizada() ? "" : getTerminalData().getTerminal(),
                getInvoice() != null ? getInvoice() : "",
                fechaInicio,
                fechaFin,

                getCodResponse() != null ? getCodResponse() : "",
                getOperationResult() != null ? getOperationResult() : "",
                getCurrency() != null ? getCurrency() : "",
                getCurrencyRate() != null ? getCurrencyRate() : "",
                getTerminalData().getFuc(),
                timestamp,
                isCentralizada() ? getTerminalData().getTerminalKey() : getTerminalData().getMerchantKey()
        });

        return signature;
    }

    private String buildTotalsXml()
    {
        // Only the comercio, terminal, fecha, timestamp and firma placeholders are filled below;
        // the terminal element is added only for a non-centralized query.
        String petition = "<consultas version='2.4'><consultaTotales><comercio>#comercio</comercio>";
        if (!isCentralizada()){
            petition += "<terminal>#terminal</terminal>";
        }
        petition += "<fecha>#fecha</fecha>";
        if (isDesgloseMarcas()) {
            petition += "<desgloseMarcas>S</desgloseMarcas>"
                    +"<desgloseVisaMaster>S</desgloseVisaMaster>";
        }
        if (isDesgloseTurnos()) {
            petition += "<desgloseTurnos>S</desgloseTurnos>";
        }
        petition +="<tipoFecha>O</tipoFecha>";
        petition+="<timestamp>#timestamp</timestamp><firma>#firma</firma></consultaTotales></consultas>";

        String fecha = "";

        // The date is the start date's year, month and day joined by hyphens; the end date is not
        // used here.
        fecha += RedCLSTimeUtil.getAnoTimestamp(getStartDate()) + "-" + RedCLSTimeUtil.getMesTimestamp(getStartDate()) + "-"
                + RedCLSTimeUtil.getDiaTimestamp(getStartDate());


        String firma;
        String TimeStamp=getTimestamp();
        // The array without a brand-breakdown slot is used when desgloseMarcas is off. It leaves
        // that slot out entirely instead of adding an empty string, so the digest input matches
        // the elements actually sent.
        String[] strings = {
                getTerminalData().getFuc(),
                isCentralizada() ? "" : getTerminalData().getTerminal(),
                fecha,
                isDesgloseTurnos() ? "S" : "",
                TimeStamp,
                isCentralizada() ? getTerminalData().getTerminalKey() : getTerminalData().getMerchantKey()

        };

        // Same values as above, with "SS" in a fourth slot standing for the two brand-breakdown
        // elements set to S.
        String[] strings1 = {
                getTerminalData().getFuc(),
                isCentralizada() ? "" : getTerminalData().getTerminal(),
                fecha,
                isDesgloseMarcas() ? "SS" : "",
                isDesgloseTurnos() ? "S" : "",
                TimeStamp,
                isCentralizada() ? getTerminalData().getTerminalKey() : getTerminalData().getMerchantKey()
        };


        // La clave (último campo) no se registra
        Log.e("Firma", Arrays.toString(Arrays.copyOf(strings1, strings1.length - 1)));

        // Picks the array matching the brand-breakdown flag; for example, with brand breakdown on
        // and shift breakdown off, the digest covers merchant, terminal, date, "SS", an empty
        // string, the timestamp and the key.
        if (isDesgloseMarcas()) {
            firma = RedCLSiTPVPCUtils.generacionFirmaHexSHA(strings1);
        } else {
            firma = RedCLSiTPVPCUtils.generacionFirmaHexSHA(strings);
        }


        // The replacement values are regular-expression replacements, so a value containing a
        // dollar sign or backslash would be read as a group reference or escape. When the query is
        // centralized the #terminal placeholder was never added, so that replacement finds
        // nothing.
        petition = petition.replaceAll("#comercio", getTerminalData().getFuc());
        petition = petition.replaceAll("#terminal", getTerminalData().getTerminal());
        petition = petition.replaceAll("#fecha", fecha);
        petition = petition.replaceAll("#timestamp", getTimestamp());
        petition = petition.replaceAll("#firma", firma);

        Log.d(TAG ,petition);

        return petition;
    }

    private String buildDateXml()
    {
        String petition = "<consultas version='2.4'><consulta><operacion>";
        if (!isCentralizada()) petition += "<terminal>#terminal</terminal>";

        petition+= "<fechaInicio>#fechaInicio</fechaInicio><fechaFin>#fechaFin</fechaFin>"+
                "<resultado>#result</resultado>"+
                "<tipoOperacion>#type</tipoOperacion>"+
                "<tasaDivisa>#tasaDivisa</tasaDivisa>"+
                "<codigoRespuesta>#codigoRespuesta</codigoRespuesta>"+
                "<factura>#factura</factura>"+
                "<numpedido>#numpedido</numpedido>"+
                "<datosPago><datosPagoTarjeta><tarjeta>#tarjeta</tarjeta>"+
                "<caducidad>#caducidad</caducidad></datosPagoTarjeta></datosPago>"+
                "<importeDivisa>#importeDivisa</importeDivisa>"+
                "<divisa>#divisa</divisa></operacion>"+
                "<numpagina>#numpagina</numpagina>"+
                "<comercio>#comercio</comercio>"+
                "<timestamp>#timestamp</timestamp>"+
                "<firma>#firma</firma></consulta></consultas>";

        String fechaInicio = "";
        String fechaFin = "";

        // The range spans whole days: a start and end date on the same day gives a window from
        // 00.00.01 to 23.59.59 of that day.
        fechaInicio += RedCLSTimeUtil.getAnoTimestamp(getStartDate()) + "-" + RedCLSTimeUtil.getMesTimestamp(getStartDate()) + "-"
                + RedCLSTimeUtil.getDiaTimestamp(getStartDate()) + " 00.00.01";

        fechaFin += RedCLSTimeUtil.getAnoTimestamp(getEndDate()) + "-" + RedCLSTimeUtil.getMesTimestamp(getEndDate()) + "-"
                + RedCLSTimeUtil.getDiaTimestamp(getEndDate()) + " 23.59.59";

        // The signature is built before any placeholder is filled and covers the optional filters
        // as well, so every filter sent must also be in the same slot of buildSignature.
        String firma = buildSignature(fechaInicio, fechaFin, getTimestamp());

        if (!isCentralizada()) {
            // Guarded because a centralized query has no terminal element in its template.
            petition = petition.replaceAll("#terminal", getTerminalData().getTerminal());
        }


        petition = petition.replaceAll("#fechaInicio", fechaInicio);
        petition = petition.replaceAll("#fechaFin", fechaFin);
        petition = petition.replaceAll("#numpagina", Integer.toString(getPage()));
        petition = petition.replaceAll("#comercio", getTerminalData().getFuc());
        petition = petition.replaceAll("#timestamp", getTimestamp());
        petition = petition.replaceAll("#firma", firma);


        //Parte de opcionales
        petition = petition.replaceAll("#result", getOperationResult()!= null ? getOperationResult() : "");
        petition = petition.replaceAll("#type", getOperationType()!= null ? getOperationType() : "");
        petition = petition.replaceAll("#tarjeta", getCardData()!= null ? getCardData() : "");
        petition = petition.replaceAll("#caducidad", getExpirationTime()!= null ? getExpirationTime() : "");
        petition = petition.replaceAll("#numpedido", getOrderNum()!= null ? getOrderNum() : "");
        petition = petition.replaceAll("#tasaDivisa", getCurrencyRate()!= null ? getCurrencyRate() : "");
        petition = petition.replaceAll("#importeDivisa", getCurrencyAmount()!= null ? getCurrencyAmount() : "");
        petition = petition.replaceAll("#divisa", getCurrency()!= null ? getCurrency() : "");
        petition = petition.replaceAll("#codigoRespuesta", getCodResponse()!= null ? getCodResponse() : "");
        petition = petition.replaceAll("#factura", getInvoice() != null ? getInvoice() : "");



        // The logged copy passes through ocultaDatosTarjeta, while the returned request keeps the
        // card data as set.
        Log.d(TAG ,RedCLSiTPVPCUtils.ocultaDatosTarjeta(petition));
        Log.i(TAG, "peticionConsultaFecha: La petición está preparada para ser enviada.");

        return petition;
    }

    private String buildRtsXml()
    {

        // This request uses template version 2.2 and carries only the RTS identifier, the merchant
        // code, the timestamp and the signature.
        String petition = "<Consultas version='2.2'><consulta><operacion><identificadorRTS>#rts</identificadorRTS></operacion><comercio>#comercio</comercio><timestamp>#timestamp</timestamp><firma>#firma</firma></consulta></Consultas>";
        String timestamp = getTimestamp();

        // The RTS lookup always signs with the terminal key, whatever the centralizada flag says,
        // and reuses the same timestamp for the signature and the request.
        String firma = RedCLSiTPVPCUtils.generacionFirmaHexSHA(new String[]{
                getIdRts()!=null?getIdRts():"",
                getTerminalData().getFuc(),
                timestamp,
                getTerminalData().getTerminalKey()
        });

        petition = petition.replaceAll("#rts", getIdRts());
        petition = petition.replaceAll("#comercio", getTerminalData().getFuc());
        petition = petition.replaceAll("#timestamp", timestamp);
        petition = petition.replaceAll("#firma", firma);

        return petition;
    }

    private String buildAmountRangeXml()
    {
        String fechaInicio = "";
        String fechaFin = "";

        // The terminal element is always present here and is not tied to the centralizada flag.
        String peticion ="<Consultas version='2.2'><consulta><operacion><terminal>#terminal</terminal><fechaInicio>#fechaInicio</fechaInicio>"+
                "<fechaFin>#fechaFin</fechaFin></operacion>"+
                "<comercio>#comercio</comercio>"+
                "<timestamp>#timestamp</timestamp>"+
                "<numpagina>#numpagina</numpagina>"+
                "<firma>#firma</firma>"+
                "<imporMin>#impMin</imporMin>"+
                "<imporMax>#impMax</imporMax></consulta></Consultas>";

        // Built the same way as in the date-range query, so the window again runs from the first
        // second after midnight of the start day to 23.59.59 of the end day.
        fechaInicio += RedCLSTimeUtil.getAnoTimestamp(getStartDate()) + "-" + RedCLSTimeUtil.getMesTimestamp(getStartDate()) + "-" +
                RedCLSTimeUtil.getDiaTimestamp(getStartDate()) + " 00.00.01";

        fechaFin += RedCLSTimeUtil.getAnoTimestamp(getEndDate()) + "-" + RedCLSTimeUtil.getMesTimestamp(getEndDate()) + "-"
                + RedCLSTimeUtil.getDiaTimestamp(getEndDate()) + " 23.59.59";

        String timestamp = getTimestamp();

        // Signs terminal, both dates, merchant code, timestamp and merchant key in that order; the
        // amount limits are not signed.
        String firma = RedCLSiTPVPCUtils.generacionFirmaHexSHA(new String[]{
                getTerminalData().getTerminal(),
                fechaInicio,
                fechaFin,
                getTerminalData().getFuc(),
                timestamp,
                getTerminalData().getMerchantKey()

        });


        peticion = peticion.replaceAll("#terminal", getTerminalData().getTerminal());
        peticion = peticion.replaceAll("#fechaInicio", fechaInicio);
        peticion = peticion.replaceAll("#fechaFin", fechaFin);
        peticion = peticion.replaceAll("#comercio", getTerminalData().getFuc());
        peticion = peticion.replaceAll("#timestamp", getTimestamp());
        peticion = peticion.replaceAll("#numpagina", "" + getPage());
        peticion = peticion.replaceAll("#firma", firma);
        // Both limits go through roundDoubleTwoDecimals, so with no amounts set they are sent as
        // the formatted form of 0.
        peticion = peticion.replaceAll("#impMin", TpvLibUtils.roundDoubleTwoDecimals(getMinAmount()));
        peticion = peticion.replaceAll("#impMax", TpvLibUtils.roundDoubleTwoDecimals(getMaxAmount()));


        Log.d(TAG ,peticion);
        Log.i(TAG, "generateTPV_PC_AmountsRangeQuery: La petición está preparada para ser enviada.");

        return peticion;
    }


    @Override
    public String toString() {
        // Lists the query fields, but neither the terminal data nor the three totals options.
        return "RedCLSQueryData{" +
                "startDate=" + startDate +
                ", endDate=" + endDate +
                ", page=" + page +
                ", idRts='" + idRts + '\'' +
                ", maxAmount=" + maxAmount +
                ", minAmount=" + minAmount +
                ", operationType='" + operationType + '\'' +
                ", operationResult='" + operationResult + '\'' +
                ", cardData='" + cardData + '\'' +
                ", expirationTime='" + expirationTime + '\'' +
                ", orderNum='" + orderNum + '\'' +
                ", invoice='" + invoice + '\'' +
                ", codResponse='" + codResponse + '\'' +
                ", currency='" + currency + '\'' +
                ", currencyAmount='" + currencyAmount + '\'' +
                ", currencyRate='" + currencyRate + '\'' +
                '}';
    }
}
