package es.lorlavan.paysys.Operative.Managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.Looper;

import es.lorlavan.paysys.Operative.DTO.RedCLSConfigurationPinPadData;
import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;
import es.lorlavan.paysys.Operative.RedCLSPinPadInterface;
import es.lorlavan.paysys.standin.PinPadStandIn;
import es.lorlavan.paysys.standin.StandInServer;
import es.lorlavan.paysys.standin.TpvpcStandIn;

import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The PinPad link (connect, initialise, state, close) as an app calls it, over WiFi,
 * Bluetooth and USB, against the PinPad and iTPVPC stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class RedCLSPinPadManagerLinkTest {

    /** The app's side of the PinPad interface: records the connection callbacks. */
    static class App implements RedCLSPinPadInterface {
        /**
         * volatile, so a value set on another thread is seen by the polling loop in esperar.
         */
        volatile boolean conectado;
        volatile boolean noEncontrado;

        public Context getContext() {
            return RuntimeEnvironment.getApplication();
        }

        public void conexionPinPadRealizada() {
            conectado = true;
        }

        public void pinPadNoEncontrado() {
            noEncontrado = true;
        }

        /**
         * Both choices return null; no test here reaches a DCC or deferred-payment offer.
         */
        public String seleccionMonedaPagoDCC(RedCLSDccSelectionData data) {
            return null;
        }

        public String selectionDeferPayment(RedCLSDeferPaymentData data) {
            return null;
        }
    }

    /**
     * One App per test instance, so both flags start false in every test.
     */
    private final App app = new App();
    private PinPadStandIn pinpad;

    @BeforeClass
    public static void servidor() throws Exception {
        StandInServer.start();
    }

    @After
    public void parar() throws Exception {
        if (pinpad != null) {
            pinpad.parar();
        }
    }

    /**
     * Terminal 1 of merchant 999008881 in euros; inicializarPinPad must send 999008881-1 in the
     * PinPad parameters.
     */
    private static RedCLSTerminalData terminal() {
        return new RedCLSTerminalData("999008881", null, null, "c2VjcmV0bw==", 978, null, null, null,
                Arrays.asList("100101"), null, "1", null, "COMERCIO PRUEBA", 2, null, "qwertyasdf0987654321", "EUR",
                null, null, null, "qwertyasdf0987654321");
    }

    private RedCLSPinPadManager conectarWifi(String serie) throws Exception {
        RedCLSConfigurationLibrary.setiEntorno(0);
        pinpad = new PinPadStandIn(serie, 2);
        int puerto = pinpad.escucharTcp(0);
        RedCLSPinPadManager manager = new RedCLSPinPadManager(app,
                new RedCLSConfigurationPinPadData(2, "PINPAD", "127.0.0.1", puerto, "1.0", 5000, 5000), terminal());
        manager.connectWithPinPad();
        esperar();
        return manager;
    }

    /** Runs the main looper (where the link reports) until the app hears back. */
    private void esperar() throws InterruptedException {
        // Up to 300 rounds of 50 ms, about 15 s. The loop stops on either callback, so callers
        // must still assert which one arrived.
        for (int i = 0; i < 300 && !app.conectado && !app.noEncontrado; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** The response carries what the PinPad reported in its last 2010. */
    private void comprobarInicializacion(RedCLSInitPinPadResponse r) {
        assertEquals(0, r.getStatus());
        assertEquals(pinpad.fabricante, r.getCodFabricante());
        assertEquals(pinpad.modelo, r.getModeloPinpad());
        assertEquals(pinpad.numeroSerie, r.getNumeroSerie());
        assertEquals(pinpad.versionSoft, r.getVersAppPinpad());
        assertEquals(pinpad.cajones.size(), r.getCajones().size());
        for (int i = 0; i < pinpad.cajones.size(); i++) {
            PinPadStandIn.Cajon c = pinpad.cajones.get(i);
            RedCLSInitPinPadResponse.Cajon rc = r.getCajones().get(i);
            assertEquals(Integer.parseInt(c.numero), rc.getCajonClave());
            assertEquals(c.vccCA, rc.getValorCA());
            assertEquals(c.vccClavePin, rc.getValorCPin());
            assertEquals(Integer.parseInt(c.indiceCPin), rc.getIndiceCPin());
        }
    }

    @Test
    public void connectWithPinPadOverWifi() throws Exception {
        conectarWifi("0000000101");
        assertTrue(app.conectado);
    }

    @Test
    public void pinPadThatDoesNotAnswerIsNotFound() throws Exception {
        RedCLSConfigurationLibrary.setiEntorno(0);
        int puerto;
        // Opens a socket on a free port and closes it again, so nothing listens there when the
        // manager connects.
        try (java.net.ServerSocket libre = new java.net.ServerSocket(0)) {
            puerto = libre.getLocalPort();
        }
        RedCLSPinPadManager manager = new RedCLSPinPadManager(app,
                new RedCLSConfigurationPinPadData(2, "PINPAD", "127.0.0.1", puerto, "1.0", 5000, 5000), terminal());
        manager.connectWithPinPad();
        esperar();
        assertTrue(app.noEncontrado);
        assertFalse(manager.isPinPadConnected());
    }

    @Test
    public void inicializarPinPadLoadsKeysAndParametersOverWifi() throws Exception {
        RedCLSPinPadManager manager = conectarWifi("0000000102");
        RedCLSInitPinPadResponse r = manager.inicializarPinPad();
        comprobarInicializacion(r);
        // the response keeps all of it when handed on in a parcel
        Parcel parcel = Parcel.obtain();
        // setDataPosition(0) rewinds the parcel so CREATOR reads from the start; every field
        // compared must survive the trip.
        r.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        comprobarInicializacion(RedCLSInitPinPadResponse.CREATOR.createFromParcel(parcel));
        // the server had the empty compartments loaded and the parameters sent
        assertNotNull(pinpad.parametros);
        // The parameters the PinPad got include 999008881-1, and no compartment keeps the value
        // 000000.
        assertTrue(pinpad.parametros.contains("999008881-1"));
        for (PinPadStandIn.Cajon c : pinpad.cajones) {
            assertNotEquals("000000", c.vccCA);
        }
        // containsAll ignores order and extra messages; only these three must be among them.
        assertTrue(pinpad.recibidos.containsAll(Arrays.asList("2002", "2003", "3000")));
    }

    @Test
    public void isPinPadConnectedAfterConnecting() throws Exception {
        RedCLSPinPadManager manager = conectarWifi("0000000103");
        assertTrue(manager.isPinPadConnected());
    }

    @Test
    public void cerrarConexionesIdlesThePinPadAndClosesTheLink() throws Exception {
        RedCLSPinPadManager manager = conectarWifi("0000000104");
        RedCLSCloseConnectionPinPadResponse r = manager.cerrarConexiones();
        assertEquals(0, r.getStatus());
        // Closing sends exactly one message, 2001, and afterwards the manager reports the link as
        // down.
        assertEquals(Collections.singletonList("2001"), pinpad.recibidos);
        assertFalse(manager.isPinPadConnected());
    }

    @Test
    public void replyWithBadCrcFailsTheInitialisation() throws Exception {
        RedCLSPinPadManager manager = conectarWifi("0000000105");
        pinpad.crcErroneo = true;
        RedCLSInitPinPadResponse r = manager.inicializarPinPad();
        assertEquals(1011, r.getStatus());
    }

    @Test
    public void connectAndInitialiseOverBluetooth() throws Exception {
        RedCLSConfigurationLibrary.setiEntorno(0);
        // Grants the Bluetooth permissions and bonds one device whose name, PINPAD-BT, is the name
        // the configuration gives.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adaptador = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice dispositivo = adaptador.getRemoteDevice("00:11:22:AA:BB:CC");
        shadowOf(dispositivo).setName("PINPAD-BT");
        shadowOf(adaptador).setBondedDevices(Collections.singleton(dispositivo));
        pinpad = new PinPadStandIn("0000000201", 2);
        pinpad.servirBluetooth(dispositivo.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));

        RedCLSPinPadManager manager = new RedCLSPinPadManager(app,
                new RedCLSConfigurationPinPadData(0, "PINPAD-BT", null, 0, "1.0", 5000, 5000), terminal());
        manager.connectWithPinPad();
        esperar();
        assertTrue(app.conectado);
        comprobarInicializacion(manager.inicializarPinPad());

        // the same manager tries again after closing and reports back
        manager.cerrarConexiones();
        // Cleared so esperar waits for a fresh callback. Either outcome passes; the test only
        // requires that the manager reports back.
        app.conectado = false;
        manager.connectWithPinPad();
        esperar();
        assertTrue(app.conectado || app.noEncontrado);
    }

    @Test
    public void connectWithPinPadFindsAnUnpairedPinPadOverBluetooth() throws Exception {
        // No bonded devices this time. The loop waits until discovery starts, then an ACTION_FOUND
        // broadcast hands the device over.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adaptador = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice dispositivo = adaptador.getRemoteDevice("00:11:22:AA:BB:DD");
        shadowOf(dispositivo).setName("PINPAD-BT");
        pinpad = new PinPadStandIn("0000000202", 1);
        pinpad.servirBluetooth(dispositivo.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));

        RedCLSPinPadManager manager = new RedCLSPinPadManager(app,
                new RedCLSConfigurationPinPadData(0, "PINPAD-BT", null, 0, "1.0", 5000, 5000), terminal());
        manager.connectWithPinPad();
        for (int i = 0; i < 100 && !adaptador.isDiscovering(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, dispositivo));
        esperar();
        assertTrue(app.conectado);
        assertTrue(manager.isPinPadConnected());
    }

    @Test
    public void softwareUpdateDuringInitialisationOverWifi() throws Exception {
        RedCLSPinPadManager manager = conectarWifi("0000000106");
        pinpad.versionSoft = "01.02.02";
        assertEquals(4013, manager.inicializarPinPad().getStatus());
        assertEquals(TpvpcStandIn.versionSoftware, pinpad.versionSoft);
        assertTrue(pinpad.recibidos.containsAll(Arrays.asList("4001", "4012", "4003")));
        // the next initialisation needs no update
        comprobarInicializacion(manager.inicializarPinPad());
    }

    @Test
    public void softwareUpdateThePinPadRefusesGives1027() throws Exception {
        RedCLSPinPadManager manager = conectarWifi("0000000107");
        pinpad.versionSoft = "01.02.02";
        // With 1000 of free memory the PinPad refuses the update; the status is 1027 and its
        // version stays as it was.
        pinpad.memoriaLibre = 1000;
        assertEquals(1027, manager.inicializarPinPad().getStatus());
        assertEquals("01.02.02", pinpad.versionSoft);
    }

    @Test
    @Config(shadows = PinPadStandIn.UsbLink.class)
    public void softwareUpdateOverUsbReachesThePinPadWhole() throws Exception {
        RedCLSPinPadManager manager = conectarUsb("0000000302");
        pinpad.versionSoft = "01.02.02";
        assertEquals(4013, manager.inicializarPinPad().getStatus());
        // the PinPad applies it only when the SHA-1 of the blocks it put together is the file's
        assertEquals(TpvpcStandIn.versionSoftware, pinpad.versionSoft);
    }

    private RedCLSPinPadManager conectarUsb(String serie) throws Exception {
        RedCLSConfigurationLibrary.setiEntorno(0);
        pinpad = new PinPadStandIn(serie, 1);
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(usb).addOrUpdateUsbDevice(pinpad.dispositivoUsb(), true);
        pinpad.servirUsb();

        RedCLSPinPadManager manager = new RedCLSPinPadManager(app,
                new RedCLSConfigurationPinPadData(1, "PINPAD-USB", null, 0, "1.0", 5000, 5000), terminal());
        manager.connectWithPinPad();
        esperar();
        assertTrue(app.conectado);
        return manager;
    }

    @Test
    @Config(shadows = PinPadStandIn.UsbLink.class)
    public void connectAndInitialiseOverUsb() throws Exception {
        comprobarInicializacion(conectarUsb("0000000301").inicializarPinPad());
    }

    @Test
    public void usbDeviceThatIsNotAPinPadIsNotFound() throws Exception {
        // A device whose only interface is mass storage; the manager must report
        // pinPadNoEncontrado and never conexionPinPadRealizada.
        UsbInterface almacenamiento = new UsbInterface(0, 0, "Disco", UsbConstants.USB_CLASS_MASS_STORAGE, 6, 80);
        UsbConfiguration configuracion = new UsbConfiguration(1, "Disco", 0, 100);
        configuracion.setInterfaces(new Parcelable[]{almacenamiento});
        UsbDevice disco = new UsbDevice.Builder("/dev/bus/usb/001/003", 0x0781, 0x5567, UsbConstants.USB_CLASS_PER_INTERFACE,
                0, 0, "Disco", "USB", "1.0", new UsbConfiguration[]{configuracion}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String paquete) {
                        return "1";
                    }
                });
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(usb).addOrUpdateUsbDevice(disco, true);

        new RedCLSPinPadManager(app, new RedCLSConfigurationPinPadData(1, "PINPAD-USB", null, 0, "1.0", 5000, 5000),
                terminal()).connectWithPinPad();
        esperar();
        assertTrue(app.noEncontrado);
        assertFalse(app.conectado);
    }
}
