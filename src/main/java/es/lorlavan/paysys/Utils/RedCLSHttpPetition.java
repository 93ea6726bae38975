/*
 * Sends the app's HTTPS requests through one shared Apache HttpClient, or, for JSON, through a
 * separate HttpsURLConnection. sendHttps and sendHttpsMultiPart first check connectivity. They
 * then call initHttpClient, which creates the static client on first use and on later calls
 * retunes its timeouts by path. Next they post a URL-encoded form or a multipart body with an
 * optional Cookie header. Both hand the raw HttpResponse back to the caller, turning I/O failures
 * into RedCLSServerInaccesibleException and a missing network into RedCLSNoConnectionException.
 * sendJson works outside the shared client and reduces the outcome to an int code.
 */
package es.lorlavan.paysys.Utils;

import android.content.Context;
import android.os.Environment;

import es.lorlavan.paysys.ConnectionPinPad.RedCLSSSLConection;
import es.lorlavan.paysys.Exceptions.RedCLSNoConnectionException;
import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Exceptions.RedCLSServerInaccesibleException;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import lombok.SneakyThrows;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONObject;

/**
 * 
 * 
 * FUNCION:
 * 
 * Lleva a cabo funciones encapsuladas de servicios HTTP para servirlas a otras
 * partes de la aplicacion.
 * 
 */
@SuppressWarnings("deprecation")
public class RedCLSHttpPetition {

	/**
	 * Shared by every caller. initHttpClient builds it once and later calls reuse it, so the
	 * connection pool and scheme setup persist across requests; the timeouts are set on every call.
	 */
	private static DefaultHttpClient httpClient = null;

	/**
	 * Returns the shared client, creating it on first use. The empty path only matters for that
	 * first build, which applies the 30 s / 40 s defaults anyway. An existing client is returned
	 * as is, with whatever timeouts the last request set.
	 */
	public static DefaultHttpClient getClienteHttp() {

		if (httpClient != null) {
			return httpClient;
		} else {
			initHttpClient("");
			return httpClient;
		}
	}

	/**
	 * The checked exceptions thrown here are declared, so callers see them in the signature.
	 */
	@SneakyThrows
	public static HttpResponse sendHttps(Context mContext, String server,
			String path, String mediaType, String mediaSrc, String jSession)
			throws RedCLSServerInaccesibleException, RedCLSNoConnectionException {

		// Check for network connectivity
		if (RedCLSiTPVPCUtils.isConnected(mContext)) {

			// On first use this builds the client. Afterwards it sets the timeouts for the path:
			// longer for "descargaSO", the 30 s / 40 s defaults otherwise.
			initHttpClient(path);

			// Creating HTTP Post
			HttpPost httpPost = null;

			if (path != null) {
				httpPost = new HttpPost(server + path);
			} else {
				httpPost = new HttpPost(server);
			}

			if (jSession != null) {
				// jSession is sent verbatim as the whole Cookie header value; nothing is added
				// around it.
				httpPost.setHeader("Cookie", jSession);
			}

			// Building post parameters
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// The body carries a single form field named by mediaType whose value is mediaSrc,
			// URL-encoded by the entity below.
			nameValuePairs.add(new BasicNameValuePair(mediaType, mediaSrc));

			try {
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			} catch (UnsupportedEncodingException e1) {
				Log.e("RedCLSHttpPetition", e1.getMessage());
				throw new RedCLSServerInaccesibleException();
			}

			// Making HTTP Request
			try {
				// The response is returned unread, so the caller owns its entity and consumes it
				// (proccessComonResponse does so via EntityUtils), which lets the pooled
				// connection return to the manager.
				return httpClient.execute(httpPost);

			} catch (IOException e) {
				Log.e("RedCLSHttpPetition", "" + e.getMessage());
				throw new RedCLSServerInaccesibleException();
			}
		} else {
			throw new RedCLSNoConnectionException();
		}
	}
	
	public static int sendJson(String url, String json) {
		try {
			// This path uses its own HttpsURLConnection, so the shared client's pool and timeouts
			// do not apply; only a 50 s read timeout is set.
			RedCLSSSLConection.allowSSLValidatedCertificates();
			HttpsURLConnection connection = (HttpsURLConnection) new URL(url)
					.openConnection();
			connection.setRequestProperty("Accept", "*/*");
			connection.setRequestProperty("Content-Type",
					"application/json; charset=UTF-8");
			connection.setReadTimeout(50000);
			try {
				SSLSocketFactoryValidate sslSocketFactory = new SSLSocketFactoryValidate(
						connection);
				connection.setSSLSocketFactory(sslSocketFactory);
			} catch (NoSuchAlgorithmException | KeyManagementException e) {
				Log.e("RedCLSHttpPetition sendJson", "error SSL");
			}
			connection.setDoOutput(true);
			connection.setDoInput(true);
			OutputStream os = connection.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
					os, StandardCharsets.UTF_8));
			writer.write(json);

			writer.flush();
			writer.close();
			os.close();

			// getResponseCode sends the request and reads the status; for a 4xx/5xx status
			// getInputStream below throws IOException, and the method ends in the catch with -1.
			int responseCode = connection.getResponseCode();

			BufferedReader br = null;

			br = new BufferedReader(new InputStreamReader(
					connection.getInputStream()));

			StringBuilder responseStrBuilder = new StringBuilder();
			String inputStr;
			while ((inputStr = br.readLine()) != null)
				responseStrBuilder.append(inputStr).append('\n');
			br.close();
			Log.e("respuesta", responseStrBuilder.toString());
			// The whole body has to parse as a JSON object with a responseCode string; otherwise
			// the JSONException lands in the catch and -1 is returned.
			JSONObject result = new JSONObject(responseStrBuilder.toString());
			String code = result.getString("responseCode");
			// Known codes map, ignoring case, to 0, 1 and 2: HTTP 200 with
			// {"responseCode":"tpvpc201"} returns 1, while any other code string returns the HTTP
			// status, here 200.
			if (code.equalsIgnoreCase("TPVPC200")) {

				return 0;
			}
			if (code.equalsIgnoreCase("TPVPC201")) {

				return 1;
			}
			if (code.equalsIgnoreCase("TPVPC202")) {

				return 2;
			}

			return responseCode;
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e("ErrorAPP", ex.toString());
			return -1;
		}
	}

	@SneakyThrows
	public static HttpResponse sendHttpsMultiPart(Context mContext,String server,
			String path, String mediaType, String mediaSrc, String jSession)
			throws RedCLSServerInaccesibleException, RedCLSNoConnectionException, RedCLSProcesoErroneoException {

		// Check for network connectivity
		if (RedCLSiTPVPCUtils.isConnected(mContext)) {


			initHttpClient(path);

			// Creating HTTP Post
			HttpPost httpPost = new HttpPost(server + path);

			// Adding JSESSION ID Cookie Header
			if (jSession != null) {
				httpPost.setHeader("Cookie", jSession);
			} else {
				Log.i("RedCLSHttpPetition",
						"No se ha recibido jSession para la peticion");
			}

			// The upload always reads the same log file under the PaySys folder of external
			// storage. A missing file is not an error: the part is then sent empty but still named
			// after the file.
			File directory = new File(Environment.getExternalStorageDirectory(),"PaySys");
		    File file = new File(directory,	"log_paysys_777888991-1-2_2.log");
    		
	        int size = 0;
	        byte[] bytesArray = new byte[0];
	        
	        if (file.exists() ) {
	        	
	        	size = (int) file.length();
	        	bytesArray = new byte[size];
				
	        	try (FileInputStream	fis = new FileInputStream(file)) {
					
					fis.read(bytesArray);
				} catch (FileNotFoundException e) {
					throw new RedCLSProcesoErroneoException("No se ha encontrado el fichero de LOG: "+file,1030);
				} catch (IOException e) {
					throw new RedCLSProcesoErroneoException("No se ha encontrado el fichero de LOG: "+file,1030);
				}
	        	
	        }

			// Two parts are sent: "file" with the log bytes, then the mediaType field carrying
			// mediaSrc as text.
			MultipartEntity fileEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			
			fileEntity.addPart(new FormBodyPart("file", new ByteArrayBody(bytesArray, file.getName())));
			try {
				fileEntity.addPart(new FormBodyPart(mediaType, new StringBody(mediaSrc)));
			} catch (UnsupportedEncodingException e) {
				throw new RedCLSProcesoErroneoException(e,"Error", 1008);
			}
			httpPost.setEntity(fileEntity);
			// Making HTTP Request
			try {
				return httpClient.execute(httpPost);

			} catch (ClientProtocolException e) {
				// Protocol and I/O failures alike become RedCLSServerInaccesibleException; the
				// cause is only logged.
				Log.e("RedCLSHttpPetition", "" + e.getMessage());
				throw new RedCLSServerInaccesibleException();
			} catch (IOException e) {
				Log.e("RedCLSHttpPetition", "" + e.getMessage());
				throw new RedCLSServerInaccesibleException();
			}
		} else {
			throw new RedCLSNoConnectionException();
		}
	}

	/**
	 * Se inicializa el cliente HTTP para comunicaciones seguras.
	 * 
	 * 
	 */
	private static void initHttpClient(String path) {

		// First call: build the scheme registry, pool and client. The path is not consulted on
		// this branch, so a first request for descargaSO still gets 30 s / 40 s.
		if (httpClient == null) {

			SchemeRegistry schemeRegistry = new SchemeRegistry();
			try {
				KeyStore trustStore = KeyStore.getInstance(KeyStore
						.getDefaultType());
				// Loading with null creates an empty key store, which is handed to
				// MySSLSocketFactoryCertValidate; STRICT_HOSTNAME_VERIFIER requires the
				// certificate name to match the host.
				trustStore.load(null, null);
				SSLSocketFactory sf = new MySSLSocketFactoryCertValidate(
						trustStore);
				sf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);

				schemeRegistry.register(new Scheme("http", PlainSocketFactory
						.getSocketFactory(), 80));
				schemeRegistry.register(new Scheme("https", sf, 443));
			} catch (KeyStoreException e) {
				// Any SSL setup failure is only logged; the client is still built below with
				// whichever schemes were registered before the exception.
				Log.e("RedCLSHttpPetition", e.getLocalizedMessage(), e);
			} catch (KeyManagementException e) {
				Log.e("RedCLSHttpPetition", e.getLocalizedMessage(), e);
			} catch (NoSuchAlgorithmException e) {
				Log.e("RedCLSHttpPetition", e.getLocalizedMessage(), e);
			} catch (UnrecoverableKeyException e) {
				Log.e("RedCLSHttpPetition", e.getLocalizedMessage(), e);
			} catch (CertificateException e) {
				Log.e("RedCLSHttpPetition", e.getLocalizedMessage(), e);
			} catch (IOException e) {
				Log.e("RedCLSHttpPetition", e.getLocalizedMessage(), e);
			}

			// The pool allows 50 connections overall and 50 per route, so one server can use all
			// of it. Expect: 100-continue is off, so each POST body goes out without waiting for
			// an interim reply.
			HttpParams params = new BasicHttpParams();
			params.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 50);
			params.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE,
					new ConnPerRouteBean(50));
			params.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpConnectionParams.setConnectionTimeout(params,
					30000);
			HttpConnectionParams.setSoTimeout(params,
					40000);

			ClientConnectionManager cm = new ThreadSafeClientConnManager(
					params, schemeRegistry);

			httpClient = new DefaultHttpClient(cm, params);

		} else {

			// Sets timeout parameters dynamically dependent to the type of call
			HttpParams params = httpClient.getParams();
			// Paths containing "descargaSO" raise the timeouts to 90 s connect and 100 s read.
			// Any other path restores the 30 s connect and 40 s read defaults.
			if (path != null && path.contains("descargaSO")) {

				HttpConnectionParams.setConnectionTimeout(params,
						90000);
				HttpConnectionParams.setSoTimeout(params,
						100000);
			} else {
				HttpConnectionParams.setConnectionTimeout(params,
						30000);
				HttpConnectionParams.setSoTimeout(params,
						40000);
			}
			// These params belong to the single shared client, so a descargaSO request lengthens
			// the timeouts for every request on it until a later initHttpClient call with another
			// path resets them.
			httpClient.setParams(params);

		}
	}

}
