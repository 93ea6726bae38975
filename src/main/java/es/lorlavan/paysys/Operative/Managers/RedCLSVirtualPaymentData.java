/*
 * Holds the fields of a virtual payment request and turns them into the DATOSENTRADA XML body,
 * with a merchant signature attached. The setters keep mobile, mail and description non-null, so
 * generateXML can compare them with the empty string and leave empty ones out. The signature is an
 * HMAC keyed with the stored cipher when the transparent-login state is CODIGO_ACTIVADO. Otherwise
 * it is a SHA digest over the same fields extended with licence, device and user data.
 * peticionPaygold in RedCLSVirtualManager checks the terminal and then passes this object to
 * RedCLSRequestSender.send.
 */
package es.lorlavan.paysys.Operative.Managers;

import android.content.Context;
import android.text.TextUtils;

import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSCifradoUtil;
import es.lorlavan.paysys.clientServicesSSM.LoginTransState;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.CifradoUtil;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.LTPreferences;

public class RedCLSVirtualPaymentData extends RedCLSGenericOperativeData{

	private double amount;
    private String order="";
    private String currency="978";
    private String merchantUrl="";
    private String customerMobile="";
    private String customerMail="";
    private String description="";
    
    /**
     * Passes the fixed type 3 to the parent along with the terminal; amount stays 0.0 and the
     * strings stay empty until set.
     */
    public RedCLSVirtualPaymentData(RedCLSTerminalData terminaldata){
        super(terminaldata, 3);
    }
	
    public RedCLSVirtualPaymentData(RedCLSTerminalData terminaldata, double amount,  String order, String currency, String merchantURL, 
    		String customerMobile, String customerMail, String description){
        // Because this delegates first and then goes through the setters, a null mobile, mail or
        // description becomes an empty string here too, while order, currency and URL are stored
        // as given.
        this(terminaldata);
        this.setAmount(amount);
        this.setOrder(order);
        this.setCurrency(currency);
        this.setMerchantUrl(merchantURL);
        this.setCustomerMobile(customerMobile);
        this.setCustomerMail(customerMail);
        this.setDescription(description);
    }
    public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public String getOrder() {
		return order;
	}

	public void setOrder(String order) {
		this.order = order;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getMerchantUrl() {
		return merchantUrl;
	}

	public void setMerchantUrl(String merchantUrl) {
		this.merchantUrl = merchantUrl;
	}

	public String getCustomerMobile() {
		return customerMobile;
	}

	public void setCustomerMobile(String customerMobile) {
		// Null is stored as an empty string, so generateXML can call equals without a null check
		// and the field adds nothing to the signature.
		this.customerMobile = customerMobile == null ? "" : customerMobile;
	}

	public String getCustomerMail() {
		return customerMail;
	}

	public void setCustomerMail(String customerMail) {
		this.customerMail = customerMail == null ? "" : customerMail;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description == null ? "" : description;
	}

	private static String escapeXml(String s) {
		return s == null ? null : TextUtils.htmlEncode(s);
	}
	
	@Override
	protected String generateXML(Context context){
		// amount is the rounded figure in hundredths; Math.round rather than a cast keeps 19.99 as
		// 1999, even though 19.99*100 comes out just below 1999 in double arithmetic.
		String xml, amount;
		String tipoTransaccion = "F";

        // The amount is sent in hundredths, rounded to the nearest cent, e.g. 12.5 becomes "1250";
        // parseResponse divides by 100 on the way back.
        amount = "" + Math.round(getAmount()*100);

		// Without terminal data no XML is built, and the fixed error text at the end is returned
		// instead of a request body.
		if (getTerminalData()!=null) {
            int dc = getTerminalData().getUser().getDc(context);

			// The signed text joins amount, order, merchant code, currency, URL, mobile, mail,
			// transaction type and dc in this fixed order with no separators; description and
			// terminal are sent but not signed, and the raw values are used, not the escaped ones
			// put in the XML. For example, amount 1250, order A1 and dc 7 give text that begins
			// with 1250A1 and ends with F7.
			String firma = amount + getOrder() + getTerminalData().getFuc() + getCurrency() + getMerchantUrl() + getCustomerMobile() + getCustomerMail() + tipoTransaccion + dc;

            // The preferences are looked up with the manager's static context, not with the
            // context argument.
            LTPreferences preferences = LTPreferences.getInstance(RedCLSMerchantConfigurationManager.context);
            try {
                // Any exception from reading the login state or from computing either digest makes
                // the method return the error text instead of XML.
                if (RedCLSMerchantConfigurationManager.getCurrentLoginTransState(context) == LoginTransState.CODIGO_ACTIVADO) {
                    firma = CifradoUtil.firmaDatosHMAC((firma), preferences.getCipher());
                } else {
                    // Outside CODIGO_ACTIVADO, the app licence, device identifier, app bundle,
                    // activation code and the terminal's user signature are appended before
                    // hashing, so each of them takes part in the digest.
                    firma = firma +
                            RedCLSConfigurationLibrary.getAppLicense() +
                            getTerminalData().getUser().getUniqueDispositiveIdentifier(context) +
                            getTerminalData().getUser().getAppBundle(context) +
                            getTerminalData().getUser().getActivationCode(context) +
                            getTerminalData().getUserSignature();
                    firma = RedCLSCifradoUtil.SHA(firma);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return "Null params to generate xml";
            }
            StringBuilder sb = new StringBuilder();
            sb.append("<DATOSENTRADA>");
            sb.append("<DS_MERCHANT_AMOUNT>");
            sb.append(amount);
            sb.append("</DS_MERCHANT_AMOUNT>");
            sb.append("<DS_MERCHANT_ORDER>");
            sb.append(escapeXml(getOrder()));
            sb.append("</DS_MERCHANT_ORDER>");
            sb.append("<DS_MERCHANT_MERCHANTCODE>");
            sb.append(getTerminalData().getFuc());
            sb.append("</DS_MERCHANT_MERCHANTCODE>");
            sb.append("<DS_MERCHANT_CURRENCY>");
            sb.append(getCurrency());
            sb.append("</DS_MERCHANT_CURRENCY>");
            sb.append("<DS_MERCHANT_TRANSACTIONTYPE>");
            sb.append(tipoTransaccion);
            sb.append("</DS_MERCHANT_TRANSACTIONTYPE>");
            sb.append("<DS_MERCHANT_MERCHANTURL>");
            sb.append(escapeXml(getMerchantUrl()));
            sb.append("</DS_MERCHANT_MERCHANTURL>");
            sb.append("<DS_MERCHANT_TERMINAL>");
            sb.append(getTerminalData().getTerminal());
            sb.append("</DS_MERCHANT_TERMINAL>");

            // Empty optional fields are left out entirely, which matches their empty share of the
            // signed text.
            if(!getCustomerMobile().equals("")) {
                sb.append("<DS_MERCHANT_CUSTOMER_MOBILE>");
                sb.append(escapeXml(getCustomerMobile()));
                sb.append("</DS_MERCHANT_CUSTOMER_MOBILE>");
            }

            if(!getCustomerMail().equals("")) {
                sb.append("<DS_MERCHANT_CUSTOMER_MAIL>");
                sb.append(escapeXml(getCustomerMail()));
                sb.append("</DS_MERCHANT_CUSTOMER_MAIL>");
            }

            if(!getDescription().equals("")) {
                sb.append("<DS_MERCHANT_PRODUCTDESCRIPTION>");
                sb.append(escapeXml(getDescription()));
                sb.append("</DS_MERCHANT_PRODUCTDESCRIPTION>");
            }

            // dc is sent in its own element and is also the last part of the signed text.
            sb.append("<dc>");
            sb.append(dc);
            sb.append("</dc>");

            sb.append("<DS_MERCHANT_MERCHANTSIGNATURE>");
            sb.append(firma);
            sb.append("</DS_MERCHANT_MERCHANTSIGNATURE>");

            sb.append("</DATOSENTRADA>");

            xml = sb.toString();
            Log.d("RedCLSGenericOperativeData", xml);

            return xml;
		}

        return "Null params to generate xml";
	}
	
}
