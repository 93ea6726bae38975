/*
 * Stand-in for the PinPad device: it answers PUP frames (DLE STX body DLE ETX CRC; ACK/NAK for
 * blocks) with replies computed from what it was sent. The same device sits behind three links:
 * TCP on a local port (the library's WiFi link, address 127.0.0.1), Robolectric's Bluetooth socket
 * streams and USB bulk transfers (UsbLink, a shadow of UsbDeviceConnection). Reply bodies are
 * built from the field lists the library's parsers read (Pup14Parser.CAMPOS_*).
 * Card reads are left to subclasses: responder() answers the initialisation, idle, parameter,
 * key and software-update messages, and a subclass adds the card ones for the card kind set with
 * setTarjeta(). A software update (4001 version and size, 4012 blocks, 4003 version and SHA-1 of
 * the whole file) is taken when it fits memoriaLibre and applied when every block arrived whole.
 */
package es.lorlavan.paysys.standin;

import android.bluetooth.BluetoothSocket;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Parcelable;

import es.lorlavan.paysys.PUP.Pup14Parser;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.robolectric.shadow.api.Shadow.extract;

public class PinPadStandIn {

    public static final int DLE = 0x10, STX = 0x02, ETX = 0x03, ETB = 0x17, ACK = 0x06, NAK = 0x15;

    /** Card the customer presents, for the card reads a subclass answers. */
    public enum Tarjeta { CHIP, CONTACTLESS, BANDA, MANUAL }

    /** One key compartment, as reported in 2010. */
    public static class Cajon {
        public final String numero;
        public String versionCI = "0001";
        public String vccCI = "000000";
        public String vccCA = "000000";
        public String vccCTC = "000000";
        public String vccClavePin = "000000";
        public String indiceCPin = "00";

        Cajon(int numero) {
            this.numero = String.format("%02d", numero);
        }
    }

    // Device identity reported in 2010.
    public String fabricante = "LRLV";
    public String modelo = "PP01";
    public String numeroSerie;
    public String versionSoft = "01.02.03";
    public String nombreSoft = "APPPUP02";
    public String versionPup = "0016";
    public int buffer = 1024;
    public String clavePublica = "001";
    public final List<Cajon> cajones = new ArrayList<>();

    /** Parameters loaded by the last 3000; null until then. */
    public volatile String parametros;
    /** Ids of the messages received, in order. */
    public final List<String> recibidos = new ArrayList<>();
    /** When set, every reply frame goes out with a wrong CRC. */
    public volatile boolean crcErroneo;
    /** Bytes free for a software update; a larger one is refused (4011 estado 3). */
    public volatile int memoriaLibre = 1 << 20;
    /** Software being received: announced version, blocks put together, and whether one failed. */
    private String versionNueva;
    private final ByteArrayOutputStream software = new ByteArrayOutputStream();
    private boolean softwareErroneo;
    protected volatile Tarjeta tarjeta = Tarjeta.CHIP;

    private final ByteArrayOutputStream entrada = new ByteArrayOutputStream();
    private final StringBuilder bloques = new StringBuilder();
    /** Compartment and challenge announced by the last 2002, checked by the 2003 that follows. */
    private String cajonEnCarga;
    private String retoCarga;

    private ServerSocket servidor;

    public PinPadStandIn(String numeroSerie, int numCajones) {
        this.numeroSerie = numeroSerie;
        for (int i = 0; i < numCajones; i++) {
            cajones.add(new Cajon(i + 1));
        }
    }

    public void setTarjeta(Tarjeta tarjeta) {
        this.tarjeta = tarjeta;
    }

    // ------------------------------------------------------------------ frames

    /**
     * Takes bytes written by the library and returns the frames to write back, one write each.
     * Frames whose CRC is wrong get a NAK; ETB blocks get an ACK and are kept until the ETX block.
     */
    public synchronized List<byte[]> recibir(byte[] datos, int longitud) {
        entrada.write(datos, 0, longitud);
        List<byte[]> salida = new ArrayList<>();
        byte[] buf = entrada.toByteArray();
        int consumido = 0;
        for (int i = 0; i + 3 < buf.length; i++) {
            if (buf[i] != DLE || buf[i + 1] != STX) {
                consumido = i + 1;
                continue;
            }
            int fin = -1;
            for (int j = i + 2; j + 3 < buf.length; j++) {
                if (buf[j] == DLE && buf[j + 1] == DLE) {
                    // a DLE in the data goes doubled
                    j++;
                } else if (buf[j] == DLE && (buf[j + 1] == ETX || buf[j + 1] == ETB)) {
                    fin = j;
                    break;
                }
            }
            if (fin < 0) {
                break;
            }
            String cuerpo = new String(buf, i + 2, fin - i - 2, StandardCharsets.ISO_8859_1).replace("\u0010\u0010", "\u0010");
            int crc = crc16(buf, i + 2, fin + 2);
            boolean crcBien = ((buf[fin + 2] & 0xFF) << 8 | (buf[fin + 3] & 0xFF)) == crc;
            boolean ultimo = buf[fin + 1] == ETX;
            consumido = fin + 4;
            i = fin + 3;
            if (!crcBien) {
                bloques.setLength(0);
                salida.add(new byte[]{DLE, NAK});
            } else if (!ultimo) {
                bloques.append(cuerpo);
                salida.add(new byte[]{DLE, ACK});
            } else {
                bloques.append(cuerpo);
                String mensaje = bloques.toString();
                bloques.setLength(0);
                synchronized (recibidos) {
                    recibidos.add(mensaje.length() >= 4 ? mensaje.substring(0, 4) : mensaje);
                }
                for (String respuesta : responder(mensaje)) {
                    salida.add(trama(respuesta));
                }
            }
        }
        byte[] resto = java.util.Arrays.copyOfRange(buf, consumido, buf.length);
        entrada.reset();
        entrada.write(resto, 0, resto.length);
        return salida;
    }

    /** DLE STX body DLE ETX CRC-16 (poly 0x1021, init 0) over body and DLE ETX, high byte first. */
    public byte[] trama(String cuerpo) {
        byte[] b = cuerpo.getBytes(StandardCharsets.ISO_8859_1);
        byte[] t = new byte[b.length + 6];
        t[0] = DLE;
        t[1] = STX;
        System.arraycopy(b, 0, t, 2, b.length);
        t[b.length + 2] = DLE;
        t[b.length + 3] = ETX;
        int crc = crc16(t, 2, b.length + 4) ^ (crcErroneo ? 0x5A5A : 0);
        t[b.length + 4] = (byte) (crc >> 8);
        t[b.length + 5] = (byte) crc;
        return t;
    }

    static int crc16(byte[] b, int desde, int hasta) {
        int crc = 0;
        for (int i = desde; i < hasta; i++) {
            crc ^= (b[i] & 0xFF) << 8;
            for (int k = 0; k < 8; k++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    /**
     * Builds a body: id, its own length, the fields of campos (as the library's parser reads
     * them) and an empty data block. A field of width "*" sets the length field before it.
     */
    public static String cuerpo(String id, String[] campos, Map<String, String> valores) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < campos.length; i++) {
            String nombre = campos[i].substring(0, campos[i].indexOf(':'));
            String ancho = campos[i].substring(campos[i].indexOf(':') + 1);
            if (ancho.equals("*")) {
                sb.append(valores.getOrDefault(nombre, ""));
                continue;
            }
            String valor = valores.getOrDefault(nombre, "");
            if (i + 1 < campos.length && campos[i + 1].endsWith(":*")) {
                String siguiente = campos[i + 1].substring(0, campos[i + 1].indexOf(':'));
                valor = String.valueOf(valores.getOrDefault(siguiente, "").length());
            }
            sb.append(ajustar(valor, Integer.parseInt(ancho)));
        }
        sb.append("@000");
        return id + String.format("%04d", sb.length() + 8) + sb;
    }

    /** Numbers are zero-padded on the left, text space-padded on the right. */
    static String ajustar(String valor, int ancho) {
        if (valor.length() >= ancho) {
            return valor.substring(0, ancho);
        }
        if (valor.matches("\\d*")) {
            return "0".repeat(ancho - valor.length()) + valor;
        }
        return valor + " ".repeat(ancho - valor.length());
    }

    /** Data block "@NNN data" at the end of a body, "" when absent. */
    static String datos(String cuerpo) {
        int arroba = cuerpo.indexOf('@');
        if (arroba < 0 || cuerpo.length() < arroba + 4) {
            return "";
        }
        return cuerpo.substring(arroba + 4);
    }

    // ------------------------------------------------------------------ replies

    /**
     * Replies to one message body; an empty list means the device stays silent. Subclasses add the
     * card messages and call this for the rest.
     */
    protected List<String> responder(String cuerpo) {
        List<String> r = new ArrayList<>();
        String id = cuerpo.length() >= 4 ? cuerpo.substring(0, 4) : "";
        if (cuerpo.length() < 8 || !cuerpo.substring(4, 8).equals(String.format("%04d", cuerpo.length()))) {
            return r;
        }
        Map<String, String> v = new LinkedHashMap<>();
        switch (id) {
            case "2000":
                // timeouts (2 x 4 digits) and the date and time of the terminal (14 digits)
                if (cuerpo.length() >= 30 && cuerpo.substring(8, 30).matches("\\d{22}")) {
                    r.add(mensaje2010());
                }
                break;
            case "2001":
                v.put("contador", cuerpo.substring(8, Math.min(12, cuerpo.length())));
                r.add(cuerpo("2011", Pup14Parser.CAMPOS_2011, v));
                break;
            case "3000":
                String nuevos = datos(cuerpo);
                if (!nuevos.isEmpty()) {
                    parametros = nuevos;
                }
                v.put("datosActualizados", nuevos.isEmpty() ? "0" : "1");
                r.add(cuerpo("3010", Pup14Parser.CAMPOS_3010, v));
                break;
            case "2002":
                // 2002: compartment (2) to load; the device answers with a challenge for it
                cajonEnCarga = cuerpo.substring(8, 10);
                retoCarga = huella(numeroSerie + cajonEnCarga + System.nanoTime()).substring(0, 16);
                r.add("2012" + String.format("%04d", 30) + cajonEnCarga + retoCarga + "@000");
                break;
            case "2003":
                // 2003: compartment (2), key (32 hex), check value (6) = huella(key + challenge)
                r.add(cargarClave(cuerpo));
                break;
            case "4001":
                // 4001: version (8) and size (8) of the software offered
                versionNueva = cuerpo.substring(8, 16);
                software.reset();
                softwareErroneo = false;
                v.put("estado", Integer.parseInt(cuerpo.substring(16, 24)) > memoriaLibre ? "3" : "0");
                r.add(cuerpo("4011", Pup14Parser.CAMPOS_4011, v));
                break;
            case "4012":
                r.add(bloqueSoftware(cuerpo));
                break;
            case "4003":
                // 4003: version (8) and SHA-1 (40) of the whole file; applied only when it all arrived whole
                boolean correcta = versionNueva != null && !softwareErroneo && cuerpo.substring(8, 16).equals(versionNueva)
                        && cuerpo.substring(16, 56).equals(huella(software.toString(StandardCharsets.ISO_8859_1)));
                if (correcta) {
                    versionSoft = versionNueva;
                }
                versionNueva = null;
                v.put("confirmation", correcta ? "1" : "0");
                r.add(cuerpo("4013", Pup14Parser.CAMPOS_4013, v));
                break;
            default:
                break;
        }
        return r;
    }

    public String mensaje2010() {
        Map<String, String> v = new LinkedHashMap<>();
        v.put("fabricante", fabricante);
        v.put("modelo", modelo);
        v.put("numserie", numeroSerie);
        v.put("versionsoft", versionSoft);
        v.put("nombresoft", nombreSoft);
        v.put("versionpup", versionPup);
        v.put("buffer", String.valueOf(buffer));
        v.put("clavepublica", clavePublica);
        v.put("cajones", String.valueOf(cajones.size()));
        String cabecera = cuerpo("2010", Pup14Parser.CAMPOS_2010, v);
        StringBuilder sb = new StringBuilder(cabecera.substring(8, cabecera.length() - 4));
        for (Cajon c : cajones) {
            Map<String, String> vc = new LinkedHashMap<>();
            vc.put("numcajon", c.numero);
            vc.put("versionCI", c.versionCI);
            vc.put("VCCdelaCI", c.vccCI);
            vc.put("VCCdelaCA", c.vccCA);
            vc.put("VCCdelaCTC", c.vccCTC);
            vc.put("VCCdeClavePin", c.vccClavePin);
            vc.put("indiceCPin", c.indiceCPin);
            String uno = cuerpo("0000", Pup14Parser.CAMPOS_CAJON, vc);
            sb.append(uno, 8, uno.length() - 4);
        }
        sb.append("@000");
        return "2010" + String.format("%04d", sb.length() + 8) + sb;
    }

    private String cargarClave(String cuerpo) {
        String indicador = "001";
        if (cuerpo.length() >= 48 && cajonEnCarga != null) {
            String cajon = cuerpo.substring(8, 10);
            String clave = cuerpo.substring(10, 42);
            String kcv = cuerpo.substring(42, 48);
            if (cajon.equals(cajonEnCarga) && kcv.equals(huella(clave + retoCarga).substring(0, 6))) {
                for (Cajon c : cajones) {
                    if (c.numero.equals(cajon)) {
                        c.vccCA = huella("CA" + clave).substring(0, 6);
                        c.vccCTC = huella("CTC" + clave).substring(0, 6);
                        c.vccClavePin = huella("PIN" + clave).substring(0, 6);
                        c.indiceCPin = cajon;
                        indicador = "000";
                    }
                }
            }
        }
        cajonEnCarga = null;
        Map<String, String> v = new LinkedHashMap<>();
        v.put("indicadorproceso", indicador);
        return cuerpo("2013", Pup14Parser.CAMPOS_2013, v);
    }

    /**
     * 4012: block number (4), number of blocks (4), CRC-16 of the data (4 hex) and the data block.
     * The answer's estado is 1 while blocks are expected and 0 once the last one came or one failed
     * its check; its data block gives the block number.
     */
    private String bloqueSoftware(String cuerpo) {
        String bloque = cuerpo.substring(8, 12);
        String total = cuerpo.substring(12, 16);
        byte[] datos = datos(cuerpo).getBytes(StandardCharsets.ISO_8859_1);
        if (versionNueva == null || softwareErroneo
                || !cuerpo.substring(16, 20).equals(String.format("%04X", crc16(datos, 0, datos.length)))) {
            softwareErroneo = true;
        } else {
            software.write(datos, 0, datos.length);
        }
        String estado = softwareErroneo || bloque.equals(total) ? "0" : "1";
        return "4012" + String.format("%04d", 17) + estado + "@004" + bloque;
    }

    /** Upper-case hex SHA-1 of the text, used for challenges and check values. */
    public static String huella(String texto) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(texto.getBytes(StandardCharsets.ISO_8859_1))) {
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------ links

    /** Writes each reply frame on its own, spaced so the library's reader takes one per read. */
    private void escribir(OutputStream out, List<byte[]> tramas) throws IOException {
        for (byte[] t : tramas) {
            try {
                Thread.sleep(120);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            out.write(t);
            out.flush();
        }
    }

    private void servir(InputStream in, OutputStream out) {
        byte[] buf = new byte[4096];
        try {
            int n;
            while ((n = in.read(buf)) > 0) {
                escribir(out, recibir(buf, n));
            }
        } catch (IOException e) {
            // link closed by the library
        }
    }

    private void hilo(Runnable r, String nombre) {
        Thread t = new Thread(r, nombre);
        t.setDaemon(true);
        t.start();
    }

    /** Listens on 127.0.0.1 (the WiFi link), on puerto or a free port when 0; returns the port. */
    public int escucharTcp(int puerto) throws IOException {
        servidor = new ServerSocket(puerto, 5, InetAddress.getByName("127.0.0.1"));
        hilo(() -> {
            while (!servidor.isClosed()) {
                try {
                    Socket s = servidor.accept();
                    hilo(() -> {
                        try {
                            servir(s.getInputStream(), s.getOutputStream());
                        } catch (IOException e) {
                            // connection dropped
                        }
                    }, "pinpad-tcp");
                } catch (IOException e) {
                    return;
                }
            }
        }, "pinpad-accept");
        return servidor.getLocalPort();
    }

    /** Serves the Robolectric Bluetooth socket the library will connect (its streams' far ends). */
    public void servirBluetooth(BluetoothSocket socket) {
        ShadowBluetoothSocket sombra = extract(socket);
        InputStream desdeLibreria = sombra.getOutputStreamSink();
        OutputStream haciaLibreria = sombra.getInputStreamFeeder();
        hilo(() -> servir(desdeLibreria, haciaLibreria), "pinpad-bt");
    }

    /**
     * The PinPad's USB descriptor: a CDC device with one interface holding a bulk IN and a bulk
     * OUT endpoint, to attach with ShadowUsbManager.addOrUpdateUsbDevice.
     */
    public UsbDevice dispositivoUsb() {
        UsbEndpoint entrada = new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint salida = new UsbEndpoint(UsbConstants.USB_DIR_OUT | 2, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface interfaz = new UsbInterface(0, 0, "PinPad", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        interfaz.setEndpoints(new Parcelable[]{entrada, salida});
        UsbConfiguration configuracion = new UsbConfiguration(1, "PinPad", 0, 100);
        configuracion.setInterfaces(new Parcelable[]{interfaz});
        String serie = numeroSerie;
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x11ca, 0x0219, UsbConstants.USB_CLASS_COMM, 0, 0,
                fabricante, modelo, "1.0", new UsbConfiguration[]{configuracion}, serie, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String paquete) {
                        return serie;
                    }
                });
    }

    /** Serves the USB device connection (see UsbLink). */
    public void servirUsb() {
        UsbLink.pinpad = this;
        UsbLink.pendientes.clear();
    }

    public void parar() throws IOException {
        if (servidor != null) {
            servidor.close();
        }
        if (UsbLink.pinpad == this) {
            UsbLink.pinpad = null;
        }
    }

    /**
     * USB side: bulk transfers to an OUT endpoint reach the PinPad; transfers from an IN endpoint
     * take its next reply frame, or -1 when none comes within the timeout. Claiming the interface
     * succeeds as on a device that lets the app use it.
     */
    @Implements(UsbDeviceConnection.class)
    public static class UsbLink extends ShadowUsbDeviceConnection {

        static volatile PinPadStandIn pinpad;
        static final LinkedBlockingQueue<byte[]> pendientes = new LinkedBlockingQueue<>();

        @Implementation
        @Override
        protected boolean claimInterface(UsbInterface intf, boolean force) {
            return pinpad != null;
        }

        @Implementation
        protected int getFileDescriptor() {
            return pinpad != null ? 1 : -1;
        }

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            PinPadStandIn p = pinpad;
            if (p == null) {
                return -1;
            }
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                byte[] datos = java.util.Arrays.copyOfRange(buffer, offset, offset + length);
                pendientes.addAll(p.recibir(datos, datos.length));
                return length;
            }
            try {
                byte[] t = pendientes.poll(timeout, TimeUnit.MILLISECONDS);
                if (t == null) {
                    return -1;
                }
                int n = Math.min(t.length, length);
                System.arraycopy(t, 0, buffer, offset, n);
                return n;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return -1;
            }
        }
    }

    /** Example run: a WiFi PinPad on the given port (default any free one). */
    public static void main(String[] args) throws Exception {
        PinPadStandIn p = new PinPadStandIn("0000000001", 2);
        int puerto = p.escucharTcp(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("PinPad stand-in on 127.0.0.1:" + puerto);
        Thread.currentThread().join();
    }
}
