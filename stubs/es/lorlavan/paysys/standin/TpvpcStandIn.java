/*
 * Stand-in for the iTPVPC SOAP services (PinPad operations, payments, queries, refunds, tickets, close turn, offline upload, virtual POS), served by StandInServer.
 */
package es.lorlavan.paysys.standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class TpvpcStandIn {

    static void register(StandInServer server) {
        // Issue 7: queries, refunds, voids, preauthorizations, tickets, close turn, virtual POS
        server.handle("/TPV_PC/services/SerClsWSConsulta", TpvpcStandIn::trataPeticionConsulta);
        server.handle("/TPV_PC/services/SerClsWSGestionBoletas", TpvpcStandIn::trataPeticionBoletas);
        server.handle("/TPV_PC/services/SerClsWSPeticionSOAP", TpvpcStandIn::peticionSoap);
        server.handle("/TPV_PC/services/rest/tpvpc/v1/closeTurn", TpvpcStandIn::closeTurn);
        server.handle("/TPV_PC/services/rest/tpvVirtual/v1", TpvpcStandIn::tpvVirtual);
    }

    // ---------------------------------------------------------------------------------------------
    // Shared SOAP helpers

    /** Text of the first <tag>…</tag> (attributes allowed), or null. */
    static String campo(String xml, String tag) {
        Matcher m = Pattern.compile("<" + tag + "(\\s[^>]*)?>(.*?)</" + tag + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(2) : null;
    }

    static String campo(String xml, String tag, String porDefecto) {
        String v = campo(xml, tag);
        return v == null ? porDefecto : v.trim();
    }

    /** Content of the CDATA section of a request (the request document itself). */
    static String cdata(String body) {
        int ini = body.indexOf("<![CDATA[");
        int fin = body.lastIndexOf("]]>");
        return ini >= 0 && fin > ini ? body.substring(ini + 9, fin) : body;
    }

    static String escapar(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** SOAP reply: the inner document, entity-escaped, inside {op}Response/{op}Return. */
    static void soap(HttpExchange exchange, String op, String interior) throws IOException {
        StandInServer.reply(exchange, 200, "text/xml",
                "<?xml version=\"1.0\" encoding=\"utf-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                        + "<soapenv:Body><ns:" + op + "Response xmlns:ns=\"http://webservices.tpvpc.sermepa.es\"><" + op + "Return>"
                        + escapar(interior) + "</" + op + "Return></ns:" + op + "Response></soapenv:Body></soapenv:Envelope>");
    }

    static String operacionSoap(HttpExchange exchange, String body) {
        String op = exchange.getRequestHeaders().getFirst("SOAPAction");
        if (op == null) {
            Matcher m = Pattern.compile("<web:(\\w+)>").matcher(body);
            op = m.find() ? m.group(1) : "";
        }
        return op.replace("\"", "");
    }

    // ---------------------------------------------------------------------------------------------
    // Issue 7: queries, accounting communications, voids, tickets, close turn, virtual POS

    static final int TAM_PAGINA = 10;
    /** Unknown operation (the library maps it to 1057). */
    static final String NO_ENCONTRADA = "TPV-PC0123";
    /** Operation that can no longer be voided, refunded or confirmed. */
    static final String NO_PERMITIDA = "TPV-PC0125";
    /** Missing or malformed field. */
    static final String DATOS_ERRONEOS = "TPV-PC0001";
    /** Amount over what the operation allows (the library maps it to 328). */
    static final String IMPORTE_EXCEDIDO = "SIS0057";

    static String error(String raiz, String codigo, String mensaje) {
        return "<" + raiz + "><Error><codigo>" + codigo + "</codigo><mensaje>" + mensaje + "</mensaje></Error></" + raiz + ">";
    }

    static String dia(java.util.Date fecha) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(fecha);
    }

    static String operacionXml(OperationStore.Operacion op) {
        return "<operacion><tipoOperacion>" + op.tipo + "</tipoOperacion><importe>" + op.importe.toPlainString()
                + "</importe><moneda>" + op.moneda + "</moneda><comercio>" + op.comercio + "</comercio><terminal>"
                + op.terminal + "</terminal><pedido>" + op.pedido + "</pedido><identificadorRTS>" + op.rts
                + "</identificadorRTS><factura>" + (op.factura == null ? "" : op.factura) + "</factura><fechaOperacion>"
                + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(op.fecha) + "</fechaOperacion><estado>"
                + op.estado + "</estado><resultado>" + op.resultado + "</resultado><codigoRespuesta>" + op.codigoRespuesta
                + "</codigoRespuesta><codigoAutorizacion>" + (op.codAut == null ? "" : op.codAut)
                + "</codigoAutorizacion></operacion>";
    }

    /** SerClsWSConsulta: totals, date, amount-range and RTS queries. */
    static void trataPeticionConsulta(HttpExchange exchange) throws IOException {
        String peticion = cdata(StandInServer.body(exchange));
        String comercio = campo(peticion, "comercio", "");
        String respuesta;
        if (comercio.isEmpty() || campo(peticion, "firma", "").isEmpty()) {
            respuesta = error("Consultas", DATOS_ERRONEOS, "Faltan datos obligatorios");
        } else if (peticion.contains("<consultaTotales>")) {
            respuesta = consultaTotales(peticion, comercio);
        } else if (peticion.contains("<identificadorRTS>")) {
            OperationStore.Operacion op = OperationStore.findByRts(comercio, campo(peticion, "identificadorRTS", ""));
            respuesta = op == null ? error("Consultas", NO_ENCONTRADA, "Operación no encontrada")
                    : "<Consultas><resultadoConsulta>" + operacionXml(op) + "</resultadoConsulta></Consultas>";
        } else {
            respuesta = consultaOperaciones(peticion, comercio);
        }
        soap(exchange, "trataPeticionConsulta", respuesta);
    }

    private static boolean cuenta(OperationStore.Operacion op, String tipo) {
        return op.tipo.equals(tipo) && op.autorizada() && !OperationStore.ANULADA.equals(op.estado);
    }

    private static String consultaTotales(String peticion, String comercio) {
        String terminal = campo(peticion, "terminal");
        String fecha = campo(peticion, "fecha", "");
        int ventas = 0;
        int devoluciones = 0;
        BigDecimal importeVentas = BigDecimal.ZERO;
        BigDecimal importeDevoluciones = BigDecimal.ZERO;
        int ventasTurno = 0;
        BigDecimal netoTurno = BigDecimal.ZERO;
        int turno = terminal == null ? 0 : OperationStore.turno(comercio, terminal);
        for (OperationStore.Operacion op : OperationStore.list(comercio, terminal)) {
            boolean delTurno = op.turno == turno && terminal != null;
            if (cuenta(op, OperationStore.PAGO)) {
                if (dia(op.fecha).equals(fecha)) {
                    ventas++;
                    importeVentas = importeVentas.add(op.importe);
                }
                if (delTurno) {
                    ventasTurno++;
                    netoTurno = netoTurno.add(op.importe);
                }
            } else if (cuenta(op, OperationStore.DEVOLUCION)) {
                if (dia(op.fecha).equals(fecha)) {
                    devoluciones++;
                    importeDevoluciones = importeDevoluciones.add(op.importe);
                }
                if (delTurno) {
                    netoTurno = netoTurno.subtract(op.importe);
                }
            }
        }
        String res = "<Consultas><resultadoTotales><comercio>" + comercio + "</comercio>"
                + (terminal == null ? "" : "<terminal>" + terminal + "</terminal>") + "<fecha>" + fecha + "</fecha>"
                + "<totales><numOperaciones>" + ventas + "</numOperaciones><importeOperaciones>" + importeVentas.toPlainString()
                + "</importeOperaciones><numDevoluciones>" + devoluciones + "</numDevoluciones><importeDevoluciones>"
                + importeDevoluciones.toPlainString() + "</importeDevoluciones><importeTotal>"
                + importeVentas.subtract(importeDevoluciones).toPlainString() + "</importeTotal></totales>";
        if ("S".equals(campo(peticion, "desgloseTurnos")) && terminal != null) {
            res += "<turnoActual><numTurno>" + turno + "</numTurno><numOperaciones>" + ventasTurno
                    + "</numOperaciones><importeTotal>" + netoTurno.toPlainString() + "</importeTotal></turnoActual>";
        }
        return res + "</resultadoTotales></Consultas>";
    }

    /** Date query (2.4, with filters) and amount-range query (2.2, imporMin/imporMax); newest first, paged. */
    private static String consultaOperaciones(String peticion, String comercio) {
        String ini = campo(peticion, "fechaInicio", "");
        String fin = campo(peticion, "fechaFin", "");
        if (ini.length() < 10 || fin.length() < 10) {
            return error("Consultas", DATOS_ERRONEOS, "Fechas no validas");
        }
        ini = ini.substring(0, 10);
        fin = fin.substring(0, 10);
        BigDecimal min = null;
        BigDecimal max = null;
        try {
            if (campo(peticion, "imporMin") != null) {
                min = OperationStore.importe(campo(peticion, "imporMin"), false);
                max = OperationStore.importe(campo(peticion, "imporMax"), false);
            }
        } catch (RuntimeException e) {
            return error("Consultas", DATOS_ERRONEOS, "Importes no validos");
        }
        String[][] filtros = {{"resultado", null}, {"tipoOperacion", null}, {"numpedido", null}, {"factura", null},
                {"codigoRespuesta", null}};
        for (String[] f : filtros) {
            f[1] = campo(peticion, f[0], "");
        }
        List<OperationStore.Operacion> encontradas = new ArrayList<>();
        for (OperationStore.Operacion op : OperationStore.list(comercio, campo(peticion, "terminal"))) {
            String d = dia(op.fecha);
            if (d.compareTo(ini) < 0 || d.compareTo(fin) > 0) {
                continue;
            }
            if (min != null && (op.importe.compareTo(min) < 0 || op.importe.compareTo(max) > 0)) {
                continue;
            }
            String[] valores = {op.resultado, op.tipo, op.pedido, op.factura, op.codigoRespuesta};
            boolean vale = true;
            for (int i = 0; i < filtros.length; i++) {
                vale &= filtros[i][1].isEmpty() || filtros[i][1].equalsIgnoreCase(valores[i]);
            }
            if (vale) {
                encontradas.add(op);
            }
        }
        int pagina = 1;
        try {
            pagina = Math.max(1, Integer.parseInt(campo(peticion, "numpagina", "1")));
        } catch (NumberFormatException e) {
            return error("Consultas", DATOS_ERRONEOS, "Pagina no valida");
        }
        StringBuilder res = new StringBuilder("<Consultas><resultadoConsulta>");
        for (int i = (pagina - 1) * TAM_PAGINA; i < Math.min(encontradas.size(), pagina * TAM_PAGINA); i++) {
            res.append(operacionXml(encontradas.get(i)));
        }
        return res.append("</resultadoConsulta></Consultas>").toString();
    }

    /** SerClsWSGestionBoletas: the receipt of an operation by RTS id. */
    static void trataPeticionBoletas(HttpExchange exchange) throws IOException {
        String peticion = cdata(StandInServer.body(exchange));
        String comercio = campo(peticion, "comercio", "");
        OperationStore.Operacion op = OperationStore.findByRts(comercio, campo(peticion, "identificadorRTS", ""));
        String respuesta;
        if (op == null || !op.terminal.equals(campo(peticion, "terminal", ""))) {
            respuesta = error("Consultas", NO_ENCONTRADA, "Operación no encontrada");
        } else {
            String moneda = "978".equals(op.moneda) ? "EUR" : op.moneda;
            respuesta = "<Consultas><resultadoConsulta>" + operacionXml(op) + "</resultadoConsulta>"
                    + "<resultadoOperacion><Literales><autenticadoPorPin>N</autenticadoPorPin>"
                    + "<LinComercio>COMERCIO " + op.comercio + " TERMINAL " + op.terminal + "</LinComercio>"
                    + "<LinImporte>IMPORTE " + op.importe.toPlainString() + " " + moneda + "</LinImporte>"
                    + "<LinResultado>OPERACION " + op.resultado.toUpperCase(Locale.ROOT)
                    + (op.codAut == null ? "" : " AUT " + op.codAut) + "</LinResultado>"
                    + "</Literales></resultadoOperacion></Consultas>";
        }
        soap(exchange, "trataPeticionBoletas", respuesta);
    }

    /** SerClsWSPeticionSOAP: accounting communications (refund, confirmation) and payment requests. */
    static void peticionSoap(HttpExchange exchange) throws IOException {
        String body = StandInServer.body(exchange);
        String op = operacionSoap(exchange, body);
        String peticion = cdata(body);
        if (op.equals("trataComunicacionContable")) {
            soap(exchange, op, trataComunicacionContable(peticion));
        } else if (op.equals("trataPeticionPago")) {
            String tipoPago = campo(peticion, "tipoPago", "");
            if (tipoPago.equals("ANULACION")) {
                soap(exchange, op, anulacion(peticion));
            } else if (tipoPago.equals("PREAUT_REEMPLAZO")) {
                soap(exchange, op, reemplazoPreautorizacion(peticion));
            } else {
                soap(exchange, op, pagoPorReferencia(peticion));
            }
        } else {
            StandInServer.reply(exchange, 500, "text/plain", "Operacion SOAP desconocida: " + op);
        }
    }

    private static String respuestaOperacion(String raiz, OperationStore.Operacion op, String mensaje) {
        return "<" + raiz + "><resultado>" + op.resultado + "</resultado><mensaje>" + mensaje + "</mensaje>"
                + operacionXml(op) + "</" + raiz + ">";
    }

    /** comunicacionContable DEVOLUCION (refund of a sale) or CONFIRMACION (preauthorization becomes a sale). */
    static String trataComunicacionContable(String peticion) {
        Matcher m = Pattern.compile("comunicacionContable tipo=['\"](\\w+)['\"]").matcher(peticion);
        String tipo = m.find() ? m.group(1) : "";
        String comercio = campo(peticion, "comercio", "");
        String terminal = campo(peticion, "terminal", "");
        BigDecimal importe;
        try {
            importe = OperationStore.importe(campo(peticion, "importe", ""), false);
        } catch (RuntimeException e) {
            return error("Operaciones", DATOS_ERRONEOS, "Importe no valido");
        }
        if (campo(peticion, "firma", "").isEmpty() || importe.signum() <= 0) {
            return error("Operaciones", DATOS_ERRONEOS, "Datos no validos");
        }
        synchronized (OperationStore.class) {
            OperationStore.Operacion orig = OperationStore.find(comercio, terminal, campo(peticion, "pedidoBase", ""),
                    campo(peticion, "idRTSOriginal", ""));
            if (orig == null) {
                return error("Operaciones", NO_ENCONTRADA, "Operación no encontrada");
            }
            if (tipo.equals("DEVOLUCION")) {
                if (!orig.tipo.equals(OperationStore.PAGO) || !orig.autorizada()
                        || !OperationStore.FINALIZADA.equals(orig.estado)) {
                    return error("Operaciones", NO_PERMITIDA, "La operación no admite devolución");
                }
                if (importe.compareTo(orig.pendiente()) > 0) {
                    return error("Operaciones", IMPORTE_EXCEDIDO, "El importe a devolver supera el permitido");
                }
                orig.devuelto = orig.devuelto.add(importe);
                if (orig.pendiente().signum() == 0) {
                    orig.estado = OperationStore.DEVUELTA;
                }
                OperationStore.Operacion dev = OperationStore.add(comercio, terminal, OperationStore.DEVOLUCION, importe,
                        orig.moneda, orig.pedido, null, campo(peticion, "factura", ""), true, null);
                dev.rtsOriginal = orig.rts;
                return "<Operaciones version='6.0'><comunicacionContable tipo='DEVOLUCION'><resultado>" + dev.resultado
                        + "</resultado>" + operacionXml(dev) + "</comunicacionContable></Operaciones>";
            } else if (tipo.equals("CONFIRMACION")) {
                if (!orig.tipo.equals(OperationStore.PREAUTORIZACION) || !orig.autorizada()
                        || !OperationStore.FINALIZADA.equals(orig.estado)) {
                    return error("Operaciones", NO_PERMITIDA, "La operación no es una preautorización pendiente");
                }
                if (importe.compareTo(orig.importe) > 0) {
                    return error("Operaciones", IMPORTE_EXCEDIDO, "El importe supera el preautorizado");
                }
                orig.tipo = OperationStore.PAGO;
                orig.importe = importe;
                return "<Operaciones version='6.0'><comunicacionContable tipo='CONFIRMACION'><resultado>" + orig.resultado
                        + "</resultado>" + operacionXml(orig) + "</comunicacionContable></Operaciones>";
            }
            return error("Operaciones", DATOS_ERRONEOS, "Tipo de comunicación no valido: " + tipo);
        }
    }

    /** ANULACION: by order + RTS (msgAnulacion) or by the ECI reference / owner data (msgAnulacionECI). */
    static String anulacion(String peticion) {
        String comercio = campo(peticion, "comercio", "");
        String terminal = campo(peticion, "terminal", "");
        if (campo(peticion, "firma", "").isEmpty()) {
            return error("Operaciones", DATOS_ERRONEOS, "Datos no validos");
        }
        synchronized (OperationStore.class) {
            OperationStore.Operacion orig = null;
            if (campo(peticion, "idRTSOriginal") != null) {
                orig = OperationStore.find(comercio, terminal, campo(peticion, "pedidoBase", ""),
                        campo(peticion, "idRTSOriginal", ""));
            } else {
                String referencia = campo(peticion, "referenciaAnulacionECI", "");
                for (OperationStore.Operacion op : OperationStore.list(comercio, terminal)) {
                    if (referencia.isEmpty() ? op.rts.equals(campo(peticion, "datosPropietarios", ""))
                            : op.pedido.equals(referencia)) {
                        orig = op;
                    }
                }
            }
            if (orig == null) {
                return error("Operaciones", NO_ENCONTRADA, "Operación no encontrada");
            }
            if (!orig.autorizada() || !OperationStore.FINALIZADA.equals(orig.estado)
                    || orig.devuelto.signum() != 0 || !(orig.tipo.equals(OperationStore.PAGO)
                    || orig.tipo.equals(OperationStore.PREAUTORIZACION))) {
                return error("Operaciones", NO_PERMITIDA, "La operación no se puede anular");
            }
            orig.estado = OperationStore.ANULADA;
            OperationStore.Operacion anu = OperationStore.add(comercio, terminal, OperationStore.ANULACION, orig.importe,
                    orig.moneda, orig.pedido, null, orig.factura, true, null);
            anu.rtsOriginal = orig.rts;
            return respuestaOperacion("Operaciones", anu, "Operación " + orig.rts + " anulada");
        }
    }

    /** PREAUT_REEMPLAZO: a new preauthorization for a lower amount replaces the original. */
    static String reemplazoPreautorizacion(String peticion) {
        String comercio = campo(peticion, "comercio", "");
        String terminal = campo(peticion, "terminal", "");
        BigDecimal importe;
        try {
            importe = OperationStore.importe(campo(peticion, "importe", ""), false);
        } catch (RuntimeException e) {
            return error("Operaciones", DATOS_ERRONEOS, "Importe no valido");
        }
        synchronized (OperationStore.class) {
            OperationStore.Operacion orig = OperationStore.find(comercio, terminal, campo(peticion, "pedidoBase", ""),
                    campo(peticion, "idRTSOriginal", ""));
            if (orig == null) {
                return error("Operaciones", NO_ENCONTRADA, "Operación no encontrada");
            }
            if (!orig.tipo.equals(OperationStore.PREAUTORIZACION) || !orig.autorizada()
                    || !OperationStore.FINALIZADA.equals(orig.estado)) {
                return error("Operaciones", NO_PERMITIDA, "La operación no es una preautorización pendiente");
            }
            if (importe.signum() <= 0 || importe.compareTo(orig.importe) >= 0) {
                return error("Operaciones", IMPORTE_EXCEDIDO, "El importe debe ser menor que el preautorizado");
            }
            orig.estado = OperationStore.ANULADA;
            OperationStore.Operacion nueva = OperationStore.add(comercio, terminal, OperationStore.PREAUTORIZACION, importe,
                    campo(peticion, "moneda", orig.moneda), orig.pedido, null, campo(peticion, "factura", ""), true, null);
            nueva.rtsOriginal = orig.rts;
            return respuestaOperacion("Operaciones", nueva, "Preautorización reemplazada");
        }
    }

    /** PAGO by token (pagoConReferencia): approves the amount sent. */
    static String pagoPorReferencia(String peticion) {
        String token = campo(peticion, "token", "");
        BigDecimal importe;
        try {
            importe = OperationStore.importe(campo(peticion, "importe", ""), false);
        } catch (RuntimeException e) {
            return error("Operaciones", DATOS_ERRONEOS, "Importe no valido");
        }
        if (token.isEmpty() || importe.signum() <= 0 || campo(peticion, "firma", "").isEmpty()) {
            return error("Operaciones", DATOS_ERRONEOS, "Datos no validos");
        }
        OperationStore.Operacion op = OperationStore.add(campo(peticion, "comercio", ""), campo(peticion, "terminal", ""),
                OperationStore.PAGO, importe, campo(peticion, "moneda", "978"), null, null, null, true, null);
        return respuestaOperacion("Operaciones", op, "Operación autorizada");
    }

    /** REST closeTurn: closes the terminal's shift; later operations count in the next one. */
    static void closeTurn(HttpExchange exchange) throws IOException {
        String json = StandInServer.body(exchange);
        String[] valores = new String[4];
        String[] nombres = {"comercio", "terminal", "timestamp", "firma"};
        for (int i = 0; i < nombres.length; i++) {
            Matcher m = Pattern.compile("\"" + nombres[i] + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
            valores[i] = m.find() ? m.group(1) : "";
        }
        String codigo = "TPVPC200";
        if (valores[0].isEmpty() || valores[1].isEmpty() || valores[2].length() != 15 || valores[3].isEmpty()) {
            codigo = "TPVPC202";
        } else {
            OperationStore.cerrarTurno(valores[0], valores[1]);
        }
        StandInServer.reply(exchange, 200, "application/json", "{\"responseCode\":\"" + codigo + "\"}");
    }

    // ---------------------------------------------------------------------------------------------
    // Issue 7: virtual POS (form field datoEntrada, XML reply). Operations keep the virtual transaction
    // type: F payment link (Paygold), 3 refund.

    static final String VIRTUAL_PAGO = "F";
    static final String VIRTUAL_DEVOLUCION = "3";
    static final String PENDIENTE = "Pendiente";

    static void tpvVirtual(HttpExchange exchange) throws IOException {
        String ruta = exchange.getRequestURI().getPath();
        if (ruta.contains("/enlace/")) {
            pagoEnlace(exchange, ruta.substring(ruta.lastIndexOf('/') + 1));
            return;
        }
        String peticion = cdata(StandInServer.form(StandInServer.body(exchange)).getOrDefault("datoEntrada", ""));
        String respuesta;
        if (ruta.endsWith("/paygold")) {
            respuesta = paygold(exchange, peticion);
        } else if (ruta.endsWith("/consultaOperaciones")) {
            respuesta = consultaVirtual(peticion);
        } else if (ruta.endsWith("/devolucion")) {
            respuesta = devolucionVirtual(peticion);
        } else {
            StandInServer.reply(exchange, 404, "text/plain", "No encontrado");
            return;
        }
        StandInServer.reply(exchange, 200, "text/xml", respuesta);
    }

    private static String errorVirtual(String codigo, String descripcion) {
        return "<RETORNOXML><CODIGO>" + codigo + "</CODIGO><DESCRIPCION>" + descripcion + "</DESCRIPCION></RETORNOXML>";
    }

    private static String dsResponse(OperationStore.Operacion op) {
        if (PENDIENTE.equals(op.resultado)) {
            return "9998";
        }
        if (!op.autorizada()) {
            return "0190";
        }
        return op.tipo.equals(VIRTUAL_DEVOLUCION) ? "0900" : "0000";
    }

    private static String operacionVirtual(OperationStore.Operacion op, String url) {
        return "<OPERACION><Ds_Amount>" + op.importe.movePointRight(2).intValue() + "</Ds_Amount><Ds_Currency>" + op.moneda
                + "</Ds_Currency><Ds_Order>" + op.pedido + "</Ds_Order><Ds_MerchantCode>" + op.comercio
                + "</Ds_MerchantCode><Ds_Terminal>" + op.terminal + "</Ds_Terminal><Ds_Response>" + dsResponse(op)
                + "</Ds_Response><Ds_AuthorisationCode>" + (op.codAut == null ? "" : op.codAut)
                + "</Ds_AuthorisationCode><Ds_TransactionType>" + op.tipo + "</Ds_TransactionType>"
                + (url == null ? "" : "<Ds_UrlPago2Fases>" + url + "</Ds_UrlPago2Fases>") + "</OPERACION>";
    }

    /** Paygold: keeps a pending payment for the amount sent and answers the link the customer pays through. */
    static String paygold(HttpExchange exchange, String peticion) {
        String comercio = campo(peticion, "DS_MERCHANT_MERCHANTCODE", "");
        String terminal = campo(peticion, "DS_MERCHANT_TERMINAL", "");
        String pedido = campo(peticion, "DS_MERCHANT_ORDER", "");
        BigDecimal importe;
        try {
            importe = OperationStore.importe(campo(peticion, "DS_MERCHANT_AMOUNT", ""), true);
        } catch (RuntimeException e) {
            return errorVirtual("SIS0018", "Importe no valido");
        }
        if (comercio.isEmpty() || terminal.isEmpty() || pedido.length() < 4 || pedido.length() > 12
                || importe.signum() <= 0 || campo(peticion, "DS_MERCHANT_MERCHANTSIGNATURE", "").isEmpty()
                || !VIRTUAL_PAGO.equals(campo(peticion, "DS_MERCHANT_TRANSACTIONTYPE", ""))) {
            return errorVirtual("SIS0018", "Datos no validos");
        }
        OperationStore.Operacion op;
        synchronized (OperationStore.class) {
            for (OperationStore.Operacion o : OperationStore.list(comercio, terminal)) {
                if (o.pedido.equals(pedido)) {
                    return errorVirtual("SIS0051", "Pedido repetido");
                }
            }
            op = OperationStore.add(comercio, terminal, VIRTUAL_PAGO, importe, campo(peticion, "DS_MERCHANT_CURRENCY", "978"),
                    pedido, null, null, false, null);
            op.resultado = PENDIENTE;
            op.codigoRespuesta = "9998";
        }
        String url = "https://" + exchange.getRequestHeaders().getFirst("Host")
                + "/TPV_PC/services/rest/tpvVirtual/v1/enlace/" + op.rts;
        return "<RETORNOXML><CODIGO>0</CODIGO><codeNew>0</codeNew><RECIBIDO>" + peticion.trim() + "</RECIBIDO>"
                + operacionVirtual(op, url) + "</RETORNOXML>";
    }

    /** The customer opens the Paygold link: the pending payment is authorised. */
    static void pagoEnlace(HttpExchange exchange, String rts) throws IOException {
        synchronized (OperationStore.class) {
            for (OperationStore.Operacion op : OperationStore.listAll()) {
                if (op.rts.equals(rts) && PENDIENTE.equals(op.resultado)) {
                    op.resultado = OperationStore.AUTORIZADA;
                    op.codAut = OperationStore.nuevoCodAut();
                    op.codigoRespuesta = "0000";
                    StandInServer.reply(exchange, 200, "text/plain", "Pago realizado " + op.codAut);
                    return;
                }
            }
        }
        StandInServer.reply(exchange, 404, "text/plain", "Enlace no valido o ya pagado");
    }

    static String consultaVirtual(String peticion) {
        String comercio = campo(peticion, "Ds_MerchantCode", "");
        String ini = campo(peticion, "Ds_Fecha_inicio", "");
        String fin = campo(peticion, "Ds_Fecha_fin", "");
        if (comercio.isEmpty() || ini.length() < 10 || fin.length() < 10 || campo(peticion, "Signature", "").isEmpty()) {
            return errorVirtual("SIS0018", "Datos no validos");
        }
        StringBuilder res = new StringBuilder("<RETORNOXML><CODIGO>0</CODIGO>");
        for (OperationStore.Operacion op : OperationStore.list(comercio, campo(peticion, "Ds_Terminal", ""))) {
            String d = dia(op.fecha);
            if (d.compareTo(ini.substring(0, 10)) >= 0 && d.compareTo(fin.substring(0, 10)) <= 0) {
                res.append(operacionVirtual(op, null));
            }
        }
        return res.append("</RETORNOXML>").toString();
    }

    static String devolucionVirtual(String peticion) {
        String comercio = campo(peticion, "DS_MERCHANT_MERCHANTCODE", "");
        String terminal = campo(peticion, "DS_MERCHANT_TERMINAL", "");
        String pedido = campo(peticion, "DS_MERCHANT_ORDER", "");
        BigDecimal importe;
        try {
            importe = OperationStore.importe(campo(peticion, "DS_MERCHANT_AMOUNT", ""), true);
        } catch (RuntimeException e) {
            return errorVirtual("SIS0018", "Importe no valido");
        }
        if (importe.signum() <= 0 || campo(peticion, "DS_MERCHANT_MERCHANTSIGNATURE", "").isEmpty()) {
            return errorVirtual("SIS0018", "Datos no validos");
        }
        synchronized (OperationStore.class) {
            OperationStore.Operacion orig = null;
            for (OperationStore.Operacion op : OperationStore.list(comercio, terminal)) {
                if (op.pedido.equals(pedido) && op.tipo.equals(VIRTUAL_PAGO)) {
                    orig = op;
                }
            }
            if (orig == null) {
                return errorVirtual("SIS0072", "Operación no encontrada");
            }
            BigDecimal devolvible = orig.autorizada() ? orig.pendiente() : BigDecimal.ZERO;
            if (importe.compareTo(devolvible) > 0) {
                return errorVirtual(IMPORTE_EXCEDIDO, "El importe a devolver supera el permitido");
            }
            orig.devuelto = orig.devuelto.add(importe);
            OperationStore.Operacion dev = OperationStore.add(comercio, terminal, VIRTUAL_DEVOLUCION, importe, orig.moneda,
                    pedido, null, null, true, null);
            dev.rtsOriginal = orig.rts;
            return "<RETORNOXML><CODIGO>0</CODIGO><codeNew>0</codeNew>" + operacionVirtual(dev, null) + "</RETORNOXML>";
        }
    }
}
