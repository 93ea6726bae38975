/*
 * Reads the day's totals from the reply XML: the children of the first "totales" element fill the
 * counts and amounts, and the children of the first "turnoActual" element fill the open-shift
 * figures. Numbers go through Integer.parseInt and Double.parseDouble, so a missing element leaves
 * its field at 0, while a malformed value sends the whole response to status 1008. Any Error
 * element is read last through RedCLSRtsQueryResponse.readError, which sets the status and
 * message.
 */
package es.lorlavan.paysys.Operative.Managers;

import android.os.Parcel;
import android.os.Parcelable;

import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSXmlParser;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Respuesta de la consulta de totales del día: número e importe de las ventas y de las devoluciones y el
 * total neto; con desglose de turnos, también los del turno abierto (turnoActual).
 */
public class RedCLSTotalsQueryResponse extends RedCLSGenericOperativeResponse implements Parcelable {

    public static final Parcelable.Creator<RedCLSTotalsQueryResponse> CREATOR = new Parcelable.Creator<RedCLSTotalsQueryResponse>() {
        public RedCLSTotalsQueryResponse createFromParcel(Parcel in) {
            return new RedCLSTotalsQueryResponse(in);
        }

        public RedCLSTotalsQueryResponse[] newArray(int size) {
            return new RedCLSTotalsQueryResponse[size];
        }
    };

    /**
     * Every figure starts at 0, so 0 can mean a real zero or a tag the reply did not carry.
     */
    private int numOperations = 0;
    private double operationsAmount = 0;
    private int numRefunds = 0;
    private double refundsAmount = 0;
    private double totalAmount = 0;
    //Turno abierto: número, operaciones e importe neto (solo con desglose de turnos)
    private int shift = 0;
    private int shiftOperations = 0;
    private double shiftAmount = 0;

    protected RedCLSTotalsQueryResponse() {
    }

    /**
     * @param response respuesta del servidor sin el sobre SOAP
     */
    protected RedCLSTotalsQueryResponse(String response) {
        super(response);
        parseResponse();
    }

    protected RedCLSTotalsQueryResponse(Parcel in) {
        // Ints and doubles are read in exactly the order writeToParcel writes them after the
        // superclass data; a change on one side must be made on the other.
        super(in);
        numOperations = in.readInt();
        operationsAmount = in.readDouble();
        numRefunds = in.readInt();
        refundsAmount = in.readDouble();
        totalAmount = in.readDouble();
        shift = in.readInt();
        shiftOperations = in.readInt();
        shiftAmount = in.readDouble();
    }

    /**
     * numOperaciones and importeTotal are read in both loops, but each loop only walks the
     * children of its own parent element, so shift values do not overwrite the day totals.
     */
    private void parseResponse() {
        try {
            Element raiz = RedCLSRtsQueryResponse.parseDocument(getResponse());
            NodeList totales = raiz.getElementsByTagName("totales");
            if (totales.getLength() > 0) {
                NodeList campos = totales.item(0).getChildNodes();
                for (int i = 0; i < campos.getLength(); i++) {
                    Node campo = campos.item(i);
                    // Called for every child, including whitespace text nodes whose names match no
                    // case.
                    String valor = RedCLSXmlParser.secureGetNodeValue(campo);
                    if (campo.getNodeName().equalsIgnoreCase("numOperaciones")) {
                        numOperations = Integer.parseInt(valor);
                    } else if (campo.getNodeName().equalsIgnoreCase("importeOperaciones")) {
                        // Example: "12.50" gives 12.5, while "12,50" throws NumberFormatException;
                        // the catch then sets 1008, and fields read before the bad one keep their
                        // parsed values.
                        operationsAmount = Double.parseDouble(valor);
                    } else if (campo.getNodeName().equalsIgnoreCase("numDevoluciones")) {
                        numRefunds = Integer.parseInt(valor);
                    } else if (campo.getNodeName().equalsIgnoreCase("importeDevoluciones")) {
                        refundsAmount = Double.parseDouble(valor);
                    } else if (campo.getNodeName().equalsIgnoreCase("importeTotal")) {
                        totalAmount = Double.parseDouble(valor);
                    }
                }
            }
            NodeList turnos = raiz.getElementsByTagName("turnoActual");
            if (turnos.getLength() > 0) {
                NodeList campos = turnos.item(0).getChildNodes();
                for (int i = 0; i < campos.getLength(); i++) {
                    Node campo = campos.item(i);
                    String valor = RedCLSXmlParser.secureGetNodeValue(campo);
                    if (campo.getNodeName().equalsIgnoreCase("numTurno")) {
                        shift = Integer.parseInt(valor);
                    } else if (campo.getNodeName().equalsIgnoreCase("numOperaciones")) {
                        shiftOperations = Integer.parseInt(valor);
                    } else if (campo.getNodeName().equalsIgnoreCase("importeTotal")) {
                        shiftAmount = Double.parseDouble(valor);
                    }
                }
            }
            // Runs after the totals, so a server Error sets the status even when totals were read.
            RedCLSRtsQueryResponse.readError(raiz, this);
        } catch (Exception e) {
            Log.e(RedCLSTotalsQueryResponse.class.getName(), "Exception in parse response");
            setStatus(1008);
            setMsgKO("Respuesta del servidor no válida");
        }
    }

    public int getNumOperations() {
        return numOperations;
    }

    public double getOperationsAmount() {
        return operationsAmount;
    }

    public int getNumRefunds() {
        return numRefunds;
    }

    public double getRefundsAmount() {
        return refundsAmount;
    }

    /**
     * Taken as the server sends it; it is not computed from operationsAmount minus refundsAmount.
     */
    public double getTotalAmount() {
        return totalAmount;
    }

    /**
     * 0 when the reply has no turnoActual element.
     */
    public int getShift() {
        return shift;
    }

    public int getShiftOperations() {
        return shiftOperations;
    }

    public double getShiftAmount() {
        return shiftAmount;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(numOperations);
        dest.writeDouble(operationsAmount);
        dest.writeInt(numRefunds);
        dest.writeDouble(refundsAmount);
        dest.writeDouble(totalAmount);
        dest.writeInt(shift);
        dest.writeInt(shiftOperations);
        dest.writeDouble(shiftAmount);
    }
}
