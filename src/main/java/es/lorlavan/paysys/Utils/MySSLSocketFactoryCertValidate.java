/*
 * Supplies TLS sockets to Apache HttpClient through an SSLContext whose only trust manager is an
 * anonymous X509TrustManager built in the constructor. That manager sends client checks and chains
 * shorter than three certificates to the trustManager field, which initTrustedCerts fills from the
 * given keystore. Longer chains must pass a signature check against that store or the platform
 * default, a validity check on the first three certificates, and a distinguished-name match
 * against one of two hierarchies. Both createSocket methods limit sockets to TLSv1.1 and TLSv1.2,
 * and the layered one also runs the hostname verifier.
 */
package es.lorlavan.paysys.Utils;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class MySSLSocketFactoryCertValidate extends SSLSocketFactory {
	public final String TAG = MySSLSocketFactoryCertValidate.class.getName();
	private SSLContext sslContext;
	private X509TrustManager trustManager;

	public MySSLSocketFactoryCertValidate(final KeyStore truststore)
			throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
		super(truststore);
		this.sslContext  = SSLContext.getInstance("TLSv1");

		// The anonymous manager reads the trustManager field at check time, so this call must have
		// filled it before any handshake; a KeyManagementException from it aborts construction.
		this.initTrustedCerts(truststore);
		TrustManager tm = new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] arg0, String arg1)
					throws CertificateException {
				MySSLSocketFactoryCertValidate.this.trustManager.checkClientTrusted(arg0, arg1);

			}

			@Override
			public void checkServerTrusted(X509Certificate[] arg0, String arg1) throws CertificateException {
				// Only the first three entries, leaf first, get the validity and name checks;
				// entries beyond the third are covered only by checkChainTrusted.
				if(arg0.length>2) {
					this.checkChainTrusted(arg0, arg1);
					String[] subjectDN = {arg0[0].getSubjectDN().toString(), arg0[1].getSubjectDN().toString(), arg0[2].getSubjectDN().toString()};
					String[] issuerDN = {arg0[0].getIssuerDN().toString(), arg0[1].getIssuerDN().toString(), arg0[2].getIssuerDN().toString()};

					// checkValidity uses the current time, so expired and not-yet-valid
					// certificates both end here with the same message.
					try {
						arg0[0].checkValidity();
						arg0[1].checkValidity();
						arg0[2].checkValidity();
					} catch (Exception e) {
						throw new CertificateException("Certificate expired1029", e);
					}

					// The bare exception thrown when neither matcher accepts is caught and
					// rewrapped, so every name mismatch reports the same message. The chain passes
					// if either matcher returns true.
					try {
						if(!this.isDigiCertChain(subjectDN, issuerDN) && !this.isLorlavanChain(subjectDN, issuerDN)) {
                            throw new CertificateException();
						}
					} catch (Exception e) {
						throw new CertificateException("Cadena de certificados no válida 1029", e);
					}
				} else {
					// Cadenas cortas se validan con el almacén de confianza
					MySSLSocketFactoryCertValidate.this.trustManager.checkServerTrusted(arg0, arg1);
				}
			}

			// Valida firma y raíz de la cadena con el almacén de confianza o, en su defecto, con el del sistema
			private void checkChainTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				try {
					MySSLSocketFactoryCertValidate.this.trustManager.checkServerTrusted(chain, authType);
				} catch (CertificateException e) {
					// When the keystore manager rejects the chain, the platform default store gets
					// a second try. A rejection there propagates, while a failure to build the
					// default manager rethrows the original rejection.
					try {
						TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
						tmf.init((KeyStore) null);
						((X509TrustManager) tmf.getTrustManagers()[0]).checkServerTrusted(chain, authType);
					} catch (NoSuchAlgorithmException | KeyStoreException ex) {
						throw e;
					}
				}
			}

			// Identifica la cadena de Lorlavan
			private boolean isLorlavanChain(String[] subjectDN, String[] issuerDN) {
				// Any single condition is enough: a CN of C1 or C2 on the leaf issuer or the
				// second subject, the root CN at any of three positions, or O and OU matching on
				// all three subjects or on all three issuers.
				return getDnAttribute(0, issuerDN[0]).equals("LORLAVAN-AC-Servidores-C1") || getDnAttribute(0, subjectDN[1]).equals("LORLAVAN-AC-Servidores-C1") ||
						getDnAttribute(0, issuerDN[0]).equals("LORLAVAN-AC-Servidores-C2") || getDnAttribute(0, subjectDN[1]).equals("LORLAVAN-AC-Servidores-C2")
						|| getDnAttribute(0, issuerDN[1]).equals("LORLAVAN-AC-Raiz-C") || getDnAttribute(0, subjectDN[2]).equals("LORLAVAN-AC-Raiz-C") || getDnAttribute(0, issuerDN[2]).equals("LORLAVAN-AC-Raiz-C")
						|| allHaveOrgAndUnit(subjectDN, "LORLAVAN", "PKI") || allHaveOrgAndUnit(issuerDN, "LORLAVAN", "PKI");
			}

			// Identifica la cadena de DigiCert
			private boolean isDigiCertChain(String[] subjectDN, String[] issuerDN) {
				// Copying from index 1 drops the leaf subject, so the organisation test covers
				// only the CA subjects; three entries leave indexes 1 and 2.
				String[] subjectDNTemp = new String[subjectDN.length - 1];
				System.arraycopy(subjectDN, 1, subjectDNTemp, 0, subjectDN.length - 1);

				return getDnAttribute(0, issuerDN[0]).equals("DigiCert SHA2 Extended Validation Server CA") &&
									getDnAttribute(0, subjectDN[1]).equals("DigiCert SHA2 Extended Validation Server CA") &&
									getDnAttribute(0, issuerDN[1]).equals("DigiCert High Assurance EV Root CA") &&
									getDnAttribute(0, subjectDN[2]).equals("DigiCert High Assurance EV Root CA") &&
									getDnAttribute(0, issuerDN[2]).equals("DigiCert High Assurance EV Root CA") &&
									allHaveOrgAndUnit(subjectDNTemp, "DigiCert Inc", "www.digicert.com")
									&& allHaveOrgAndUnit(issuerDN, "DigiCert Inc", "www.digicert.com");
			}

			// Indexes 0, 1 and 2 select CN, O and OU. The value runs up to the next comma, or to
			// the end of the string when no comma follows: for "CN=Foo, O=Bar", index 0 gives
			// "Foo" and index 1 gives "Bar". A missing attribute yields an empty string.
			private String getDnAttribute(int attributeKeywordIndex, String distinguishedName) {
				String[] attributeKeywords = {"CN=", "O=", "OU="};
				String dnAttribute;

				if (extractDnValue(distinguishedName, attributeKeywords[attributeKeywordIndex]) != null) {
					dnAttribute = extractDnValue(distinguishedName, attributeKeywords[attributeKeywordIndex]);
				} else if (extractDnRemainder(distinguishedName, attributeKeywords[attributeKeywordIndex]) != null) {
					dnAttribute = extractDnRemainder(distinguishedName, attributeKeywords[attributeKeywordIndex]);
				} else {
					dnAttribute = "";
				}
				return dnAttribute;
			}

			// Stops at the first DN whose O or OU differs; an empty array returns true.
			private boolean allHaveOrgAndUnit(String[] subjectDN, String org, String unit) {
				boolean validDN = true;
				for (String dn : subjectDN) {
					if(!(getDnAttribute(1, dn).equals(org) && getDnAttribute(2, dn).equals(unit))) {
						validDN = false;
						break;
					}
				}
				return validDN;
			}

			private String extractDnValue(String source, String keyword) {
				if ((source == null) || (keyword == null)) return null;

				int startsAt = source.indexOf(keyword);

				if (startsAt == -1) return null;

				int endsAt = source.indexOf(",", startsAt + keyword.length());
				if (endsAt != -1) {
					return source.substring(startsAt + keyword.length(), endsAt);
				}

				return null;
			}

			// A null or empty source is returned unchanged, and an absent keyword gives an empty
			// string.
			private String extractDnRemainder(String source, String keyword) {
				if (isEmpty(source)) {
					return source;
				}
				if (keyword == null) {
					return "";
				}

				int startsAt = source.indexOf(keyword);

				if (startsAt == -1) return "";
				return source.substring(startsAt + keyword.length());
			}

			private boolean isEmpty(CharSequence charSequence) {
				return charSequence == null || charSequence.length() == 0;
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return MySSLSocketFactoryCertValidate.this.trustManager.getAcceptedIssuers();
			}
		};

		// A failure here is only logged. The context stays uninitialised, and later
		// getSocketFactory calls on it throw IllegalStateException.
		try {
			sslContext.init(null, new TrustManager[] { tm }, null);
		} catch (final KeyManagementException ex) {
			Log.e("KeyManagementException", ex.getLocalizedMessage(), ex);
		}
	}

	/**
	 * Takes the first trust manager the default factory yields for the store. Because the
	 * anonymous manager reads the field on each check, calling this again changes the store used
	 * by later handshakes. Keystore errors are rewrapped as KeyManagementException.
	 */
	public void initTrustedCerts(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException {
		try {
			final TrustManagerFactory tmfactory = TrustManagerFactory.getInstance(
					TrustManagerFactory.getDefaultAlgorithm());
			tmfactory.init(truststore);
			this.trustManager = (X509TrustManager) tmfactory.getTrustManagers()[0];

		} catch (final KeyStoreException ex) {
			throw new KeyManagementException(ex.getMessage());
		}
	}

	// Contexto TLS con el gestor de confianza que valida la cadena; lo usa SSLSocketFactoryValidate
	SSLContext getSslContext() {
		return sslContext;
	}

	@Override
	public Socket createSocket(final Socket socket, final String host, final int port, final boolean autoClose) throws IOException {
		// Layers TLS over an already connected socket. verify runs after creation, so a host
		// mismatch throws before the socket is returned.
		final SSLSocket sslSocket = (SSLSocket) enableTlsProtocols(
				sslContext.getSocketFactory().createSocket(socket, host, port, autoClose)
		);
		getHostnameVerifier().verify(host, sslSocket);
		return sslSocket;
	}

	@Override
	public Socket createSocket() throws IOException {
		return enableTlsProtocols(
				this.sslContext.getSocketFactory().createSocket()
		);
	}

	/**
	 * Non-SSL sockets pass through unchanged. For SSL sockets the list replaces the defaults, so
	 * TLSv1.0 is not offered.
	 */
	private Socket enableTlsProtocols(final Socket socket) {
		if (socket instanceof SSLSocket) {
			((SSLSocket) socket).setEnabledProtocols(new String[] {"TLSv1.1", "TLSv1.2"});
		}
		return socket;
	}
}
