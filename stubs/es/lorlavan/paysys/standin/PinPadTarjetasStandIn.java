/*
 * Stand-in for the PinPad device during card operations: the PinPad of PinPadStandIn with a card
 * presented by the customer. After a payment start (1000) or a track-read request (1001) it reports
 * the card of the kind the test chose (chip 0100, contactless 0100, stripe 0010, manual entry 0200,
 * private card 0300), enciphering card data unless the card is set to be read in clear; on the 0110
 * that carries the authorisation it answers the card's cryptogram (0101, 9F27 TC when the response
 * code 8A approves, AAC otherwise, and no cryptogram when the customer cancels). The acknowledgements 0020, 0111, 0210 and 0310 get no reply.
 */
package es.lorlavan.paysys.standin;

import es.lorlavan.paysys.PUP.Pup14Parser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PinPadTarjetasStandIn extends PinPadStandIn {

    /** Card number and expiry (YYMM) of the card presented. */
    public volatile String pan = "4548812049400004";
    public volatile String caducidad = "2812";
    public volatile String titular = "PEREZ/JUAN";
    /** False: the card data travels in clear (stripe, manual entry, private card). */
    public volatile boolean cifrada = true;
    /** True: the customer cancels at the PinPad before the card gives its cryptogram. */
    public volatile boolean cancelar;

    /** Amount in cents of the last 1000, and whether the card last read was contactless. */
    public volatile long importeCentimos;
    private volatile boolean lecturaContactless;
    /** Further reading states that the PinPad reports before the card's data. */
    public volatile int estadosPrevios;

    public PinPadTarjetasStandIn(String numeroSerie, int numCajones) {
        super(numeroSerie, numCajones);
    }

    @Override
    protected List<String> responder(String cuerpo) {
        String id = cuerpo.length() >= 4 ? cuerpo.substring(0, 4) : "";
        if (cuerpo.length() < 8 || !cuerpo.substring(4, 8).equals(String.format("%04d", cuerpo.length()))) {
            return new ArrayList<>();
        }
        List<String> r = new ArrayList<>();
        switch (id) {
            case "1000":
                // amount in cents (10 digits); one that is not a number is refused as 0 is
                importeCentimos = cuerpo.substring(8, 18).matches("\\d+") ? Long.parseLong(cuerpo.substring(8, 18)) : 0;
                r.add(estadoLectura(importeCentimos > 0 ? "0" : "2"));
                for (int i = 0; i < estadosPrevios && importeCentimos > 0; i++) {
                    r.add(estadoLectura("0"));
                }
                if (importeCentimos > 0) {
                    r.add(lecturaTarjeta());
                }
                return r;
            case "1001":
                // track read: capture mode (4), and from PUP 16 on the amount in cents (10)
                r.add(estadoLectura("0"));
                r.add(tarjetaPrivada());
                return r;
            case "0110":
                // the card answers with its cryptogram unless it was read contactless
                if (!lecturaContactless) {
                    r.add(criptograma(cuerpo));
                }
                return r;
            case "0020":
            case "0111":
            case "0112":
            case "0210":
            case "0310":
                return r;
            default:
                return super.responder(cuerpo);
        }
    }

    private static String estadoLectura(String estado) {
        Map<String, String> v = new LinkedHashMap<>();
        v.put("estadolectura", estado);
        return cuerpo("1011", Pup14Parser.CAMPOS_1010, v);
    }

    private String lecturaTarjeta() {
        lecturaContactless = tarjeta == Tarjeta.CONTACTLESS;
        Map<String, String> v = new LinkedHashMap<>();
        switch (tarjeta) {
            case BANDA:
                v.put("contactless", "0");
                v.put("cifrado", cifrada ? "1" : "0");
                v.put("pista1", dato(pista1()));
                v.put("pista2", dato(pista2()));
                return cuerpo("0010", Pup14Parser.CAMPOS_0010, v);
            case MANUAL:
                // card number left-aligned in its 19 positions
                String numero = pan + " ".repeat(19 - pan.length());
                String campos = (cifrada ? "1" : "0") + dato(numero) + caducidad + "@000";
                return "0200" + String.format("%04d", campos.length() + 8) + campos;
            default:
                v.put("contactless", lecturaContactless ? "1" : "0");
                v.put("bin", pan.substring(0, 6));
                v.put("codigoservicio", "201");
                v.put("cifrado", "1");
                v.put("idclave", "1");
                v.put("peta", "9F0206" + String.format("%012d", importeCentimos) + "5A08" + pan);
                v.put("estado", "0000");
                v.put("codigosaccion", "0".repeat(30));
                return cuerpo("0100", Pup14Parser.CAMPOS_0100, v);
        }
    }

    private String tarjetaPrivada() {
        Map<String, String> v = new LinkedHashMap<>();
        v.put("tipotarjeta", "2");
        v.put("cifrado", cifrada ? "1" : "0");
        // track 1 travels in hex here; lpista1 and lpista2 have 3 digits
        v.put("pista1", TpvpcStandIn.toHex(dato(pista1())));
        v.put("pista2", dato(pista2()));
        return cuerpo("0300", Pup14Parser.CAMPOS_0300, v);
    }

    /** 0101: the card's cryptogram for the response code (8A) the 0110 carries. */
    private String criptograma(String cuerpo0110) {
        int pos = cuerpo0110.toUpperCase().indexOf("8A02", 12);
        String arc = pos < 0 ? "" : TpvpcStandIn.hexToString(cuerpo0110.substring(pos + 4, pos + 8));
        boolean aprobada = arc.equals("00") || arc.equals("Y1") || arc.equals("Y3");
        Map<String, String> v = new LinkedHashMap<>();
        v.put("contactless", "0");
        v.put("bin", pan.substring(0, 6));
        v.put("codigoservicio", "201");
        v.put("cifradopistas", "1");
        v.put("idclave", "1");
        v.put("respa", cancelar ? "" : "9F2701" + (aprobada ? "40" : "00") + "8A02" + TpvpcStandIn.toHex(arc));
        v.put("estado", cancelar ? "0002" : "0000");
        v.put("codigosaccion", "0".repeat(30));
        v.put("numerocifrado", "000001");
        return cuerpo("0101", CAMPOS_0101, v);
    }

    /** 0101 as the library reads it (PupResponseParser.parseResponseMessage). */
    private static final String[] CAMPOS_0101 = {"contactless:1", "lbin:2", "bin:*", "codigoservicio:3",
            "cifradopistas:1", "idclave:1", "lrespa:4", "respa:*", "estado:4", "codigosaccion:30", "numerocifrado:6"};

    private String dato(String texto) {
        return cifrada ? TpvpcStandIn.cifrar(texto) : texto;
    }

    private String pista1() {
        return "%B" + pan + "^" + titular + "^" + caducidad + "2010000000000000?";
    }

    private String pista2() {
        return ";" + pan + "=" + caducidad + "2010000000000?";
    }

    /** Example run: a WiFi PinPad on the given port (default any free one) with the card kind given (default CHIP). */
    public static void main(String[] args) throws Exception {
        PinPadTarjetasStandIn p = new PinPadTarjetasStandIn("0000000001", 1);
        if (args.length > 1) {
            p.setTarjeta(Tarjeta.valueOf(args[1]));
        }
        int puerto = p.escucharTcp(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("PinPad stand-in (card " + p.tarjeta + ") on 127.0.0.1:" + puerto);
        Thread.currentThread().join();
    }
}
