/*
 * Describes a query for a virtual terminal's operations between two dates and turns it into a
 * MonitorMasiva request. buildQueryXml takes the merchant code, terminal and dc from the terminal
 * data and widens the dates to whole days. It signs the inner Version block together with dc. Only
 * then does it wrap everything in a CDATA Messages envelope that also holds dc and the signature.
 */
package es.lorlavan.paysys.Operative.Managers;

import android.content.Context;

import es.lorlavan.paysys.Utils.RedCLSTimeUtil;

import java.util.Date;

public class RedCLSVirtualQueryData extends RedCLSGenericOperativeData {

    //region: Variables estáticas
    private static final String className = RedCLSVirtualQueryData.class.getName();
    //endregion

    //region: Variables de instancia
    private Date startDate = null;
    private Date endDate = null;
    //endregion

    public RedCLSVirtualQueryData(RedCLSTerminalData terminalData){
        // The fixed type 2 goes to the parent; both dates stay null until set.
        super(terminalData, 2);
    }

    public RedCLSVirtualQueryData(RedCLSTerminalData terminalData, Date startDate, Date endDate){
        this(terminalData);
        this.setStartDate(startDate);
        this.setEndDate(endDate);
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

    @Override
    protected String generateXML(Context context) {
        return buildQueryXml(context);
    }

    //region : Build Query
    /**
     * M&eacute;todo para obtener un resumen de todas las operaciones realizadas entre las dos fechas dadas.
     *
     * @return El String con formato xml con la petici&oacute;n.
     */
    private String buildQueryXml(Context context) {
        // XML
        StringBuilder sb = new StringBuilder();

        // Datos necesarios
        String merchantCode = getTerminalData().getFuc();
        String terminal = getTerminalData().getTerminal();
        // dc is turned into text once, so the value that is signed and the value that is sent are
        // the same.
        String dc = getTerminalData().getUser().getDc(context) + "";

        // La fecha de inicio empieza al comienzo del día
        String start = RedCLSTimeUtil.getAnoTimestamp(getStartDate()) + "-"
                + RedCLSTimeUtil.getMesTimestamp(getStartDate()) + "-"
                + RedCLSTimeUtil.getDiaTimestamp(getStartDate()) + "-00.00.00.000000";
        // La fecha fin cubre el día completo
        String end = RedCLSTimeUtil.getAnoTimestamp(getEndDate()) + "-"
                + RedCLSTimeUtil.getMesTimestamp(getEndDate()) + "-"
                + RedCLSTimeUtil.getDiaTimestamp(getEndDate()) + "-"
                + 23 + "." + 59 + "." + 59;

        // The start ends in a fractional seconds part while the end stops at whole seconds, so a
        // query from one date to that same date covers the day from 00.00.00 to 23.59.59.
        sb.append("<Version Ds_Version=\"0.0\">");
        sb.append("<Message>");
        sb.append("<MonitorMasiva>");

        sb.append("<Ds_MerchantCode>");
        sb.append(merchantCode);
        sb.append("</Ds_MerchantCode>");

        sb.append("<Ds_Terminal>");
        sb.append(terminal);
        sb.append("</Ds_Terminal>");

        sb.append("<Ds_Fecha_inicio>");
        sb.append(start);
        sb.append("</Ds_Fecha_inicio>");

        sb.append("<Ds_Fecha_fin>");
        sb.append(end);
        sb.append("</Ds_Fecha_fin>");

        sb.append("</MonitorMasiva>");
        sb.append("</Message>");
        sb.append("</Version>");

        // The signature covers only the Version block followed by dc, so it must be computed
        // before the envelope and the dc and Signature elements are added.
        String message = getSignatureMessage(context, sb.toString() + dc);

        // The CDATA opening and the Messages start tag are inserted at the front only after
        // signing, so the signed block ends up inside the envelope, followed by dc and Signature.
        sb.insert(0, "<![CDATA[<Messages>");
        sb.append("<dc>");
        sb.append(dc);
        sb.append("</dc>");

        sb.append("<Signature>");
        sb.append(message);
        sb.append("</Signature>");

        sb.append("</Messages>]]>");
        return sb.toString();
    }
    //endregion

    @Override
    public String toString() {
        // The text is labelled RedCLSQueryData and lists only the two dates.
        return "RedCLSQueryData{" +
                "startDate=" + startDate +
                ", endDate=" + endDate +
                '}';
    }
}
