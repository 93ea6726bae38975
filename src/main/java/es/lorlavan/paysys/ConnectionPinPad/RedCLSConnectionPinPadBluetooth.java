package es.lorlavan.paysys.ConnectionPinPad;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Operative.DTO.RedCLSConfigurationPinPadData;
import es.lorlavan.paysys.Operative.RedCLSPinPadInterface;
import es.lorlavan.paysys.PUP.RedCLSPupGenerationManager;
import es.lorlavan.paysys.PUP.RedCLSPupProcessingManager;
import es.lorlavan.paysys.PUP.RedCLSPupUtils;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

/**
 * Conexión con el pinpad vía Bluetooth
 */
public class RedCLSConnectionPinPadBluetooth implements RedCLSConnectionPinPad {

    private RedCLSConfigurationPinPadData configuration;
    private RedCLSPinPadInterface pinPadInterface;
    private BroadcastReceiver discoveryReceiver = null;

    /**
     * Socket principal para la conexión bluetooth
     */
    private BluetoothSocket socket = null;

    /**
     * Buffer o cola que almacena las respuestas recibidas via Bluetooth desde el pinpad.
     */
    private final Queue<byte[]> responseQueue = new LinkedList<byte[]>();
    private ConnectTask connectTask = null;
    private Boolean syncLock = true;
    private InputStream inputStream;
    private OutputStream outputStream;
    private ReadThread readThread;
    private boolean readThreadRunning = false;
    private BluetoothAdapter bluetoothAdapter;
    private HandlerThread discoveryThread = null;

    /**
     * Only the flag changes. No socket is opened or closed.
     */
    public void setIsConnected(boolean isConnected) {
        this.connected = isConnected;
    }

    private boolean connected = false;

    public RedCLSConnectionPinPadBluetooth(RedCLSPinPadInterface redCLSPinPadInterface, RedCLSConfigurationPinPadData config) {
        this.pinPadInterface = redCLSPinPadInterface;
        this.configuration = config;
    }

    /**
     * Any previous receiver is unregistered before it is replaced, so it does not stay registered
     * alongside the new one.
     */
    private BroadcastReceiver createDiscoveryReceiver() {
        if (discoveryReceiver != null) {
            pinPadInterface.getContext().unregisterReceiver(discoveryReceiver);
        }

        discoveryReceiver = new BroadcastReceiver() {

            // The flag belongs to each receiver instance, so a newly created receiver always
            // starts with false.
            boolean deviceFound = false;

            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                synchronized (syncLock) {
                    //Se obtiene el device del intent disparado
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    if (BluetoothDevice.ACTION_FOUND.equals(action)) {

                        // Se comprueba que el device tiene nombre y coincide con el del pinpad configurado
                        if (device != null && device.getName() != null && device.getName().equals(configuration.getName())) {

                            Log.i("redCLSConectionPinPad", "Se ha encontrado el Device con Address:" + device.getAddress());
                            deviceFound = true;

                            // The receiver is unregistered before connecting, so later
                            // ACTION_FOUND broadcasts and DISCOVERY_FINISHED no longer reach it.
                            pinPadInterface.getContext().unregisterReceiver(discoveryReceiver);

                            if (connected = connectToDevice(device)) {
                                pinPadInterface.conexionPinPadRealizada();
                            } else {
                                Log.i("RedCLSConnectionPinPadBluetooth", "No se ha podido conectar con el pinpad: " + device.getName() + "Address: " + device.getAddress());
                                pinPadInterface.pinPadNoEncontrado();
                            }
                        }

                    } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                        // Not-found is reported only when no matching device was seen by this
                        // receiver instance.
                        if (!deviceFound) {
                            Log.i("RedCLSConnectionPinPadBluetooth", "DISCOVERY_FINISHED - Pinpad no encontrado");
                            pinPadInterface.pinPadNoEncontrado();
                            closeConnection();
                        }
                    }
                }

            }
        };

        return discoveryReceiver;
    }

    /**
     * Conectar con el pinpad especificado. Se intenta conectar hasta un máximo de 3 veces.
     *
     * @param device dispositivo con el que conectar
     * @return boolean, TRUE si se ha establecido la conexión
     */
    private boolean connectToDevice(BluetoothDevice device) {
        // This local flag shadows the field, and only the return value reports success. The
        // callers decide what to store.
        int count = 0;
        boolean connected = false;
        // Cancelar la busqueda de dispositivos
        bluetoothAdapter.cancelDiscovery();
        int maxReintentosConexion = 3;

        do {
            try {
                Log.i("RedCLSConnectionPinPadBluetooth", "Connection Bluetooth Retry :" + (count + 1));
                //Antes de intentar una conexion cerramos las que pueda haber activas
                closeConnection();

                if (isDeviceConnected()) {
                    Log.e(getClass().getName(), "Se cancela la conexión por el socket ya esta abierto");
                    return false;
                }

                try {

                    socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));

                } catch (Exception e) {
                    // If creation fails, socket stays null after closeConnection, so connect
                    // throws. The outer catch then counts that as one attempt.
                    Log.e("", "Error creating socket");
                }

                try {
                    this.socket.connect();
                    Log.e("", "Connected");
                } catch (IOException e) {
                    Log.e("", "trying fallback...");
                    try {
                        // createRfcommSocket is reached by reflection because it is not public
                        // API. The channel is fixed at 1.
                        try {
                            this.socket.close();
                        } catch (IOException e3) {
                            Log.w("RedCLSConnectionPinPadBluetooth", "CloseSocket:" + e3.getLocalizedMessage());
                        }
                        this.socket = (BluetoothSocket) device.getClass().getMethod("createRfcommSocket", new Class[]{int.class}).invoke(device, 1);
                        this.socket.connect();
                    } catch (Exception e2) {
                        Log.e("RedCLSConnectionPinPadBluetooth", "Se ha producido una excepcion al realizar el connect con el device " + device.getName());
                        count++;
                        if (count >= maxReintentosConexion) {
                            Log.i("RedCLSConnectionPinPadBluetooth", "Número máximo de reintentos alcanzado");
                            this.connected = false;
                            closeConnection();
                            break;
                        }
                        continue;
                    }
                }

                //SE espera un segundo a abrir los Streams necesarios
                Thread.sleep(1000L);

                openStreams();

                // The increment only matters for the loop condition, because break leaves the loop
                // anyway.
                connected = true;
                count++;
                break;

            } catch (Exception e) {
                Log.e("RedCLSConnectionPinPadBluetooth", "Se ha producido una excepcion al realizar el connect con el device " + device.getName());
                count++;
                if (count < maxReintentosConexion) {
                    continue;
                } else {
                    Log.i("RedCLSConnectionPinPadBluetooth", "Número máximo de reintentos alcanzado");
                    closeConnection();
                    break;
                }
            }

        } while ((count < maxReintentosConexion) && !connected);
        return connected;
    }

    /**
     * Buscar entre los dispositivos vinculados uno específico
     *
     * @param bluetoothAdapter adaptador bluetooth
     * @param deviceName       nombre del dispositivo buscado
     * @return Device o null
     */
    private BluetoothDevice findBondedDevice(BluetoothAdapter bluetoothAdapter, String deviceName) {
        Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();

        for (BluetoothDevice device : bondedDevices) {
            // The first bonded device with an equal name is returned. If several share the name,
            // the choice depends on set iteration order.
            if (device.getName().equals(deviceName)) {
                Log.i("RedCLSConnectionPinPadBluetooth", "Se ha encontrado vinculación con el dispositivo: " + deviceName);
                return device;
            }
        }
        Log.i("RedCLSConnectionPinPadBluetooth", "No se ha encontrado vinculación con el dispositivo: " + deviceName);
        return null;
    }

    /**
     * Inicia asíncronamente la conexión con el pinpad: se busca entre los dispositivos vinculados
     * y, si no se encuentra, se lanza una búsqueda activa cuyo resultado recibe un broadcast.
     */
    @Override
    public void connectWithDevice() {
        Log.i("RedCLSConnectionPinPadBluetooth", "Se inicia la conexión con el pinpad");
        // Nothing happens when the connected flag is already true.
        if (!this.connected) {
            synchronized (this) {
                getConnectTask().execute();
            }
        }
    }

    /**
     * Cerrar la conexión: el Broadcast Receiver, el socket y el stream de salida.
     *
     * @return 0
     */
    @Override
    public int closeConnection() {
        Log.i("RedCLSConnectionPinPadBluetooth", "Cerrar conexión bluetooth");
        // connected is cleared first. A receiver that was never registered only produces a logged
        // warning.
        connected = false;
        try {
            pinPadInterface.getContext().unregisterReceiver(discoveryReceiver);
        } catch (Exception e) {
            Log.w("redCLSConectionPinPad", "Warning: " + e.getLocalizedMessage());
        }
        if (discoveryThread != null) {
            discoveryThread.quit();
            discoveryThread = null;
        }
        try {
            // Closing the socket makes a read blocked in ReadThread fail. Its catch then resets
            // the reader and reports pinPadNoEncontrado. Errors while closing are only logged, and
            // the method always returns 0.
            socket.close();
            outputStream.close();
        } catch (Exception e) {
            Log.w(getClass().getName(), "CloseSocket:" + e.getLocalizedMessage());
        }

        // With socket null, isDeviceConnected returns false from here on.
        socket = null;
        return 0;

    }


    /**
     * Lectura del InputStream del socket, con timeout.<br>
     * Se instancia un Thread que se dedica a la lectura del socket de forma continua.<br>
     * Cada vez que se lee un mensaje completo del Buffer de recepcion se almacena en una LinkedList.<br>
     * Si la cola está vacía, se espera el timeout establecido en la configuración del pinpad.<br>
     * Si se recibe notificación se recoge el mensaje o confirmación y se retorna, sino se produce una
     * excepción de TimeOut.
     *
     * @return byte[] El mensaje o confirmación leido del buffer
     * @throws RedCLSProcesoErroneoException, TimeoutException
     */
    @Override
    public byte[] readStreamTimeOut() throws RedCLSProcesoErroneoException, TimeoutException {
        this.startReadThread();
        byte[] valorRetorno;
        // The reader thread adds and notifies under this same monitor, and wait releases it while
        // blocked.
        synchronized (this.responseQueue) {
            valorRetorno = this.responseQueue.poll();
            if (valorRetorno == null) {
                try {
                    // Object.wait returns on notify, on timeout or spuriously, so the queue is
                    // polled again below. A configured timeout of 0 waits without limit, and a
                    // negative one makes wait throw IllegalArgumentException.
                    this.responseQueue.wait(this.configuration.getTimeOutMsg());
                } catch (InterruptedException e) {
                    Log.e("RedCLSConectionPinPad", "InterruptedException in readStreamTimeOut");
                    throw RedCLSErrorCodes.getExceptionFromCode(1008, e.getMessage());
                }
            } else {
                Log.e("RedCLSConectionPinPad", "valorRetorno no null ");
            }

            // The reader thread also notifies without adding anything when the stream is gone or a
            // read fails. In that case this second poll is still empty and the caller gets a
            // TimeoutException.
            if (valorRetorno == null) {
                valorRetorno = this.responseQueue.poll();
                if (valorRetorno == null) {
                    throw new TimeoutException("readStreamTimeOut: TimeOut (" + this.configuration.getTimeOutUser() + ") ms en la lectura vencido.");
                }
            } else {
                Log.i(getClass().getName(), "valorRetorno with Value before wait");
            }
        }
        return valorRetorno;

    }

    /**
     * The reader is started only while readThreadRunning is false. Without a connected socket the
     * connection is closed and code 1009 is thrown.
     */
    private void startReadThread() throws RedCLSProcesoErroneoException {
        if (!readThreadRunning) {
            if (!isDeviceConnected()) {
                closeConnection();
                throw new RedCLSProcesoErroneoException(getClass().getName() + "- Socket not connected, imposible start readThread", 1009);
            } else {
                // Se crea un Thread que se dedica a escuchar el inputStream del Socket y depositar en una Queue (LinkedList) las respuestas.
                readThreadRunning = true;
                readThread = new ReadThread();
                readThread.start();
            }
        }
    }

    /**
     * Envía el mensaje al pinpad. Si su longitud supera el tamaño del buffer del pinpad, se envía
     * fraccionado y se espera la confirmación de cada bloque intermedio.
     *
     * @param msg Mensaje a enviar
     */
    @Override
    public void sendMessage(byte[] msg) throws RedCLSProcesoErroneoException {
        String idMsg;
        byte[] msgFragmentado;
        int numFragmentos = 1;
        // Positions 2 to 5 of the message are used only for logging.
        idMsg = RedCLSPupUtils.recuperaStringPosiciones(msg, 2, 5);
        Log.i("RedCLSConectionPinPad", "Enviando...");
        // For example, with a pinpad buffer of 100 and longitudCabecerasYCrc() of 10, a payload of
        // 250 bytes without headers goes out as 90, 90 and 70 bytes. The loop stops once 70 + 10
        // fits in 100, so numFragmentos ends at 3.
        if (msg.length > this.configuration.getSizeBufferPinPad()) {
            // Se elimina la cabecera, crc y longitud, ninguno de estos campos se envía en los mensajes fragmentados
            byte[] datosRestantes = RedCLSPupUtils.recuperaMsgSinCabeceras(msg).getBytes();
            // Mientras la longitud de los datos restantes mas los campos de cabecera y longitud sea mayor al tamaño del buffer del pinpad
            // se tendrá que seguir fragmentando.
            while (datosRestantes.length + RedCLSPupUtils.longitudCabecerasYCrc() > this.configuration.getSizeBufferPinPad()) {
                // Each chunk leaves room for the header, length and CRC so that the framed
                // fragment fits the pinpad buffer. The buffer size must be larger than
                // longitudCabecerasYCrc(), otherwise this array size is negative.
                int corte = RedCLSPupUtils.corteSinPartirCaracter(datosRestantes,
                        this.configuration.getSizeBufferPinPad() - RedCLSPupUtils.longitudCabecerasYCrc());
                byte[] datosInicialesMsgFraccionado = new byte[corte];
                // Se copian los bytes iniciales que caben en el buffer del pinpad, sin partir un carácter multibyte.
                System.arraycopy(datosRestantes, 0, datosInicialesMsgFraccionado, 0, datosInicialesMsgFraccionado.length);
                // true marks an intermediate fragment, while the last fragment below passes false.
                // new String and getBytes here use the platform default charset.
                msgFragmentado = RedCLSPupGenerationManager.finalizacionMSGSinCabecera(new String(datosInicialesMsgFraccionado), true);
                try {
                    this.outputStream.write(msgFragmentado);
                } catch (IOException e) {
                    throw RedCLSErrorCodes.getExceptionFromCode(1009, "Exception writing msg fragment in outputStream");
                }
                numFragmentos++;
                // Una vez enviado el fragmento del mensaje este se elimina de la variable, para enviar las posiciones restantes
                // del mensaje en los siguientes envíos.
                byte[] datos = new byte[datosRestantes.length - corte];
                System.arraycopy(datosRestantes, corte, datos, 0, datos.length);
                datosRestantes = datos;
                boolean confirmacion;
                try {
                    // Every intermediate fragment must be confirmed before the next is written. A
                    // negative or missing confirmation aborts with code 1009, and the remaining
                    // fragments are never sent.
                    confirmacion = this.readConfirmation();
                    if (confirmacion) {
                        Log.i("RedCLSConectionPinPad", "confirmacion = true");

                    } else {
                        Log.i("RedCLSConectionPinPad", "Confirmacion negativa");
                        throw RedCLSErrorCodes.getExceptionFromCode(1009, "RedCLSConectionPinPad: Se ha recibo una confirmación negativa al envio de un bloque que forma parte de un mensaje.");
                    }
                } catch (TimeoutException e) {
                    Log.e("RedCLSConectionPinPad", "TimeOutException waiting for a confirmation block");
                    throw new RedCLSProcesoErroneoException(e, e.getMessage(), 1009);
                }

            }

            // Se termina de enviar el resto del mensaje que es menor a buffer del pinpad
            msgFragmentado = RedCLSPupGenerationManager.finalizacionMSGSinCabecera(new String(datosRestantes), false);
            try {
                this.outputStream.write(msgFragmentado);
            } catch (IOException e) {
                throw RedCLSErrorCodes.getExceptionFromCode(1009, "Exception writing msg final fragment in outputStream");
            }
            Log.i("redCLSConectionPinPad", "Envio:" + idMsg + " divido en " + numFragmentos + " trozos.");

        } else {
            Log.i("redCLSConectionPinPad", "Envio:" + idMsg);
            try {
                // Without an open output stream nothing is written and no exception is raised.
                if (outputStream != null) {
                    outputStream.write(msg);
                    outputStream.flush();
                }
                Log.i("redCLSConectionPinPad", "Enviado msg:" + idMsg);
                Log.i("redCLSConectionPinPad", "Enviado msg:" + RedCLSiTPVPCUtils.bytetoHex(msg));

            } catch (Exception e) {
                // On a write failure the stream is closed before code 1009 is thrown. If closing
                // fails too, that error is thrown instead.
                try {
                    outputStream.close();
                } catch (IOException e1) {
                    throw RedCLSErrorCodes.getExceptionFromCode(1009, "Exception closing outputStream");
                }
                throw RedCLSErrorCodes.getExceptionFromCode(1009, "Exception writing msg 1 fragment in outputStream");
            }

        }
    }


    @Override
    public void sendMessageFractionated(RedCLSConnectionPinPad redCLSConectionPinPad, String msg, int tamanio) throws RedCLSProcesoErroneoException {
        // The buffer size comes from the connection passed in, not from this instance's
        // configuration.
        int bufferSize = redCLSConectionPinPad.getConfigurationPinPad().getSizeBufferPinPad();//tamaño del buffer
        int numBloques;//numero de bloques en los que hay que fraccionar el mensaje
        byte[] tramaFraccionada;//trama con los datos de los bloques

        // Se calculan los numeros de bloques en los que hay que dividir mensajes
        numBloques = (int) Math.ceil((double) msg.length() / (tamanio - 16));

        String datoEnviar;
        for (int i = 0; i < numBloques; i++) {
            if (msg.length() > bufferSize - 16) { //sino no caben más bloques
                datoEnviar = msg.substring(0, bufferSize - 16);
            } else {
                datoEnviar = msg;
            }
            msg = msg.substring(datoEnviar.length(), msg.length());
            // The DLE characters in the data are doubled first, and the trailer is appended
            // afterwards, so the trailer itself is not doubled.
            String contenidoTrama = RedCLSiTPVPCUtils.hexToString(RedCLSiTPVPCUtils.duplicateDLEChar(datoEnviar));
            // The last block ends with DlEx and every earlier block with DlEb, which tells the
            // pinpad whether more blocks follow.
            contenidoTrama += (i == numBloques - 1) ? RedCLSPupUtils.DlEx() : RedCLSPupUtils.DlEb();
            // The CRC covers the content and trailer only. DLE STX is prepended after it is
            // computed.
            int crc16 = RedCLSPupUtils.CRC16Telecarga(contenidoTrama.toCharArray());
            byte[] tramaCRC = new byte[2];
            // The CRC is written high byte first. For example, 0x1234 becomes 0x12 followed by
            // 0x34.
            tramaCRC[1] = (byte) (crc16 & 0xff);
            tramaCRC[0] = (byte) ((crc16 >> 8) & 0xff);
            contenidoTrama = RedCLSPupUtils.DlSx().concat(contenidoTrama); // anadimos el DLE STX del principio
            // ISO-8859-1 maps each char from 0 to 255 to exactly one byte, so the byte length
            // equals the char count.
            tramaFraccionada = new byte[contenidoTrama.getBytes(StandardCharsets.ISO_8859_1).length + 2];//+2 -> son los del crc
            System.arraycopy(contenidoTrama.getBytes(StandardCharsets.ISO_8859_1), 0, tramaFraccionada, 0, contenidoTrama.getBytes(StandardCharsets.ISO_8859_1).length);
            System.arraycopy(tramaCRC, 0, tramaFraccionada, contenidoTrama.getBytes(StandardCharsets.ISO_8859_1).length, tramaCRC.length);

            try {
                outputStream.write(tramaFraccionada);
                // Tras cada bloque salvo el último se espera su confirmación
                if (i == numBloques - 1) {
                    outputStream.flush();
                } else {
                    try {
                        boolean confirmacion = this.readConfirmation();
                        if (confirmacion) {
                            Log.i("RedCLSConectionPinPad", "confirmacion = true");
                        } else {
                            Log.i("RedCLSConectionPinPad", "Confirmacion negativa");
                            throw RedCLSErrorCodes.getExceptionFromCode(1009, "RedCLSConectionPinPad: Se ha recibo una confirmación negativa al envio de un bloque que forma parte de un mensaje.");
                        }
                    } catch (TimeoutException e) {
                        Log.e("RedCLSConectionPinPad", "TimeOutException waiting for a confirmation block");
                        throw RedCLSErrorCodes.getExceptionFromCode(1009, e.getMessage());
                    }
                }
            } catch (IOException e) {
                throw RedCLSErrorCodes.getExceptionFromCode(1009, "Exception writing msg in outputStream");
            }
        }
    }

    /**
     * Generación de los Streams necesarios para leer y escribir sobre el socket establecido.
     * Se llama al readThread para que se mantenga a la escucha continua del InputStream.
     */
    private void openStreams() throws RedCLSProcesoErroneoException {
        try {
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
            this.startReadThread();
        } catch (IOException e) {
            Log.e("redCLSConectionPinPad", "Error: Imposible obtener InputStream/OutputStream del socket.");
            throw RedCLSErrorCodes.getExceptionFromCode(1009, "Error: Imposible obtener InputStream/OutputStream del socket.");
        }
    }

    /**
     * Se espera la respuesta del pinpad durante el timeout de la configuración y se devuelve
     * procesada como cadena, o se lanza un TimeoutException si no ha llegado nada en este tiempo
     *
     * @return Resultado de la transacción (Cadena de texto recibida)
     * @throws RedCLSProcesoErroneoException, TimeoutException
     */
    public String waitResponseInString() throws RedCLSProcesoErroneoException, TimeoutException {
        byte[] respuesta = this.readStreamTimeOut();
        return RedCLSPupProcessingManager.responseProcess(this.configuration, respuesta);
    }

    /***********
     *
     * Lectura de respuestas del pinpad
     *
     *
     ***********/


    /**
     * Esperar respuesta con timeout y comprobar si es una confirmación.
     *
     * @return boolean, TRUE si el mensaje recibido es una confirmación
     * @throws RedCLSProcesoErroneoException, TimeoutException
     */
    private boolean readConfirmation() throws RedCLSProcesoErroneoException, TimeoutException {
        return RedCLSPupProcessingManager.isConfirmation(this.readStreamTimeOut());
    }

    /**
     * A new task instance is created once the previous one has finished, because an AsyncTask can
     * be executed only once.
     */
    private ConnectTask getConnectTask() {
        if (connectTask == null || connectTask.getStatus() == AsyncTask.Status.FINISHED) {
            connectTask = new ConnectTask();
        }
        return connectTask;
    }

    /**
     * Comprobación de que hay un dispositivo conectado vía bluetooth.
     *
     * @return boolean
     */
    @TargetApi(14)
    @Override
    public boolean isDeviceConnected() {
        if (socket != null) {
            // Before API 14 BluetoothSocket.isConnected does not exist, so the connected flag is
            // used instead.
            if (Build.VERSION.SDK_INT >= 14) {
                return socket.isConnected();
            } else {
                return connected;
            }
        }
        return false;
    }

    /**
     * Recuperar el nombre del dispositivo conectado
     *
     * @return String | null
     */
    public String nameDeviceConnected() {
        String result = null;
        if (isDeviceConnected()) {
            result = socket.getRemoteDevice().getName();
        }
        return result;
    }

    @Override
    public RedCLSConfigurationPinPadData getConfigurationPinPad() {
        return this.configuration;
    }

    @Override
    public void cleanQueue() {
        synchronized (this.responseQueue) {
            this.responseQueue.size();
            this.responseQueue.clear();
        }
    }

    @Override
    public boolean isUsbConnected() {
        return false;
    }

    /**
     * Asynchronous AsyncTask<Params, Progress, Result>
     */
    private class ConnectTask extends AsyncTask<String, Float, Integer> {

        boolean connectedFromBonded = false;

        /**
         * Conecta con el pinpad si está entre los dispositivos vinculados; si no, lanza la búsqueda activa.
         */
        protected synchronized Integer connectInBackground(String... params) {

            if (RedCLSConnectionPinPadBluetooth.this.isDeviceConnected()) {
                return 0;
            }
            // Bonded devices are tried first, so discovery runs only when no bonded device has the
            // configured name.
            BluetoothDevice device = findBondedDevice(RedCLSConnectionPinPadBluetooth.this.bluetoothAdapter, configuration.getName());
            if (device != null) {
                Log.i("RedCLSConnectionPinPadBluetooth", "Device found in bonded devices - NO discovery");
                // This tells handleResult to report the outcome. On the discovery path the
                // broadcast receiver reports it instead.
                connectedFromBonded = true;
                connected = connectToDevice(device);
            } else {
                Log.i("RedCLSConnectionPinPadBluetooth", "Device NOT found in bonded devices - START DISCOVERY");
                discoveryReceiver = createDiscoveryReceiver();

                // A dedicated HandlerThread runs the receiver, so connectToDevice, with its
                // blocking connect and its one-second sleep, stays off the main thread.
                HandlerThread mHandlerThread = new HandlerThread("Handler");
                mHandlerThread.start();
                if (discoveryThread != null) {
                    discoveryThread.quit();
                }
                discoveryThread = mHandlerThread;
                Looper looper = mHandlerThread.getLooper();
                Handler mHandler = new Handler(looper);

                IntentFilter foundDeviceFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
                IntentFilter discoveryFinishedFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                // Both filters go to the same receiver. No sender permission is required, so the
                // system Bluetooth broadcasts are delivered.
                pinPadInterface.getContext().registerReceiver(discoveryReceiver, foundDeviceFilter, null, mHandler);
                pinPadInterface.getContext().registerReceiver(discoveryReceiver, discoveryFinishedFilter, null, mHandler);

                // If discovery cannot start, no broadcast will arrive, so not-found is reported at
                // once.
                if (!bluetoothAdapter.startDiscovery()) {
                    Log.w(getClass().getName(), "startDiscovery return false");
                    pinPadInterface.pinPadNoEncontrado();
                }
            }
            // The result is always 0, and handleResult does not use it.
            return 0;
        }


        /**
         * Si se ha conectado con un dispositivo vinculado, se notifica el resultado de la conexión.
         *
         * @param result, The result of the operation computed by doInBackground(Params...).
         */
        protected void handleResult(Integer result) {
            if (connectedFromBonded) {
                if (connected) {
                    pinPadInterface.conexionPinPadRealizada();
                } else {
                    pinPadInterface.pinPadNoEncontrado();
                }
            }
        }

        /**
         * Runs on the UI thread before doInBackground(Params...).
         */
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work, which uses the adapter.
            // getDefaultAdapter returns null on devices without Bluetooth.
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        /**
         * Runs on the UI thread after doInBackground(Params...).
         * The specified result is the value returned by doInBackground(Params...).
         */
        @Override
        protected void onPostExecute(Integer result) {
            handleResult(result);
        }

        /**
         * Override this method to perform a computation on a background thread. The specified parameters are the parameters passed to execute(Object[]) by the caller of this task.
         */
        @Override
        protected Integer doInBackground(String... paramArrayOfParams) {
            return connectInBackground(paramArrayOfParams);
        }
    }

    private class ReadThread extends Thread {
        int bytesTot = 0;
        int bytesLeidos = 0;
        byte[] bufferRecepction = null;
        byte[] finalBuffer = null;
        private Boolean running = true;
        private Boolean leidoFinish = false;

        @Override
        public void run() {

            // The flag is also set in startReadThread before the thread starts, so no second
            // reader is started while this one is pending.
            readThreadRunning = true;
            do {
                try {
                    //Borramos el buffer de lectura y el auxiliar.
                    bytesTot = 0;
                    bytesLeidos = 0;
                    leidoFinish = false;
                    // One frame must fit in sizeBufferPinPad bytes. If the accumulated reads
                    // exceed that, the copy below throws IndexOutOfBoundsException and the
                    // connection is closed.
                    bufferRecepction = new byte[getConfigurationPinPad().getSizeBufferPinPad()];
                    finalBuffer = new byte[getConfigurationPinPad().getSizeBufferPinPad()];

                    running = true;
                    do {
                        // Realizamos la lectura.
                        bytesLeidos = 0;
                        if (inputStream != null) {
                            // At end of stream read returns -1. The copy below then throws and the
                            // connection is closed.
                            bytesLeidos = inputStream.read(bufferRecepction);
                        } else {
                            // With no input stream the reader stops, drops the socket and wakes a
                            // waiting caller, who then finds an empty queue.
                            running = false;
                            leidoFinish = true;

                            readThreadRunning = false;
                            socket = null;
                            readThread = new ReadThread();
                            synchronized (responseQueue) {
                                responseQueue.notify();
                            }
                        }

                        Log.i("RedCLSConectionPinPadBluetooth", "id:" + getId() + "-- Se han leido:" + bytesLeidos + " bytes");
                        // Se copian los datos leídos desde el buffer de lectura, al buffer de recepción.
                        try {
                            System.arraycopy(bufferRecepction, 0, finalBuffer, bytesTot, bytesLeidos);
                        } catch (IndexOutOfBoundsException e) {
                            closeConnection();
                        }

                        bytesTot = bytesTot + bytesLeidos;
                        // Buscamos si existe alguna marca de fin de trama (DLE seguido de 0x03, 0x06 o 0x15)
                        for (int i = 0; i < bytesTot - 1; i++) {
                            // An end mark whose two CRC bytes have not arrived yet waits for the next read.
                            if (finalBuffer[i] == 0x10 && finalBuffer[i + 1] == 0x03 && i + 3 >= bytesTot) {
                                break;
                            }
                            if ((i < finalBuffer.length + 1 && finalBuffer[i] == 0x10 && finalBuffer[i + 1] == 0x03)
                                    || (finalBuffer[i] == 0x10 && finalBuffer[i + 1] == 0x06)
                                    || (finalBuffer[i] == 0x10 && finalBuffer[i + 1] == 0x15)
                            ) {
                                for (int idx = 0; idx <= i; idx++) {
                                    // Comprobamos si el inicio del mensaje es una cabecera (STX, 0x06 o 0x15)
                                    if ((finalBuffer[idx] == 0x10 && finalBuffer[idx + 1] == 0x02) || (finalBuffer[idx] == 0x10 && finalBuffer[idx + 1] == 0x06) || (finalBuffer[idx] == 0x10 && finalBuffer[idx + 1] == 0x15)) {

                                        Log.i("RedCLSConnectionPinPadBluetooth", "Cabecera reconocida correctamente.");
                                        if (idx != 0) {
                                            Log.i("RedCLSConnectionPinPadBluetooth", "Cabecera estaba desplazada " + idx + " posiciones");
                                        }
                                        Log.i("RedCLSConnectionPinPadBluetooth", "LeidoFinish == " + Boolean.valueOf(true).toString().toUpperCase());
                                        synchronized (responseQueue) {
                                            byte[] bufferResponse = new byte[getConfigurationPinPad().getSizeBufferPinPad()];
                                            // Copies from the recognised header through the
                                            // two-byte end marker and the two bytes after it. For
                                            // example, a header at idx 0 and a marker at i = 20
                                            // copy 24 bytes, positions 0 to 23. The queued array
                                            // always has the full pinpad buffer size, and the
                                            // bytes after the frame stay zero.
                                            System.arraycopy(finalBuffer, idx, bufferResponse, 0, (i + 2 + 2) - idx);

                                            byte[] aux;
                                            aux = responseQueue.peek();
                                            if (aux != null) {
                                                // A retry of the message still at the head of the
                                                // queue is dropped. Only the head is compared, not
                                                // the rest of the queue.
                                                if (RedCLSPupUtils.recuperaStringIdMsg(aux).equals(RedCLSPupUtils.recuperaStringIdMsg(bufferResponse))) {
                                                    Log.w(getClass().getName(), "Se ha recibo un mensaje reintento que todavía está en la cola sin tratar, no se añade a la misma");
                                                } else {
                                                    Log.i(getClass().getName(), "Existe un mensaje en la cabeza de la cola sin procesar(" + RedCLSPupUtils.recuperaStringIdMsg(aux) + ") se añade el mensaje: " + RedCLSPupUtils.recuperaStringIdMsg(finalBuffer));
                                                    responseQueue.add(bufferResponse);
                                                    // notify wakes at most one caller waiting in
                                                    // readStreamTimeOut.
                                                    responseQueue.notify();
                                                }
                                            } else {
                                                Log.i(getClass().getName(), "La cola está vacia - Se añade");
                                                responseQueue.add(bufferResponse);
                                                responseQueue.notify();
                                            }
                                            leidoFinish = true;

                                        }
                                        break;
                                    } else if (idx >= i - 1) {
                                        Log.d("RedCLSConnectionPinPadBluetooth", "No se ha encontrado la cabecera antes del fin del mensaje");
                                        leidoFinish = true;
                                        break;
                                    }
                                }
                                // Any bytes that follow the handled frame are moved to the
                                // start of the buffer and scanned again, so a following frame
                                // that arrived in the same read is kept. ACK and NAK carry no CRC.
                                int fin = finalBuffer[i + 1] == 0x03 ? i + 2 + 2 : i + 2;
                                int resto = bytesTot - fin;
                                if (resto > 0) {
                                    System.arraycopy(finalBuffer, fin, finalBuffer, 0, resto);
                                    bytesTot = resto;
                                    leidoFinish = false;
                                    i = -1;
                                    continue;
                                }
                                break;
                            }
                        }

                    } while (!leidoFinish);
                } catch (Exception e) {
                    // Any exception ends this thread and clears readThreadRunning, so the next
                    // readStreamTimeOut starts a fresh reader. A waiting caller is woken, and the
                    // pinpad is reported as not found.
                    Log.i("redCLSConectionPinPad", "readStreamTimeOut:Error en la lectura del buffer de entrada");
                    running = false;
                    readThreadRunning = false;
                    readThread = new ReadThread();
                    synchronized (responseQueue) {
                        responseQueue.notify();
                    }
                    pinPadInterface.pinPadNoEncontrado();
                }
            } while (running);
        }
    }
}
