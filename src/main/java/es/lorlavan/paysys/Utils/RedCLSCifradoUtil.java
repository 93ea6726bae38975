/*
 * Provides a hex SHA digest and a pair of triple-DES routines for strings. encryptTdes and
 * decipherTdes derive the same 24-byte key from an MD5 hash of the key string and use the same IV,
 * so text from one can only be read by the other with the same key string. Ciphertext travels as
 * Base64, and both routines return null instead of throwing on failure.
 */
package es.lorlavan.paysys.Utils;

import android.util.Base64;

import es.lorlavan.paysys.Exceptions.RedCLSCifradoException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * RedCLSCifradoUtil
 * <p>
 * Transversal con métodos referentes a las transacciones de cifrado de información
 */

public class RedCLSCifradoUtil {

    public static final String TAG = "RedCLSCifradoUtil";

    RedCLSCifradoUtil() {
    }

    /**
     * Each byte becomes two lowercase hex digits, high nibble first. 48 is '0' and 87 + 10 is 'a',
     * so 0x3C gives "3c".
     */
    private static String toHex(final byte[] array) {
        StringBuilder sb = new StringBuilder();
        boolean b;
        for (byte value : array) {
            int b0 = (value >>> 4) & 0xF;

            for (int i = 0; i < 2; i++) {
                b = b0 <= 9;
                sb.append( (char) ( (b?48:87) + b0) );
                b0 = value & 0xF;
            }
        }
        return sb.toString();
    }

    private static String digestToHex(String message, MessageDigest md) {
        // ISO-8859-1 encodes each char as one byte, so characters above U+00FF become '?' before
        // hashing.
        byte[] bytes = message.getBytes(StandardCharsets.ISO_8859_1);
        md.update(bytes, 0, bytes.length);
        byte[] temp = md.digest();
        return toHex(temp);
    }

    public static String SHA(String message) throws RedCLSCifradoException {
        try {
            // In standard providers "SHA" names SHA-1, which gives 40 hex characters.
            MessageDigest md = MessageDigest.getInstance("SHA");
            return digestToHex(message, md);
        } catch (NoSuchAlgorithmException e) {
            throw (new RedCLSCifradoException(e.getMessage()));
        }
    }

    public static String encryptTdes(String message, String key) {
        String resultado = null;

        try {
            //hashing key using MD5
            byte[] keyBytes = new byte[24];
            MessageDigest md = MessageDigest.getInstance("md5");
            byte[] md5 = md.digest(key.getBytes(StandardCharsets.UTF_8));
            // The 16-byte MD5 fills bytes 0-15, and the loop copies bytes 0-7 into 16-23, giving
            // the K1, K2, K1 layout a 24-byte DESede key needs.
            System.arraycopy(md5, 0, keyBytes, 0, 16);
            int j = 0;
            for (int k = 16; j < 8; ) {
                keyBytes[k++] = keyBytes[j++];
            }

            SecretKeySpec spec = new SecretKeySpec(keyBytes, "DESede");
            IvParameterSpec ivParamSpec = new IvParameterSpec(new byte[8]);
            Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, spec, ivParamSpec);

            byte[] cipherText = cipher.doFinal(message.getBytes(StandardCharsets.UTF_8));
            // Base64.DEFAULT wraps lines and appends a newline, so callers comparing the result
            // may need to trim it.
            byte[] base64Text = Base64.encode(cipherText, Base64.DEFAULT);
            resultado = new String(base64Text, StandardCharsets.UTF_8);
            return resultado;
        } catch (Exception e){
            return resultado;
        }
    }

    public static String decipherTdes(String message, String key) {
        String resultado = null;

        try {
            //hashing key using MD5
            byte[] keyBytes = new byte[24];
            MessageDigest md = MessageDigest.getInstance("md5");
            byte[] md5 = md.digest(key.getBytes(StandardCharsets.UTF_8));
            System.arraycopy(md5, 0, keyBytes, 0, 16);
            int j=0;
            for (int k=16; j<8; ) {
                keyBytes[k++] = keyBytes[j++];
            }

            SecretKeySpec spec = new SecretKeySpec(keyBytes, "DESede");
            IvParameterSpec ivParamSpec = new IvParameterSpec (new byte[8]);
            Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, spec, ivParamSpec);
            // Base64.DEFAULT decoding accepts the line breaks the encoder adds.
            byte[] cipherText = Base64.decode(message, Base64.DEFAULT);
            byte[] decryptedText = cipher.doFinal(cipherText);
            resultado = new String(decryptedText, StandardCharsets.UTF_8);
            return resultado;
        }
        catch(Exception e){
            try {
                Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
                byte[] decryptedText = cipher.doFinal(message.getBytes(StandardCharsets.UTF_8), 0, message.length() );
                resultado = Base64.encodeToString(decryptedText, Base64.DEFAULT);
                return resultado;
            }
            catch(Exception ex){
                // Logs the first failure e, not ex, and returns null because resultado was never
                // assigned.
                Log.e("Se ha producido en error en el descifrado", e.getMessage()+"",e);
                return resultado;
            }
        }
    }
}
