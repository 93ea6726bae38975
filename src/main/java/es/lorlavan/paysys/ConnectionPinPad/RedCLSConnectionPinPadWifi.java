package es.lorlavan.paysys.ConnectionPinPad;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.AsyncTask;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Operative.DTO.RedCLSConfigurationPinPadData;
import es.lorlavan.paysys.Operative.RedCLSPinPadInterface;
import es.lorlavan.paysys.PUP.RedCLSPupGenerationManager;
import es.lorlavan.paysys.PUP.RedCLSPupProcessingManager;
import es.lorlavan.paysys.PUP.RedCLSPupUtils;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;
import es.lorlavan.paysys.Utils.TpvLibUtils;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCUtils;
import es.lorlavan.paysys.logger.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.TimeoutException;

/**
 * Conexión con el dispositivo PinPad mediante WIFI. <br><br>
 */

public class RedCLSConnectionPinPadWifi implements RedCLSConnectionPinPad {

    public static final String TAG = RedCLSConnectionPinPadWifi.class.getName();

    private Socket socket = null;

    private OutputStream outputStream;

    private InputStream inputStream;

    private RedCLSPinPadInterface pinPadInterface;

    private final Queue<byte[]> messageQueue = new LinkedList<>();

    /**
     * Hilo interno que lanza la comprobación del buffer de entrada buscando un mensaje para leer
     * y añadir a la cola de mensajes
     * Para leer el msg (byte[]) recibido por el puerto se debe hacer readStreamTimeOut()
     */
    private ReadThread readThread;

    private boolean readerActive = false;

    /**
     * Información necesaria para intentar la conexión al pinPad
     */
    private RedCLSConfigurationPinPadData configuration;


    /**
     * @param pinPadInterface Interface RedCLSPinPadInterface para contestar si se ha conectado o no con el PinPad
     */
    public RedCLSConnectionPinPadWifi(RedCLSPinPadInterface pinPadInterface, RedCLSConfigurationPinPadData pConfiguration) {
        this.pinPadInterface = pinPadInterface;
        this.readThread = new ReadThread();
        this.configuration = pConfiguration;

    }

    @Override
    public void connectWithDevice() {
        new ConnectTask().execute();
    }

    /**
     * Conecta un socket a través de wifi o IP destino, con el puerto de
     * comunicación definido
     *
     * @param address    - destino IP wifi
     * @param portDest   - Puerto
     * @throws IOException
     */
    private void connectSocket(String address, int portDest) throws IOException {

        try {
            if (address.equals("localhost")) {
                address = "127.0.0.1";
            }

            TpvLibUtils.validate(address,"^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$");

            InetSocketAddress socketAddress = new InetSocketAddress(address, portDest);
            socket = new Socket();
            socket.connect(socketAddress, 5000);
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
        } catch (SocketTimeoutException e) {
            Log.w("Timeout", "Timed out waiting for the socket.");
            throw e;
        }
    }

    /**
     * Cierra la conexión
     *
     * @return 0- Cerrado de conexión correcto
     */
    @Override
    public int closeConnection() {

        try {
            if (inputStream != null) inputStream.close();

            if (outputStream != null) {
                outputStream.flush();
                outputStream.close();
            }
            if (socket != null) {
                socket.close();
            }
        } catch (Exception e) {
            Log.w(getClass().getName(), "CloseSocket:" + e.getLocalizedMessage());
        }
        socket = null;
        return 0;
    }

    /**
     * @return Mensaje recibido
     * @throws RedCLSProcesoErroneoException Error en la conexión con el PinPad
     * @throws TimeoutException              Timeout vencido en la espera al mensaje
     */
    @Override
    public byte[] readStreamTimeOut() throws RedCLSProcesoErroneoException, TimeoutException {

        ensureReaderStarted();

        byte[] bufferDeSalida;

        synchronized (messageQueue) {

            if (messageQueue.peek() == null) {
                try {
                    messageQueue.wait(configuration.getTimeOutUser());
                } catch (InterruptedException e) {
                    Log.w("RedCLSConectionPinPad", "InterruptedException in readStreamTimeOut");
                    throw RedCLSErrorCodes.getExceptionFromCode(1008, e.getMessage());
                }
            }
            bufferDeSalida = messageQueue.poll();

            if (bufferDeSalida == null)
                throw new TimeoutException("readStreamTimeOut: TimeOut (" + configuration.getTimeOutUser() + ")ms en la lectura vencido.");
            Log.d("MSG recibido", RedCLSPupUtils.recuperaMsgSinCabeceras(bufferDeSalida));
        }
        return bufferDeSalida;
    }

    private void ensureReaderStarted() throws RedCLSProcesoErroneoException {
        if (!readerActive) {
            if (!isDeviceConnected()) {
                throw RedCLSErrorCodes.getExceptionFromCode(1009, "- Socket not connected, imposible start readThread");
            }
            //Lanzamos el hilo para comprobación de lecturas a puerto.
            readThread.start();
        }
    }

    /**
     * Envio de mensaje
     *
     * @param bytes Mensaje de tipo byte[]
     */
    @Override
    public void sendMessage(byte[] bytes) throws RedCLSProcesoErroneoException {

        Log.d("MSG Enviado", RedCLSPupUtils.recuperaMsgSinCabeceras(bytes));
        int trozosMensaje = 1;
        String idMsg = RedCLSPupUtils.recuperaStringPosiciones(bytes, 2, 5);
        if(bytes.length > configuration.getSizeBufferPinPad()){
            byte[] bytesSinCabeceras = RedCLSPupUtils.recuperaMsgSinCabeceras(bytes).getBytes();

            while(bytesSinCabeceras.length + RedCLSPupUtils.longitudCabecerasYCrc() > configuration.getSizeBufferPinPad() ){
                int corte = RedCLSPupUtils.corteSinPartirCaracter(bytesSinCabeceras,
                        configuration.getSizeBufferPinPad() - RedCLSPupUtils.longitudCabecerasYCrc());
                byte[] buff = new byte[corte];

                System.arraycopy(bytesSinCabeceras, 0, buff, 0, buff.length );
                byte[] msgEnviar = RedCLSPupGenerationManager.finalizacionMSGSinCabecera(new String(buff), true);

                try {
                    outputStream.write(msgEnviar);
                } catch (IOException e) {
                    throw RedCLSErrorCodes.getExceptionFromCode(1009,
                            "Exception writing msg in outputStream");
                }

                trozosMensaje++;
                byte[] bytesSinCabecerasYaEnviados = new byte[bytesSinCabeceras.length - corte];
                System.arraycopy(bytesSinCabeceras, corte, bytesSinCabecerasYaEnviados, 0, bytesSinCabecerasYaEnviados.length);

                try {
                    boolean confirmacion = waitConfirmation();
                    if(confirmacion){
                        bytesSinCabeceras = bytesSinCabecerasYaEnviados;
                        Log.i("RedCLSConectionPinPad", "confirmacion = true");
                    }else{
                        Log.i("RedCLSConectionPinPad", "Confirmacion negativa");
                        throw RedCLSErrorCodes.getExceptionFromCode(1009,
                                "RedCLSConectionPinPad: Se ha recibo una confirmaci\u00f3n negativa al envio de un bloque que forma parte de un mensaje.");
                    }
                } catch (TimeoutException e) {
                    Log.e("RedCLSConectionPinPad", "TimeOutException waiting for a confirmation block");
                    throw RedCLSErrorCodes.getExceptionFromCode(1009,e.getMessage());
                }
            }

            byte[] buffer = RedCLSPupGenerationManager.finalizacionMSGSinCabecera(new String(bytesSinCabeceras), false);

            try {
                outputStream.write(buffer);
            } catch (IOException e) {
                throw RedCLSErrorCodes.getExceptionFromCode(1009,
                        "Exception writing msg in outputStream");
            }
            Log.i("redCLSConectionPinPad", "Envio:" + idMsg + " divido en " + trozosMensaje + " trozos.");
            Logger.writeToFile("Env\u00eda msg pinpad " + idMsg + " divido en " + trozosMensaje + " trozos.");
        }else{
            try {
                outputStream.write(bytes);
                outputStream.flush();
                Log.i("redCLSConectionPinPad", "Enviado:" + new String(bytes));
            } catch (IOException e) {
                throw RedCLSErrorCodes.getExceptionFromCode(1009,
                        "Exception writing msg in outputStream");
            }
        }

    }


    /**
     * @return String con contenido del msg recibido
     * @throws RedCLSProcesoErroneoException Error en la conexión con el PinPad
     * @throws TimeoutException              Timeout vencido al esperar la respuesta
     */
    public String waitResponseInString() throws RedCLSProcesoErroneoException, TimeoutException {
        byte[] buffer = readStreamTimeOut();
        //Se devuelve una cadena con los campos finales del buffer, ya tratados por el responseProcess del pin pad.
        return RedCLSPupProcessingManager.responseProcess(configuration, buffer);
    }

    /**
     * @return boolean con la confirmación de la recepción del mensaje en el PinPad
     * @throws RedCLSProcesoErroneoException Error en la conexión con el PinPad
     * @throws TimeoutException              Timeout vencido al esperar la respuesta
     */
    private boolean waitConfirmation() throws RedCLSProcesoErroneoException, TimeoutException {
        byte[] buffer = readStreamTimeOut();
        return RedCLSPupProcessingManager.isConfirmation(buffer);
    }

    @Override
    @TargetApi(14)
    public boolean isDeviceConnected() {
        return socket != null && socket.isConnected();
    }

    public String nameDeviceConnected() {
        if (isDeviceConnected())
            return configuration.getName();

        return null;
    }

    /**
     * @return DataPinPad con los datos de configuración propios del PinPad con el que se está conectado
     */
    @Override
    public RedCLSConfigurationPinPadData getConfigurationPinPad() {
        return configuration;
    }

    /**
     * Vacia la cola de mensajes.
     */
    @Override
    public void cleanQueue() {
        synchronized (messageQueue) {
            messageQueue.size();
            messageQueue.clear();
        }
    }

    /**
     * Indica si hay algo conectado al puerto USB
     *
     * @return true - Hay un PinPad conectado por USB.
     * false - No hay un PinPad conectado por USB.
     */
    @Override
    public boolean isUsbConnected() {
        return false;
    }

    /**
     * Envio de un mensaje fraccionado
     *
     * @param conexionPinPad - Interface que  permite conexiones al PinPad entre esta y otra
     * @param data  - Mensaje a enviar
     * @param maxPayload - Tamaño máximo del contenido de cada bloque
     * @throws RedCLSProcesoErroneoException Error en la conexión con el PinPad
     */
    @Override
    public void sendMessageFractionated(RedCLSConnectionPinPad conexionPinPad, String data, int maxPayload) throws RedCLSProcesoErroneoException {

        int bufferLength = conexionPinPad.getConfigurationPinPad().getSizeBufferPinPad();
        String msg = data;
        int nPayloads;//Número de bloques de datos (sin incluir la cabecera)
        String payload; //cadena con el contenido del msg

        // Dividimos el mensaje en bloques
        // el tamaño máximo de cada bloque: maxPayload
        int size = 2 * 8;
        nPayloads = (int) Math.ceil((double) msg.length() / (maxPayload - size));

        for (int i = 0; i < nPayloads; i++) {

            if (msg.length() > bufferLength - size) {
                payload = msg.substring(0, bufferLength - size);
            } else {
                payload = msg;
            }
            msg = msg.substring(payload.length(), msg.length());
            // payload -> contenido del mensaje
            // msg     -> resto del mensaje
            payload = RedCLSiTPVPCUtils.duplicateDLEChar(payload);
            payload = RedCLSiTPVPCUtils.hexToString(payload);

            // Finalizamos el bloque de mensaje
            payload = payload.concat(i == nPayloads - 1 ? RedCLSPupUtils.DlEx() : RedCLSPupUtils.DlEb());

            // Calculamos el CRC sobre el payload
            int checkCRC = RedCLSPupUtils.CRC16Telecarga(payload.toCharArray());
            byte crc[] = new byte[2];
            crc[1] = (byte) (checkCRC & 0xff);
            crc[0] = (byte) ((checkCRC >> 8) & 0xff);

            // Concatenamos la cabecera inicial
            payload = RedCLSPupUtils.DlSx().concat(payload);
            byte[] msgCompleto;
            try {
                msgCompleto = new byte[payload.getBytes("ISO-8859-1").length + crc.length];
                System.arraycopy(payload.getBytes("ISO-8859-1"), 0, msgCompleto, 0, payload.getBytes("ISO-8859-1").length);
                System.arraycopy(crc, 0, msgCompleto, payload.getBytes("ISO-8859-1").length, crc.length);
            } catch (UnsupportedEncodingException e) {
                msgCompleto = new byte[payload.getBytes().length + crc.length];
                System.arraycopy(payload.getBytes(), 0, msgCompleto, 0, payload.getBytes().length);
                System.arraycopy(crc, 0, msgCompleto, payload.getBytes().length, crc.length);

            }

            try {
                outputStream.write(msgCompleto);
                if (i == nPayloads - 1) {
                    outputStream.flush();
                } else {
                    try {
                        boolean confirmacion = waitConfirmation();
                        if (confirmacion) {
                            Log.i("RedCLSConectionPinPad", "confirmacion = true");
                        } else {
                            Log.i("RedCLSConectionPinPad", "Confirmacion negativa");
                            throw RedCLSErrorCodes.getExceptionFromCode(1009,
                                    "RedCLSConectionPinPad: Se ha recibo una confirmaci\u00f3n negativa al envio de un bloque que forma parte de un mensaje.");
                        }
                    } catch (TimeoutException e) {
                        Log.e("RedCLSConectionPinPad", "TimeOutException waiting for a confirmation block");
                        throw RedCLSErrorCodes.getExceptionFromCode(1009, e.getMessage());
                    }
                }
            } catch (IOException e) {
                throw RedCLSErrorCodes.getExceptionFromCode(1009,
                        "Exception writing msg in outputStream");
            }
        }
    }



    /**
     * Clase privada - Hilo que se encarga de leer los datos de entrada del pinpad
     */
    private class ReadThread extends Thread {

        int bytesInBuffer = 0;
        int bytesRead = 0;
        int bytesConsumed = 0;

        byte[] readBuffer = null;

        byte[] messageBuffer = null;

        private Boolean keepRunning = true;

        private Boolean messageComplete = false;

        @Override
        public void run() {
            readerActive = true;
            do {

                try {

                    byte[] previousBuffer = messageBuffer;
                    int pendingStart = bytesConsumed;
                    int pendingBytes = bytesInBuffer - bytesConsumed;
                    bytesInBuffer = 0;
                    bytesConsumed = 0;
                    bytesRead = 0;
                    messageComplete = false;

                    readBuffer = new byte[getConfigurationPinPad().getSizeBufferPinPad()];
                    messageBuffer = new byte[getConfigurationPinPad().getSizeBufferPinPad()];

                    // se conservan los bytes recibidos tras el mensaje anterior
                    if (previousBuffer != null && pendingBytes > 0) {
                        System.arraycopy(previousBuffer, pendingStart, messageBuffer, 0, pendingBytes);
                        bytesInBuffer = pendingBytes;
                    }
                    boolean scanPending = bytesInBuffer > 0;

                    keepRunning = true;

                    do {
                        bytesRead = 0;
                        if (scanPending) {
                            scanPending = false;
                        } else if (inputStream != null) {
                            int space = readBuffer.length - bytesInBuffer;
                            bytesRead = inputStream.read(readBuffer, 0, space > 0 ? space : readBuffer.length);
                        } else {
                            keepRunning = false;

                            messageComplete = true;
                            readerActive = false;

                            socket = null;
                            readThread = new ReadThread();
                            synchronized (messageQueue) {
                                messageQueue.notify();
                            }
                        }


                        try {
                            Log.i("RedCLSConectionPinPadWifi", "id:" + getId() + "-- Se han leido:" + bytesRead + " bytes");
                            System.arraycopy(readBuffer, 0, messageBuffer, bytesInBuffer, bytesRead);
                        } catch (IndexOutOfBoundsException e) {
                            closeConnection();
                        }
                        bytesInBuffer += bytesRead;

                        for (int i = 0; i < bytesInBuffer - 1; i++) {

                            boolean finEtx = messageBuffer[i] == 0x10 && messageBuffer[i + 1] == 0x03;
                            if (finEtx && i + 3 >= bytesInBuffer) {
                                break; // falta el CRC: se sigue leyendo
                            }
                            int finTrama = finEtx ? i + 2 + 2 : i + 2; // ACK/NACK no llevan CRC

                            // ETX ->  10 03
                            // ACK ->  10 06
                            // NACK -> 10 15
                            if (i < messageBuffer.length + 1 && messageBuffer[i] == 0x10 && messageBuffer[i + 1] == 0x03
                                    || messageBuffer[i] == 0x10 && messageBuffer[i + 1] == 0x06
                                    || messageBuffer[i] == 0x10 && messageBuffer[i + 1] == 0x15) {

                                // alineamos el buffer de mensajes

                                for (int j = 0; j <= i; j++) {
                                    //comprobamos si hay cabecera anterior al ETX
                                    if (messageBuffer[j] == 0x10 && messageBuffer[j + 1] == 0x02
                                            || messageBuffer[j] == 0x10 && messageBuffer[j + 1] == 0x06
                                            || messageBuffer[j] == 0x10 && messageBuffer[j + 1] == 0x15) {
                                        //Se ha reconocido la cabecera.
                                        Log.i(TAG, "Cabecera reconocida correctamente.");
                                        if (j != 0)
                                            Log.i(TAG, "Cabecera estaba desplazada " + j + " posiciones");
                                        Log.i(TAG, "LeidoFinish == TRUE");
                                        //Se intenta trasvasar el mensaje en esta pasada/ciclo de lectura.
                                        synchronized (messageQueue) {

                                            byte[] buff = new byte[getConfigurationPinPad().getSizeBufferPinPad()];

                                            // se copia hasta el fin de mensaje más los dos bytes de CRC
                                            System.arraycopy(messageBuffer, j, buff, 0, i + 2 + 2 - j);

                                            byte[] messageInQueue = messageQueue.peek();
                                            if (messageInQueue != null) {
                                                if (RedCLSPupUtils.recuperaStringIdMsg(messageInQueue).
                                                        equals(RedCLSPupUtils.recuperaStringIdMsg(buff))) {
                                                    Log.w(this.getClass().getName(), "Se ha recibo un mensaje reintento que todav\u00eda est\u00e1 en la cola sin tratar, no se a\u00f1ade a la misma");
                                                } else {
                                                    Log.i(this.getClass().getName(), "Existe un mensaje en la cabeza de la cola sin procesar("
                                                            + RedCLSPupUtils.recuperaStringIdMsg(messageInQueue) + ") se a\u00f1ade el mensaje: "
                                                            + RedCLSPupUtils.recuperaStringIdMsg(messageBuffer));
                                                    messageQueue.add(buff);
                                                    messageQueue.notify();
                                                }
                                            } else {
                                                Log.i(this.getClass().getName(), "La cola est\u00e1 vacia - Se a\u00f1ade");
                                                messageQueue.add(buff);
                                                messageQueue.notify();
                                            }
                                            messageComplete = true;
                                            break; //se sale del for
                                        }

                                    } else {
                                        if (j >= i - 1) {
                                            Log.d(TAG, "No se ha encontrado la cabecera antes del fin del mensaje");
                                            messageComplete = true;
                                            break; //se sale del for
                                        }
                                        //Se sigue buscando la cabecera
                                    }

                                }
                                bytesConsumed = finTrama;
                                break; //from for
                            }
                        }

                    } while (!messageComplete);

                } catch (Exception e) {
                    Log.i("redCLSConectionPinPad", "readStreamTimeOut:Error en la lectura del buffer de entrada");
                    keepRunning = false;
                    readerActive = false;

                    readThread = new ReadThread();

                    synchronized (messageQueue) {
                        messageQueue.notify();
                    }
                    pinPadInterface.pinPadNoEncontrado();
                }
            } while (keepRunning);
        }
    }


    @SuppressLint("StaticFieldLeak")
    private class ConnectTask extends AsyncTask<Void, Void, Void> {

        /**
         * Abre el socket con la dirección y el puerto de la configuración.
         *
         * @param params sin uso
         * @return null
         */
        @Override
        protected Void doInBackground(Void... params) {

            try {
                connectSocket(configuration.getAddrDestination(), configuration.getDestPort());
                if (socket.isConnected()) {
                    Log.d("conectado a puerto", configuration.getDestPort() + "");
                } else {
                    Log.d("error conectando", configuration.getDestPort() + "");
                    socket = null;
                }
            } catch (IOException e) {
                Log.w("OpenSocketFailed", "cannot connect socket wifi");
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            Log.e("intentando conectar al socket", "creando la conexion");
        }

        /**
         * Notifica a la interfaz si la conexión se ha realizado o no.
         *
         * @param result sin uso
         */
        @Override
        protected void onPostExecute(Void result) {

            if (socket != null && socket.isConnected())
                pinPadInterface.conexionPinPadRealizada();
            else {
                pinPadInterface.pinPadNoEncontrado();
            }
            super.onPostExecute(result);
        }

    }


}
