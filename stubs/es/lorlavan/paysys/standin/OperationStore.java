/*
 * Stand-in for the payment server's record of operations: every operation the iTPVPC stand-in approves or
 * refuses is kept here per merchant (fuc) and terminal, and queries, refunds, voids, confirmations and the
 * close of a shift read and change these records.
 */
package es.lorlavan.paysys.standin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class OperationStore {

    /** Operation kinds, as the iTPVPC TipoOper codes. */
    public static final String PAGO = "1";
    public static final String PREAUTORIZACION = "2";
    public static final String REEMPLAZO = "3";
    public static final String ANULACION = "6";
    public static final String DEVOLUCION = "7";

    public static final String AUTORIZADA = "Autorizada";
    public static final String DENEGADA = "Denegada";

    /** States: F finished (valid), A voided, D refunded in full, C preauthorization confirmed. */
    public static final String FINALIZADA = "F";
    public static final String ANULADA = "A";
    public static final String DEVUELTA = "D";

    public static class Operacion {
        public String comercio;
        public String terminal;
        public String tipo;
        public BigDecimal importe;
        public String moneda;
        public String pedido;
        public String rts;
        public String factura;
        public String codAut;
        public String resultado;
        public String codigoRespuesta;
        public String estado = FINALIZADA;
        public Date fecha = new Date();
        /** Shift the operation belongs to (closeTurn opens the next one). */
        public int turno;
        /** Amount already refunded (refunds of this operation). */
        public BigDecimal devuelto = BigDecimal.ZERO;
        /** RTS of the operation this one refunds, voids or replaces. */
        public String rtsOriginal;

        public boolean autorizada() {
            return AUTORIZADA.equals(resultado);
        }

        /** Amount still refundable. */
        public BigDecimal pendiente() {
            return importe.subtract(devuelto);
        }
    }

    private static final List<Operacion> OPERACIONES = new ArrayList<>();
    private static final Map<String, Integer> TURNOS = new HashMap<>();
    private static final AtomicLong CONTADOR = new AtomicLong(System.currentTimeMillis() % 100000000L);
    private static final SecureRandom RANDOM = new SecureRandom();

    private OperationStore() {
    }

    /** New RTS identifier (unique in the run). */
    public static String nuevoRts() {
        return String.format("%016d", 1000000000000000L + CONTADOR.incrementAndGet());
    }

    /** New 12-character order number. */
    public static String nuevoPedido() {
        return String.format("%012d", CONTADOR.incrementAndGet());
    }

    /** New 6-digit authorisation code. */
    public static String nuevoCodAut() {
        return String.format("%06d", RANDOM.nextInt(1000000));
    }

    /** Amount of a request ("12.50", "12,50" or "1250" cents when cents is true) as euros with 2 decimals. */
    public static BigDecimal importe(String texto, boolean cents) {
        BigDecimal v = new BigDecimal(texto.trim().replace(',', '.'));
        if (cents) {
            v = v.movePointLeft(2);
        }
        return v.setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Records an operation; pedido/rts/codAut are made when null (codAut only for authorised ones).
     * Returns the record kept.
     */
    public static synchronized Operacion add(String comercio, String terminal, String tipo, BigDecimal importe,
                                             String moneda, String pedido, String rts, String factura,
                                             boolean autorizada, String codAut) {
        Operacion op = new Operacion();
        op.comercio = comercio;
        op.terminal = terminal;
        op.tipo = tipo;
        op.importe = importe.setScale(2, RoundingMode.HALF_UP);
        op.moneda = moneda;
        op.pedido = pedido != null && !pedido.isEmpty() ? pedido : nuevoPedido();
        op.rts = rts != null && !rts.isEmpty() ? rts : nuevoRts();
        op.factura = factura;
        op.resultado = autorizada ? AUTORIZADA : DENEGADA;
        op.codAut = autorizada ? (codAut != null ? codAut : nuevoCodAut()) : null;
        op.codigoRespuesta = autorizada ? "000" : "190";
        op.turno = turno(comercio, terminal);
        OPERACIONES.add(op);
        return op;
    }

    /** Operation by RTS id within a merchant, or null. */
    public static synchronized Operacion findByRts(String comercio, String rts) {
        for (Operacion op : OPERACIONES) {
            if (op.comercio.equals(comercio) && op.rts.equals(rts)) {
                return op;
            }
        }
        return null;
    }

    /** Original (not refund/void) operation by terminal, order and RTS id, or null. */
    public static synchronized Operacion find(String comercio, String terminal, String pedido, String rts) {
        for (Operacion op : OPERACIONES) {
            if (op.comercio.equals(comercio) && op.terminal.equals(terminal) && op.rts.equals(rts)
                    && (pedido == null || pedido.isEmpty() || op.pedido.equals(pedido))) {
                return op;
            }
        }
        return null;
    }

    /** Operations of a merchant (terminal null = all its terminals), newest first. */
    public static synchronized List<Operacion> list(String comercio, String terminal) {
        List<Operacion> res = new ArrayList<>();
        for (int i = OPERACIONES.size() - 1; i >= 0; i--) {
            Operacion op = OPERACIONES.get(i);
            if (op.comercio.equals(comercio) && (terminal == null || op.terminal.equals(terminal))) {
                res.add(op);
            }
        }
        return res;
    }

    /** Every operation kept, oldest first. */
    public static synchronized List<Operacion> listAll() {
        return new ArrayList<>(OPERACIONES);
    }

    /** Current shift of a terminal. */
    public static synchronized int turno(String comercio, String terminal) {
        return TURNOS.getOrDefault(comercio + "-" + terminal, 1);
    }

    /** Closes the current shift of a terminal: later operations belong to the next one. */
    public static synchronized int cerrarTurno(String comercio, String terminal) {
        int siguiente = turno(comercio, terminal) + 1;
        TURNOS.put(comercio + "-" + terminal, siguiente);
        return siguiente;
    }
}
