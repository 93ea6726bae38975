package es.lorlavan.paysys.Operative.DTO;

/**
 * Configuracion del PinPad que crea la aplicacion: tipo de conexion fisica, destino de la conexion,
 * version de las peticiones iTPVPC y tiempos de espera. La version PUP y el tamaño del buffer llevan
 * un valor inicial valido y se sustituyen por los que informa el PinPad en su mensaje 2010.
 */
public class RedCLSConfigurationPinPadData {

	/**
	 * Tiempo de espera por defecto de un mensaje del PinPad, en milisegundos.
	 */
	public static final int TIMEOUT_MSG_DEFECTO = 30000;
	/**
	 * Tiempo de espera por defecto de una accion del usuario en el PinPad, en milisegundos.
	 */
	public static final int TIMEOUT_USER_DEFECTO = 60000;
	/**
	 * Version de las peticiones iTPVPC por defecto.
	 */
	public static final String VERSION_PETICION_DEFECTO = "1.0";

	/**
	 * 0 Bluetooth, 1 USB, 2 WiFi. Cualquier otro valor se trata como Bluetooth.
	 */
	private int physicalConnection;
	/**
	 * Nombre del dispositivo Bluetooth del PinPad.
	 */
	private String name;
	/**
	 * Direccion y puerto del PinPad en la conexion WiFi.
	 */
	private String addrDestination;
	private int destPort;
	private String petitionVersion;
	/**
	 * Tiempos de espera en milisegundos (al PinPad se envian en segundos).
	 */
	private int timeOutMsg;
	private int timeOutUser;
	/**
	 * Version PUP: 14, 15, 16 o 182. El mensaje 2000 se genera con ella antes de que el 2010 la fije.
	 */
	private int pupVersion = 16;
	/**
	 * Tamaño del buffer del PinPad en bytes. Los hilos de lectura lo reservan antes de recibir el 2010,
	 * por lo que debe caber una trama completa.
	 */
	private int sizeBufferPinPad = 4096;

	/**
	 * Constructor de la configuracion.
	 *
	 * @param physicalConnection 0 Bluetooth, 1 USB, 2 WiFi
	 * @param name               Nombre del dispositivo Bluetooth
	 * @param addrDestination    Direccion del PinPad en WiFi
	 * @param destPort           Puerto del PinPad en WiFi
	 * @param petitionVersion    Version de las peticiones iTPVPC
	 * @param timeOutMsg         Tiempo de espera de un mensaje, en milisegundos
	 * @param timeOutUser        Tiempo de espera de una accion del usuario, en milisegundos
	 */
	public RedCLSConfigurationPinPadData(int physicalConnection, String name, String addrDestination, int destPort,
										 String petitionVersion, int timeOutMsg, int timeOutUser) {
		this.physicalConnection = physicalConnection;
		this.name = name;
		this.addrDestination = addrDestination;
		this.destPort = destPort;
		this.petitionVersion = petitionVersion;
		this.timeOutMsg = timeOutMsg;
		this.timeOutUser = timeOutUser;
	}

	/**
	 * Constructor con la version de peticion y los tiempos de espera por defecto.
	 */
	public RedCLSConfigurationPinPadData(int physicalConnection, String name, String addrDestination, int destPort) {
		this(physicalConnection, name, addrDestination, destPort, VERSION_PETICION_DEFECTO, TIMEOUT_MSG_DEFECTO, TIMEOUT_USER_DEFECTO);
	}

	public int getPhysicalConnection() {
		return physicalConnection;
	}

	public String getName() {
		return name;
	}

	public String getAddrDestination() {
		return addrDestination;
	}

	public int getDestPort() {
		return destPort;
	}

	public String getPetitionVersion() {
		return petitionVersion;
	}

	public int getTimeOutMsg() {
		return timeOutMsg;
	}

	public int getTimeOutUser() {
		return timeOutUser;
	}

	public int getPupVersion() {
		return pupVersion;
	}

	public void setPupVersion(int pupVersion) {
		this.pupVersion = pupVersion;
	}

	/**
	 * Version PUP con las cifras invertidas (16 da 61, 182 da 281), como se nombra en los ficheros offline.
	 */
	public int getReversePupVersion() {
		return Integer.parseInt(new StringBuilder(String.valueOf(pupVersion)).reverse().toString());
	}

	public int getSizeBufferPinPad() {
		return sizeBufferPinPad;
	}

	public void setSizeBufferPinPad(int sizeBufferPinPad) {
		this.sizeBufferPinPad = sizeBufferPinPad;
	}
}
