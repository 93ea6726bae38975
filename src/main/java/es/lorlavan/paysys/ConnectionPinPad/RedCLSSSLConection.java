/*
 * Builds a TLS context whose trust manager checks a server chain by its own rules: the first three
 * certificates must be within their validity period, and their CN, O and OU values must match one
 * of two fixed name patterns. Those values are read from the distinguished-name strings. Client
 * checks and the accepted-issuer list go to a platform trust manager held in a shared static
 * field. allowSSLValidatedCertificates fills that field through initTrustManager before it builds
 * the context. Setup failures are logged rather than thrown.
 */
package es.lorlavan.paysys.ConnectionPinPad;

import es.lorlavan.paysys.Utils.Log;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class RedCLSSSLConection {

    public final String TAG = this.getClass().getName();

    /**
     * Set by initTrustManager; the anonymous trust manager reads it for client checks and accepted
     * issuers, so it must be assigned before those methods run.
     */
    private static X509TrustManager trustManager;



    /**
     * Inicializa un contexto SSL con un TrustManager que comprueba la vigencia
     * y los nombres de la cadena de certificados del servidor
     */
    public static void allowSSLValidatedCertificates() {
        try {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream creates an empty store instead of reading one, so the
            // delegate trust manager is built from a store with no entries.
            ks.load(null, null);
            initTrustManager(ks);
            TrustManager[] trustManagers = new TrustManager[]{
                    new X509TrustManager() {
                        public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                            trustManager.checkClientTrusted(certs, authType);
                        }

                        public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                            // Only indices 0 to 2 are read, and the chain must hold at least three
                            // entries; the subject and issuer arrays keep that same order.
                            String[] testSubject = {
                                    certs[0].getSubjectDN().toString()
                                    ,certs[1].getSubjectDN().toString()
                                    ,certs[2].getSubjectDN().toString()
                            };

                            String[] testIssuer = {
                                    certs[0].getIssuerDN().toString()
                                    ,certs[1].getIssuerDN().toString()
                                    ,certs[2].getIssuerDN().toString()
                            };

                            try {
                                // A certificate outside its validity period, or any other
                                // exception here, is rethrown as a CertificateException, which
                                // rejects the server.
                                certs[0].checkValidity();
                                certs[1].checkValidity();
                                certs[2].checkValidity();
                            } catch (Exception e) {
                                e.printStackTrace();
                                throw new CertificateException("Certificate expired1029", e);
                            }

                            try {
                                // The chain passes if either pattern matches. The bare exception
                                // thrown on no match is caught just below and rewrapped with the
                                // chain message, as is any failure while parsing names.
                                if(!matchesDigiCertChain(testSubject, testIssuer) && !matchesKnownIssuers(testSubject, testIssuer)){
                                    throw new CertificateException();
                                }
                            } catch (Exception e) {
                                throw new CertificateException("Cadena de certificados no v\u00e1lida 1029", e);
                            }
                        }

                        private boolean matchesKnownIssuers(String[] testSubject, String[] testIssuer) {
                            // Any single clause is enough; for example, a first certificate issued
                            // under the first server CA name passes even when the others differ.
                            // The last two clauses require every subject, or every issuer, to
                            // carry the fixed O and OU values.
                            return extractAttribute(0, testIssuer[0]).equals("LORLAVAN-AC-Servidores-C1")
                                    || extractAttribute(0, testSubject[1]).equals("LORLAVAN-AC-Servidores-C1")
                                    || extractAttribute(0, testIssuer[0]).equals("LORLAVAN-AC-Servidores-C2")
                                    || extractAttribute(0, testSubject[1]).equals("LORLAVAN-AC-Servidores-C2")
                                    ||
                                    extractAttribute(0, testIssuer[1]).equals("LORLAVAN-AC-Raiz-C")
                                    || extractAttribute(0, testSubject[2]).equals("LORLAVAN-AC-Raiz-C")
                                    || extractAttribute(0, testIssuer[2]).equals("LORLAVAN-AC-Raiz-C")
                                    || allAttributesMatch(testSubject, "LORLAVAN", "PKI")
                                    || allAttributesMatch(testIssuer, "LORLAVAN", "PKI");
                        }

                        private boolean matchesDigiCertChain(String[] testSubject, String[] testIssuer) {
                            // Drops the first subject, so the O and OU check covers only the
                            // second and third subjects, while all three issuers are still
                            // checked; every clause must hold.
                            String[] testSubjectR = new String[testSubject.length - 1];
                            System.arraycopy(testSubject, 1, testSubjectR, 0, testSubjectR.length);
                            return           extractAttribute(0, testIssuer[0]).equals("DigiCert SHA2 Extended Validation Server CA")
                                    &&extractAttribute(0, testSubject[1]).equals("DigiCert SHA2 Extended Validation Server CA")
                                    &&extractAttribute(0, testIssuer[1]).equals("DigiCert High Assurance EV Root CA")
                                    &&extractAttribute(0, testSubject[2]).equals("DigiCert High Assurance EV Root CA")
                                    &&extractAttribute(0, testIssuer[2]).equals("DigiCert High Assurance EV Root CA")
                                    &&allAttributesMatch(testSubjectR, "DigiCert Inc", "www.digicert.com")
                                    &&allAttributesMatch(testIssuer, "DigiCert Inc", "www.digicert.com");
                        }

                        private String extractAttribute(int propertyIndex, String value) {
                            String result;
                            // propertyIndex picks the key: 0 is CN, 1 is O and 2 is OU. A value
                            // followed by a comma is taken first; otherwise the text from after
                            // the key to the end. For "CN=Host, O=Org, OU=Unit", index 0 gives
                            // "Host", and index 2, with no comma after it, gives "Unit".
                            String[] attributes = {"CN=","O=","OU="};
                            if(extractDnValue(value, attributes[propertyIndex]) != null) {
                                result = extractDnValue(value, attributes[propertyIndex]);
                            } else if(extractTrailingDnValue(value, attributes[propertyIndex]) != null) {
                                result = extractTrailingDnValue(value, attributes[propertyIndex]);
                            } else {
                                // Reached only when the trailing lookup returns null, which
                                // happens only for a null name; a key that is absent already gives
                                // an empty string there.
                                result = "";
                            }

                            return result;
                        }

                        private boolean allAttributesMatch(String[] toTest, String o, String ou) {
                            // Stops at the first string whose O or OU differs; an empty array
                            // gives true.
                            boolean result = true;
                            for (String s : toTest) {
                                if (!extractAttribute(1, s).equals(o) || !extractAttribute(2, s).equals(ou)) {
                                    result = false;
                                    break;
                                }
                            }
                            return result;
                        }

                        private String extractDnValue(String dn, String property) {
                            String result = null;
                             if (dn != null && property != null) {
                                int start = dn.indexOf(property);
                                if (start != -1) {
                                    // The value ends at the next comma after the key; with no
                                    // comma, null is returned so that extractAttribute falls back
                                    // to the trailing form.
                                    int end = dn.indexOf(",", start + property.length());
                                    if (end != -1) {
                                        result = dn.substring(start + property.length(), end);
                                    }
                                }
                            } else {
                                result = null;
                            }
                            return result;
                        }

                        private String extractTrailingDnValue(String dn, String property) {
                            // A null name comes back as null and an empty name as an empty string.
                            if (isNullOrEmpty(dn)) {
                                return dn;
                            }

                            if (property == null) {
                                return "";
                            }

                            int start = dn.indexOf(property);

                            if (start == -1) {
                                return "";
                            }

                            return dn.substring(start + property.length());
                        }

                        private boolean isNullOrEmpty(CharSequence str) {
                            return str == null || str.length() == 0;
                        }

                        public X509Certificate[] getAcceptedIssuers() {
                            return trustManager.getAcceptedIssuers();
                        }
                    }
            };
            // The context gets no key managers and no random source, so the platform defaults are
            // used for both.
            SSLContext context = SSLContext.getInstance("TLSv1");
            context.init(null, trustManagers, null);
        } catch (KeyStoreException e) {
            // Each setup failure is only logged; the method returns normally and the caller gets
            // no signal.
            Log.e("", e.getLocalizedMessage(), e);
        } catch (NoSuchAlgorithmException e) {
            Log.e("", e.getLocalizedMessage(), e);
        } catch (CertificateException e) {
            Log.e("", e.getLocalizedMessage(), e);
        } catch (IOException e) {
            Log.e("", e.getLocalizedMessage(), e);
        } catch (KeyManagementException e) {
            Log.e("allowAllSSL", e.toString());
        }

    }

    /**
     * Creación del Trust manager para validación
     *
     * @param ks - KeyStore con el almacén de certificados
     * @throws KeyManagementException
     * @throws NoSuchAlgorithmException
     */
    private static void initTrustManager(KeyStore ks) throws KeyManagementException,
                    NoSuchAlgorithmException {
        TrustManagerFactory tmf;
        try {
            // Uses the platform default algorithm and takes the first trust manager the factory
            // returns, cast to the X509 type.
            tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            TrustManager[] tms = tmf.getTrustManagers();
            trustManager = (X509TrustManager)tms[0];
        } catch (KeyStoreException e) {
            // A key store problem is converted so that the method declares only the two exceptions
            // its caller already catches.
            throw new KeyManagementException(e.getMessage());
        }
    }


}
