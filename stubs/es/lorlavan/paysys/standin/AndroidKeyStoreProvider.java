/*
 * Stand-in for the device's "AndroidKeyStore" JCA provider, which Robolectric does not have: a key store holding the
 * device's RSA key pairs by alias (each with a self-signed certificate, as the device makes), and an RSA KeyPairGenerator
 * that takes a KeyGenParameterSpec and stores the pair under its alias. Keys live for the JVM, as on a device.
 * Tests register it with install(), as the device would provide it.
 */
package es.lorlavan.paysys.standin;

import android.security.keystore.KeyGenParameterSpec;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AndroidKeyStoreProvider extends Provider {

    public static final String NAME = "AndroidKeyStore";

    private static final class Entrada {
        final PrivateKey clave;
        final Certificate certificado;
        final Date creada = new Date();

        Entrada(PrivateKey clave, Certificate certificado) {
            this.clave = clave;
            this.certificado = certificado;
        }
    }

    /** The device's keys, by alias. */
    private static final Map<String, Entrada> CLAVES = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "Device key store (stand-in)");
        put("KeyStore." + NAME, Almacen.class.getName());
        put("KeyPairGenerator.RSA", GeneradorRsa.class.getName());
    }

    /** Registers the provider (again, if one from another class loader is there). */
    public static synchronized void install() {
        Provider actual = Security.getProvider(NAME);
        if (actual != null && actual.getClass() != AndroidKeyStoreProvider.class) {
            Security.removeProvider(NAME);
            actual = null;
        }
        if (actual == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
    }

    public static final class Almacen extends KeyStoreSpi {

        @Override
        public Key engineGetKey(String alias, char[] password) {
            Entrada e = CLAVES.get(alias);
            return e == null ? null : e.clave;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Entrada e = CLAVES.get(alias);
            return e == null ? null : new Certificate[]{e.certificado};
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Entrada e = CLAVES.get(alias);
            return e == null ? null : e.certificado;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Entrada e = CLAVES.get(alias);
            return e == null ? null : e.creada;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            // Only the first certificate of the chain is kept here, whereas the device key store
            // keeps the whole chain given with a private key.
            if (!(key instanceof PrivateKey) || chain == null || chain.length == 0) {
                throw new KeyStoreException("only private keys with their certificate");
            }
            CLAVES.put(alias, new Entrada((PrivateKey) key, chain[0]));
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("encoded keys are not imported");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            // Certificate-only entries are refused here, whereas the device key store keeps
            // trusted certificates; that is also why engineIsCertificateEntry in this stub is
            // always false.
            throw new KeyStoreException("certificate-only entries are not kept");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            CLAVES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(CLAVES.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return CLAVES.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return CLAVES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return CLAVES.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, Entrada> e : CLAVES.entrySet()) {
                if (e.getValue().certificado.equals(cert)) {
                    return e.getKey();
                }
            }
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("the device key store is not exported");
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            if (stream != null) {
                throw new IllegalArgumentException("the device key store loads from no stream");
            }
        }
    }

    public static final class GeneradorRsa extends KeyPairGeneratorSpi {
        private String alias;
        private int bits = 2048;
        private SecureRandom random;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new IllegalArgumentException("a KeyGenParameterSpec naming the alias is required");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            }
            KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
            alias = spec.getKeystoreAlias();
            bits = spec.getKeySize() > 0 ? spec.getKeySize() : 2048;
            this.random = random;
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                // Only RSA pairs are offered, made by the JDK's SunRsaSign provider, whereas the
                // device generator also makes EC pairs.
                KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                rsa.initialize(bits, random != null ? random : new SecureRandom());
                KeyPair par = rsa.generateKeyPair();
                // The private key is an ordinary software key and the spec's certificate subject,
                // serial and validity are ignored. The certificate names CN=alias, uses the
                // current time as its serial and lasts ten years, unlike the device, which builds
                // it from the spec.
                CLAVES.put(alias, new Entrada(par.getPrivate(), autofirmado(par, alias)));
                return par;
            } catch (Exception e) {
                throw new IllegalStateException("RSA key generation failed", e);
            }
        }

        private static Certificate autofirmado(KeyPair par, String alias) throws Exception {
            X500Name nombre = new X500Name("CN=" + alias);
            AlgorithmIdentifier algoritmo = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption,
                    org.bouncycastle.asn1.DERNull.INSTANCE);
            long ahora = System.currentTimeMillis();
            V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
            tbs.setSerialNumber(new ASN1Integer(BigInteger.valueOf(ahora)));
            tbs.setIssuer(nombre);
            tbs.setSubject(nombre);
            tbs.setStartDate(new Time(new Date(ahora - 60_000L)));
            tbs.setEndDate(new Time(new Date(ahora + 10L * 365 * 86_400_000L)));
            tbs.setSignature(algoritmo);
            tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(par.getPublic().getEncoded()));
            TBSCertificate certificado = tbs.generateTBSCertificate();
            Signature firma = Signature.getInstance("SHA256withRSA");
            firma.initSign(par.getPrivate());
            firma.update(certificado.getEncoded("DER"));
            ASN1EncodableVector v = new ASN1EncodableVector();
            v.add(certificado);
            v.add(algoritmo);
            v.add(new DERBitString(firma.sign()));
            return CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(new DERSequence(v).getEncoded("DER")));
        }
    }
}
