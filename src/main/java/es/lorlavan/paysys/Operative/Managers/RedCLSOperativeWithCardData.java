package es.lorlavan.paysys.Operative.Managers;

import java.nio.charset.StandardCharsets;

/**
 * Clase que trasporta la información necesaria para realizar las operaciones.
 */
public class RedCLSOperativeWithCardData {

  // Clase para trasportar información a las operativas con tarjeta
  // Datos de entrada

  /**
   * Importe de la operación.
   */
  private double amount = -1.0;
  /**
   * Factura asociada a la operación.
   */
  private String invoice = null;
  /**
   * Campo para ser informado desde la aplicación cliente.
   */
  private String proprietaryData = "";

  /**
   * Dato adicional de la operación
   */
  private String propietaryExtraData;
  /**
   * Indica si la Operación es recurrente
   */
  private Boolean isRecurrente = false;
  /**
   * Indica si la operación es con cargo diferido
   */
  private String aplazamiento;
  /**
   * Tipo de pago que se desea realizar.
   */
  private int tipoPago = 1;

  /**
   * Constructor para utilizar la clase con importe tipo double
   *
   * @param importe Importe objeto de la operación
   * @param factura Factura asociada a la operación
   */
  public RedCLSOperativeWithCardData(double importe, String factura) {
    // The constructor goes through the setters, so setInvoice's character conversion applies here
    // as well.
    setAmount(importe);
    setInvoice(factura);
  }

  /**
   * Constructor para utilizar la clase con importe tipo String
   *
   * @param importe Importe objeto de la operación
   * @param factura Factura asociada a la operación
   */
  public RedCLSOperativeWithCardData(String importe, String factura) {
    // Double.parseDouble accepts a dot as the decimal separator: "12.50" gives 12.5. "12,50"
    // throws NumberFormatException, and null throws NullPointerException.
    setAmount(Double.parseDouble(importe));
    setInvoice(factura);
  }

  /**
   * Indica si la Operación es con cargo diferido.
   * La asignación será nula si no son necesarios los cargos diferidos.
   *
   * @param theAplazamiento Este campo se usará para el tipo de cargo diferido correspondiente.
   */
  public void setAplazamiento(String theAplazamiento) {
    aplazamiento = theAplazamiento;
  }

  public String getAplazamiento() {
    return aplazamiento;
  }

  /**
   * Importe de la operación.
   *
   * @return importe de la operación.
   */
  public double getAmount() {
    return amount;
  }

  /**
   * Factura asociada a la operación.
   *
   * @return Factura ( Número de pedido, número de factura, ..)
   */
  public String getInvoice() {
    return invoice;
  }

  /**
   * Datos establecidos por la aplicación host.
   *
   * @return Información personalizada enviada con la petición de la operación.
   */
  public String getProprietaryData() {
    return proprietaryData;
  }

  /**
   * Permite establecer el Importe de la operación.
   *
   * @param importe objeto de la operación
   */
  public void setAmount(double importe) {
    this.amount = importe;
  }

  /**
   * Permite establecer el tipo de Pago de la operación.
   *
   * @param theTipoPago Objeto de la operación
   */
  public void setTipoPago(int theTipoPago) {
    // Defaults to 1 when never set.
    tipoPago = theTipoPago;
  }

  /**
   * Permite obtener el tipo de Pago de la operación.
   *
   * @return tipo de Pago
   */
  public int getTipoPago() {
    return tipoPago;
  }

  /**
   * Permite informar un dato propietario que será informado en algún momento del proceso de la operación.
   *
   * @return Información personalizada recibida junto a la confirmación de la operación.
   */
  public String getPropietaryExtraData() {
    return propietaryExtraData;
  }

  /**
   * Dato adicional que se usará como campo extrtaData (si no se pasa se usará null).
   *
   * @param propData Información personalizada
   */
  public void setPropietaryExtraData(String propData) {
    this.propietaryExtraData = propData;
  }

  /**
   * Permite informar la factura de la operación (el primer campo rellenable de información por el host).
   *
   * @param factura Factura asociada a la operación (Número de pedido, número de factura, etc).
   */
  public void setInvoice(String factura) {
    // The text is turned into ISO-8859-1 bytes and then read back as UTF-8. This turns UTF-8 that
    // was wrongly read as Latin-1 back into the right character, for example "Ã±" becomes "ñ".
    // Plain ASCII is unchanged, characters outside Latin-1 become '?' first, and a null factura
    // throws NullPointerException. If those bytes are not valid UTF-8, the text is kept as given.
    String decoded = new String(factura.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    this.invoice = decoded.indexOf('\uFFFD') >= 0 && factura.indexOf('\uFFFD') < 0 ? factura : decoded;
  }

  /**
   * Permite informar un dato propietario que será procesado en algún momento del protocolo de la operación.
   *
   * @param props Información personalizada recibida junto a la confirmación de la operación.
   */
  public void setPropietaryData(String props) {
    this.proprietaryData = props;
  }

  /**
   * Indica si la operación es recurrente y requiere informar la referencia de la primera vez.
   *
   * @return "true" si la operación recurrente; "false" de lo contrario.
   */
  public Boolean getIsRecurrente() {
    return isRecurrente;
  }

  /**
   * Permite indicar si la transacción es recurrente y necesitaría una referencia.
   *
   * @param _isRecurrente La transacción es recurrente y necesita una referencia.
   */
  public void setIsRecurrente(Boolean _isRecurrente) {
    // The field is a boxed Boolean, so null can be stored and is returned as-is by
    // getIsRecurrente.
    this.isRecurrente = _isRecurrente;
  }

}
