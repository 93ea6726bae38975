/*
 * Wraps the socket factory of the SSL context that MySSLSocketFactoryCertValidate builds over an
 * empty key store, and passes every socket it creates through enableTlsProtocols before returning
 * it. Cipher-suite queries go straight to that delegate. The delegate is built once in the
 * constructor, so all sockets from one instance share a single SSL context. The HttpsURLConnection
 * given to the constructor is read only for the host name it logs.
 */
package es.lorlavan.paysys.Utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Fabrica de sockets TLS para HttpsURLConnection que valida la cadena del servidor con el mismo
 * gestor de confianza que MySSLSocketFactoryCertValidate (la de HttpClient): cadena de tres
 * certificados vigentes de una de las jerarquias admitidas y, si no, el almacen de confianza.
 * La conexion conserva su propia verificacion del nombre del servidor.
 */
public class SSLSocketFactoryValidate extends SSLSocketFactory {

	private final SSLSocketFactory delegate;

	public SSLSocketFactoryValidate(HttpsURLConnection conn) throws NoSuchAlgorithmException, KeyManagementException {
		try {
			// load(null, null) initialises an empty store; a KeyStore must be loaded before it can
			// be used, or it throws KeyStoreException.
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			trustStore.load(null, null);
			this.delegate = new MySSLSocketFactoryCertValidate(trustStore).getSslContext().getSocketFactory();
		} catch (NoSuchAlgorithmException | KeyManagementException e) {
			throw e;
		} catch (Exception e) {
			throw new KeyManagementException(e.getMessage(), e);
		}
		Log.d("SSLSocketFactoryValidate", "Validacion de la cadena de certificados para " + conn.getURL().getHost());
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return delegate.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return delegate.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket() throws IOException {
		return enableTlsProtocols(delegate.createSocket());
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return enableTlsProtocols(delegate.createSocket(socket, host, port, autoClose));
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return enableTlsProtocols(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return enableTlsProtocols(delegate.createSocket(host, port, localHost, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return enableTlsProtocols(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return enableTlsProtocols(delegate.createSocket(address, port, localAddress, localPort));
	}

	/**
	 * Only SSLSocket instances get the list, and it replaces the delegate's defaults, so a
	 * handshake with a server that offers no listed protocol fails.
	 */
	private Socket enableTlsProtocols(final Socket socket) {
		if (socket instanceof SSLSocket) {
			((SSLSocket) socket).setEnabledProtocols(new String[] {"TLSv1.1", "TLSv1.2"});
		}
		return socket;
	}
}
