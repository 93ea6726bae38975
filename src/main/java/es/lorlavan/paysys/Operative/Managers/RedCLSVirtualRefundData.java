/*
 * Builds the DATOSENTRADA request for a virtual-terminal refund. The constructor stores the
 * amount, order and currency. generateXML, which overrides the base class method, turns the amount
 * into cents, signs a concatenation of the refund fields and writes the same values as XML tags.
 */
package es.lorlavan.paysys.Operative.Managers;

import android.content.Context;
import android.text.TextUtils;

import es.lorlavan.paysys.Utils.Log;

/**
 * Devolución de una operación del TPV virtual; generateXML construye el mensaje DATOSENTRADA con la firma
 * del comercio, como el pago virtual (RedCLSVirtualPaymentData).
 */
public class RedCLSVirtualRefundData extends RedCLSGenericOperativeData {

    /**
     * Tipo de transacción de la devolución.
     */
    private static final String TIPO_DEVOLUCION = "3";

    private double amount;
    /**
     * Every construction passes through the only constructor, so these initial values are always
     * replaced by whatever the caller passes, null included.
     */
    private String order = "";
    private String currency = "978";

    public RedCLSVirtualRefundData(RedCLSTerminalData terminalData, double amount, String order, String currency) {
        super(terminalData, 3);
        this.amount = amount;
        this.order = order;
        this.currency = currency;
    }

    public double getAmount() {
        return amount;
    }

    public String getOrder() {
        return order;
    }

    public String getCurrency() {
        return currency;
    }

    @Override
    protected String generateXML(Context context) {
        // Importe en céntimos, como en el pago virtual
        String importe = "" + Math.round(getAmount() * 100);
        // dc is read once so that the signature and the dc tag carry the same value.
        int dc = getTerminalData().getUser().getDc(context);
        // The signed text joins amount, order, merchant code, currency, transaction type, terminal
        // and dc with no separators, in this fixed order. The order is signed as it stands, while
        // the XML below carries it HTML-encoded.
        String firma = getSignatureMessage(context, importe + getOrder() + getTerminalData().getFuc() + getCurrency()
                + TIPO_DEVOLUCION + getTerminalData().getTerminal() + dc);

        // Only the order is HTML-encoded. The other values go into the XML as they are.
        String xml = "<DATOSENTRADA>" +
                "<DS_MERCHANT_AMOUNT>" + importe + "</DS_MERCHANT_AMOUNT>" +
                "<DS_MERCHANT_ORDER>" + TextUtils.htmlEncode(getOrder()) + "</DS_MERCHANT_ORDER>" +
                "<DS_MERCHANT_MERCHANTCODE>" + getTerminalData().getFuc() + "</DS_MERCHANT_MERCHANTCODE>" +
                "<DS_MERCHANT_CURRENCY>" + getCurrency() + "</DS_MERCHANT_CURRENCY>" +
                "<DS_MERCHANT_TRANSACTIONTYPE>" + TIPO_DEVOLUCION + "</DS_MERCHANT_TRANSACTIONTYPE>" +
                "<DS_MERCHANT_TERMINAL>" + getTerminalData().getTerminal() + "</DS_MERCHANT_TERMINAL>" +
                "<dc>" + dc + "</dc>" +
                "<DS_MERCHANT_MERCHANTSIGNATURE>" + firma + "</DS_MERCHANT_MERCHANTSIGNATURE>" +
                "</DATOSENTRADA>";
        Log.d("RedCLSVirtualRefundData", xml);
        return xml;
    }
}
