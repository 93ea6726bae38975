/*
 * Builds the signed XML body of a DEVOLUCION request from the terminal data and an existing
 * transaction. generateXML fills the placeholders of a fixed template. It also computes a hex SHA
 * signature over the operation name, FUC, terminal, order, RTS id, amount, timestamp and merchant
 * key, in that order.
 */
package es.lorlavan.paysys.Operative.Managers;

import android.content.Context;
import android.support.annotation.NonNull;

import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCUtils;

/**
 * Class representing the data needed to do a refund
 */
public class RedCLSRefundData extends RedCLSGenericOperativeData {

    /**
     * Holds the transaction being refunded. generateXML and toString both read it, so it must be
     * set before either is called.
     */
    private RedCLSTransactionData transactionData = null;

    /**
     * Constructor for RedCLSRefundData
     *
     * @param termData      data describing the terminal
     * @param transactionData data of the transaction
     */
    public RedCLSRefundData(RedCLSTerminalData termData, RedCLSTransactionData transactionData) {
        super(termData, 2);
        setTransactionData(transactionData);
    }

    /**
     * Get the data of the transaction
     *
     * @return transaction data
     */
    public RedCLSTransactionData getTransactionData() {
        return transactionData;
    }

    /**
     * Set the data of the transaction
     *
     * @param transactionData transaction data
     */
    public void setTransactionData(RedCLSTransactionData transactionData) {
        this.transactionData = transactionData;
    }

    /**
     * The invoice is sent in the request but is not part of the signature, so the fallback chosen
     * below never changes the signature.
     */
    @Override
    protected String generateXML(Context context) {
        // Template of the refund request
        String inputRequest =
                "<Operaciones version='6.0'>" +
                "<comunicacionContable tipo='DEVOLUCION'>" +
                "<datosEntrada>" +
                "<comercio>#comercio</comercio>" +
                "<terminal>#terminal</terminal>" +
                "<pedidoBase>#pedido</pedidoBase>" +
                "<importe>#importe</importe>" +
                "<factura>#factura</factura>" +
                "<idRTSOriginal>#idRTSOriginal</idRTSOriginal>" +
                "<timestamp>#timestamp</timestamp>" +
                "<firma>#firma</firma>" +
                "</datosEntrada>" +
                "</comunicacionContable>" +
                "</Operaciones>";

        //Secure hash generation
        String signature = RedCLSiTPVPCUtils.generacionFirmaHexSHA(new String[]{
                "DEVOLUCION",
                getTerminalData().getFuc(),
                getTerminalData().getTerminal(),
                getTransactionData().getOrder(),
                getTransactionData().getIdentifierRTS(),
                getTransactionData().getAmount(),
                getTimestamp(),
                getTerminalData().getMerchantKey()
        });

        //Each element is replaced with the corresponding value
        inputRequest = inputRequest.replaceAll("#comercio", getTerminalData().getFuc());
        // Each value substituted here and in the lines around must be non-null, since
        // String.replaceAll throws on a null replacement. It also must not contain $ or backslash,
        // which replaceAll reads as group references and escapes.
        inputRequest = inputRequest.replaceAll("#terminal", getTerminalData().getTerminal());
        inputRequest = inputRequest.replaceAll("#pedido", getTransactionData().getOrder());
        inputRequest = inputRequest.replaceAll("#importe", getTransactionData().getAmount());

        // When the invoice is null or empty, the timestamp is sent instead. For example, an empty
        // invoice with timestamp T yields <factura>T</factura>.
        String invoice = (getTransactionData().getInvoice() == null ||
                getTransactionData().getInvoice().length() <= 0) ?
                getTimestamp() + "" : getTransactionData().getInvoice();
        inputRequest = inputRequest.replaceAll("#factura", invoice);
        inputRequest = inputRequest.replaceAll("#idRTSOriginal", getTransactionData().getIdentifierRTS());
        inputRequest = inputRequest.replaceAll("#timestamp", getTimestamp());
        inputRequest = inputRequest.replaceAll("#firma", signature);

        return inputRequest;
    }

    @NonNull
    @Override
    public String toString() {
        // Calls toString on transactionData directly, so a null transaction throws
        // NullPointerException.
        return "RedCLSRefundData{" +
                "transactionData=" + transactionData.toString() +
                '}';
    }
}
