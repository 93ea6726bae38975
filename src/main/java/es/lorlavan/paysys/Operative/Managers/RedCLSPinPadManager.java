/*
 * Drives a card-payment PIN pad over Bluetooth, USB or Wi-Fi together with the iTPVPC web service.
 * Each PUP message is built, sent through the connection, and resent until a reply with one of the
 * expected ids arrives; the reply is parsed to XML and forwarded to iTPVPC, whose Accion code
 * picks the next step. inicializarPinPad creates the generator (session, terminal, merchant key),
 * and card operations refuse to run without it; operativaConTarjeta then hands off to
 * readCardData, which branches into the EMV, contactless, stripe, manual entry, DCC and
 * deferred-payment flows. Those flows share the transaction fields and expectedMsgIds, which are
 * reset on each exchange and cleared at the end of a flow or by cerrarConexiones. When offline
 * operation is allowed and there is no network, card reads are answered on the device and appended
 * to files in a private directory; the next successful initialisation uploads those files.
 */
package es.lorlavan.paysys.Operative.Managers;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.util.Base64;

import es.lorlavan.paysys.ConnectionPinPad.RedCLSConnectionPinPad;
import es.lorlavan.paysys.ConnectionPinPad.RedCLSConnectionPinPadBluetooth;
import es.lorlavan.paysys.ConnectionPinPad.RedCLSConnectionPinPadUsb;
import es.lorlavan.paysys.ConnectionPinPad.RedCLSConnectionPinPadWifi;
import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Operative.DTO.RedCLSConfigurationPinPadData;
import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;
import es.lorlavan.paysys.Operative.RedCLSPinPadInterface;
import es.lorlavan.paysys.PUP.RedCLSPupGenerationManager;
import es.lorlavan.paysys.PUP.RedCLSPupProcessingManager;
import es.lorlavan.paysys.PUP.RedCLSPupUtils;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSConstantes;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;
import es.lorlavan.paysys.Utils.RedCLSXmlParser;
import es.lorlavan.paysys.Utils.SendOfflineFilesTask;
import es.lorlavan.paysys.Utils.TpvLibUtils;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.LTPreferences;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCConection;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCGeneration;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

/**
 * One instance owns one PIN pad connection, one looper thread for Bluetooth broadcasts and the
 * per-operation state below. Every exchange clears and refills expectedMsgIds, so two exchanges
 * running at the same time would overwrite each other's expected ids.
 */
public class RedCLSPinPadManager {
	
	/** Connection with the PinPad */
	private RedCLSConnectionPinPad connection;
	
	/** Interface necessary to getting some paramters and the context. */
	private RedCLSPinPadInterface pinPadInterface;	
	
	/** iTPVPC Generator - Generate the xml in String to make the calls. */
	private RedCLSiTPVPCGeneration generator;
	
	/** iTPVPC Connection - Use the generator to getting the xml, use WebService */
	private RedCLSiTPVPCConection iTPVPCConnection;

	/** Log tag. */
	private final String logTag = this.getClass().getName();
	
	/** Get the MSG id of different message receipt in the PinPad*/
	private static int getMsgId(String pupMsg) {
		
	   	// Starts at -1, which is the result when the text has no "id", when the parser finds no
	   	// field, or when the value is not an integer. For example, a parsed message whose id field
	   	// is "2011" gives 2011.
	   	int msg = -1;
	    
	    try{
	    	// A plain substring test before parsing: any occurrence of the letters "id", even
	    	// inside another tag or value, passes the text on to the parser. Only the parsed field
	    	// decides the result.
	    	if ( pupMsg.contains("id") ) {		    			    		
	    		String msgString = RedCLSXmlParser.parserCampoRespuesta( pupMsg, "id" );
	    		if ( msgString != null ) {
	    			msg = Integer.parseInt( Objects.requireNonNull(msgString) );	    			
	    		}	   
	    	}	    		    			
		} catch ( NumberFormatException e ) {
			msg = -1;
		}
	    
		return msg;
	}	
	
	/**
	 * Ids accepted by the exchange in progress. Each caller clears the list and adds the ids it
	 * waits for just before sendAndReadExpected, so the list only ever holds the latest exchange's
	 * set.
	 */
	private ArrayList<Integer> expectedMsgIds = new ArrayList<Integer>();
	/**
	 * Attempt budget for sendAndReadExpected, sendFractionatedAndRead and readExpectedMessage.
	 * Each timeout, unparsable id or unexpected id uses one attempt, so three failures in a row
	 * end the exchange with an error.
	 */
	private int maxRetries = 3;
	
	/** Represents the active terminal. */
	private RedCLSTerminalData terminalData = null;
	
	/** Currency associated to the terminal */
	private int currency;
	/**
	 * ARC value taken from the iTPVPC MsgPinPad in the chip and DCC paths. Each card operation
	 * resets it to "", and when it is non-null it is appended to the response XML as "ARC".
	 */
	private String arcCode = null;
	/**
	 * Built by buildDccSelection from the user's currency choice. It is set to null at the start
	 * of each card operation, so a non-null value whose isDCCOperation is true makes
	 * operativaConTarjeta build a DCC response.
	 */
	private RedCLSDccSelectionData dccSelection = null;
	/**
	 * Identifier, order, state and result of the transaction in progress, read from iTPVPC
	 * answers. cancelIfAuthorized and the exhausted-retry path of sendAndReadExpected compare them
	 * to decide whether to void a sale; clearTransactionState resets them to these empty strings.
	 */
	private String rtsIdentifier = "";
	private String orderNumber = "";
	private String operationState = "";
	private String operationResult = "";
	/**
	 * Copied from the init response's offline permission in buildInitResponse. It gates every
	 * offline branch in readCardData.
	 */
	private boolean offlineEnabled;
	/**
	 * File that offline records are appended to. It is named at init when external storage is
	 * writable, and replaced by writeOfflineOperation when the line count reaches 100.
	 */
	private File offlineFile;
	private File offlineDirectory;
	/**
	 * Headerless body of the last MSG2010 received. It is written as the first line of every new
	 * offline file.
	 */
	private String lastPupMessage;
	/**
	 * Hex MsgPinPad text saved when iTPVPC answers Accion 10 with DatosVisor. handleFinalResponse
	 * sends it through sendFinalAck, which sets it back to null.
	 */
	private String outputMessage;
	/**
	 * Last successful init result. Its offline limits drive both the offline authorisation check
	 * and the leading marker of each offline record.
	 */
	private RedCLSInitPinPadResponse initResponse;
	/**
	 * Zero means accepted. processOfflineTransaction sets both values, and processOfflineEmvResult
	 * sets the limit result to -10 when the card declines. operativaConTarjeta reports the auth
	 * result when it is non-zero and the limit result otherwise.
	 */
	private int offlineAuthResult;
	private int offlineLimitResult;
	/**
	 * Six-digit number of the last offline record, also stored through LTPreferences so the
	 * sequence continues across instances.
	 */
	private String operationNumber;
	/** Looper thread that delivers the Bluetooth broadcasts; quit in cerrarConexiones. */
	private HandlerThread handlerThread;

	
	/**
	 * Stores the terminal and its currency, starts the looper thread for Bluetooth broadcasts,
	 * registers the receiver for ACL and adapter-state events, picks the connection class by
	 * physical connection type, and moves leftover offline files from external storage into the
	 * private directory. It does not open the link; connectWithPinPad does that.
	 */
	public RedCLSPinPadManager(
			RedCLSPinPadInterface pinPadInterface,
			RedCLSConfigurationPinPadData confPinPad,
			RedCLSTerminalData terminalData) {

		// Establish the connection with the PinPad
		this.pinPadInterface = pinPadInterface;	
		// setTermData also derives currency, falling back to 978 when the terminal has none.
		this.setTermData(terminalData);

		// HandlerThread.getLooper waits until the started thread has prepared its looper, so start
		// must run before the Handler is built.
		HandlerThread ht = new HandlerThread("Handler");
		ht.start();
		this.handlerThread = ht;
		Looper looper = ht.getLooper();
		Handler handler = new Handler(looper);


		try {
			// The same receiver is registered once per action with the looper's handler, so
			// onReceive runs on that thread, not the main one. The permission string limits
			// delivery to broadcasters holding it. A failure here is only logged, and the manager
			// then gets no disconnect events.
			this.pinPadInterface.getContext().registerReceiver(this.bluetoothReceiver,
					new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED), "permission.ALLOW_BROADCAST", handler);
			this.pinPadInterface.getContext().registerReceiver(this.bluetoothReceiver,
					new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED), "permission.ALLOW_BROADCAST", handler);
			this.pinPadInterface.getContext().registerReceiver(this.bluetoothReceiver,
					new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), "permission.ALLOW_BROADCAST", handler);
		} catch (Exception e) {
			Log.w("Exception Registering receivers", "Cannot register bluetooth receiver");
		}

		// Instance the connection object with the conf. parameters
		switch (confPinPad.getPhysicalConnection()) {
		// 0 selects Bluetooth, 1 USB, 2 Wi-Fi; any other value falls back to Bluetooth, the same
		// as 0.
		case 0:
			this.connection = new RedCLSConnectionPinPadBluetooth(this.pinPadInterface, confPinPad);
			break;
		case 1:
			this.connection = new RedCLSConnectionPinPadUsb(this.pinPadInterface, confPinPad);
			break;
		case 2:
			this.connection = new RedCLSConnectionPinPadWifi(this.pinPadInterface, confPinPad);
			break;
		default:
			this.connection = new RedCLSConnectionPinPadBluetooth(this.pinPadInterface, confPinPad);
			break;
		}

		// getDir creates the private directory when it does not exist yet, so offlineDirectory
		// always names a directory from here on.
		this.offlineDirectory = this.pinPadInterface.getContext().getDir("mPosOfflineOperations", Context.MODE_PRIVATE);

		try {
			// getExternalFilesDir can return null when external storage is unavailable;
			// moveOfflineFiles returns at once in that case. Any other failure is logged and
			// construction goes on.
			this.moveOfflineFiles(this.pinPadInterface.getContext().getExternalFilesDir("mPosOfflineOperations"), this.offlineDirectory);
		} catch (Exception e) {
			Log.w("moveOfflineFiles", "Cannot move offline operations");
		}
	}

	/**
	 * Appends each file in source to a same-named file in target and deletes the source only after
	 * the write succeeds. A failed file stays in source for the next run. Because the target is
	 * opened in append mode, moving a file whose name already exists in target adds to that file
	 * rather than replacing it.
	 */
	private void moveOfflineFiles(File source, File target) {

		if (source == null || !source.isDirectory()) {
			return;
		}

		File[] files = RedCLSiTPVPCUtils.getListFiles(source);

		if (files == null) {
			return;
		}

		for (File file : files) {

			// Append mode plus try-with-resources: the stream is closed even when the write
			// throws, and an existing target keeps its earlier contents.
			try (FileOutputStream outputStream = new FileOutputStream(new File(target, file.getName()), true)) {

				outputStream.write(RedCLSiTPVPCUtils.getFileBytes(file));

			} catch (Exception e) {

				Log.w("moveOfflineFiles", "Cannot move offline operation");
				continue;
			}

			// Reached only after a successful write; the delete result is not checked, so a file
			// that cannot be deleted is appended again on the next construction.
			file.delete();
		}
	}

	/**
	 * Returns the seleccionrealizada field as an int, 0 when the field is absent or not numeric.
	 * Callers treat 1 as a yes and every other value as a no.
	 */
	private static int parserSeleccionRealizada(String iTPVPCresponse) {
		
		int result = 0;
		
		String resultString = RedCLSXmlParser.parserCampoRespuesta(iTPVPCresponse, "seleccionrealizada");
		try {
			result = Integer.parseInt( Objects.requireNonNull( resultString ) );
		} catch ( Exception e ) {
			result = 0;
		}
		
		return result;
	}	
	/**
	 * Opens the device link and then builds the iTPVPC connection from the service endpoints. A
	 * failure building it is only logged and iTPVPCConnection stays unset; inicializarPinPad
	 * points that connection at its generator, so this method has to run before it.
	 */
	public void connectWithPinPad() {
			
		// Connect with the PinPad
		this.connection.connectWithDevice();
		
		// Initialize iTPVPC capabilities
		try {
			this.iTPVPCConnection = new RedCLSiTPVPCConection(
					ServiceEndpoints.getTpvpcUrl().toString(), ServiceEndpoints.getNamespaceUrl().toString());
		} catch ( RedCLSProcesoErroneoException ex ) {
			Log.e(this.logTag, ex.getMsgReturn() );

		}
	}

	/**
	 * Validates the terminal, sends MSG2000 and reads the 2010, learns the pad's PUP version and
	 * buffer size, builds the generator, and asks iTPVPC (validaConfiguracionPinPad) what to do.
	 * Accion 1 builds the success response; 2 loads parameters and starts again by recursion; 3
	 * loads keys through 2002/2012 and 2003/2013; 4 updates software through 4001/4011, fragmented
	 * 4012 rounds and 4003/4013; 99 puts the pad idle and returns 1013. Up to three attempts are
	 * made, each resending MSG2000.
	 */
	public RedCLSInitPinPadResponse inicializarPinPad() {

		RedCLSInitPinPadResponse initPinPadResponse = new RedCLSInitPinPadResponse();

		// When validation fails, the response that validateTerminal filled in is returned as it
		// is, before the pad is contacted.
		boolean validado = ServiceEndpoints.validateTerminal(this.terminalData, 2, "100101", initPinPadResponse);

		if(!validado){
			return initPinPadResponse;
		}

		byte[] response = null;
		String responseString = null;
		
		// Generate the message and connect with the PinPad parsing the result
		byte[] msg = null;
		try {
			// MSG2000 is built once and resent unchanged on every attempt. A build failure returns
			// at once and uses no attempt.
			msg = RedCLSPupGenerationManager.MSG2000(
					this.connection.getConfigurationPinPad(), "");
		} catch ( RedCLSProcesoErroneoException ex ) {
			return new RedCLSInitPinPadResponse(ex);
		}
	
		// The loop runs only while responseString is null. Every success path returns, so a
		// non-null value after an attempt means a parsed reply whose id was not 2010, and the loop
		// then ends with error 1018.
		for (int intento = 0; (responseString == null) && (intento < 3); intento++) {
			// The session id of an existing generator is saved before it is replaced, so retries
			// and the recursive restart after Accion 2 keep the same iTPVPC session.
			String idSesion=null;
			try {
				
				if (this.generator!=null){
					 idSesion=this.generator.getIdSesion();
				}		
				// Send the message and read the response.
				this.expectedMsgIds.clear();
				this.expectedMsgIds.add(RedCLSPupUtils.MSG2010);				
				response = this.sendAndReadExpected(msg, this.expectedMsgIds);

				// The first message of this list contains the PinPad type
				String msgRecibido = RedCLSPupUtils
						.recuperaMsgSinCabeceras(response);
				this.lastPupMessage = msgRecibido;
				// Characters 42 and 43 of the headerless 2010 set a provisional PUP version before
				// responseProcess parses the reply: "00" gives 16 and "02" gives 182. Replies of
				// 44 characters or fewer keep the earlier version. The parsed versionpup field
				// overwrites the value below.
				if ((msgRecibido.length() > 44)
						&& msgRecibido.charAt(42) == '0'
						&& msgRecibido.charAt(43) == '0') {
					
					this.connection.getConfigurationPinPad().setPupVersion(16);
				} else if ((msgRecibido.length() > 44)
						&& msgRecibido.charAt(42) == '0'
						&& (msgRecibido.charAt(43) == '0'
								|| msgRecibido.charAt(43) == '2')) {
					
					this.connection.getConfigurationPinPad().setPupVersion(182);
				}

				// Parse response
				responseString = RedCLSPupProcessingManager.responseProcess(
						this.connection.getConfigurationPinPad(), response);
				
				// Only a parsed id of 2010 continues. Any other id leaves responseString non-null,
				// so the attempt ends without a retry.
				if (responseString != null
						&& Integer
								.parseInt(Objects
										.requireNonNull(
												RedCLSXmlParser
														.parserCampoRespuesta(
																responseString,
																"id")))== RedCLSPupUtils.MSG2010) {

					
					// The buffer size sets the fragment length used by sendFractionatedAndRead
					// during a software update.
					this.connection.getConfigurationPinPad().setSizeBufferPinPad(Integer.parseInt( Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(responseString, "buffer"))));
					this.connection.getConfigurationPinPad().setPupVersion(Integer.parseInt(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(responseString, "versionpup"))));
					try {
						// The offline file is named only when external storage is present and
						// writable. A NoClassDefFoundError from these checks is logged and leaves
						// offlineFile as it was.
						if (RedCLSiTPVPCUtils.isExternalStorageAvailable() && !RedCLSiTPVPCUtils.isExternalStorageReadOnly()) {
							String fileName = this.buildOfflineFileName();
							this.offlineFile = new File(this.offlineDirectory.getPath(), fileName);
						}
					} catch(NoClassDefFoundError e) {
						Log.w("getFileName", "Cannot get filename");
					}

					// Parsing the tag "nombresoft" to create the object generator
					
					String nombreSoft = null;
					// nombreSoft is kept for the reboot wait after a software update; "APPPUP01"
					// gets a longer wait.
					nombreSoft = RedCLSXmlParser.parserCampoRespuesta(
							responseString, "nombresoft");

					// Set the object generator
					this.generator = new RedCLSiTPVPCGeneration(
								this.connection.getConfigurationPinPad()
									.getPetitionVersion(),
								this.terminalData().getFuc(),
								this.terminalData().getTerminal(),
								mapPupVersion(this.connection.getConfigurationPinPad()
									.getPupVersion()), 
								"Msg2010", 
								RedCLSPupUtils.recuperaMsgSinCabeceras(response),
								this.terminalData().merchantKey, this.pinPadInterface.getContext(), this.terminalData().configurationData);
					// The generator was built with the 2010 body and the mapped version string;
					// the earlier session id, if any, replaces its own so the iTPVPC session
					// continues.
					if (idSesion!=null){
						this.generator.setIdSesion(idSesion);
					}
					// The iTPVPC connection is pointed at the new generator before the first
					// validaConfiguracionPinPad request is sent.
					this.iTPVPCConnection.setiTPVPCGenerator(this.generator);

					// Get the answer from iTPVPC
					String response0 = this.sendITPVPCRequest(
						"validaConfiguracionPinPad", "datosConfXML", 
						this.generator.MSG_iTPVPC_2010(null), this.generator.getIdSesion());

					// Get action t do with the PinPad
					String accion = RedCLSXmlParser.parserCampoRespuesta(response0, "Accion");

					// A missing, empty or non-numeric Accion puts the pad idle and returns status
					// 1013 at once, without using the remaining attempts.
					if (accion == null || accion.equalsIgnoreCase("") || !RedCLSiTPVPCUtils.isNumeric(accion)) {
						Log.i( this.logTag, "RedCLSOperativa: Accion erronea " + accion);	

						try {						
							this.setPinPadIdle();						
						} catch ( RedCLSProcesoErroneoException ex ) {						
							Log.w(
								this.logTag, 
								"Can't put PinPad down");
						}

						// Build response
						RedCLSInitPinPadResponse initPinPadResponseAux = new RedCLSInitPinPadResponse(Integer.toString(1013));
						initPinPadResponseAux.setStatus(1013);

						return initPinPadResponseAux;
					} else {
						// isNumeric was checked above, so parseInt is expected to succeed here.
						int numAction = Integer.parseInt(accion);
						
						switch ( numAction ) {

							case 1:								

								// Accion 1: the pad is configured; the response combines the
								// iTPVPC answer with the parsed 2010.
								return buildInitResponse( response0, responseString );

							// GenerateMSG3000
							case 2:
								// Accion 2: MSG3000 loads parameters, then initialisation starts
								// over. The recursive call runs its own three-attempt loop, and
								// its result is returned as this call's result.
								this.loadPinPadParameters(response0);
								return this.inicializarPinPad();

							case 3:

								//	#** TELECARGA DE KEYS **#
								Log.i(this.logTag, "Se inicia la actulizaci\u00f3n de claves sim\u00e9tricas");

//									Extraemos la respuesta de TPVPC
								String envRespPinPad = RedCLSXmlParser.parserCampoRespuesta(response0, "EnvRespPinPad");

								// Key loading needs EnvRespPinPad to be "true"; otherwise error
								// 1017 is returned without a retry.
								if(envRespPinPad != null && envRespPinPad.equals("true")){

//									Generamos el mensaje para el PinPad con el 2002;
									byte[] InitSecuentialLoadKeyMsg = RedCLSPupGenerationManager.MSG2002(this.connection.getConfigurationPinPad(), RedCLSiTPVPCUtils.hexToString(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(response0, "MsgPinPad"))));

//									Enviamos el mensaje al Pinpad y obtenemos su respuesta, esperando el 2012
									this.expectedMsgIds.clear();
									// The first key step expects a 2012, and its headerless body
									// goes back to iTPVPC in the next request.
									this.expectedMsgIds.add(RedCLSPupUtils.MSG2012);
									byte[] response2012 = this.sendAndReadExpected(InitSecuentialLoadKeyMsg, this.expectedMsgIds);
									String response2012String = RedCLSPupProcessingManager.responseProcess(this.connection.getConfigurationPinPad(), response2012);


									// Only a 2012 continues to the second key step; any other
									// reply ends with 1017 naming the id received.
									if (this.getMsgId(response2012String) == 2012) {

//										Generamos la petición a TPVPC con la respuesta del Pinpad
										response0 = this.sendITPVPCRequest("validaConfiguracionPinPad", "datosConfXML", this.generator.MSG_iTPVPC_2012_2013(3, RedCLSPupUtils.recuperaMsgSinCabeceras(response2012)), this.generator.getIdSesion());
										Log.e(this.logTag, "respuestaiTPVPC2012:" + response0);

//										Extraemos la respuesta de TPVPC
										envRespPinPad = RedCLSXmlParser.parserCampoRespuesta(response0, "EnvRespPinPad");

										// The second key step also needs EnvRespPinPad "true" in
										// the answer to the 2012; otherwise 1017 is returned.
										if(envRespPinPad != null && envRespPinPad.equals("true")){

//											Generamos el mensaje para el PinPad con el 2003;
											byte[] initSecLoadKeysPinPadMsg = RedCLSPupGenerationManager.MSG2003(this.connection.getConfigurationPinPad(), RedCLSiTPVPCUtils.hexToString(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(response0, "MsgPinPad"))));

//											Enviamos el mensaje al Pinpad y obtenemos su respuesta, esperando el 2013
											this.expectedMsgIds.clear();
											// The second key step expects a 2013; it is reported
											// to iTPVPC before its result is checked.
											this.expectedMsgIds.add(RedCLSPupUtils.MSG2013);
											byte[] response2013Bytes = this.sendAndReadExpected(initSecLoadKeysPinPadMsg, this.expectedMsgIds);
											String response2013 = RedCLSPupProcessingManager.responseProcess(this.connection.getConfigurationPinPad(), response2013Bytes);

											
//											Generamos la petición a TPVPC con la respuesta del Pinpad
											response0 = this.sendITPVPCRequest("validaConfiguracionPinPad", "datosConfXML", this.generator.MSG_iTPVPC_2012_2013(3, RedCLSPupUtils.recuperaMsgSinCabeceras(response2013Bytes)), this.generator.getIdSesion());

//											Extraemos el indicador de proceso y evaluamos si el resultado es satisfactorio o no
											String indiceProceso = RedCLSXmlParser.parserCampoRespuesta(response2013, "indicadorproceso");

											// indicadorproceso is read from the pad's 2013, not
											// from iTPVPC. Any value other than "000" throws 1017,
											// which the catch below handles like other PUP errors
											// (idle, then retry). A missing indicator passes.
											if(indiceProceso != null && !indiceProceso.equals("000")){

												throw RedCLSErrorCodes.getExceptionFromCode(
														1017, "Error en la carga de claves");

											}												

											// Clearing responseString lets the loop run another
											// attempt when no final action is reached here.
											responseString = null;
											
											// When the answer to the 2013 has no Accion, an empty
											// 2012/2013 request asks iTPVPC for the next action.
											// Accion 2 and 1 are then handled as in the outer
											// switch, with the original 2010 reparsed for the init
											// data.
											if(!response0.contains("Accion")){
												response0 = this.sendITPVPCRequest("validaConfiguracionPinPad", "datosConfXML", this.generator.MSG_iTPVPC_2012_2013(3, ""), this.generator.getIdSesion());
												accion = RedCLSXmlParser.parserCampoRespuesta(response0, "Accion");											

												if(accion != null && !accion.equalsIgnoreCase("") && RedCLSiTPVPCUtils.isNumeric(accion)){

													// Get action t do with the PinPad
													numAction = Integer.parseInt(accion);

													// Parsing the 2010 response
													responseString = RedCLSPupProcessingManager.responseProcess(this.connection.getConfigurationPinPad(), response);
													Log.e("respuestaString", responseString + "");

													switch ( numAction ) {

                                                        // GenerateMSG3000
														case 2:

															this.loadPinPadParameters(response0);

															// Return start process
															return this.inicializarPinPad();


														case 1:

															return buildInitResponse(response0, responseString);
													}

												}
											}

											// continue goes to the loop test. With responseString
											// still null, the next attempt resends MSG2000; if it
											// was just reparsed from the 2010 (Accion other than 1
											// or 2), the loop ends and 1018 is returned.
											continue;

										}else{

											RedCLSProcesoErroneoException cause2 = RedCLSErrorCodes.getExceptionFromCode(
													1017, "Error en la carga de claves");

											// Return Bad Configuration
											return new RedCLSInitPinPadResponse(cause2);

										}
									}else{

										RedCLSProcesoErroneoException cause2 = RedCLSErrorCodes.getExceptionFromCode(
												1017, "Se esperaba un 2012 y se ha recibido un mensaje: " + this.getMsgId(response2012String));

										return new RedCLSInitPinPadResponse(cause2);
									}

								}else{

									RedCLSProcesoErroneoException cause = RedCLSErrorCodes.getExceptionFromCode(
											1017, "Se esperaba \"true\" en el campo \"EnvRespPinPad\" de la respuesta WS-iTPVPC");

									return new RedCLSInitPinPadResponse(cause);

								}

							case 4:

								//	#** ACTUALIZACIÓN DE VERSION **#
								Log.i(this.logTag, "Se inicia la actualizaci\u00f3n de software");

								// Accion 4: the hex MsgPinPad from iTPVPC becomes MSG4001, and the
								// pad answers with a 4011 whose estado decides the update.
								byte[] updateSoftwareInitPinPadMsg = RedCLSPupGenerationManager.MSG4001(this.connection.getConfigurationPinPad(), RedCLSiTPVPCUtils.hexToString(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(response0, "MsgPinPad"))));

//								Enviamos el mensaje al Pinpad y obtenemos su respuesta, esperando el 4011
								this.expectedMsgIds.clear();
								this.expectedMsgIds.add(RedCLSPupUtils.MSG4011);
								byte[] response4011 = this.sendAndReadExpected(updateSoftwareInitPinPadMsg, this.expectedMsgIds);
								responseString = RedCLSPupProcessingManager.responseProcess(this.connection.getConfigurationPinPad(), response4011);


								// Gestión del estado 4011
		        	    		switch ( Integer.parseInt( Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta( responseString, "estado" ) ) ) ) {

				    			// Estado 0 or 1 starts the transfer, 2 goes to the loop test, 3 is
				    			// a rejection (1027), and anything else is a failure (1016).
				    			case RedCLSPupUtils.ESTADO_0_INICIO_TELECARGA_ACEPTADA:
		        	    		case RedCLSPupUtils.ESTADO_1_REINICIO_TELECARGA_ACEPTADA:

									try {

										// Paramter for UpdateSoftwareMessage is empty
										String msgPinPad = RedCLSPupUtils.recuperaMsgSinCabeceras(response4011);

										// Get the next message
										response0 = this.sendITPVPCRequest("validaConfiguracionPinPad", "datosConfXML", this.generator.MSG_iTPVPC_4011_4012(msgPinPad), this.generator.getIdSesion());

										String messageFromItpvpc;
										int statusTPVPC;

										// Next states the PinPad should be in UpdoatingSoftware
										do {

											// Each round sends the next MsgPinPad chunk in pieces
											// of the pad's buffer size, waits for a 4012, and
											// forwards the pad's reply. The loop ends when the
											// 4012's estado is 0; a missing estado ends it with an
											// exception.
											messageFromItpvpc = RedCLSXmlParser.parserCampoRespuesta(response0, "MsgPinPad");

											this.expectedMsgIds.clear();
											this.expectedMsgIds.add(RedCLSPupUtils.MSG4012);

											byte[] response4012 = this.sendFractionatedAndRead(messageFromItpvpc, this.expectedMsgIds, this.connection.getConfigurationPinPad().getSizeBufferPinPad());

											String msg4012Resp = RedCLSPupProcessingManager.responseProcess(this.connection.getConfigurationPinPad(), response4012);
											// Although named for iTPVPC, this status comes from
											// the pad's 4012.
											statusTPVPC = Integer.parseInt(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(msg4012Resp, "estado")));

											msgPinPad = RedCLSPupUtils.recuperaMsgSinCabeceras(response4012);

											// Send to ITPVPC
											response0 = this.sendITPVPCRequest("validaConfiguracionPinPad", "datosConfXML", this.generator.MSG_iTPVPC_4011_4012(msgPinPad), this.generator.getIdSesion());


										} while (statusTPVPC != 0);

										// Extract from last message from iTPVPC
										messageFromItpvpc = RedCLSXmlParser.parserCampoRespuesta(response0, "MsgPinPad");


										// Send Finalization SW Update Message to PinPad
										byte[] updateSoftwareFinalizationPinPadMsg = RedCLSPupGenerationManager.MSG4003(this.connection.getConfigurationPinPad(), RedCLSiTPVPCUtils.hexToString(Objects.requireNonNull(messageFromItpvpc)));

										// MSG4003 closes the transfer with the last MsgPinPad from
										// iTPVPC, and the pad confirms with a 4013.
										this.expectedMsgIds.clear();
										this.expectedMsgIds.add(RedCLSPupUtils.MSG4013);
										// Send
										byte[] response4013 = this.sendAndReadExpected(updateSoftwareFinalizationPinPadMsg, this.expectedMsgIds);
										String response4013String = RedCLSPupProcessingManager.responseProcess(this.connection.getConfigurationPinPad(), response4013);

										// A 4013 confirmation other than 1 returns 1016. A reply
										// with a different id skips the check and the update
										// counts as done.
										if( Integer.parseInt( Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(response4013String, "id"))) == RedCLSPupUtils.MSG4013 ) {

											if( Integer.parseInt( Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(response4013String, "confirmation"))) != 1 ) {

												RedCLSProcesoErroneoException cause = RedCLSErrorCodes.getExceptionFromCode(
														1016, "Actualizacion de software incorrecta");

												return new RedCLSInitPinPadResponse(cause);
											}

											Log.i(this.logTag, "Actualizacion de software correcta");

										}

										// Esperamos al reinicio del PinPad; la version APPPUP01 tarda mas
										try{
											// The pad reboots after the update: the wait is 55 s
											// when the 2010 named "APPPUP01" and 10 s otherwise.
											// An interrupt only shortens the wait.
											if(nombreSoft != null && nombreSoft.equalsIgnoreCase("APPPUP01")){

												Thread.sleep(55000L);

											}else{

												Thread.sleep(10000L);

											}
										} catch(InterruptedException ex){

											Log.w("InterruptedException", ex.getMessage() + "");
										}

										// The code is "0", but the status TELECARGA_FINALIZADA
										// tells the caller that an update ran rather than a normal
										// init.
										RedCLSInitPinPadResponse initPinPadResponseAux = new RedCLSInitPinPadResponse(Integer.toString(0));
										initPinPadResponseAux.setStatus(RedCLSGenericOperativeResponse.TELECARGA_FINALIZADA);


										return initPinPadResponseAux;

									} catch ( RedCLSProcesoErroneoException ex ) {

										// Any PUP or iTPVPC error during the transfer puts the pad
										// idle and returns the message and code wrapped. This
										// return does not use the outer retry loop.
										try {

											this.setPinPadIdle();

										} catch ( RedCLSProcesoErroneoException ex1 ) {
											Log.w(
													this.logTag,
													"Can't put PinPad down");
										}

										return new RedCLSInitPinPadResponse( new RedCLSProcesoErroneoException("Problem in initialization / " + ex.getMsgReturn(), ex.getErrorCode()));
									}

				    			case RedCLSPupUtils.ESTADO_2_RESERVADO:

				    				// continue goes to the loop test. responseString still holds
				    				// the parsed 4011, so the loop ends and 1018 is returned.
				    				continue;

			    				case RedCLSPupUtils.ESTADO_3_TELECARGA_RECHAZADA:

			    					// If the PinPad is not in idle, we must put in this state
		    						try {

		    							// The pad may still be in the update state after a
		    							// rejection, so it is put idle first; failure to do so is
		    							// only logged.
		    							this.setPinPadIdle();

		    						} catch ( RedCLSProcesoErroneoException ex ) {
		    					    	Log.w(
		    					    		this.logTag, 
		    					    		"Can't put PinPad down");
		    						}						

			    					// Raise an Exception
				    				RedCLSProcesoErroneoException rejectedCause = RedCLSErrorCodes.getExceptionFromCode(
				    						1027,
				    						"Solicitud de telecarga rechazada");

							    	return new RedCLSInitPinPadResponse(rejectedCause);

				    			default:

		    						try {

		    							// Same idle step for an unknown 4011 estado before 1016 is
		    							// returned.
		    							this.setPinPadIdle();

		    						} catch ( RedCLSProcesoErroneoException ex ) {
		    							Log.w(
		    								this.logTag,
		    								"Can't put PinPad down");
		    						}

				    				RedCLSProcesoErroneoException errorCause = RedCLSErrorCodes.getExceptionFromCode(
										1016,
											"Telecarga de software incorrecta");

					    			return new RedCLSInitPinPadResponse(errorCause);

				    			}

		        	    	// Accion 99 from iTPVPC: the pad is put idle and status 1013 is
		        	    	// returned, as for an unreadable Accion.
		        	    	case 99:

		        	    		// If the PinPad is not in idle, we must put in this state
		        	    		try {

		        	    			this.setPinPadIdle();

		        	    		} catch ( RedCLSProcesoErroneoException ex ) {
		        	    			Log.w(
		        	    				this.logTag, 
		        	    				"Can't put PinPad down");
		        	    		}		        	    			
		        	    		
		        	    		//Build response
		        	    		RedCLSInitPinPadResponse initPinPadResponseAux = new RedCLSInitPinPadResponse(Integer.toString(1013));
		        	    		initPinPadResponseAux.setStatus(1013);

		        	    		return initPinPadResponseAux;
		        	    		
		        	    	// Unknown action: responseString is cleared and the pad put idle, so
		        	    	// the loop makes another attempt from MSG2000 if any remain.
		        	    	default:										

		        	    		Log.i(this.logTag, "RedCLSOperativa: Accion erronea -> " + numAction);			    				
		        	    		
		        	    		responseString = null;

		        	    		try {
		        	    			this.setPinPadIdle();
		        	    		} catch ( RedCLSProcesoErroneoException ex ) {
		        	    			Log.w(
		        	    				this.logTag, 
		        	    				"Can't put PinPad down");
			    				}
							}
						} 
						
					} //parserCampoRespuesta == MsgId2010
					
					
				} catch ( RedCLSProcesoErroneoException ex ) {
					// Codes 33 and 1009 return at once; 1009 is what sendAndReadExpected and
					// setPinPadIdle raise when the pad does not answer as expected. Any other code
					// is retried after an idle request, and on the third attempt the exception
					// itself is returned.
					if( ex.getErrorCode() == 33 || 
							ex.getErrorCode() == 1009 )

					{

						return new RedCLSInitPinPadResponse(ex);
					}

					Log.e(
						this.logTag,
						"RedCLSProcesoErroneoException: " + ex.getMessage() + "->Se reintenta el envio del mensaje");
					
					responseString = null;
					
					try {
						
						this.setPinPadIdle();
						
					} catch ( RedCLSProcesoErroneoException ex1 ) {
						Log.w(
							this.logTag, 
							"Can't put PinPad down");
					}

					if ( intento == 2 ) {
						
						return new RedCLSInitPinPadResponse(ex);
					}
				}
		}

		// Reached when the attempts ran out with responseString null, or when a reply parsed to an
		// id other than 2010.
		RedCLSProcesoErroneoException ex = RedCLSErrorCodes.getExceptionFromCode(1018,
																					"Pinpad no inicializado");

		
		return new RedCLSInitPinPadResponse(ex);
	}


	/**
	 * Builds the success response: offline permission and limits come from iTPVPC, device data
	 * from the parsed 2010 and android.os.Build, plus the connection type and one Cajon per key
	 * slot. The result is stored, and when offline is allowed the files stored earlier are
	 * uploaded.
	 */
	private RedCLSInitPinPadResponse buildInitResponse(String iTPVPCresponse, String pupResponse) {

		Log.d(this.logTag, "Inicializacion correcta: " + pupResponse);
		RedCLSInitPinPadResponse initPinPadResponseAux = new RedCLSInitPinPadResponse(Integer.toString(0));
		initPinPadResponseAux.setStatus(0);

		// permiteOff decides the whole offline block. A present, non-empty value sets the offline
		// fields, and only "1" allows offline operation.
		String permiteOffline = RedCLSXmlParser.parserCampoRespuesta(iTPVPCresponse, "permiteOff");

		if(permiteOffline != null && permiteOffline.length() > 0){

			initPinPadResponseAux.setCanOperateOffline(permiteOffline.equals("1"));
			initPinPadResponseAux.setCanOperateOfflineWithBand(RedCLSXmlParser.parserCampoRespuesta(iTPVPCresponse, "permiteBandaOff").equals("1"));

			String limOpOffStr = RedCLSXmlParser.parserCampoRespuesta(iTPVPCresponse, "limOpOff");
			// A missing limOpOff defaults to 100; the value is later compared with the line count
			// of the offline file. A missing limImpOff defaults to 0.0.
			long limOpOff = (limOpOffStr != null ? Long.valueOf(limOpOffStr) : 100L);
			initPinPadResponseAux.setLimOpOff(limOpOff);

			String limImpOffStr = RedCLSXmlParser.parserCampoRespuesta(iTPVPCresponse, "limImpOff");
			double limImpOff = (limImpOffStr != null ? Double.valueOf(limImpOffStr) : 0.0);
			initPinPadResponseAux.setLimImpOff(limImpOff);

		}else {
			// With no permiteOff, offline is disabled and the limits become 0 operations and -1.0
			// amount.
			initPinPadResponseAux.setCanOperateOffline(false);
			initPinPadResponseAux.setLimOpOff(0L);
			initPinPadResponseAux.setLimImpOff(-1.0);
			initPinPadResponseAux.setCanOperateOfflineWithBand(false);

		}

		initPinPadResponseAux.setCodFabricante( RedCLSXmlParser.parserCampoRespuesta(pupResponse, "fabricante"));
		// This describes the phone, not the pad: BRAND is used when MANUFACTURER reads "unknown".
		initPinPadResponseAux.setDescFabricante(( (Build.MANUFACTURER.equalsIgnoreCase("unknown")) ? Build.BRAND : Build.MANUFACTURER ));

		initPinPadResponseAux.setModeloPinpad(RedCLSXmlParser.parserCampoRespuesta(pupResponse, "modelo"));

		initPinPadResponseAux.setDescModeloPinpad(Build.MODEL);
		initPinPadResponseAux.setNumeroSerie(RedCLSXmlParser.parserCampoRespuesta( pupResponse, "numserie"));
		initPinPadResponseAux.setVersAppPinpad(RedCLSXmlParser.parserCampoRespuesta( pupResponse, "versionsoft"));
		initPinPadResponseAux.setVersSDK(RedCLSConfigurationLibrary.getVerSdk());
		// clavepublica "000" gives state 0 and any other value gives 1.
		initPinPadResponseAux.setEstadoUltimaCargaClaves(RedCLSXmlParser.parserCampoRespuesta(pupResponse, "clavepublica").equals("000")? 0 : 1);

		int conexionFisica = this.connection.getConfigurationPinPad().getPhysicalConnection();

		// Physical connection 0, 1 and 2 map to connection types 3, 2 and 4; any other value gives
		// -1.
		if(conexionFisica == 0 ) {

			initPinPadResponseAux.setTipoConexion(3);

		} else if(conexionFisica == 1) {

			initPinPadResponseAux.setTipoConexion(2);
		} else if (conexionFisica == 2){
			initPinPadResponseAux.setTipoConexion(4);
		} else {

			initPinPadResponseAux.setTipoConexion(-1);
		}

		// cajones is the slot count, and each slot's fields carry its index as a suffix: with 2
		// slots the code reads numcajon0, VCCdelaCI0, then numcajon1, VCCdelaCI1. A zero count
		// leaves the slot list unset.
		int numeroCajones = Integer.parseInt(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(pupResponse, "cajones")));

		if(numeroCajones > 0){

			List<RedCLSInitPinPadResponse.Cajon> cajonList = new ArrayList<RedCLSInitPinPadResponse.Cajon>();

			for(int i = 0; i < numeroCajones; i++){

				// Cajon is an inner class, so each one needs an enclosing
				// RedCLSInitPinPadResponse; a throwaway instance is created for each slot.
				RedCLSInitPinPadResponse.Cajon cajon = (new RedCLSInitPinPadResponse()).new Cajon();

				cajon.setCajonClave(
					Integer.valueOf(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(pupResponse, "numcajon" + i)))
				);

				cajon.setVersionCI(RedCLSXmlParser.parserCampoRespuesta(pupResponse, "versionCI" + i));
				cajon.setVersionClave(RedCLSXmlParser.parserCampoRespuesta(pupResponse, "versionCI" + i));
				cajon.setValorCI(RedCLSXmlParser.parserCampoRespuesta(pupResponse, "VCCdelaCI" + i));
				cajon.setValorCA(RedCLSXmlParser.parserCampoRespuesta(pupResponse, "VCCdelaCA" + i));
				cajon.setValorCTC(RedCLSXmlParser.parserCampoRespuesta(pupResponse, "VCCdelaCTC" + i));
				cajon.setValorCPin(RedCLSXmlParser.parserCampoRespuesta(pupResponse, "VCCdeClavePin" + i));

				// indiceCPin is optional per slot and set only when the field is present.
				if(RedCLSXmlParser.parserCampoRespuesta(pupResponse, "indiceCPin" + i) != null){

					cajon.setIndiceCPin(Integer.parseInt(RedCLSXmlParser.parserCampoRespuesta(pupResponse, "indiceCPin" + i)));

				}

				// A slot's key-load state is 0 when its VCCdelaCA value was found and 1 otherwise.
				cajon.setEstadoCargaClaves(cajon.getValorCA() != null ? 0 : 1);			


				cajonList.add(cajon);
			}

			initPinPadResponseAux.setCajones(cajonList);

		}

		Log.e("RESULTADO INIT", initPinPadResponseAux.toString());
		this.initResponse = initPinPadResponseAux;
		// offlineEnabled gates the offline branches of every later card read until the next init.
		this.offlineEnabled = initPinPadResponseAux.getCanOperateOffline();

		if(this.offlineEnabled){

			// Each stored file is handed to an asynchronous upload task; this call does not wait
			// for the uploads.
			this.sendOfflineFiles();
		}

		return initPinPadResponseAux;
	}

	/**
	 * Sends the iTPVPC MsgPinPad as MSG3000 and waits for a 3010. A 3010 whose datosActualizados
	 * is not 1 raises 1016, which inicializarPinPad's catch retries after an idle request.
	 */
	private void loadPinPadParameters(String iTPVPCresponse) throws RedCLSProcesoErroneoException {

//			Generamos el mensaje para el Pinpad con el msg 3000
		byte[] msg3000 = RedCLSPupGenerationManager.MSG3000(this.connection.getConfigurationPinPad(), RedCLSiTPVPCUtils.hexToString(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(iTPVPCresponse, "MsgPinPad"))));

//			Enviamos el mensaje al Pinpad y obtenemos su respuesta, esperando el 3010
		this.expectedMsgIds.clear();
		this.expectedMsgIds.add(RedCLSPupUtils.MSG3010);
		byte[] response = this.sendAndReadExpected(msg3000, this.expectedMsgIds);
		String responseString = RedCLSPupProcessingManager.responseProcess(this.connection.getConfigurationPinPad(), response);

		if(Integer.parseInt(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(responseString, "id"))) == RedCLSPupUtils.MSG3010 &&
			 Integer.parseInt(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(responseString,
			 	"datosActualizados")))!= 1){
			throw RedCLSErrorCodes.getExceptionFromCode(
					1016,
					"Error en la carga de par\u00e1metros");
		}

	}

	/**
	 * Sends a request to iTPVPC and returns its response.
	 */
	private String sendITPVPCRequest(
			String metodo, 
			String nombreCampo, 
			String xml, 
			String IdSesion) 
			throws RedCLSProcesoErroneoException {

		String result = "";
		
		// Connectivity is checked first; with none, 1004 is thrown and no request is made.
		if ( RedCLSiTPVPCUtils.isConnected(this.pinPadInterface.getContext()) ) {

			try {
				
				result = this.iTPVPCConnection.peticioniTPVPC(
					metodo, nombreCampo, xml, IdSesion);
				
				// For PUP version 16 outside environments 2, 7 and 4, a request sent without a
				// session id lets the generator adopt the IdSesion returned in the answer. Later
				// requests then carry that id.
				if (this.connection.getConfigurationPinPad().getPupVersion() == 16 && 
						RedCLSConfigurationLibrary.getiEntorno() != 2 && 
						RedCLSConfigurationLibrary.getiEntorno() != 7 && 
						RedCLSConfigurationLibrary.getiEntorno() != 4) {
					
					if ( IdSesion == null || IdSesion.equals("")) {
						String idSesion = RedCLSXmlParser.parserCampoRespuesta( result, "IdSesion");
						
						if ( idSesion != null && !idSesion.equals("")) {
							Log.d("mPOSLog", "NohaySession y la coge del xml: " + idSesion + "");
							this.generator.setIdSesion( idSesion);						
						}
					}
				}
		
			} catch ( RedCLSProcesoErroneoException ex ) {
				
				// A 1010 failure without "denegada" in the result may leave a sale authorised on
				// the server, so cancelIfAuthorized checks it and voids it before the error is
				// rethrown with code 1010.
				if ( ex.getErrorCode() == 1010 &&
						! result.toLowerCase().contains("denegada")) {

					this.cancelIfAuthorized();
					
					throw new RedCLSProcesoErroneoException(ex.getMessage() + "", 1010);
										
				} else {
					throw ex;
				}
			}
		
		}else {
			
			throw new RedCLSProcesoErroneoException("No existe conectividad.", 
					1004);			
		}
		
		return result;
	}

	/**
	 * Puts the PinPad in idle state (MSG2001 / 2011).
	 *
	 * @throws RedCLSProcesoErroneoException
	 */
	private void setPinPadIdle() throws RedCLSProcesoErroneoException {						

		// Generate MSG2001
		this.connection.cleanQueue();
		// The queue is emptied before MSG2001 so that a stale pad message cannot be read as the
		// 2011. A 300 ms pause then comes before the send; an interrupt only skips the rest of the
		// pause.
		byte[] msg = RedCLSPupGenerationManager.MSG2001( this.connection.getConfigurationPinPad(), "");
		
		try {
			Thread.sleep(300L);
		} catch (InterruptedException e) {
			Log.e(this.logTag, "Interrupted Exception in sleep (estadoReposo)");
		}

		this.expectedMsgIds.clear();
		this.expectedMsgIds.add(RedCLSPupUtils.MSG2011);
		byte[] response = this.sendAndReadExpected(msg, this.expectedMsgIds);
		
		// Parse the reponse
		String responseString = RedCLSPupProcessingManager.responseProcess(
			this.connection.getConfigurationPinPad(), response);
		
		// Any parsed id other than 2011 raises 1009, which callers in inicializarPinPad treat as a
		// stop-now code.
		if ( this.getMsgId(responseString) != 2011 ) {
			throw RedCLSErrorCodes.getExceptionFromCode(
				1009, 
				"Mensaje recibido no esperado, se esperaba un 2011");
		}		
	}

	/**
	 * Pays against a stored reference through a separate SOAP connection; the PIN pad is not used.
	 * When init has not run, a minimal generator is built with empty version and message fields so
	 * the request can still be produced.
	 */
	public RedCLSOperativeWithCardResponse pagoConReferencia(String referencia, double importe) {
				
		RedCLSOperativeWithCardResponse operativeResponse = null;
		
		if(this.generator == null) {
			
			this.generator = new RedCLSiTPVPCGeneration(
				this.connection.getConfigurationPinPad().getPetitionVersion(),
				this.terminalData().getFuc(), this.terminalData().getTerminal(),
				"", "",  "", this.terminalData().merchantKey, this.pinPadInterface.getContext(), this.terminalData().configurationData);
		}		
		
		DecimalFormat df = new DecimalFormat("0.00");
		// The "0.00" pattern uses the default locale, so the comma is replaced: 12.5 gives "12.50"
		// whether the locale writes "12,50" or "12.50". The pattern has no grouping, so 1234.5
		// gives "1234.50".
		String importeString = df.format(importe).replace(",", ".");
		
		String responseItpvpc = null;
		
		try {
			// Get the message
			String msg = this.generator.msgPagoReferencia(referencia,
				importeString, this.currency + "");
			Log.d("Peticion pagoref", msg + "");
			RedCLSiTPVPCConection iTPVPCConnection = new RedCLSiTPVPCConection(ServiceEndpoints.getSoapRequestUrl(), "http://webservices.pos.example/");
	        responseItpvpc = iTPVPCConnection.peticionPagoReferencia(ServiceEndpoints.getSoapRequestUrl(), msg);
	        Log.d("respuesta pagoref", responseItpvpc + "");
	        String mensaje = RedCLSXmlParser.parserCampoRespuesta(responseItpvpc, "mensaje");
            // The error holding the mensaje field is built in every case but used only when the
            // response contains "Error".
            RedCLSProcesoErroneoException cause = new RedCLSProcesoErroneoException(mensaje,
                    1008);

			// Check message error
			if( responseItpvpc.contains("Error") ){

				operativeResponse = new RedCLSOperativeWithCardResponse(cause);

			}else{

	        	operativeResponse = new RedCLSOperativeWithCardResponse(responseItpvpc);
			}

		} catch ( RedCLSProcesoErroneoException ex ) {

			Log.e(this.logTag, ex.getMessage());	
			
			// Every PUP or iTPVPC failure is reported as 1005 with a fixed message; the original
			// message is only logged.
			operativeResponse = new RedCLSOperativeWithCardResponse(
				new RedCLSProcesoErroneoException(
                        "Pago con Referencia: No se ha podido realizar la operaci\u00f3n",
					1005));
		}		
		
		return operativeResponse;
	}

	/**
	 * Sends the tax-free request of an operation to its iTPVPC service and returns the answer as
	 * received, or null when it cannot be sent. MSG_TAXFREE signs it with the merchant key that
	 * inicializarPinPad (or pagoConReferencia) stored.
	 */
	public String peticionTaxfree(RedCLSTaxfreeData taxfreeData) {

		String response = null;

		try {
			RedCLSiTPVPCConection iTPVPCConTaxfree = new RedCLSiTPVPCConection(ServiceEndpoints.getTaxFreeOperationUrl(), "http://webservices.pos.example/");
			response = iTPVPCConTaxfree.peticioniTPVPCTaxfree("trataPeticionTaxFree", RedCLSiTPVPCGeneration.MSG_TAXFREE(taxfreeData));
		} catch ( RedCLSProcesoErroneoException ex ) {
			Log.e(this.logTag, ex.getMsgReturn());
		}

		return response;
	}

	/**
	 * Runs one card operation: MSG1000 with the amount, a 1010 or 1011 in return, and, when the
	 * pad is waiting for a card, readCardData. The text that comes back is then mapped: Accion 99
	 * becomes an error, an empty answer becomes "1005", a DCC choice goes to buildDccResponse, and
	 * any other text goes to a response built from it. Every failure is returned as an error
	 * response, not thrown.
	 */
	public RedCLSOperativeWithCardResponse operativaConTarjeta(
			RedCLSOperativeWithCardData operativaTarjData) {

		String response = null;

		// The ARC and DCC state of the previous operation is cleared so it cannot leak into this
		// one.
		this.arcCode = "";
		this.dccSelection = null;
		
		// No generator means inicializarPinPad has not succeeded since construction or the last
		// cerrarConexiones.
		if ( this.generator == null ) {
			
			return new RedCLSOperativeWithCardResponse(
				RedCLSErrorCodes.getExceptionFromCode(
					1013, 
						"Pinpad no inicializado"));
		}	
		
		try{
				
			// Generamos el mensaje para el Pinpad con el msg 1000
			byte[] msg = RedCLSPupGenerationManager.MSG1000(
				this.connection.getConfigurationPinPad(), 
				operativaTarjData.getAmount(),
				operativaTarjData.getProprietaryData());

			// Enviamos el mensaje al Pinpad y obtenemos su respuesta,
			// esperando el 1010
			this.expectedMsgIds.clear();
			// Both 1010 and 1011 are accepted as the pad's answer to MSG1000.
			this.expectedMsgIds.add(RedCLSPupUtils.MSG1010);
			this.expectedMsgIds.add(RedCLSPupUtils.MSG1011);
			byte[] msgRecibido = this.sendAndReadExpected(msg, this.expectedMsgIds);
			String mensajeRecibidoString = RedCLSPupProcessingManager
					.responseProcess(
							this.connection.getConfigurationPinPad(),
							msgRecibido);

			switch (this.getMsgId(mensajeRecibidoString)) {
				case 1010 :
				case 1011 :
	                    {        	        					        	    						       	    					
	        	    		String estadoLectura = Objects.requireNonNull(
	        	    			RedCLSXmlParser.parserCampoRespuesta(
	        	    				mensajeRecibidoString, "estadolectura"));

    	    				// A non-numeric estadolectura, or a numeric one not listed below,
    	    				// skips the card read and leaves response null, which ends in an idle
    	    				// request and 1008.
    	    				if(RedCLSiTPVPCUtils.isNumeric(estadoLectura)){
    	    					switch(Integer.parseInt(estadoLectura)){
    	    					case RedCLSPupUtils.ESTADO_1010_LECTURA_ESPERANDO_LECTURA:

    	        	    			// Only the waiting-for-card state reads the card.
    	        	    			try {
	    	    						
	    	    						response = readCardData(operativaTarjData);
	    	    						
    	        	    			} catch (RedCLSProcesoErroneoException ex) {
    	        	    				
									// On a read failure the pad is put idle before the exception
									// reaches the outer catch, which turns it into an error
									// response.
									try {
										
										this.setPinPadIdle();
										
									} catch ( RedCLSProcesoErroneoException ex1 ) {
										Log.w(
												getClass().getName(),
												"Exception in estadoResposo, not critically");
									}
    	        	    				
    	        	    				throw ex;
    	        	    			}
	    							
    	        	    		break;
    	        	    		
    	    					case RedCLSPupUtils.ESTADO_1010_LECTURA_MENSAJE_INCORRECTO:
						    	    									
    	    						throw new RedCLSProcesoErroneoException( 
	    								"RedCLSOperativa: Se ha recibido por parte del PinPad MENSAJE INCORRECTO", 
	    								1009);
    	    					
    	    					// State 2 is matched by its value; the message reports a wrong
    	    					// amount.
    	    					case 2:
						    	    									
    	    						throw new RedCLSProcesoErroneoException( 
	    								"RedCLSOperativa: Se ha recibido por parte del PinPad IMPORTE INCORRECTO", 
	    								1009);
    	    						
    	    					
    	    					case RedCLSPupUtils.ESTADO_1010_LECTURA_PINPAD_SIN_INICIALIZAR:
						    	    									
    	    						throw new RedCLSProcesoErroneoException( 
	    								"RedCLSOperativa: El PinPad no ha sido inicializado.", 
	    								1009);
    	    						
    	    					    	    						
    	    					case RedCLSPupUtils.ESTADO_1010_LECTURA_PINPAD_NO_OPERATIVO:											
						    	    									
    	    						throw new RedCLSProcesoErroneoException( 
	    								"RedCLSOperativa: Pinpad no operativo", 
	    								1009);
    	    					}
    	    				}
	    												
	        	    			// Accion 99 becomes an error from Descripcion and Codigo (missing
	        	    			// values print as "null"); code 1055 is used when Codigo is
	        	    			// "TPV-PC0055" and 1008 otherwise.
	        	    			if ( response != null && response.contains("Accion")) {
									String accion = RedCLSXmlParser.parserCampoRespuesta(response, "Accion");

									if (accion != null && !accion.equals("") && RedCLSiTPVPCUtils.isNumeric(accion)) {
										int numAction = Integer.parseInt(accion);

										if (numAction == 99) {
											String accionDes = RedCLSXmlParser.parserCampoRespuesta(response, "Descripcion") + "";
											String accionCod = RedCLSXmlParser.parserCampoRespuesta(response, "Codigo") + "";
											int errorCot = 1008;
											if (accionCod.equalsIgnoreCase("TPV-PC0055")) {
												errorCot = 1055;
											}
											RedCLSProcesoErroneoException cause = new RedCLSProcesoErroneoException(accionDes, errorCot);
											return new RedCLSOperativeWithCardResponse(cause);

										}
									}
									}
									// Respuesta vacía: se marca el código de operación interrumpida
		        	    				if ( response != null && response.equals("")) {
		        	    					// An empty answer becomes the text "1005". getMsgId
		        	    					// finds no id field in it, so it reaches the
		        	    					// plain-text constructor below.
		        	    					response = Integer.toString(1005);
		        	    				}

									// A cardholder who chose the foreign currency gets the DCC
									// response with the receipt literals, and the offline result
									// is not used.
									if(this.dccSelection != null && this.dccSelection.getIsDCCOperation()){

										return this.buildDccResponse(response);

									}

	        	    				if ( response != null ) {
	        	    					
	        	    					// A positive id means the text is parsed PUP XML, as
	        	    					// returned by the offline paths, so the response is built
	        	    					// with the context, amount, terminal and offline result.
	        	    					// The offline result is offlineAuthResult when non-zero
	        	    					// and offlineLimitResult otherwise; for example auth 0 and
	        	    					// limit 3 report 3. Text without a positive id takes the
	        	    					// plain constructor.
	        	    					if ( getMsgId(response) > 0 ) {	        	    						        	    						        	    		
	        	    						
											int operationResult = (this.offlineAuthResult == 0 ? this.offlineLimitResult : this.offlineAuthResult);
											return new RedCLSOperativeWithCardResponse(this.pinPadInterface.getContext(), response,
													operativaTarjData.getAmount(), this.terminalData.getTerminal(), operationResult);
	        	    					} else {
	        	    						return new RedCLSOperativeWithCardResponse(response);
	        	    					}
	        	    				}	        	    		
		        	    			else { // response == null
		        	    				
		        	    			// A null response means no card was read, so the pad is put
		        	    			// idle before 1008 is returned.
		        	    			try {
		        	    				
				        	    		this.setPinPadIdle();
				        	    		
				        	    		} catch ( RedCLSProcesoErroneoException ex ) {	        	    		
				        	    	    	Log.w(
				        	    	    		this.logTag, 
				        	    	    		"Can't put PinPad down");
				        	    		}
				        	    		
			        	    			return new RedCLSOperativeWithCardResponse(
				        	    			new RedCLSProcesoErroneoException(
                                                    "Error respuesta operaci\u00f3n",
				        	    				1008));
		        	    					
			        	    			}		        	    			
	                        }                        
	                        
	                    // Reached only when responseProcess reports an id other than 1010 or 1011.
	                    default:                        	
	                        throw new RedCLSProcesoErroneoException( 
	                       "Mensaje recibido (" + this.getMsgId(mensajeRecibidoString)  + 
	                       ") no esperado, se esperaba un 1010", 1009);
			}


		} catch ( RedCLSProcesoErroneoException ex ) {	
			
			return new RedCLSOperativeWithCardResponse(ex);
		}				
	}

	/**
	 * Reads a private-label card: MSG1001 with the capture mode and the amount in cents, then a
	 * 1011 and a 0300. A 0300 with cifrado 0 returns its tracks with ECI "099"; otherwise the 0300
	 * goes to iTPVPC and its Pista1, Pista2 and TarjetaPrivadaECI are returned. The fuc and
	 * terminal parameters are not used.
	 */
	public RedCLSReadPrivateCardResponse lecturaPista2(
            int modoCaptura, RedCLSOperativeWithCardData opData,
            String fuc, String terminal) {

		if(this.generator == null) {

			return new RedCLSReadPrivateCardResponse(RedCLSErrorCodes.getExceptionFromCode(1013, "Pinpad no inicializado"));
		}

		try {

			// The amount is truncated to whole cents: 12.50 gives "1250" and 0.01 gives "1".
			byte[] reqPaymentMsg = RedCLSPupGenerationManager.MSG1001(this.connection.getConfigurationPinPad(), modoCaptura, (int)(opData.getAmount() * 100.0) + "", opData.getProprietaryData());

			this.expectedMsgIds.clear();
			this.expectedMsgIds.add(RedCLSPupUtils.MSG1011);
			byte[] msgRecibido = this.sendAndReadExpected(reqPaymentMsg, this.expectedMsgIds);
			String mensajeRecibidoString = RedCLSPupProcessingManager.responseProcess(this.connection.getConfigurationPinPad(), msgRecibido);

			// Only a 1011 is accepted here, unlike operativaConTarjeta, which also takes a 1010.
			if (this.getMsgId(mensajeRecibidoString) != 1011) {
				throw new RedCLSProcesoErroneoException("Mensaje recibido (" + this.getMsgId(mensajeRecibidoString)
						+ ") no esperado, se esperaba un 1010", 1009);
			}

			String estadoLectura = Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(mensajeRecibidoString,
					"estadolectura"));

			if (RedCLSiTPVPCUtils.isNumeric(estadoLectura)) {

				switch (Integer.parseInt(estadoLectura)) {
					case RedCLSPupUtils.ESTADO_1010_LECTURA_ESPERANDO_LECTURA:

						// A local list is used here instead of expectedMsgIds, and
						// readExpectedMessage waits for the card event without sending anything.
						ArrayList<Integer> expectedResponses = new ArrayList<Integer>();
						expectedResponses.clear();
						expectedResponses.add(300);
						msgRecibido = this.readExpectedMessage(expectedResponses);
						mensajeRecibidoString = RedCLSPupProcessingManager.responseProcess(this.connection.getConfigurationPinPad(), msgRecibido);

						if (this.getMsgId(mensajeRecibidoString) == 300) {

							// MSG0310 with value 1 is sent without waiting for a reply, before the
							// card data are checked.
							reqPaymentMsg = RedCLSPupGenerationManager.MSG0310(this.connection.getConfigurationPinPad(), 1, "");
							this.connection.sendMessage(reqPaymentMsg);

							Integer cifrado = Integer.valueOf(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(mensajeRecibidoString, "cifrado")));

							if (cifrado == 0) {

								String msgPaginaPista1;
								String msgPaginaPista2;
								msgPaginaPista1 = RedCLSXmlParser.parserCampoRespuesta(mensajeRecibidoString, "pista1");
								msgPaginaPista2 = RedCLSXmlParser.parserCampoRespuesta(mensajeRecibidoString, "pista2");
								String tipotarjeta = RedCLSXmlParser.parserCampoRespuesta(mensajeRecibidoString, "tipotarjeta");
								// Card types "1" and "4" are refused with 1024; any other type
								// returns the clear tracks.
								if(Objects.requireNonNull(tipotarjeta).equalsIgnoreCase("1") || tipotarjeta.equalsIgnoreCase("4")){
									throw new RedCLSProcesoErroneoException("Modo de captura de tarjeta no v\u00e1lido", 1024);
								}else{
									return new RedCLSReadPrivateCardResponse("099", msgPaginaPista1, msgPaginaPista2, true, false);
								}

							} else {

								String responseItpvpc = this.sendITPVPCRequest("trataOperacionPinPad", "datosOperXML",
										this.generator.MSG_iTPVPC_0300(RedCLSPupUtils.recuperaMsgSinCabeceras(msgRecibido)), this.generator.getIdSesion());

								// An iTPVPC answer without "Pista2" means the card was not
								// accepted, and 1024 is returned.
								if (responseItpvpc.contains("Pista2")) {

									String msgPaginaPista1, msgPaginaPista2;
									msgPaginaPista1 = RedCLSXmlParser.parserCampoRespuesta(responseItpvpc, "Pista1") + "";
									msgPaginaPista2 = RedCLSXmlParser.parserCampoRespuesta(responseItpvpc, "Pista2") + "";
									String ECI = RedCLSXmlParser.parserCampoRespuesta(responseItpvpc, "TarjetaPrivadaECI");
									return new RedCLSReadPrivateCardResponse(ECI, msgPaginaPista1, msgPaginaPista2, true, true);
								} else {

									RedCLSReadPrivateCardResponse cardError = new RedCLSReadPrivateCardResponse(
											new RedCLSProcesoErroneoException("Tarjeta no v\u00e1lida", 1024));
									return cardError;
								}
							}
						}

						// break leads to the final "Tarjeta no válida" response.
						break;

					case RedCLSPupUtils.ESTADO_1010_LECTURA_MENSAJE_INCORRECTO:

						throw new RedCLSProcesoErroneoException(
								"RedCLSOperativa: Se ha recibido por parte del PinPad MENSAJE INCORRECTO",
								1009);

					case 2:

						throw new RedCLSProcesoErroneoException(
								"RedCLSOperativa: Se ha recibido por parte del PinPad IMPORTE INCORRECTO",
								1009);

					case RedCLSPupUtils.ESTADO_1010_LECTURA_PINPAD_SIN_INICIALIZAR:

						throw new RedCLSProcesoErroneoException(
								"RedCLSOperativa: El PinPad no ha sido inicializado.",
								1009);

					case RedCLSPupUtils.ESTADO_1010_LECTURA_PINPAD_NO_OPERATIVO:

						throw new RedCLSProcesoErroneoException(
								"RedCLSOperativa: Pinpad no operativo", 1009);
				}
			}
		} catch (RedCLSProcesoErroneoException ex) {

			return new RedCLSReadPrivateCardResponse(ex);
		}

		// Reached when the read did not give a 0300 or when estadolectura is non-numeric or a
		// state not listed.
		return new RedCLSReadPrivateCardResponse(new RedCLSProcesoErroneoException("Tarjeta no v\u00e1lida", 1024));
	}

	public RedCLSReadPrivateCardResponse lecturaTarjetaPrivada() {

		// A fixed amount of 0.01 (1 cent in the 1001) and capture mode 2; the empty fuc and
		// terminal are not used by lecturaPista2.
		RedCLSOperativeWithCardData opData = new RedCLSOperativeWithCardData(0.01, "");
		return this.lecturaPista2(2, opData, "", "");
	}

	/**
	 * Sends MSG0020 with value 1 without waiting for a reply (a send failure is only logged), then
	 * returns true when the message's cifrado field is 0.
	 */
	private boolean checkCardCipher(String messageString) {

		try {
			// Enviamos el MSG0020 al PinPad
			byte[] reqPaymentMsg0 = RedCLSPupGenerationManager.MSG0020(this.connection.getConfigurationPinPad(), 1, "");
			this.connection.sendMessage(reqPaymentMsg0);

		} catch (RedCLSProcesoErroneoException e) {
			Log.w(this.logTag, "Can't put PinPad down");
		}

		Integer cifrado = Integer.valueOf(
				Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(messageString, "cifrado")));

		return cifrado == 0;
	}

	/**
	 * Waits for the first card event and dispatches by id: 0010 stripe, 0100 chip, 0102 offline
	 * chip, 0200 manual entry. 0300 is accepted by the read but ends in the default error. When
	 * offline is allowed and there is no network, the stripe, chip, 0102 and encrypted manual
	 * branches answer the pad locally and return the pad's parsed message instead of iTPVPC XML.
	 */
	private String readCardData(RedCLSOperativeWithCardData opData) throws RedCLSProcesoErroneoException {

		ArrayList<Integer> expectedResponses = new ArrayList<Integer>();
		expectedResponses.clear();
		// No message is sent: after the 1010/1011 the pad reports the card event on its own.
		expectedResponses.add(100);
		expectedResponses.add(10);
		expectedResponses.add(102);
		expectedResponses.add(200);
		expectedResponses.add(300);

		byte[] responseBytes = this.readExpectedMessage(expectedResponses);
		String response = RedCLSPupProcessingManager.responseProcess(this.connection.getConfigurationPinPad(), responseBytes);

		switch (this.getMsgId(response)) {

			case 10 :
				// Clear-text stripe: the result is "<contactless>||<pista1>||<pista2>" built from
				// the three fields, and contactless values "1" and "4" are refused with 1024.
				if (this.checkCardCipher(response)) {

					String msgPaginaPista1 = RedCLSXmlParser.parserCampoRespuesta(response, "pista1");
					String msgPaginaPista2 = RedCLSXmlParser.parserCampoRespuesta(response, "pista2");
					String contactless = RedCLSXmlParser.parserCampoRespuesta(response, "contactless");

					if( Objects.requireNonNull(contactless).equalsIgnoreCase("1") || contactless.equalsIgnoreCase("4")){

						throw new RedCLSProcesoErroneoException("Modo de captura de tarjeta no v\u00e1lido", 1024);

					}else{

						return contactless + "||" + msgPaginaPista1 + "||" + msgPaginaPista2;
					}

				}

				// Sin conectividad: operación offline
				if(this.offlineEnabled && !RedCLSiTPVPCUtils.hasConnection(this.pinPadInterface.getContext())){

					// No network with offline allowed: the pad is answered on the device and the
					// parsed 0010 is returned as the result.
					this.processOfflineTransaction(opData, responseBytes, this.initResponse);

					return response;
				}

				return this.processMagneticStripe(responseBytes, opData);

			case 100 :
			{
				
				// estado 1 is an invalid card (1024); the switch below handles the other states.
				int estadoEMV = Integer.parseInt(Objects.requireNonNull(
					RedCLSXmlParser.parserCampoRespuesta(
						response, "estado")));
				
				if (estadoEMV == 1) {
					throw new RedCLSProcesoErroneoException(
							"Tarjeta no v\u00e1lida", 1024);
				}

				// 0 and 4 go to iTPVPC; 2 is a cancellation (1005); 3 is a wrong application
				// (1025); any other state returns null.
				switch ( estadoEMV ) {
					
					case 0:						    		
					case 4:
					{

						// Sin conectividad: operación offline
						if(this.offlineEnabled && !RedCLSiTPVPCUtils.hasConnection(this.pinPadInterface.getContext())){

							// Offline branch for the chip path; the parsed 0100 becomes the
							// result.
							this.processOfflineTransaction(opData, responseBytes, this.initResponse);

							return response;
						}

						String responseItpvpc = this.sendITPVPCRequest("trataOperacionPinPad", "datosOperXML",
								this.generator.MSG_iTPVPC_0100_0200_0010_0102_0060(
									null, RedCLSPupUtils.recuperaMsgSinCabeceras(responseBytes), opData, opData.getTipoPago(), this.currency, null),
												this.generator.getIdSesion());

						// Get the accion
						String accion = RedCLSXmlParser.parserCampoRespuesta(responseItpvpc, "Accion");

		                // A missing or non-numeric Accion returns the iTPVPC answer unchanged, so
		                // its Accion 99 or error text reaches operativaConTarjeta.
		                if ( accion==null || accion.equals("") || !RedCLSiTPVPCUtils.isNumeric( accion) ) {
		                    return responseItpvpc;
		                }

				    	int numAction = Integer.parseInt( accion);

	                	// 5 completes the chip transaction, 6 asks the pad for a choice, 7 is DCC,
	                	// 16 is contactless, 20 is deferred payment; any other action returns
	                	// null, which operativaConTarjeta turns into 1008.
	                	switch ( numAction ) {
		    				case 5:
		    				{
		    					// The ARC is taken from MsgPinPad before processEmvTransaction
		    					// sends it to the pad.
		    					this.arcCode = RedCLSiTPVPCUtils.analizarTagEmv8AARC(
	    					    	RedCLSXmlParser.parserCampoRespuesta(responseItpvpc, "MsgPinPad"));

		    					String emvResponse = this.processEmvTransaction(responseItpvpc , opData);

		    					if(this.arcCode != null){
		    						emvResponse = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(emvResponse, "ARC", this.arcCode);
		    					}

		    					return emvResponse;
		    				}

		    				case 6:
		    				{
		    					// Accion 6: MsgPinPad is shown through MSG1002 and the 1012
		    					// carries seleccionrealizada. The choice goes back to iTPVPC as
		    					// "true" or "false".
		    					byte[] reqPaymentMsg = RedCLSPupGenerationManager.MSG1002(this.connection.getConfigurationPinPad(),
		    							RedCLSiTPVPCUtils.hexToString(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(responseItpvpc, "MsgPinPad"))));

		    					expectedResponses.clear();
		    					expectedResponses.add(1012);
		    					byte[] msgRecibido = this.sendAndReadExpected(reqPaymentMsg, expectedResponses);

		    					boolean seleccion = parserSeleccionRealizada(RedCLSPupProcessingManager.responseProcess(this.connection.getConfigurationPinPad(), msgRecibido)) == 1;

		    					String currencyResponse = this.sendITPVPCRequest("trataOperacionPinPad", "datosOperXML",
		    							this.generator.MSG_iTPVPC_0200_0100_0010_monedaTitular(6,
		    									RedCLSPupUtils.recuperaMsgSinCabeceras(responseBytes), opData, opData.getTipoPago(), this.currency, seleccion + ""), this.generator.getIdSesion());

		    					String currencyAccion = RedCLSXmlParser.parserCampoRespuesta(currencyResponse, "Accion");

		    					// After the choice, Accion 16 continues as contactless and
		    					// anything else as a chip transaction.
		    					if (currencyAccion != null && !currencyAccion.equals("") && RedCLSiTPVPCUtils.isNumeric(currencyAccion)
		    							&& Integer.parseInt(currencyAccion) == 16) {

		    						return this.processContactlessTransaction(currencyResponse, opData);
		    					}

		    					return this.processEmvTransaction(currencyResponse, opData);
		    				}

		    				case 7:
		    				{
		    					// Accion 7: buildDccSelection asks the user for a currency and
		    					// returns "true" or "false", which processCurrencyTransaction
		    					// sends with the 0100. The ARC and DCC fields are then added to
		    					// the answer.
		    					String dccTpvpcResponse = this.processCurrencyTransaction(numAction, responseBytes, opData, this.buildDccSelection(responseItpvpc));

		    					if(this.arcCode != null){
		    						dccTpvpcResponse = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(dccTpvpcResponse, "ARC", this.arcCode);
								}

								return this.addDccFieldsToXml(dccTpvpcResponse, this.dccSelection);
		    				}

		    				case 16:
		    					return this.processContactlessTransaction(responseItpvpc, opData);

		    				case 20:
		    				{
		    					// Accion 20: the user picks a deferral code and the flow continues
		    					// as chip or contactless.
		    					String deferredResponse = this.processDeferredPayment(responseItpvpc, responseBytes, opData);

		    					if(this.arcCode != null){
		    						deferredResponse = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(deferredResponse, "ARC", this.arcCode);
		    					}

		    					return deferredResponse; // Diferimiento de pagos
		    				}

		    				default:

	                		return null;		    					  
	                	
		                }		
					}

					case 2:
						throw new RedCLSProcesoErroneoException(
							"0100 - Operaci\u00f3n cancelada", 1005);
						
					case 3:
						throw new RedCLSProcesoErroneoException(
							"0100 - Aplicaci\u00f3n incorrecta", 1025);							
							
		    		default:
		    			break;
				}	    			

				// Reached for an estado not listed, and operativaConTarjeta turns the null into
				// 1008.
				return null;
	        }

			case 102 :
			{
				
				String estadoEMV = Objects.requireNonNull(
					RedCLSXmlParser.parserCampoRespuesta(
						response, "estado"));
				
				// 0102 with estado 1 is refused like an invalid card; the offline check comes
				// next.
				if (Integer.parseInt(estadoEMV)== 1) {
					throw new RedCLSProcesoErroneoException(
							"Tarjeta no v\u00e1lida", 1024);
				}

				// Sin conectividad: operación offline
				if(this.offlineEnabled && !RedCLSiTPVPCUtils.hasConnection(this.pinPadInterface.getContext())){

					this.processOfflineTransaction(opData, responseBytes, this.initResponse);

					return response;
				}

				// processEmvOffline decides by the card's tag 9F27 in the 0102.
				return this.processEmvOffline(responseBytes, opData);
			}

			case 200 :

				// Manual entry with cifradotarjeta 0 returns "1||<numerotarjeta>||<caducidad>"
				// without contacting iTPVPC.
				Integer cifradoTarjeta = Integer.valueOf(
					Objects.requireNonNull(
						RedCLSXmlParser.parserCampoRespuesta(response,
								"cifradotarjeta")));

				if (cifradoTarjeta == 0) {
					String numTarjeta, fechaCaducidad;
					numTarjeta = RedCLSXmlParser.parserCampoRespuesta(response, "numerotarjeta");
					fechaCaducidad = RedCLSXmlParser.parserCampoRespuesta(response, "caducidad");

					return "1||" + numTarjeta + "||" + fechaCaducidad;
				}

				// Offline branch for encrypted manual entry; the parsed 0200 becomes the result.
				if(this.offlineEnabled && !RedCLSiTPVPCUtils.hasConnection(this.pinPadInterface.getContext())){

					this.processOfflineTransaction(opData, responseBytes, this.initResponse);

					return response;
				}

				return this.processManualCardEntry(responseBytes, opData);
	    			
			default:
				// Also reached for the 0300, which the read accepts but no branch handles.
				throw new RedCLSProcesoErroneoException( 
	            "Mensaje recibido (" + this.getMsgId(response)  + ") no esperado, se esperaba un 0100 o 0200",
	            	1009);   			
		}
	}

	/**
	 * Stores the transaction fields, sends MsgPinPad as MSG0110 and waits for a 0101, then acts on
	 * tag 9F27. Missing: MSG0111 with 0, the 0101 goes to iTPVPC, and that answer is returned as
	 * is. True: 0111 with 2 plus a report when tipoinformacion is present, else 0111 with 1 and no
	 * report. False: 0111 with 0 plus a report. Except the missing case, the result passes through
	 * handleFinalResponse.
	 */
	private String processEmvTransaction(String responseItpvpc, RedCLSOperativeWithCardData opData) throws RedCLSProcesoErroneoException {

		// Saving these before MSG0110 lets sendAndReadExpected void the sale when the 0110 gets no
		// valid answer and the state is F with result "autorizada".
		this.rtsIdentifier = RedCLSXmlParser.parserCampoRespuesta(responseItpvpc, "IdentificadorRTS");
		this.orderNumber = RedCLSXmlParser.parserCampoRespuesta(responseItpvpc, "Pedido");
		this.operationState = RedCLSXmlParser.parserCampoRespuesta(responseItpvpc, "estado");
		this.operationResult = RedCLSXmlParser.parserCampoRespuesta(responseItpvpc, "resultado");

		byte[] reqPaymentMsg = RedCLSPupGenerationManager.MSG0110(this.connection.getConfigurationPinPad(), RedCLSiTPVPCUtils.hexToString(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(responseItpvpc, "MsgPinPad"))));

		this.expectedMsgIds.clear();
		this.expectedMsgIds.add(RedCLSPupUtils.MSG0101);
		byte[] msgRecibido = this.sendAndReadExpected(reqPaymentMsg, this.expectedMsgIds);
		String mensajeRecibidoString = RedCLSPupProcessingManager.responseProcess(this.connection.getConfigurationPinPad(), msgRecibido);

		// sendAndReadExpected only returns listed ids, so this fails only if responseProcess
		// reports a different id; that case raises 1009.
		if(this.getMsgId(mensajeRecibidoString) == 101){

			Boolean analizarTagEmv9F27 = RedCLSiTPVPCUtils.analizarTagEmv9F27(msgRecibido);

			if(analizarTagEmv9F27 == null) {

				Log.i(this.logTag, "No se ha encontrado el TAG EMV 9F27. No se puede continuar la transacci\u00f3n.");

				// No 9F27: the pad is told 0 and the 0101 is still reported, but the answer skips
				// handleFinalResponse, so the transaction fields stay set.
				reqPaymentMsg = RedCLSPupGenerationManager.MSG0111(this.connection.getConfigurationPinPad(), 0, opData.getProprietaryData());
				this.connection.sendMessage(reqPaymentMsg);

				this.rtsIdentifier = RedCLSXmlParser.parserCampoRespuesta(responseItpvpc, "IdentificadorRTS");
				this.operationState = RedCLSXmlParser.parserCampoRespuesta(responseItpvpc, "estado");
				this.operationResult = RedCLSXmlParser.parserCampoRespuesta(responseItpvpc, "resultado");

				return this.sendITPVPCRequest("trataOperacionPinPad", "datosOperXML",
						this.generator.MSG_iTPVPC_0101(RedCLSPupUtils.recuperaMsgSinCabeceras(msgRecibido), this.rtsIdentifier, opData, opData.getTipoPago(), this.currency), this.generator.getIdSesion());

			}else if(analizarTagEmv9F27){

				Log.i(this.logTag, "TagEMV9F27 con valor de criptograma TC correcto (\"4\").");
				String tipoInfoFirma = RedCLSXmlParser.parserCampoRespuesta(mensajeRecibidoString, "tipoinformacion");

				// A present tipoinformacion means the 0101 carries signature data, so it is sent
				// to iTPVPC after 0111 with 2.
				if(tipoInfoFirma != null && !tipoInfoFirma.equals("")){

					Log.i(this.logTag, "Se ha encontrado firma digitalizada. Enviamos 101.");
					reqPaymentMsg = RedCLSPupGenerationManager.MSG0111(this.connection.getConfigurationPinPad(), 2, opData.getProprietaryData());
					this.connection.sendMessage(reqPaymentMsg);

					this.rtsIdentifier = RedCLSXmlParser.parserCampoRespuesta(responseItpvpc, "IdentificadorRTS");
					this.operationState = RedCLSXmlParser.parserCampoRespuesta(responseItpvpc, "estado");
					this.operationResult = RedCLSXmlParser.parserCampoRespuesta(responseItpvpc, "resultado");

					responseItpvpc = this.sendITPVPCRequest("trataOperacionPinPad", "datosOperXML",
							this.generator.MSG_iTPVPC_0101(RedCLSPupUtils.recuperaMsgSinCabeceras(msgRecibido), this.rtsIdentifier, opData, opData.getTipoPago(), this.currency), this.generator.getIdSesion());

				}else{

					Log.i(this.logTag, "No se ha encontrado firma digitalizada. Transacci\u00f3n finalizada.");
					// No report here; handleFinalResponse receives the earlier answer to the 0100.
					reqPaymentMsg = RedCLSPupGenerationManager.MSG0111(this.connection.getConfigurationPinPad(), 1, opData.getProprietaryData());
					this.connection.sendMessage(reqPaymentMsg);

				}

			}else{

				Log.i(this.logTag, "El TAG EMV 9F27 ha denegado la transacci\u00f3n. Transacc\u00f3n finalizada.");

				// A false 9F27 is a decline: the pad gets 0111 with 0 and the 0101 goes to iTPVPC
				// with the RTS id from the answer.
				reqPaymentMsg = RedCLSPupGenerationManager.MSG0111(this.connection.getConfigurationPinPad(), 0, opData.getProprietaryData());
				this.connection.sendMessage(reqPaymentMsg);

				responseItpvpc = this.sendITPVPCRequest("trataOperacionPinPad", "datosOperXML",
						this.generator.MSG_iTPVPC_0101(RedCLSPupUtils.recuperaMsgSinCabeceras(msgRecibido), RedCLSXmlParser.parserCampoRespuesta(responseItpvpc, "IdentificadorRTS"), opData, opData.getTipoPago(), this.currency), this.generator.getIdSesion());

			}

			return this.handleFinalResponse(responseItpvpc, opData);

		}else{

			throw new RedCLSProcesoErroneoException("Se ha recibido un mensaje: " + this.getMsgId(mensajeRecibidoString) + " donde se espera un 0101", 1009);
		}
	}

	/**
	 * Sends MsgPinPad as MSG0110 without waiting for an answer (a send failure is only logged).
	 * When RequiereFirma is true and the amount exceeds 20.0, the signature is requested with
	 * MSG0030/0040 and a non-empty one goes to iTPVPC; that branch returns without
	 * handleFinalResponse, so the transaction fields stay set. Otherwise the answer goes through
	 * handleFinalResponse.
	 */
	private String processContactlessTransaction(String responseItpvpc, RedCLSOperativeWithCardData opData) throws RedCLSProcesoErroneoException {

		this.rtsIdentifier = RedCLSXmlParser.parserCampoRespuesta(responseItpvpc, "IdentificadorRTS");
		this.orderNumber = RedCLSXmlParser.parserCampoRespuesta(responseItpvpc, "Pedido");
		this.operationState = RedCLSXmlParser.parserCampoRespuesta(responseItpvpc, "estado");
		this.operationResult = RedCLSXmlParser.parserCampoRespuesta(responseItpvpc, "resultado");
		String msgPinPad = Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(responseItpvpc, "MsgPinPad"));

		byte[] reqPaymentMsg = RedCLSPupGenerationManager.MSG0110(this.connection.getConfigurationPinPad(), RedCLSiTPVPCUtils.hexToString(msgPinPad));

		try{
			this.connection.sendMessage(reqPaymentMsg);
		}catch(RedCLSProcesoErroneoException e){

			Log.w("operativaConTarjeta_TransaccionEmvContactless", "Error in sending 0110 in Contactless but the operation is finished - Return the response.");
		}

		// Boolean.valueOf is true only for "true" in any case; a missing or different value counts
		// as false.
		boolean requiereFirma = Boolean.valueOf(RedCLSXmlParser.parserCampoRespuesta(responseItpvpc, "RequiereFirma"));

		// The limit is strict: 20.00 skips the signature request and 20.01 triggers it.
		if(requiereFirma && opData.getAmount() > 20.0){

			byte[] requestMsg = RedCLSPupGenerationManager.MSG0030(this.connection.getConfigurationPinPad(), null);

			this.expectedMsgIds.clear();
			this.expectedMsgIds.add(RedCLSPupUtils.MSG0040);
			byte[] requestResponse = this.sendAndReadExpected(requestMsg, this.expectedMsgIds);
			String responseString = RedCLSPupProcessingManager.responseProcess(this.connection.getConfigurationPinPad(), requestResponse);
			String longitudFirma = RedCLSXmlParser.parserCampoRespuesta(responseString, "longitudFirma");

			// "0000" or any value that parses to 0 means no signature; for example "0123" parses
			// to 123 and is sent.
			if(longitudFirma != null && !longitudFirma.equals("0000") && Integer.parseInt(longitudFirma) != 0){

				// The IdentificadorRTS is looked up only inside the <PinPad>…</PinPad> element,
				// not anywhere else in the answer.
				int from = responseItpvpc.indexOf("<" + "PinPad" + ">");
				String endTag = "</PinPad>";
				int to = responseItpvpc.indexOf(endTag) + endTag.length();

				String subString = responseItpvpc.substring(from, to);

				String rtsId = RedCLSXmlParser.parserCampoRespuesta(subString, "IdentificadorRTS");
				String info = RedCLSXmlParser.parserCampoRespuesta(responseItpvpc, "DatosAdicionales");

				responseItpvpc = this.sendITPVPCRequest("trataOperacionPinPad", "datosOperXML",
						this.generator.MSG_iTPVPC_0101_0040(RedCLSPupUtils.recuperaMsgSinCabeceras(requestResponse), rtsId, opData, opData.getTipoPago(), this.currency, info, 0x0A), this.generator.getIdSesion());

			}

		}else{

			// All-in-one devices pause 10 s before finishing when a signature is required but the
			// amount is at most 20.0.
			if (RedCLSConstantes.isAllinOneDevice() && requiereFirma) {
				try {
					Thread.sleep(10000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			responseItpvpc = this.handleFinalResponse(responseItpvpc, opData);
		}

		return responseItpvpc;
	}

	private String processCurrencyTransaction(int numAction, byte[] responseBytes, RedCLSOperativeWithCardData opData, String dccSelection) throws RedCLSProcesoErroneoException {

		// Sends the currency choice ("true" or "false") together with the card message, under the
		// action that led here (7).
		String response = this.sendITPVPCRequest("trataOperacionPinPad", "datosOperXML",
				this.generator.MSG_iTPVPC_0200_0100_0010_monedaTitular(
						numAction, RedCLSPupUtils.recuperaMsgSinCabeceras(responseBytes), opData, opData.getTipoPago(), this.currency, dccSelection),
									this.generator.getIdSesion());

		Log.e(this.logTag, "respuestaiTPVPC0100moneda:" + response);

		// The fields are stored before MSG0110 so that sendAndReadExpected can void an authorised
		// sale if the 0110 gets no valid answer.
		this.rtsIdentifier = RedCLSXmlParser.parserCampoRespuesta(response, "IdentificadorRTS");
		this.orderNumber = RedCLSXmlParser.parserCampoRespuesta(response, "Pedido");
		this.operationState = RedCLSXmlParser.parserCampoRespuesta(response, "estado");
		this.operationResult = RedCLSXmlParser.parserCampoRespuesta(response, "resultado");

		String msgAccion = RedCLSXmlParser.parserCampoRespuesta(response, "Accion");
		String needTPVPCMsg = RedCLSXmlParser.parserCampoRespuesta(response, "EnvRespPinPad");

		// Accion "5" or "05" continues only when EnvRespPinPad is "true"; otherwise the answer is
		// returned unchanged.
		if(msgAccion != null && ( msgAccion.equals("05") || msgAccion.equals("5"))){

			if(needTPVPCMsg != null && needTPVPCMsg.equals("true")){

				// The ARC is read from the new MsgPinPad, replacing any value from the first
				// answer.
				this.arcCode = RedCLSiTPVPCUtils.analizarTagEmv8AARC(RedCLSXmlParser.parserCampoRespuesta(response, "MsgPinPad"));

				byte[] reqPaymentMsg = RedCLSPupGenerationManager.MSG0110(this.connection.getConfigurationPinPad(), RedCLSiTPVPCUtils.hexToString(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(response, "MsgPinPad"))));

				this.expectedMsgIds.clear();
				this.expectedMsgIds.add(RedCLSPupUtils.MSG0101);
				byte[] msgRecibido = this.sendAndReadExpected(reqPaymentMsg, this.expectedMsgIds);
				String mensajeRecibidoString = RedCLSPupProcessingManager.responseProcess(this.connection.getConfigurationPinPad(), msgRecibido);

				if(this.getMsgId(mensajeRecibidoString) == 101){

					Log.i(this.logTag, "(DCC)Estado 0101:" + RedCLSXmlParser.parserCampoRespuesta(mensajeRecibidoString, "estado"));

					Boolean analizarTagEmv9F27 = RedCLSiTPVPCUtils.analizarTagEmv9F27(msgRecibido);

					// Unlike processEmvTransaction, a missing 9F27 here ends with 1011 after the
					// 0111 decline.
					if(analizarTagEmv9F27 == null) {

						reqPaymentMsg = RedCLSPupGenerationManager.MSG0111(this.connection.getConfigurationPinPad(), 0, opData.getProprietaryData());
						this.connection.sendMessage(reqPaymentMsg);

						throw new RedCLSProcesoErroneoException("RedCLSOperativa(" +
								"operativaConTarjeta_TransaccionEmvDccAplicacion): No se ha encontrado el Tag EMV 9F27 en el mensaje , no se puede " +
								"continuar la transacci\u00f3n.", 1011);

					}else if(analizarTagEmv9F27){

						Log.i(this.logTag,"TagEMV9F27 con valor de criptograma TC correcto (\"4\").");

						String tipoInfoFirma = RedCLSXmlParser.parserCampoRespuesta(mensajeRecibidoString, "tipoinformacion");

						// Neither result of a true 9F27 is reported to iTPVPC here;
						// handleFinalResponse receives the answer to the currency request.
						if(tipoInfoFirma == null || tipoInfoFirma.equals("")){

							Log.i(this.logTag, "No se ha encontrado firma digitalizada. Transaccion finalizada.");
							reqPaymentMsg = RedCLSPupGenerationManager.MSG0111(this.connection.getConfigurationPinPad(), 1, opData.getProprietaryData());
							this.connection.sendMessage(reqPaymentMsg);


						}else{

							Log.i(this.logTag, "Se ha encontrado informacion sobre la firma.");
							reqPaymentMsg = RedCLSPupGenerationManager.MSG0111(this.connection.getConfigurationPinPad(), 2, opData.getProprietaryData());
							this.connection.sendMessage(reqPaymentMsg);

						}

					}else{

						Log.i(this.logTag,"El TAG EMV 9F27 ha denegado la transacci\u00f3n. Transacc\u00f3n finalizada.");

						reqPaymentMsg = RedCLSPupGenerationManager.MSG0111(this.connection.getConfigurationPinPad(), 0, opData.getProprietaryData());
						this.connection.sendMessage(reqPaymentMsg);
						// A decline is reported with the 0101 and the RTS id from the currency
						// answer.
						response = this.sendITPVPCRequest("trataOperacionPinPad", "datosOperXML",
								this.generator.MSG_iTPVPC_0101(RedCLSPupUtils.recuperaMsgSinCabeceras(msgRecibido), RedCLSXmlParser.parserCampoRespuesta(response,
										"IdentificadorRTS"), opData, opData.getTipoPago(), this.currency), this.generator.getIdSesion());

						Log.e(this.logTag, "respuestaiTPVPC0101:" + response);
					}

					return this.handleFinalResponse(response, opData);

				}else{

					throw new RedCLSProcesoErroneoException("Se ha recibido un mensaje: " + this.getMsgId(mensajeRecibidoString) +
							" donde se espera un 0101", 1009);
				}

			}

		}else if(msgAccion != null && msgAccion.equals("16") &&
				needTPVPCMsg != null && needTPVPCMsg.equals("true")){

			// Accion "16" with EnvRespPinPad "true" continues as contactless with the same answer.
			return this.processContactlessTransaction(response, opData);
		}

		// Any other combination, including Accion 5 without EnvRespPinPad "true", is returned as
		// received, and the transaction fields stay set.
		return response;
	}

	/**
	 * Handles a 0102 by its tag 9F27. Missing: MSG0111 decline, then 1011. True: the 0102 goes to
	 * iTPVPC and, when Accion is 0, its MsgPinPad is sent back as MSG0110 without waiting for a
	 * reply; the answer then goes through handleFinalResponse. False: MSG0112 with the error
	 * value, then 1006.
	 */
	private String processEmvOffline(byte[] responseBytes, RedCLSOperativeWithCardData opData) throws RedCLSProcesoErroneoException {

		byte[] reqPaymentMsg;
		Boolean analizarTagEmv9F27 = RedCLSiTPVPCUtils.analizarTagEmv9F27(responseBytes);

		if(analizarTagEmv9F27 == null){

			reqPaymentMsg = RedCLSPupGenerationManager.MSG0111(this.connection.getConfigurationPinPad(), 0, opData.getProprietaryData());
			this.connection.sendMessage(reqPaymentMsg);

			Log.i(this.logTag, "RedCLSOperativa: No se ha encontrado el Tag EMV 9F27 en el mensaje , no se puede continuar la transacci\u00f3n.");

			throw new RedCLSProcesoErroneoException("RedCLSOperativa(operativaConTarjeta_EMVOffline): No se ha encontrado el " +
					"Tag EMV 9F27 en el mensaje , no se puede continuar la transacci\u00f3n.", 1011);

		}else if(analizarTagEmv9F27){

			Log.i(this.logTag, "tagEMV9F27 TRUE");

			String responseTpvpc = this.sendITPVPCRequest("trataOperacionPinPad", "datosOperXML",
					this.generator.MSG_iTPVPC_0100_0200_0010_0102_0060(null, RedCLSPupUtils.recuperaMsgSinCabeceras(responseBytes), opData, opData.getTipoPago(), this.currency, null), this.generator.getIdSesion());

			Log.e(this.logTag, "respuestaiTPVPC0102:" + responseTpvpc);

			String accion = RedCLSXmlParser.parserCampoRespuesta(responseTpvpc, "Accion");

			// Only Accion 0 sends anything to the pad here; other actions go straight to
			// handleFinalResponse.
			if(accion != null && !accion.equals("") && RedCLSiTPVPCUtils.isNumeric(accion) &&
					Integer.parseInt(accion) == 0){

				reqPaymentMsg = RedCLSPupGenerationManager.MSG0110(this.connection.getConfigurationPinPad(), RedCLSiTPVPCUtils.hexToString(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(responseTpvpc, "MsgPinPad"))));
				this.connection.sendMessage(reqPaymentMsg);

				Log.i(this.logTag, "Se ha enviado MSG0112-ERROR");
			}

			return this.handleFinalResponse(responseTpvpc, opData);

		}else{

			Log.i(this.logTag, "tagEMV9F27 FALSE");

			Log.i(this.logTag, "El TAG EMV 9F27 ha denegado la transacci\u00f3n. Transacci\u00f3n EMV OFFLINE finalizada.");

			// A false 9F27 has no iTPVPC exchange: the pad gets the 0112 error and the operation
			// fails with 1006.
			reqPaymentMsg = RedCLSPupGenerationManager.MSG0112(this.connection.getConfigurationPinPad(), RedCLSPupGenerationManager.MSG0112_ERROR, "");
			this.connection.sendMessage(reqPaymentMsg);

			throw new RedCLSProcesoErroneoException("EMVOffline denied by TAGEMV9F27 - Send MSG0112-ERROR", 1006);
		}
	}

	/**
	 * Reports a 0010 to iTPVPC and follows its Accion, sending MSG0020 with value 1 in each
	 * handled case. 0 returns the answer; 8 re-reports with action 8; 9 shows MsgPinPad
	 * (1002/1012) and reports the choice; 11 is DCC; 12 sends MsgPinPad as MSG0050 and reports the
	 * 0060 when EnvRespPinPad is true; 21 is deferred payment. Any other action puts the pad idle
	 * and raises 1010.
	 */
	private String processMagneticStripe(byte[] responseBytes, RedCLSOperativeWithCardData opData) throws RedCLSProcesoErroneoException {

		byte[] reqPaymentMsg;
		String responseItpvpc = this.sendITPVPCRequest("trataOperacionPinPad", "datosOperXML",
				this.generator.MSG_iTPVPC_0100_0200_0010_0102_0060(null, RedCLSPupUtils.recuperaMsgSinCabeceras(responseBytes), opData, opData.getTipoPago(), this.currency, null), this.generator.getIdSesion());

		Log.e(this.logTag + " lectura banda", "respuestaiTPVPC0010:" + responseItpvpc);

		// A missing Accion tag, or a non-numeric value, skips the switch and becomes a 1010 from
		// Codigo and Descripcion.
		if(responseItpvpc.contains("Accion")) {

			String msgAccion = RedCLSXmlParser.parserCampoRespuesta(responseItpvpc, "Accion");

			if (msgAccion != null && !msgAccion.equals("") && RedCLSiTPVPCUtils.isNumeric(msgAccion)) {

				int numAction = Integer.parseInt(msgAccion);

				switch (numAction) {

					// Accion 0: the pad gets MSG0020 and the answer is returned without
					// handleFinalResponse.
					case 0:

						reqPaymentMsg = RedCLSPupGenerationManager.MSG0020(this.connection.getConfigurationPinPad(), 1, "");
						this.connection.sendMessage(reqPaymentMsg);

						return responseItpvpc;

					case 8:

						reqPaymentMsg = RedCLSPupGenerationManager.MSG0020(this.connection.getConfigurationPinPad(), 1, "");
						this.connection.sendMessage(reqPaymentMsg);

						responseItpvpc = this.sendITPVPCRequest("trataOperacionPinPad", "datosOperXML", this.generator.MSG_iTPVPC_0100_0200_0010_0102_0060(numAction,
								RedCLSPupUtils.recuperaMsgSinCabeceras(responseBytes), opData, opData.getTipoPago(), this.currency, null),
								this.generator.getIdSesion());

						Log.i(this.logTag, "Envio 0010 con acci\u00f3n 8");
						Log.e(this.logTag, "respuestaiTPVPC0010_8:" + responseItpvpc);
						
						// Every follow-up answer is checked the same way: Accion "17" gets
						// sendFinalAck with the original 0010 bytes, and Accion "10" with
						// DatosVisor saves MensajeSalida for handleFinalResponse to send.
						if(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(responseItpvpc, "Accion")).equals("17")){
							
							this.sendFinalAck(responseItpvpc, responseBytes, opData);
							
						}else if(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(responseItpvpc, "Accion")).equals("10") && responseItpvpc.contains("DatosVisor")){
							
							this.outputMessage = RedCLSXmlParser.parserCampoRespuesta(responseItpvpc, "MensajeSalida");
							
						}
						
						return this.handleFinalResponse(responseItpvpc, opData);

					case 9:

						reqPaymentMsg = RedCLSPupGenerationManager.MSG1002(this.connection.getConfigurationPinPad(), RedCLSiTPVPCUtils.hexToString(RedCLSXmlParser.parserCampoRespuesta(responseItpvpc, "MsgPinPad")));

						this.expectedMsgIds.clear();
						this.expectedMsgIds.add(RedCLSPupUtils.MSG1012);
						byte[] msgRecibido = this.sendAndReadExpected(reqPaymentMsg, this.expectedMsgIds);
						String mensajeRecibidoString = RedCLSPupProcessingManager.responseProcess(this.connection.getConfigurationPinPad(), msgRecibido);

						// Only seleccionrealizada 1 counts as yes; absent or non-numeric gives 0
						// and so "false".
						int seleccionRealizada = parserSeleccionRealizada(mensajeRecibidoString);
						boolean response = (seleccionRealizada == 1);

						// Enviamos el MSG0020 al PinPad
						reqPaymentMsg = RedCLSPupGenerationManager.MSG0020(this.connection.getConfigurationPinPad(), 1 , "");
						this.connection.sendMessage(reqPaymentMsg);

						responseItpvpc = this.sendITPVPCRequest("trataOperacionPinPad", "datosOperXML",
								this.generator.MSG_iTPVPC_0200_0100_0010_monedaTitular(9,
										RedCLSPupUtils.recuperaMsgSinCabeceras(responseBytes), opData, opData.getTipoPago(), this.currency, response + ""), this.generator.getIdSesion());

						if((RedCLSXmlParser.parserCampoRespuesta(responseItpvpc, "Accion")).equals("17")){

							this.sendFinalAck(responseItpvpc, responseBytes, opData);

						}else if((RedCLSXmlParser.parserCampoRespuesta(responseItpvpc, "Accion")).equals("10") && responseItpvpc.contains("DatosVisor")){

							this.outputMessage = RedCLSXmlParser.parserCampoRespuesta(responseItpvpc, "MensajeSalida");

						}

						return this.handleFinalResponse(responseItpvpc, opData);

					case 11: //DCC

						// Enviamos el MSG0020 al PinPad
						reqPaymentMsg = RedCLSPupGenerationManager.MSG0020(this.connection.getConfigurationPinPad(), 1 , "");
						this.connection.sendMessage(reqPaymentMsg);

						// The user picks the currency before the request; a missing or unknown
						// choice raises 1015 after the pad has already received MSG0020.
						String dccTpvpcResponse = this.buildDccSelection(responseItpvpc);

						responseItpvpc = this.sendITPVPCRequest("trataOperacionPinPad", "datosOperXML",
								this.generator.MSG_iTPVPC_0200_0100_0010_monedaTitular(numAction, RedCLSPupUtils.recuperaMsgSinCabeceras(responseBytes), opData, opData.getTipoPago(), this.currency, dccTpvpcResponse), this.generator.getIdSesion());

						this.rtsIdentifier = RedCLSXmlParser.parserCampoRespuesta(responseItpvpc, "IdentificadorRTS");
						this.orderNumber = RedCLSXmlParser.parserCampoRespuesta(responseItpvpc, "Pedido");
						this.operationState = RedCLSXmlParser.parserCampoRespuesta(responseItpvpc, "estado");
						this.operationResult = RedCLSXmlParser.parserCampoRespuesta(responseItpvpc, "resultado");

						// The DCC fields are added before the 17/10 checks, so the answer handed
						// to handleFinalResponse carries them.
						responseItpvpc = this.addDccFieldsToXml(responseItpvpc, this.dccSelection);

						if((RedCLSXmlParser.parserCampoRespuesta(responseItpvpc, "Accion")).equals("17")){

							this.sendFinalAck(responseItpvpc, responseBytes, opData);

						}else if((RedCLSXmlParser.parserCampoRespuesta(responseItpvpc, "Accion")).equals("10") && responseItpvpc.contains("DatosVisor")){

							this.outputMessage = RedCLSXmlParser.parserCampoRespuesta(responseItpvpc, "MensajeSalida");

						}

						return this.handleFinalResponse(responseItpvpc, opData);

					case 12:

						// Enviamos el MSG0020 al PinPad
						reqPaymentMsg = RedCLSPupGenerationManager.MSG0020(this.connection.getConfigurationPinPad(), 1, "");
						this.connection.sendMessage(reqPaymentMsg);

						String needTPVPCMsg = RedCLSXmlParser.parserCampoRespuesta(responseItpvpc, "EnvRespPinPad");

						// Without EnvRespPinPad "true" the answer is returned as received, without
						// handleFinalResponse.
						if(needTPVPCMsg != null && needTPVPCMsg.equals("true")){

							reqPaymentMsg = RedCLSPupGenerationManager.MSG0050(this.connection.getConfigurationPinPad(), RedCLSiTPVPCUtils.hexToString(RedCLSXmlParser.parserCampoRespuesta(responseItpvpc, "MsgPinPad")));

							this.expectedMsgIds.clear();
							this.expectedMsgIds.add(RedCLSPupUtils.MSG0060);
							byte[] retorno = this.sendAndReadExpected(reqPaymentMsg, this.expectedMsgIds);
							// The headerless 0060 is converted to hex text and sent as the last
							// argument of the 0010 report.
							String pin = RedCLSiTPVPCUtils.asciiToHex( RedCLSPupUtils.recuperaMsgSinCabeceras(retorno) );

							responseItpvpc = this.sendITPVPCRequest("trataOperacionPinPad", "datosOperXML",
									this.generator.MSG_iTPVPC_0100_0200_0010_0102_0060(
											numAction,
											RedCLSPupUtils.recuperaMsgSinCabeceras(responseBytes), opData, opData.getTipoPago(), this.currency, pin), this.generator.getIdSesion());

							if((RedCLSXmlParser.parserCampoRespuesta(responseItpvpc, "Accion")).equals("17")){

								this.sendFinalAck(responseItpvpc, responseBytes, opData);

							}else if((RedCLSXmlParser.parserCampoRespuesta(responseItpvpc, "Accion")).equals("10") && responseItpvpc.contains("DatosVisor")){

								this.outputMessage = RedCLSXmlParser.parserCampoRespuesta(responseItpvpc, "MensajeSalida");

							}

							return this.handleFinalResponse(responseItpvpc, opData);
						}

						return responseItpvpc;

					case 21:

						// The second argument is 1 on the chip path, 2 here for the stripe and 3
						// for manual entry.
						RedCLSDeferPaymentData deferredData = new RedCLSDeferPaymentData(responseItpvpc, 2);

						String selection = this.pinPadInterface.selectionDeferPayment(deferredData);

						// The user's choice must be one of the offered codes; otherwise 1026 is
						// raised before iTPVPC or the pad is contacted.
						if (!deferredData.hasDeferPaymentCode(selection)) {

							throw new RedCLSProcesoErroneoException(
									"Se ha recibido un codigo de aplazamiento: " + selection + " el cual no esta entre los posibles.", 1026);
						}

						// Here iTPVPC is called before MSG0020 is sent, the reverse of the other
						// stripe actions.
						responseItpvpc = this.sendITPVPCRequest("trataOperacionPinPad", "datosOperXML",
								this.generator.MSG_iTPVPC_0020_0100_0210_deferPayment(
										21, RedCLSPupUtils.recuperaMsgSinCabeceras(responseBytes), opData, opData.getTipoPago(), this.currency, selection), this.generator.getIdSesion());

						reqPaymentMsg = RedCLSPupGenerationManager.MSG0020(this.connection.getConfigurationPinPad(), 1, "");
						this.connection.sendMessage(reqPaymentMsg);
						Log.e(this.logTag, "respuestaiTPVPC0010_21:" + responseItpvpc);

						if((RedCLSXmlParser.parserCampoRespuesta(responseItpvpc, "Accion")).equals("17")){

							this.sendFinalAck(responseItpvpc, responseBytes, opData);

						}else if((RedCLSXmlParser.parserCampoRespuesta(responseItpvpc, "Accion")).equals("10") && responseItpvpc.contains("DatosVisor")){

							this.outputMessage = RedCLSXmlParser.parserCampoRespuesta(responseItpvpc, "MensajeSalida");

						}

						return this.handleFinalResponse(responseItpvpc, opData);

					// Unknown numeric action: the pad is put idle, then the action, Codigo and
					// Descripcion are reported as 1010.
					default:

						try {

							this.setPinPadIdle();

						} catch (RedCLSProcesoErroneoException ex) {
							Log.w(
									this.logTag,
									"Can't put PinPad down");
						}

						String descriptionMsg = RedCLSXmlParser.parserCampoRespuesta(responseItpvpc, "Descripcion");
						String codeMsg = RedCLSXmlParser.parserCampoRespuesta(responseItpvpc, "Codigo");

						throw new RedCLSProcesoErroneoException(
								"Accion:" + numAction + " -  " + codeMsg + ": " + descriptionMsg,
								1010);
				}
			}
		}

		// Reached when Accion is absent, empty or non-numeric: Codigo and Descripcion (shown as
		// "null" when missing) become a 1010 error.
		String descriptionMsg = RedCLSXmlParser.parserCampoRespuesta(responseItpvpc, "Descripcion");
		String codeMsg = RedCLSXmlParser.parserCampoRespuesta(responseItpvpc, "Codigo");

		throw new RedCLSProcesoErroneoException(
				codeMsg + ": " + descriptionMsg,
				1010);
	}

	/**
	 * Manual-entry counterpart of processMagneticStripe. It reports the 0200 and follows Accion,
	 * sending MSG0210 with value 1: 13 re-reports; 14 shows MsgPinPad and reports the 1012 choice;
	 * 15 is DCC; 22 is deferred payment. Any other numeric action puts the pad idle and raises
	 * 1010.
	 */
	private String processManualCardEntry(byte[] responseBytes, RedCLSOperativeWithCardData opData) throws RedCLSProcesoErroneoException {

		byte[] reqPaymentMsg;
		String responseItpvpc = this.sendITPVPCRequest("trataOperacionPinPad", "datosOperXML",
				this.generator.MSG_iTPVPC_0100_0200_0010_0102_0060(null, RedCLSPupUtils.recuperaMsgSinCabeceras(responseBytes), opData, opData.getTipoPago(), this.currency, null), this.generator.getIdSesion());

		String msgAccion = RedCLSXmlParser.parserCampoRespuesta(responseItpvpc, "Accion");

		if (msgAccion != null && !msgAccion.equalsIgnoreCase("") && RedCLSiTPVPCUtils.isNumeric(msgAccion)) {

			int numAction = Integer.parseInt(msgAccion);

			Log.e(this.logTag, "respuestaiTPVPC0200 con accion : " + numAction + "  " + responseItpvpc);

			switch (numAction) {

				case 13:
				{
					// MSG0210 is sent without waiting for a reply, before the 0200 is reported
					// again with action 13.
					reqPaymentMsg = RedCLSPupGenerationManager.MSG0210(this.connection.getConfigurationPinPad(), 1, "");
					this.connection.sendMessage(reqPaymentMsg);

					String response13 = this.sendITPVPCRequest("trataOperacionPinPad", "datosOperXML",
							this.generator.MSG_iTPVPC_0100_0200_0010_0102_0060(13,
									RedCLSPupUtils.recuperaMsgSinCabeceras(responseBytes), opData, opData.getTipoPago(), this.currency, null),
							this.generator.getIdSesion());

					Log.e(this.logTag, "respuestaiTPVPC0200_13:" + response13);

					if((RedCLSXmlParser.parserCampoRespuesta(response13, "Accion")).equals("17")){

						this.sendFinalAck(response13, responseBytes, opData);

					}else if((RedCLSXmlParser.parserCampoRespuesta(response13, "Accion")).equals("10") && response13.contains("DatosVisor")){

						this.outputMessage = RedCLSXmlParser.parserCampoRespuesta(response13, "MensajeSalida");

					}

					return this.handleFinalResponse(response13, opData);
				}

				case 14:
				{
					reqPaymentMsg = RedCLSPupGenerationManager.MSG1002(this.connection.getConfigurationPinPad(), RedCLSiTPVPCUtils.hexToString(RedCLSXmlParser.parserCampoRespuesta(responseItpvpc, "MsgPinPad")));

					this.expectedMsgIds.clear();
					this.expectedMsgIds.add(RedCLSPupUtils.MSG1012);
					byte[] msgRecibido = this.sendAndReadExpected(reqPaymentMsg, this.expectedMsgIds);

					boolean seleccion = parserSeleccionRealizada(RedCLSPupProcessingManager.responseProcess(this.connection.getConfigurationPinPad(), msgRecibido)) == 1;

					// The pad's choice is read before MSG0210, so the 1012 exchange happens while
					// the manual entry is still open.
					reqPaymentMsg = RedCLSPupGenerationManager.MSG0210(this.connection.getConfigurationPinPad(), 1, "");
					this.connection.sendMessage(reqPaymentMsg);

					String response14 = this.sendITPVPCRequest("trataOperacionPinPad", "datosOperXML",
							this.generator.MSG_iTPVPC_0200_0100_0010_monedaTitular(14,
									RedCLSPupUtils.recuperaMsgSinCabeceras(responseBytes), opData, opData.getTipoPago(), this.currency, seleccion + ""),
							this.generator.getIdSesion());

					if((RedCLSXmlParser.parserCampoRespuesta(response14, "Accion")).equals("17")){

						this.sendFinalAck(response14, responseBytes, opData);

					}else if((RedCLSXmlParser.parserCampoRespuesta(response14, "Accion")).equals("10") && response14.contains("DatosVisor")){

						this.outputMessage = RedCLSXmlParser.parserCampoRespuesta(response14, "MensajeSalida");

					}

					return this.handleFinalResponse(response14, opData);
				}

				case 15:
				{
					reqPaymentMsg = RedCLSPupGenerationManager.MSG0210(this.connection.getConfigurationPinPad(), 1, "");
					this.connection.sendMessage(reqPaymentMsg);

					String dccTpvpcResponse = this.buildDccSelection(responseItpvpc);

					String response15 = this.sendITPVPCRequest("trataOperacionPinPad", "datosOperXML",
							this.generator.MSG_iTPVPC_0200_0100_0010_monedaTitular(15,
									RedCLSPupUtils.recuperaMsgSinCabeceras(responseBytes), opData, opData.getTipoPago(), this.currency, dccTpvpcResponse),
							this.generator.getIdSesion());

					Log.e(this.logTag, "respuestaiTPVPC0200_15:" + response15);

					// handleFinalResponse runs first and the DCC fields are added to its result;
					// the 17/10 checks are not made for action 15.
					return this.addDccFieldsToXml(this.handleFinalResponse(response15, opData), this.dccSelection);
				}

				case 22:
				{
					RedCLSDeferPaymentData deferredData = new RedCLSDeferPaymentData(responseItpvpc, 3);

					String selection = this.pinPadInterface.selectionDeferPayment(deferredData);

					if (!deferredData.hasDeferPaymentCode(selection)) {

						throw new RedCLSProcesoErroneoException(
								"Se ha recibido un codigo de aplazamiento: " + selection + " el cual no esta entre los posibles.", 1026);
					}

					// As with the stripe action 21, iTPVPC is called before the pad gets its
					// acknowledgement.
					String response22 = this.sendITPVPCRequest("trataOperacionPinPad", "datosOperXML",
							this.generator.MSG_iTPVPC_0020_0100_0210_deferPayment(
									22, RedCLSPupUtils.recuperaMsgSinCabeceras(responseBytes), opData, opData.getTipoPago(), this.currency, selection), this.generator.getIdSesion());

					reqPaymentMsg = RedCLSPupGenerationManager.MSG0210(this.connection.getConfigurationPinPad(), 1, "");
					this.connection.sendMessage(reqPaymentMsg);

					if((RedCLSXmlParser.parserCampoRespuesta(response22, "Accion")).equals("17")){

						this.sendFinalAck(response22, responseBytes, opData);

					}else if((RedCLSXmlParser.parserCampoRespuesta(response22, "Accion")).equals("10") && response22.contains("DatosVisor")){

						this.outputMessage = RedCLSXmlParser.parserCampoRespuesta(response22, "MensajeSalida");

					}

					String finalResponse = this.handleFinalResponse(response22, opData);
					Log.e(this.logTag, "respuestaiTPVPC0200_22:" + finalResponse);

					return finalResponse;
				}

				default:
				{
					try {

						this.setPinPadIdle();

					} catch (RedCLSProcesoErroneoException ex) {
						Log.w(
								this.logTag,
								"Can't put PinPad down");
					}

					String descriptionMsg = RedCLSXmlParser.parserCampoRespuesta(responseItpvpc, "Descripcion");
					String codeMsg = RedCLSXmlParser.parserCampoRespuesta(responseItpvpc, "Codigo");

					throw new RedCLSProcesoErroneoException(
							"Accion:" + numAction + " -  " + codeMsg + ": " + descriptionMsg,
							1010);
				}
			}
		}

		// Same ending as the stripe path when Accion is absent or non-numeric.
		String descriptionMsg = RedCLSXmlParser.parserCampoRespuesta(responseItpvpc, "Descripcion");
		String codeMsg = RedCLSXmlParser.parserCampoRespuesta(responseItpvpc, "Codigo");

		throw new RedCLSProcesoErroneoException(
				codeMsg + ": " + descriptionMsg,
				1010);
	}

	/**
	 * Chip-path deferral (Accion 20): the user's code is checked against the offered ones (1026 if
	 * absent), sent with the 0100, and the answer continues as contactless when Accion is 16 and
	 * as a chip transaction otherwise.
	 */
	private String processDeferredPayment(String responseItpvpc, byte[] responseBytes, RedCLSOperativeWithCardData opData) throws RedCLSProcesoErroneoException {

		RedCLSDeferPaymentData deferredData = new RedCLSDeferPaymentData(responseItpvpc, 1);

		String selection = this.pinPadInterface.selectionDeferPayment(deferredData);

		if (!deferredData.hasDeferPaymentCode(selection)) {

			throw new RedCLSProcesoErroneoException(
					"Se ha recibido un codigo de aplazamiento: " + selection + " el cual no esta entre los posibles.", 1026);
		}

		String deferredResponse = this.sendITPVPCRequest("trataOperacionPinPad", "datosOperXML",
				this.generator.MSG_iTPVPC_0020_0100_0210_deferPayment(
						20, RedCLSPupUtils.recuperaMsgSinCabeceras(responseBytes), opData, opData.getTipoPago(), this.currency, selection), this.generator.getIdSesion());

		String accion = RedCLSXmlParser.parserCampoRespuesta(deferredResponse, "Accion");

		if (accion != null && !accion.equals("") && RedCLSiTPVPCUtils.isNumeric(accion)
				&& Integer.parseInt(accion) == 16) {

			return this.processContactlessTransaction(deferredResponse, opData);
		}

		return this.processEmvTransaction(deferredResponse, opData);
	}

	private String buildDccSelection(String iTPVPCresponse) throws RedCLSProcesoErroneoException {

		// A new selection replaces the previous one; operativaConTarjeta later reads it to decide
		// on a DCC response.
		this.dccSelection = new RedCLSDccSelectionData();

		// Each preferred tag has a fallback used when the tag is not in the text: ImporteOriginal
		// falls back to Importe and MonedaOriginal to Moneda.
		this.dccSelection.setOriginalAmount(RedCLSXmlParser.parserCampoRespuesta(iTPVPCresponse, "ImporteOriginal"));
		if (!iTPVPCresponse.contains("ImporteOriginal")) {
			this.dccSelection.setOriginalAmount(RedCLSXmlParser.parserCampoRespuesta(iTPVPCresponse, "Importe"));
		}

		this.dccSelection.setOriginalCurrency(RedCLSXmlParser.parserCampoRespuesta(iTPVPCresponse, "MonedaOriginal"));
		if (!iTPVPCresponse.contains("MonedaOriginal")) {
			this.dccSelection.setOriginalCurrency(RedCLSXmlParser.parserCampoRespuesta(iTPVPCresponse, "Moneda"));
		}

		this.dccSelection.setCurrencyChangeAmount(Double.parseDouble(RedCLSXmlParser.parserCampoRespuesta(iTPVPCresponse, "ImporteDivisa")));
		this.dccSelection.setCurrencyChangeCode(RedCLSXmlParser.parserCampoRespuesta(iTPVPCresponse, "CodigoDivisa"));
		this.dccSelection.setCurrencyChangeName(RedCLSXmlParser.parserCampoRespuesta(iTPVPCresponse, "NombreDivisa"));
		this.dccSelection.setCurrencyChangeSymbol(RedCLSXmlParser.parserCampoRespuesta(iTPVPCresponse, "SimboloDivisa"));

		// PorcentajeComision falls back to the PocentajeComision spelling when the first tag is
		// absent.
		this.dccSelection.setPercentageCommission(RedCLSXmlParser.parserCampoRespuesta(iTPVPCresponse, "PorcentajeComision"));
		if (!iTPVPCresponse.contains("PorcentajeComision")) {
			this.dccSelection.setPercentageCommission(RedCLSXmlParser.parserCampoRespuesta(iTPVPCresponse, "PocentajeComision"));
		}

		this.dccSelection.setCurrencyRateWithCommission(RedCLSXmlParser.parserCampoRespuesta(iTPVPCresponse, "TasaDivisaConComision"));
		this.dccSelection.setCurrencyRateWithOutCommission(RedCLSXmlParser.parserCampoRespuesta(iTPVPCresponse, "TasaDivisaSinComision"));
		this.dccSelection.setNameEntTermAct(RedCLSXmlParser.parserCampoRespuesta(iTPVPCresponse, "NombreEntTermAct"));

		// The user chooses the currency of the payment
		String selectedCurrency = this.pinPadInterface.seleccionMonedaPagoDCC(this.dccSelection);

		if (selectedCurrency != null) {

			// The foreign currency code is compared first: a match returns "true", then the
			// original currency returns "false". If both codes were the same, the operation counts
			// as DCC.
			if (selectedCurrency.equals(this.dccSelection.getCurrencyChangeCode())) {
				this.dccSelection.setIsDCCOperation(true);
				return "true";
			}

			if (selectedCurrency.equals(this.dccSelection.getOriginalCurrency())) {
				this.dccSelection.setIsDCCOperation(false);
				return "false";
			}

			throw new RedCLSProcesoErroneoException(getClass().getName()
					+ ": El valor de la moneda utilizada no es v\u00e1lido" + selectedCurrency, 1015);
		}

		// A null choice from the interface cancels the operation with 1015.
		throw new RedCLSProcesoErroneoException(getClass().getName()
				+ ": No ha seleccionado ninguna moneda, se cancela la operaci\u00f3n: ", 1015);
	}

	/**
	 * When Accion is 10 or MsgPinPad starts with either prefix checked below, MsgPinPad is sent
	 * without headers and a 0040 is awaited. A non-zero signature length goes to iTPVPC, and a
	 * pending display message is sent.
	 */
	private String handleFinalResponse(String responseItpvpc, RedCLSOperativeWithCardData opData) throws RedCLSProcesoErroneoException {

		// Despite its name, this holds the Accion value; "10" alone starts the signature exchange.
		String mensajeSalida = RedCLSXmlParser.parserCampoRespuesta(responseItpvpc, "Accion");

		String tagMsgPinPad = RedCLSXmlParser.parserCampoRespuesta(responseItpvpc, "MsgPinPad");

		// The prefixes are compared on the hex text. The length guards keep each substring within
		// range, so a MsgPinPad of 4 characters or fewer never matches the first prefix.
		if((mensajeSalida != null && mensajeSalida.equals("10")) ||

			(tagMsgPinPad != null && ((tagMsgPinPad.length() > 4 && tagMsgPinPad.substring(0, 4).equals("0030")) ||
			tagMsgPinPad.length() > 9 && tagMsgPinPad.substring(0, 8).equals("30303330")))){

			byte[] reqPaymentMsg = RedCLSPupGenerationManager.MSGSWithoutHeaders(this.connection.getConfigurationPinPad(), RedCLSiTPVPCUtils.hexToString(tagMsgPinPad));

			this.expectedMsgIds.clear();
			this.expectedMsgIds.add(RedCLSPupUtils.MSG0040);
			byte[] msgRecibido = this.sendAndReadExpected(reqPaymentMsg, this.expectedMsgIds);
			String mensajeRecibidoString = RedCLSPupProcessingManager.responseProcess(this.connection.getConfigurationPinPad(), msgRecibido);

			// longitudFirma "", "0000" or any value parsing to 0 means no signature data; only a
			// non-zero length is reported to iTPVPC.
			String longitudFirma = RedCLSXmlParser.parserCampoRespuesta(mensajeRecibidoString, "longitudFirma");

			if( longitudFirma != null && !longitudFirma.equalsIgnoreCase("") &&
					!longitudFirma.equals("0000") && Integer.parseInt(longitudFirma) != 0){

				// The RTS id comes from inside the <PinPad> element, as in
				// processContactlessTransaction.
				int from = responseItpvpc.indexOf("<" + "PinPad" + ">");
				String endTag = "</PinPad>";
				int to = responseItpvpc.indexOf(endTag) + endTag.length();

				String subString = responseItpvpc.substring(from, to);

				String rtsId = RedCLSXmlParser.parserCampoRespuesta(subString, "IdentificadorRTS");
				String datosAdicionales = RedCLSXmlParser.parserCampoRespuesta(responseItpvpc, "DatosAdicionales");

				responseItpvpc = this.sendITPVPCRequest("trataOperacionPinPad", "datosOperXML",
						this.generator.MSG_iTPVPC_0101_0040(RedCLSPupUtils.recuperaMsgSinCabeceras(msgRecibido), rtsId, opData, opData.getTipoPago(), this.currency, datosAdicionales, 0x0A), this.generator.getIdSesion());

				// A pending display message is sent after the signature report; sendFinalAck waits
				// for 0080 and clears it.
				if(this.outputMessage != null){
					this.sendFinalAck(responseItpvpc, RedCLSPupGenerationManager.MSGSWithoutHeaders(this.connection.getConfigurationPinPad(), RedCLSiTPVPCUtils.hexToString(this.outputMessage)), opData);
				}

			}else{

				if(this.outputMessage != null){
					this.sendFinalAck(responseItpvpc, RedCLSPupGenerationManager.MSGSWithoutHeaders(this.connection.getConfigurationPinPad(), RedCLSiTPVPCUtils.hexToString(this.outputMessage)), opData);
				}

			}

		}

		// Runs on every path that reaches the end, so cancelIfAuthorized and sendAndReadExpected
		// no longer match this order once the flow has finished.
		this.clearTransactionState();

		return responseItpvpc;

	}

	/**
	 * After 3 s, queries the terminal's transactions with both ends of the date range set to now,
	 * and looks only at the first entry. It is voided when its order equals orderNumber, its state
	 * is "F" and its result is "AUTORIZADA". A void answered with resultado "Autorizada" clears
	 * the transaction fields; any other answer raises 1008. An empty list or a non-matching first
	 * entry does nothing.
	 */
	private void cancelIfAuthorized() throws RedCLSProcesoErroneoException {

		// Esperar 3 segundos antes de anular
		try {

			// An interrupt only shortens the wait; the query still runs.
			Thread.sleep(3000L);

		} catch (InterruptedException ex) {
			Log.w(
					"Error general",
					"Error al anular la operaci\u00f3n");
		}

		RedCLSQueryData queryData = new RedCLSQueryData(
				this.terminalData, new Date(), new Date());
		RedCLSDateQueryResponse queryResponse = RedCLSQueryManager.peticionConsultaFecha(
				this.pinPadInterface.getContext(), queryData);

		if( queryResponse.getTransactionDataList()!= null && queryResponse.getTransactionDataList().size() > 0 ) {

			RedCLSTransactionData transactionData = queryResponse.getTransactionDataList().get(0);

			if(transactionData.getOrder().equalsIgnoreCase(this.orderNumber) &&
					transactionData.getState().equalsIgnoreCase("F") &&
					transactionData.getResult().equalsIgnoreCase("AUTORIZADA") ){

				// The void needs an initialised generator; without one, 1013 is raised before any
				// request.
				if(this.generator == null) {
					RedCLSProcesoErroneoException cause = RedCLSErrorCodes.getExceptionFromCode(
							1013, "operativaConTarjeta: No se ha realizado una inicilizaci\u00f3n antes de realizar la operativa");

					throw cause;
				}

				// Generamos el xml de anulación
				String xml = this.iTPVPCConnection.msgAnulacion(4, this.rtsIdentifier, this.orderNumber, this.terminalData);
				Log.d("peticion anulacion", xml + "");

				// Instanciamos la conexion para anular
				RedCLSiTPVPCConection iTPVPCConAnulacion = new RedCLSiTPVPCConection(ServiceEndpoints.getSoapRequestWsdlUrl(), "http://webservices.pos.example/");

				// The void goes through its own connection to the WSDL endpoint; the XML comes
				// from msgAnulacion with first argument 4, the RTS id, the order and the terminal.
				String responseRTS = iTPVPCConAnulacion.peticionAnulacion(ServiceEndpoints.getSoapRequestWsdlUrl(), xml);

				Log.i("Operacion anulada", responseRTS + "");

				String resultado = RedCLSXmlParser.parserCampoRespuesta(responseRTS, "resultado");

				if(resultado != null && resultado.equalsIgnoreCase("Autorizada")){

					Log.d("", "Operacion anulada por no poder comunicarse con el pinpad");

					this.clearTransactionState();

				}else{

					throw RedCLSErrorCodes.getExceptionFromCode(
							1008,
							"Error al anular la operaci\u00f3n");

				}
			}
		}
	}

	private void clearTransactionState() {

		// Resets to the same empty strings the fields start with, so an equalsIgnoreCase check on
		// them afterwards fails instead of throwing.
		this.rtsIdentifier = "";
		this.orderNumber = "";
		this.operationState = "";
		this.operationResult = "";
	}

	private RedCLSOperativeWithCardResponse buildDccResponse(String iTPVPCresponse){

		// The Lin* tags of the answer are copied into dccSelection for the caller; the response
		// itself is built only from the text.
		this.dccSelection.setLiteralLinLitTrans(RedCLSXmlParser.parserCampoRespuesta(iTPVPCresponse, "LinLitTrans"));
		this.dccSelection.setLiteralLinMarkUp(RedCLSXmlParser.parserCampoRespuesta(iTPVPCresponse, "LinMarkUp"));
		this.dccSelection.setLiteralLinCambio(RedCLSXmlParser.parserCampoRespuesta(iTPVPCresponse, "LinCambio"));
		this.dccSelection.setLiteralLinLitComision(RedCLSXmlParser.parserCampoRespuesta(iTPVPCresponse, "LinLitComision"));
		this.dccSelection.setLiteralLinMarca(RedCLSXmlParser.parserCampoRespuesta(iTPVPCresponse, "LinMarca"));
		this.dccSelection.setLiteralLinLitEntidad(RedCLSXmlParser.parserCampoRespuesta(iTPVPCresponse, "LinLitEntidad"));
		this.dccSelection.setLiteralLinLitInfCambio(RedCLSXmlParser.parserCampoRespuesta(iTPVPCresponse, "LinLitInfCambio"));
		this.dccSelection.setLiteralLinLitDivisa(RedCLSXmlParser.parserCampoRespuesta(iTPVPCresponse, "LinLitDivisa"));

		return new RedCLSOperativeWithCardResponse(iTPVPCresponse);
	}

	/**
	 * Puts the PinPad in idle state and closes the connection.
	 */
	public RedCLSCloseConnectionPinPadResponse cerrarConexiones() {

		RedCLSCloseConnectionPinPadResponse closeConnectionPinPadResponse = null;

		try {

			// Unregistering first stops a later ACL disconnect from calling this method again. If
			// unregisterReceiver throws because the receiver was never registered, the generic
			// catch logs it and setPinPadIdle is skipped.
			this.pinPadInterface.getContext().unregisterReceiver(this.bluetoothReceiver);

			this.setPinPadIdle();

		} catch ( RedCLSProcesoErroneoException ex ) {

			// An idle failure is kept in the response, but finally sets its status to 0, so
			// closing reports status 0 in every case.
			closeConnectionPinPadResponse = new RedCLSCloseConnectionPinPadResponse(ex);
		}
		catch (Exception e) {
			Log.e("Exception closing connection", e.getLocalizedMessage() + "");
		}
		finally {
			
			// We close the connection
			if ( this.connection != null ) {
				
				// The link is closed whether or not the idle request succeeded.
				this.connection.closeConnection();
			}

			if ( this.handlerThread != null ) {
				this.handlerThread.quit();
			}
				
			if(closeConnectionPinPadResponse != null) {
				
				closeConnectionPinPadResponse.setStatus(0);
				
			} else {

				closeConnectionPinPadResponse = new RedCLSCloseConnectionPinPadResponse(Integer.toString(0));				
			}
		}
			
		// Without a generator, card operations return 1013 until inicializarPinPad succeeds again.
		this.generator = null;
		
		this.clearTransactionState();
		
		return closeConnectionPinPadResponse;
	}

	private RedCLSConnectionPinPad getConnection() {
		return connection;
	}

	public boolean isPinPadConnected() {
		return getConnection().isDeviceConnected();
	}

	/**
	 * Send a message and read the response expecting one or more responses.
	 *
	 * @param msg        Message to send.
	 * @param expectedId Expected message ids.
	 * @return PUP message.
	 * @throws RedCLSProcesoErroneoException
	 */
	private byte[] sendAndReadExpected(
			byte[] msg, List<Integer> expectedId) throws RedCLSProcesoErroneoException {

		byte[] pupMsg = null;

		// msgIdRecibido keeps the id of the last reply that parsed, and intentosRecepcion counts
		// failed attempts of every kind.
		int msgIdRecibido = 0;

		int intentosRecepcion = 0;

		boolean reenviarMensaje;

		// Each attempt sends the message again before reading. With maxRetries 3: a timeout, then
		// a wrong id, then the expected id returns the reply after the third send; three failures
		// in a row end the loop with the count at 3.
		do {
			reenviarMensaje = false;		

			//Send the message
			connection.sendMessage(msg);
			
			//Read the response
			try {
				
				// A timeout counts as a failed attempt, and continue goes straight to the loop
				// test, which allows another send while the count is below maxRetries.
				pupMsg = connection.readStreamTimeOut();												
				
			} catch (TimeoutException ex) {

				Log.e(this.getClass().getName(),
						"Exception in recieve or send msg, retrying the last msg send to PinPad if possible "+ intentosRecepcion);
				reenviarMensaje = true;
				intentosRecepcion = intentosRecepcion +1;
				
				continue;
			}
			
			//Get message ID
			try {								
					
				// An id that does not parse counts as a failed attempt and the message is sent
				// again.
				msgIdRecibido = Integer.parseInt( RedCLSPupUtils.recuperaStringIdMsg(pupMsg));
				Log.d("MSG enviado", RedCLSPupUtils.recuperaMsgSinCabeceras(msg));

			} catch ( NumberFormatException ex ) {
				reenviarMensaje = true;
				intentosRecepcion++;
				
				Log.w(
					this.logTag, 
						"NumberFormatException in getting ID msg.");
				continue;
			}
			
			// Check if the expected ID msg is between the msg received
			if ( expectedId.contains(msgIdRecibido) ) {
				
				// A listed id ends the loop with the count below maxRetries, so the error block
				// below is skipped.
				break;
				
			} else {
				
				// An unexpected id, for example a late reply to an earlier message, uses an
				// attempt and the message is sent again.
				reenviarMensaje = true;
				intentosRecepcion++;
			}									

		} while( reenviarMensaje && (intentosRecepcion < this.maxRetries) );

		// If all retries failed
		if ( intentosRecepcion == this.maxRetries ) {
			
			// The first four headerless characters give the id of the message that was sent, not
			// of a reply.
			int idExpected = Integer.parseInt(RedCLSPupUtils.recuperaMsgSinCabeceras(msg).substring(0, 4));
			
			// For an 0110 a sale stored as "F" and "autorizada" is voided, a Bluetooth link is
			// marked disconnected, and 1005 is raised; any other message raises 1009.
			if(idExpected == 110) {

				// Si la transacción está autorizada se anula de forma automática.
				if(this.operationState != null && this.operationState.equals("F") &&
						this.operationResult.equalsIgnoreCase("autorizada") ) {
					this.cancelIfAuthorized();
				}

				if (this.connection instanceof RedCLSConnectionPinPadBluetooth) {
					((RedCLSConnectionPinPadBluetooth) this.connection).setIsConnected(false);
				}

				throw new RedCLSProcesoErroneoException(
						"Class:" + this.getClass().getName() + "Operacion anulada por no poder comunicarse con el pinpad",
								1005);

			} else {

				throw new RedCLSProcesoErroneoException(
						"Class:" + this.getClass().getName() + " No more retries possible, the expected response msg can not be read in " + this.maxRetries + "attempts",
								1009);
			}
		}

		// Reached only with a reply whose id was in the list.
		Log.d("MSG recibido", RedCLSPupUtils.recuperaMsgSinCabeceras(pupMsg));

		return pupMsg;
	}		

	/**
	 * Send a message in fragments and read the response expecting one or more responses.
	 *
	 * @param msg        Message to send.
	 * @param expectedId Expected message ids.
	 * @param bufferSize Buffer size.
	 * @return PUP message.
	 * @throws RedCLSProcesoErroneoException
	 */
	private byte[] sendFractionatedAndRead(
        String msg, List<Integer> expectedId, int bufferSize) throws RedCLSProcesoErroneoException {

		// Same retry rules as sendAndReadExpected, but the text message is sent in bufferSize
		// pieces each time and the read only starts after the last piece. When the retries run
		// out, the pad is put idle before 1009 is raised.
		byte[] pupMsg = null;

		int msgIdRecibido = 0;

		int intentosRecepcion = 0;

		boolean reenviarMensaje;

		do {
			reenviarMensaje = false;		

			//Send the message
			this.connection.sendMessageFractionated(this.connection, msg, bufferSize);
			
			//Read the response
			try {
				
				pupMsg = this.connection.readStreamTimeOut();												
				
			} catch (TimeoutException ex) {

				Log.e(getClass().getName(), "Exception in recieve or send msg, retrying the last msg send to PinPad if possible");
				reenviarMensaje = true;
				intentosRecepcion = intentosRecepcion +1;
				
				continue;
			}
			
			//Get message ID
			try {								
					
				msgIdRecibido = Integer.parseInt( RedCLSPupUtils.recuperaStringIdMsg(pupMsg));										
				
			} catch ( NumberFormatException ex ) {
				reenviarMensaje = true;
				intentosRecepcion++;
				
				Log.w(
					this.logTag, 
						"NumberFormatException in getting ID msg.");
				continue;
			}
			
			// Check if the expected ID msg is between the msg received
			if ( expectedId.contains(msgIdRecibido) ) {
				
				break;
				
			} else {
				
				reenviarMensaje = true;
				intentosRecepcion++;
			}									

		} while( reenviarMensaje && (intentosRecepcion < this.maxRetries) );

		// If all retries failed
		if ( intentosRecepcion == this.maxRetries ) {
			
			// Set the Bad respose error detected
			try {
				
				// An idle failure is logged, and the 1009 below is raised either way.
				this.setPinPadIdle();

			} catch ( RedCLSProcesoErroneoException ex ) {
				Log.w(
					this.logTag, 
						"Can't put PinPad down");
			}
			
			throw new RedCLSProcesoErroneoException(
					"Class:" + this.getClass().getName() + " No more retries possible, the expected response msg can not be read in " + this.maxRetries + "attempts",
							1009);										
		}

		return pupMsg;
	}

	/**
	 * Reads messages from the PinPad until one of the expected ids arrives.
	 *
	 * @param expectedId Expected message ids.
	 * @return PUP message.
	 * @throws RedCLSProcesoErroneoException
	 */
	private byte[] readExpectedMessage( List<Integer> expectedId ) throws RedCLSProcesoErroneoException {					

		//Recieve the message
		int msgIdRecibido = 0;
		// Reads only, sending nothing. Any exception, timeout or unparsable id included, just uses
		// an attempt, and msgIdRecibido keeps the previous value. For example, with 100 expected,
		// reads giving 101, a timeout and then 100 return the third message.
		int intentosRecepcion = 0;

		byte[] msgRecibido = null;
		
		do {

			//Read the response until the MSG is the correct
			try {				

				msgRecibido = this.connection.readStreamTimeOut();									
				
				// The id starts at 0, so an expected list without 0 never matches before a reply
				// has parsed.
				msgIdRecibido = Integer.parseInt( RedCLSPupUtils.recuperaStringIdMsg(msgRecibido) );

			} catch ( Exception ex ) {

				Log.e( this.getClass().getName(), ex.getLocalizedMessage() + "" );
			}

			intentosRecepcion++;
		} while ( !expectedId.contains(msgIdRecibido) && (intentosRecepcion < this.maxRetries) );

		// If after all our retries we not read the message
		if ( !expectedId.contains(msgIdRecibido) ) {

			// Raised when maxRetries reads gave no listed id.
			throw new RedCLSProcesoErroneoException(
				"Class:" + this.getClass().getName() + "The expected msg can not be read in "
					+ this.maxRetries + "attempts",
				1009);
		}

		return msgRecibido;
	}

	/**
	 * Maps the PUP version number to the petition version string.
	 */
	private String mapPupVersion(int pupVersionNum) {
		String result = null;

			
		// 14 gives "4.1", 15 gives "5.1"; 16 and every other value, 182 included, give "6.1".
		switch (pupVersionNum) {
			case 14:
				result = "4.1";
				break;
			case 15:
				result = "5.1";
				break;
			case 16:
				result = "6.1";
				break;
			default:
				result = "6.1";
				break;
		}

			
		return result;
	}

	/**
	 * Adds the DCC selection fields to the iTPVPC response.
	 */
	private String addDccFieldsToXml(String iTPVPCresponse, RedCLSDccSelectionData dataSelection){

		String iTPVPCaux = iTPVPCresponse;

		try {

			// Each call returns a new string, so a failure keeps every field added before it and
			// skips the rest.
			iTPVPCaux = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(iTPVPCaux, "ImporteOriginal", dataSelection.getOriginalAmount());
			iTPVPCaux = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(iTPVPCaux, "MonedaOriginal", dataSelection.getOriginalCurrency());
			iTPVPCaux = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(iTPVPCaux, "ImporteDivisa", Double.toString(dataSelection.getCurrencyChangeAmount()));
			iTPVPCaux = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(iTPVPCaux, "CodigoDivisa", dataSelection.getCurrencyChangeCode());
			iTPVPCaux = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(iTPVPCaux, "NombreDivisa", dataSelection.getCurrencyChangeName());
			iTPVPCaux = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(iTPVPCaux, "SimboloDivisa", dataSelection.getCurrencyChangeSymbol());
			iTPVPCaux = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(iTPVPCaux, "PorcentajeComision", dataSelection.getPercentageCommission());

			if(dataSelection.getPercentageCommission() == null){

				iTPVPCaux = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(iTPVPCaux, "PocentajeComision", dataSelection.getPercentageCommission());
			}

			iTPVPCaux = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(iTPVPCaux, "TasaDivisaConComision", dataSelection.getCurrencyRateWithCommission());
			iTPVPCaux = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(iTPVPCaux, "TasaDivisaSinComision", dataSelection.getCurrencyRateWithOutCommission());
			iTPVPCaux = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(iTPVPCaux, "NombreEntTermAct", dataSelection.getNameEntTermAct());

		}catch(RedCLSProcesoErroneoException ex){
			// Keep the fields added so far
		}

		return iTPVPCaux;
	}	

	private RedCLSTerminalData terminalData() {
		return this.terminalData;
	}

	public void setTermData(RedCLSTerminalData terminalData) {
		
		this.terminalData = terminalData;
		this.currency = ( (this.terminalData().getCurrency() != null) ? this.terminalData().getCurrency() : 978 );
	}    

	private void writeOfflineOperation(String pupMessage, int errorCode) {

		// Callers pass the offline file's line count as errorCode, so at 100 lines a new file is
		// named and started with lastPupMessage. The nested call passes 0, so it writes that
		// header and does not rotate again.
		if(errorCode >= 100){

			String fileName = this.buildOfflineFileName();
			this.offlineFile = new File(this.offlineDirectory.getPath(), fileName);

			this.writeOfflineOperation(this.lastPupMessage, 0);
		}


		// Append mode adds pupMessage to the current file as is, with no separator; a write
		// failure is only logged.
		try (FileOutputStream outputStream = new FileOutputStream(this.offlineFile, true)) {

			outputStream.write(pupMessage.getBytes());

		} catch (Exception e) {

			Log.e("exception writing file", "cannot write offline operation");
		}

	}

	private String generateOperationNumber(){

		LTPreferences prefs = LTPreferences.getInstance(this.pinPadInterface.getContext());

		// A stored number is incremented and kept to six digits; anything above 500000 wraps to 0.
		// So "000041" becomes "000042", "499999" becomes "500000", and "500000" becomes "000000".
		if(prefs.getONA() != null){

			this.operationNumber = prefs.getONA();
			int numOperacion = Integer.parseInt(this.operationNumber) + 1;

			if(numOperacion > 500000) {

				numOperacion = 0;
			}

			this.operationNumber = RedCLSPupUtils.completarCerosIzquierda(numOperacion + "", 6);
			prefs.saveONA(this.operationNumber);

			return this.operationNumber;

		}else{

			// With nothing stored, a random value is made non-negative and taken modulo 500000 to
			// start the sequence; it is saved so later calls increment it.
			Random generator = new Random();
			int num = generator.nextInt();

			if(num < 0) {

				num = num * -1;
			}

			int aux = num % 500000;
			this.operationNumber = RedCLSPupUtils.completarCerosIzquierda(aux + "", 6);
			prefs.saveONA(this.operationNumber);

			Log.e("Num aleatorio generado", this.operationNumber);

			return this.operationNumber;
		}
	}

	private String buildOfflineRecord(double amount, String pupMessage, int currentOperationAmount){

		StringBuilder stringBuilder = new StringBuilder();

		SimpleDateFormat formatterYears = new SimpleDateFormat("yyyyMMdd", Locale.US);
		SimpleDateFormat formatterDateYears = new SimpleDateFormat("MMddHHmms", Locale.US);

		// A leading "|" is added when the file's current line count is below the init's limOpOff;
		// at or above it the record starts directly with the amount.
		if(currentOperationAmount < this.initResponse.getLimOpOff()){

			stringBuilder.append("|");
		}

		DecimalFormat df = new DecimalFormat("0.00");

		// The default locale's symbols are used with the decimal separator forced to '.', so 12.5
		// formats as "12.50" everywhere.
		DecimalFormatSymbols custom = DecimalFormatSymbols.getInstance();
		custom.setDecimalSeparator('.');
		df.setDecimalFormatSymbols(custom);

		String amountString = df.format(amount);
		// The amount goes through completarCerosIzquierda to width 13.
		String amountFinal = RedCLSPupUtils.completarCerosIzquierda(amountString, 13);
		Date aux = new Date();
		// The first nine characters of the MMddHHmms pattern are prefixed with "2"; that value is
		// also saved through saveOO.
		String date = formatterDateYears.format(aux).substring(0,9);
		date = "2" + date;

		LTPreferences preferences = LTPreferences.getInstance(this.pinPadInterface.getContext());
		preferences.saveOO(date);

		// Order: amount, yyyyMMdd, the date value, the six-digit operation number, then the
		// headerless card message.
		stringBuilder.append(amountFinal).append(formatterYears.format(aux)).append(date).append(this.generateOperationNumber()).append(pupMessage);

		return stringBuilder.toString();
	}

	/**
	 * Name: FUC, terminal to 2 digits, reverse PUP version to 3 digits, then yyMMddHHmm and
	 * ".txt". The pattern uses Locale.US, so the digits are always ASCII.
	 */
	private String buildOfflineFileName(){

		StringBuilder stringBuilder = new StringBuilder();
		// The name is built from terminal data and the reverse PUP version, so offline files from
		// different terminals or versions do not share a name.
		int version = this.connection.getConfigurationPinPad().getReversePupVersion();
		SimpleDateFormat formatterTerminalIdYears = new SimpleDateFormat("yyMMddHHmm", Locale.US);

		Date aux = new Date();

		stringBuilder.append(this.terminalData.getFuc()).append(RedCLSPupUtils.completarCerosIzquierda(this.terminalData.getTerminal(), 2));
		stringBuilder.append(RedCLSPupUtils.completarCerosIzquierda(String.valueOf(version), 3)).append(formatterTerminalIdYears.format(aux)).append(".txt");

		return stringBuilder.toString();
	}

	private void processOfflineTransaction(RedCLSOperativeWithCardData opData, byte[] responseBytes, RedCLSInitPinPadResponse initResponse){

		byte[] msg;
		// aux is the headerless card message; its first four characters select how the pad is
		// answered.
		String aux = RedCLSPupUtils.recuperaMsgSinCabeceras(responseBytes);

		try{

			String response = RedCLSPupProcessingManager.responseProcess(this.connection.getConfigurationPinPad(), responseBytes);

			// The limit check runs first because the authorisation check takes its result as
			// input.
			this.offlineLimitResult = TpvLibUtils.canAuthorizeOffline(opData.getAmount(), initResponse, this.offlineFile);
			this.offlineAuthResult = TpvLibUtils.isOperationAuthorizedOffline(response, initResponse, this.offlineLimitResult);

			// An 0100 gets a built 0110. Unless the ninth character is "1", a 0101 is awaited and
			// the chip result processed; with "1" the 0110 is just sent.
			if(aux.startsWith("0100")){

				msg = this.buildOfflineResponse(responseBytes);

				if(!aux.substring(8,9).equalsIgnoreCase("1")){

					this.expectedMsgIds.clear();
					this.expectedMsgIds.add(RedCLSPupUtils.MSG0101);
					byte[] response101 = this.sendAndReadExpected(msg, this.expectedMsgIds);
					this.processOfflineEmvResult(response101, opData);


				}else{

					this.connection.sendMessage(msg);
				}

			}else if(aux.startsWith("0200")){

				// Manual entry and stripe reads get MSG0210 and MSG0020 with value 1, sent without
				// waiting for a reply.
				byte[] reqPaymentMsg = RedCLSPupGenerationManager.MSG0210(this.connection.getConfigurationPinPad(), 1, "");
				this.connection.sendMessage(reqPaymentMsg);

			}else if(aux.startsWith("0010")){

				byte[] reqPaymentMsg = RedCLSPupGenerationManager.MSG0020(this.connection.getConfigurationPinPad(), 1, "");
				this.connection.sendMessage(reqPaymentMsg);
			}

			// A record is written only when both results are 0. processOfflineEmvResult has
			// already run, so a declined card (limit set to -10) leaves no record.
			if(this.offlineLimitResult == 0 && this.offlineAuthResult == 0){

				// The permission request is asynchronous and is only possible from an Activity
				// context; the code does not wait for the user's answer.
				if(!RedCLSiTPVPCUtils.hasReadPerms(this.pinPadInterface.getContext()) || !RedCLSiTPVPCUtils.hasWritePerms(this.pinPadInterface.getContext())){

					// Permissions can be asked for only from an Activity.
					if (this.pinPadInterface.getContext() instanceof Activity)
						ActivityCompat.requestPermissions((Activity)this.pinPadInterface.getContext(),
							new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
									android.Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
				}

				Thread.sleep(1500L);
				int lines = TpvLibUtils.readFile(this.offlineFile);

				// An empty file first gets the last 2010 body, so each file begins with the pad's
				// header line before its records.
				if(lines == 0){

					this.writeOfflineOperation(this.lastPupMessage, lines);
					this.writeOfflineOperation(this.buildOfflineRecord(opData.getAmount(), aux, lines), lines);

				}else{

					this.writeOfflineOperation(this.buildOfflineRecord(opData.getAmount(), aux, lines), lines);

				}

			}

		}catch(InterruptedException | RedCLSProcesoErroneoException e){

			Log.w("operativaConTarjeta_Transaccion Offline", "Error in sending message but the operation is finished - Return the response.");
		}
	}

	private void sendOfflineFiles(){

		// Every file in the directory is uploaded, whether or not it was written by this instance.
		File[] offlineFiles = RedCLSiTPVPCUtils.getListFiles(this.offlineDirectory);

		for(File file: offlineFiles){

			byte[] contenido = RedCLSiTPVPCUtils.getFileBytes(file);
			if (contenido == null) {
				continue;
			}
			// The content is sent as Base64 without line breaks; a file whose bytes cannot be read
			// is skipped.
			String fileContent = Base64.encodeToString(contenido, Base64.NO_WRAP);
			// Removes only the last extension: "abc.txt" gives "abc", "a.b.txt" gives "a.b". A
			// name like ".txt" is kept whole because the regex needs a character before the dot.
			String aux = Pattern.compile("(?<=.)\\.[^.]+$").matcher(file.getName()).replaceAll("");

			// Each file gets its own asynchronous task, which also receives the directory.
			SendOfflineFilesTask sendOfflineFilesTask = new SendOfflineFilesTask(ServiceEndpoints.getUploadFileUrl(), aux, fileContent, this.offlineDirectory);
			sendOfflineFilesTask.execute(this.pinPadInterface.getContext());
		}
	}

	private void processOfflineEmvResult(byte[] msgResponse, RedCLSOperativeWithCardData opData){

		byte[] reqPaymentMsg;

		try {

			 String response = RedCLSPupProcessingManager.responseProcess(this.connection.getConfigurationPinPad(), msgResponse);

			// Only a 0101 is handled; any other id sends nothing and leaves the offline results as
			// they were.
			if(this.getMsgId(response) == 101) {

				Boolean analizarTagEmv9F27 = RedCLSiTPVPCUtils.analizarTagEmv9F27(msgResponse);

				// A missing or false 9F27 declines with MSG0111 0 and sets the limit result to
				// -10, so no offline record is written and the operation reports a non-zero
				// result.
				if(analizarTagEmv9F27 == null) {

					Log.i(this.logTag, "No se ha encontrado el TAG EMV 9F27. No se puede continuar la transacci\u00f3n.");

					reqPaymentMsg = RedCLSPupGenerationManager.MSG0111(this.connection.getConfigurationPinPad(), 0, opData.getProprietaryData());
					this.connection.sendMessage(reqPaymentMsg);
					this.offlineLimitResult = -10;

				}
				//si existe el Tag 9F27
				else if(analizarTagEmv9F27){

					Log.i(this.logTag, "TagEMV9F27 con valor de criptograma TC correcto (\"4\").");
					String tipoInfoFirma = RedCLSXmlParser.parserCampoRespuesta(response, "tipoinformacion");

					// With a true 9F27, signature data in the 0101 gives 0111 with 2; without it,
					// 0111 with 1.
					if(tipoInfoFirma != null && !tipoInfoFirma.equals("")){

						Log.i(this.logTag, "Se ha encontrado firma digitalizada. Enviamos 101.");
						reqPaymentMsg = RedCLSPupGenerationManager.MSG0111(this.connection.getConfigurationPinPad(), 2, opData.getProprietaryData());
						this.connection.sendMessage(reqPaymentMsg);

					}else{

						Log.i(this.logTag, "No se ha encontrado firma digitalizada. Transacci\u00f3n finalizada.");
						reqPaymentMsg = RedCLSPupGenerationManager.MSG0111(this.connection.getConfigurationPinPad(), 1, opData.getProprietaryData());
						this.connection.sendMessage(reqPaymentMsg);

					}

				}else{

					Log.i(this.logTag, "El TAG EMV 9F27 ha denegado la transacci\u00f3n. Transacc\u00f3n finalizada.");

					reqPaymentMsg = RedCLSPupGenerationManager.MSG0111(this.connection.getConfigurationPinPad(), 0, opData.getProprietaryData());
					this.connection.sendMessage(reqPaymentMsg);

					this.offlineLimitResult = -10;

				}
			}

		} catch (RedCLSProcesoErroneoException ex) {
			// Do not send nothing, operative is interrupted by an error in the PinPad

		}
	}

	private byte [] buildOfflineResponse(byte [] response){

		byte[] retVal;

		String msg2Checksum = RedCLSPupUtils.recuperaMsgSinCabeceras(response);

		// Fixed headerless error reply, sent when the operation cannot be authorised offline.
		String responseMessageErrorSinCabecera = "0110002600088A023035%%@000";

		// Both offline checks must be 0. The accepted reply embeds an authorisation code that
		// generateCodAut derives from the headerless card message, inside a fixed template.
		if(this.offlineAuthResult == 0 && this.offlineLimitResult == 0){

			String codigoAutorizOff = RedCLSiTPVPCUtils.generateCodAut(msg2Checksum);

			retVal = RedCLSPupGenerationManager.finalizacionMSGSinCabecera("0110007000248A0259338906"
					+ codigoAutorizOff + "00030001%4155544F52495A414441%@000", false);

		}else{

			retVal = RedCLSPupGenerationManager.finalizacionMSGSinCabecera(responseMessageErrorSinCabecera, false);
		}

		return retVal;
	}

	private void sendFinalAck(String responseItpvpc, byte[] responseBytes, RedCLSOperativeWithCardData opData){

		try {
			byte[] reqPaymentMsg;

			// With a display message pending, responseBytes is already the message to send;
			// otherwise the iTPVPC MsgPinPad is sent as MSG0070.
			if(this.outputMessage != null){

				reqPaymentMsg = responseBytes;

			}else{

				reqPaymentMsg = RedCLSPupGenerationManager.MSG0070(this.connection.getConfigurationPinPad(), RedCLSiTPVPCUtils.hexToString(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(responseItpvpc, "MsgPinPad"))));
			}

			// The pad must answer with 0080; a failure is only printed, and outputMessage then
			// stays set.
			this.expectedMsgIds.clear();
			this.expectedMsgIds.add(RedCLSPupUtils.MSG0080);
			this.sendAndReadExpected(reqPaymentMsg, this.expectedMsgIds);

			// Clearing it here stops handleFinalResponse from sending the same display message
			// again.
			this.outputMessage = null;

		} catch (RedCLSProcesoErroneoException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Logs Bluetooth state changes and closes the connections when the device disconnects.
	 */
	final private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
		
		// Runs on the handler thread. State changes are only logged; an ACL disconnect closes the
		// connections without checking which device disconnected.
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
		    if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
		    	final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
		    	switch (state) {
			        case BluetoothAdapter.STATE_OFF:
			            Log.i("BluetoothAdapter", "Bluetooth off");
			            break;
			        case BluetoothAdapter.STATE_TURNING_OFF:
			            Log.i("BluetoothAdapter", "Turning Bluetooth off...");
			            break;
			        case BluetoothAdapter.STATE_ON:
			            Log.i("BluetoothAdapter", "Bluetooth on");
			            break;
					case BluetoothAdapter.STATE_TURNING_ON:
						Log.i("BluetoothAdapter", "Turning Bluetooth on...");
						break;
			     }
		      }
		      
		      // ACL connections are logged only; reconnecting is left to the connection classes.
		      if ( BluetoothDevice.ACTION_ACL_CONNECTED.equals(action) ) {
		    	  
		    	  Log.i("BluetoothAdapter.ACTION_ACL_CONNECTED","Device connected");
		    	  
			  } else {
				  
				  if ( BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action) ) {
					  
					  Log.w("BluetoothAdapter.BluetoothAdapter.ACTION_ACL_DISCONNECTED","Device disconnected");				  
					  
					  // cerrarConexiones runs on this handler thread, unregisters this receiver
					  // and quits the thread; quit lets the current callback finish first.
					  cerrarConexiones();					  
				  }		    	  
			  }
		}
	};
}
