/*
 * Keeps small byte arrays in a shared preferences file, encrypted with an RSA key pair held in the
 * Android Keystore under a fixed alias. The constructor runs init, which reuses an existing key
 * pair or generates a new one. setData encrypts with the certificate's public key and writes
 * Base64 text under the given key, and getData reads that text back and decrypts it with the
 * private key. The file name matches the one LTPreferences writes to directly, so encrypted
 * entries sit beside its plain ones. Checked failures are logged and appear as nothing stored or a
 * null result.
 */
package es.lorlavan.paysys.clientServicesSSM.logintransparente;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.KeyChain;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.x500.X500Principal;

class KeyStorageHelper {

    /**
     * Storage contract behind the helper; init must have run before setData and getData can find
     * the key pair.
     */
    private interface KeyStorageImpl{
        boolean init(Context context);
        void setData(String prefKey, byte[] data);
        byte[] getData(String prefKey);
    }

    private KeyStorageImpl keyStorage;

    private static final String PREFERENCES_FILE = "libprefs";
    private static final String LOG_TAG = KeyStorageHelper.class.getSimpleName();


    /**
     * If the first init throws or returns false, a fresh KeyStorageHelper_SDK replaces it and init
     * runs once more. If that also fails, only an error is logged and the object keeps the second
     * instance.
     */
    KeyStorageHelper(Context context){
        keyStorage = new KeyStorageHelper_SDK();
        boolean initialized = false;
        try{
            initialized = keyStorage.init(context);
        }catch (Exception e){
            Log.e(LOG_TAG, "KeyStorage initialisation error:"+e.getMessage(), e);
        }

        if(!initialized){
            keyStorage = new KeyStorageHelper_SDK();
            try{
                initialized = keyStorage.init(context);
            }catch (Exception e){
                Log.e(LOG_TAG, "KeyStorage initialisation error:"+e.getMessage(), e);
            }
            if(!initialized){
                Log.e(LOG_TAG, "KeyStorage could not be initialised");
            }
        }
    }

    void setData(String prefKey, byte[] data){
        keyStorage.setData(prefKey, data);
    }

    byte[] getData(String prefKey){
        return keyStorage.getData(prefKey);
    }

    private static class KeyStorageHelper_SDK implements KeyStorageImpl{

        private static final String KEY_ALGORITHM_RSA = "RSA";
        private static final String KEYSTORE_PROVIDER_ANDROID_KEYSTORE = "AndroidKeyStore";
        private static final String RSA_ECB_PKCS1_PADDING = "RSA/ECB/PKCS1Padding";
        private SharedPreferences preferences;
        /**
         * Name of the key pair in AndroidKeyStore; init, setData and getData all look the pair up
         * by this name, so changing it orphans data already stored.
         */
        private String alias = "ltalias";

        @SuppressLint({"NewApi", "TrulyRandom"})
        @Override
        public boolean init(Context context) {

            // Assigned before any keystore work, so setData and getData have preferences even when
            // init later returns false.
            preferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);

            final KeyStore keyStore;
            try{
                keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER_ANDROID_KEYSTORE);
                keyStore.load(null);
                PrivateKey privateKey =  (PrivateKey) keyStore.getKey(alias, null);
                // An existing private key plus a certificate carrying a public key means the pair
                // is usable. No new key is generated, so data stored earlier stays decryptable.
                if(privateKey != null && keyStore.getCertificate(alias) != null && keyStore.getCertificate(alias).getPublicKey() != null){
                    return true;
                }

            }catch (Exception ex){
                // Any error while reading the keystore ends init with false, without trying to
                // generate a key.
                return false;
            }

            AlgorithmParameterSpec algorithmParameterSpec;
            //Create new key if needed
            Calendar start = new GregorianCalendar();
            Calendar end = new GregorianCalendar();
            end.add(Calendar.YEAR, 10);
            // Below API 23 the pair is described with KeyPairGeneratorSpec, which needs a
            // self-signed certificate subject, a serial number and a validity window, here from
            // now until ten years ahead. From API 23, KeyGenParameterSpec is used with PKCS#1
            // encryption padding, matching the RSA/ECB/PKCS1Padding cipher that encrypt and
            // decrypt use.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                algorithmParameterSpec = new KeyPairGeneratorSpec.Builder(context)
                        .setAlias(alias)
                        .setSubject(new X500Principal("CN=" + alias))
                        .setSerialNumber(BigInteger.valueOf(1337))
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime())
                        .build();
            } else {
                algorithmParameterSpec =
                        new KeyGenParameterSpec.Builder(
                                alias,
                                KeyProperties.PURPOSE_DECRYPT)
                                .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                                .build();
            }
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", KEYSTORE_PROVIDER_ANDROID_KEYSTORE);
                generator.initialize(algorithmParameterSpec);
                // With the AndroidKeyStore provider, generateKeyPair stores the new pair under the
                // alias, so the returned pair itself is not needed.
                generator.generateKeyPair();
            } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | NoSuchProviderException e) {
                Log.e(LOG_TAG, "Key pair generation error:"+e.getMessage(), e);
                try {
                    // The alias entry is removed so that a later init does not find a leftover
                    // entry under it.
                    keyStore.deleteEntry(alias);
                } catch (Exception ex) {
                    es.lorlavan.paysys.Utils.Log.e("KeyStorageHelper", "error init");
                }
                return false;
            }

            try {
                // Only logs whether the key lives in secure hardware. Any exception here is
                // printed and init still returns true, since the key pair already exists.
                boolean hardwareBacked = false;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    // Before Android M, we could not check the key info. We can only rely on
                    // isBoundKeyAlgorithm method
                    hardwareBacked = KeyChain.isBoundKeyAlgorithm(KEY_ALGORITHM_RSA);
                } else {
                    PrivateKey key = (PrivateKey) keyStore.getKey(alias, null);

                    KeyChain.isBoundKeyAlgorithm(KEY_ALGORITHM_RSA);

                    KeyFactory factory = KeyFactory.getInstance(key.getAlgorithm(), KEYSTORE_PROVIDER_ANDROID_KEYSTORE);
                    KeyInfo keyInfo = factory.getKeySpec(key, KeyInfo.class);

                    hardwareBacked = keyInfo.isInsideSecureHardware();
                }
                Log.d(LOG_TAG, "Hardware-Backed Keystore Supported: " + hardwareBacked);

            } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException | InvalidKeySpecException | NoSuchProviderException e) {
                e.printStackTrace();
            }
            return true;
        }

        @Override
        public void setData(String prefKey, byte[] data) {
            KeyStore kStore = null;
            try {
                kStore = KeyStore.getInstance(KEYSTORE_PROVIDER_ANDROID_KEYSTORE);
                kStore.load(null);
                // With no certificate under the alias, setData returns silently and nothing is
                // written.
                if(kStore.getCertificate(alias) == null){
                    return;
                }
                PublicKey key = kStore.getCertificate(alias).getPublicKey();
                if (key == null) {
                    Log.d(LOG_TAG, "Error: Public key was not found in Keystore");
                    return;
                }

                // PKCS#1 v1.5 limits the payload to the modulus size minus 11 bytes. Longer data
                // makes doFinal throw IllegalBlockSizeException, which is logged, and nothing is
                // stored.
                String encryptedData = encrypt(key, data);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(prefKey, encryptedData);
                // apply updates the in-memory preferences at once and writes to disk in the
                // background.
                editor.apply();
            } catch (NoSuchAlgorithmException | InvalidKeyException |
                    NoSuchPaddingException | IllegalBlockSizeException |
                    BadPaddingException | KeyStoreException |
                    CertificateException | IOException e) {
                Log.e(LOG_TAG, "Error storing data:"+e.getMessage(), e);
            }
        }

        @Override
        public byte[] getData(String prefKey) {
            KeyStore keyStore = null;
            try {
                keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER_ANDROID_KEYSTORE);
                keyStore.load(null);
                PrivateKey key = (PrivateKey) keyStore.getKey(alias, null);
                // An absent prefKey gives a null string, which decrypt turns into a null result.
                return decrypt(key, preferences.getString(prefKey, null));
            } catch (KeyStoreException | NoSuchAlgorithmException |
                    CertificateException | IOException | UnrecoverableEntryException |
                    InvalidKeyException | NoSuchPaddingException |
                    IllegalBlockSizeException | BadPaddingException e) {
                Log.e(LOG_TAG, "Error reading data:"+e.getMessage(), e);
            }
            // Reached only after a caught exception, so callers see null just as if nothing had
            // been stored.
            return null;
        }

        @SuppressLint("TrulyRandom")
        private static String encrypt(PublicKey publicKey, byte[] data)
                throws NoSuchAlgorithmException, NoSuchPaddingException,
                InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
            Cipher cipher = Cipher.getInstance(RSA_ECB_PKCS1_PADDING);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] encryptedData = cipher.doFinal(data);
            // Base64.DEFAULT inserts line breaks, which the matching Base64.DEFAULT decode in
            // decrypt accepts.
            return Base64.encodeToString(encryptedData, Base64.DEFAULT);
        }

        private static byte[] decrypt(PrivateKey privateKey, String data) throws
                NoSuchAlgorithmException, NoSuchPaddingException,
                InvalidKeyException,BadPaddingException, IllegalBlockSizeException {
            if(data == null){
                return null;
            }
            // Malformed Base64 makes decode throw IllegalArgumentException, which is not among the
            // types getData catches.
            byte[] dataDecoded = Base64.decode(data, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance(RSA_ECB_PKCS1_PADDING);
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            return cipher.doFinal(dataDecoded);
        }
    }

}
