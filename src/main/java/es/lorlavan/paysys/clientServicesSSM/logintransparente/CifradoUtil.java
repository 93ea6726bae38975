/*
 * Provides hashing, signing, key derivation and message encryption helpers. The hash helpers
 * return SHA-1 and SHA-256 digests as lowercase hex, the HMAC-SHA256 signer returns uppercase hex,
 * and key derivation is delegated to CPbkdf2. encryptMobileMessage runs a TransformWB forward pass
 * with the F parameters, then AES under the hex derived key, then a TransformWB reverse pass with
 * the G parameters, and Base64-encodes the result. decryptMobileMessage decodes Base64 and applies
 * the G reverse pass, AES decryption and the F forward pass, in that order. Both message methods
 * turn any failure into a null return.
 */
package es.lorlavan.paysys.clientServicesSSM.logintransparente;

import es.lorlavan.paysys.Exceptions.RedCLSCifradoException;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.encoders.Base64;

public class CifradoUtil {

    /**
     * Hex strings decoded by hexToByteArray on every message call: fParams builds the TransformWB
     * that touches the clear text, gParams the one that touches the AES output.
     */
    private static final String fParams = "F_PARAMS_HEX_PLACEHOLDER";
    private static final String gParams = "G_PARAMS_HEX_PLACEHOLDER";
    /**
     * Salt and iteration count are fixed, so generaClaveDerivacion returns the same hex string for
     * the same password on every call.
     */
    private static final String SALT_HEX = "SALT_HEX_PLACEHOLDER";
    private static final int itera = 13527;


    /**
     * Emits two lowercase hex digits per byte, high nibble first. The do-while runs exactly twice,
     * first on the high half and then on the low half, so byte 0x3F gives "3f" and a 20-byte SHA-1
     * digest gives 40 characters.
     */
    private static String convertToHex(byte[] data)
    {
        StringBuilder buf = new StringBuilder();

        int halfByte;

        for (byte aData : data) {
            halfByte = (aData >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                if ((halfByte) <= 9) {
                    buf.append((char) ('0' + halfByte));
                } else {
                    buf.append((char) ('a' + (halfByte - 10)));
                }
                halfByte = aData & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }


    /**
     * Encodes the text as ISO-8859-1, so characters outside that set become '?' before hashing. It
     * then feeds the bytes to md and returns the digest as lowercase hex.
     */
    private static String cifrando(String passwordToHash, MessageDigest md)
    {
        String generatedPassword = "";

        md.update(passwordToHash.getBytes(StandardCharsets.ISO_8859_1),0,passwordToHash.getBytes(StandardCharsets.ISO_8859_1).length);
        byte[] bytes = md.digest();

        generatedPassword  = convertToHex(bytes);

        return generatedPassword;
    }

    public static String SHA(String passwordToHash) throws RedCLSCifradoException {
        MessageDigest md;
        String hash = "";

        try {
            // The JCA name "SHA" resolves to SHA-1 on standard providers, giving 40 hex
            // characters.
            md = MessageDigest.getInstance("SHA");

            hash = cifrando(passwordToHash, md);
        } catch (NoSuchAlgorithmException e) {

            throw new RedCLSCifradoException(e.getMessage());
        }

        return hash;
    }

    /**
     * Hashes the ISO-8859-1 bytes of data and returns 64 lowercase hex characters. A null data
     * raises NullPointerException inside the try, so it also surfaces as RedCLSCifradoException.
     */
    public static String sha256(String data) throws RedCLSCifradoException {
        MessageDigest md256;
        byte[] digestByte256;
        String digest = null;

        try {
            md256 = MessageDigest.getInstance("SHA-256");
            digestByte256 = md256.digest(data.getBytes(StandardCharsets.ISO_8859_1));
            digest = convertToHex(digestByte256);

        } catch (Exception e) {

            throw new RedCLSCifradoException(e.getMessage());
        }

        return digest;
    }

//Generamos una clave a partir de la password de inicio del dispositivo
    public static String generaClaveDerivacion(String pwd){
        byte[] c=  CPbkdf2.derive(pwd, SALT_HEX, itera, 32);
        return CPbkdf2.toHex(c);
    }

    /**
     * Same decoding as AES.hexToByteArray: two characters per byte, and an odd length fails on the
     * last pair.
     */
    public static byte[] hexToByteArray(String s) {

        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    //--------------------------OPERACION FIRMADO DE DATOS ------------------------------------------------------------------------

  private static String byteArray2Hex(final byte[] hash) {
        // Returns null for a null array; otherwise it gives two uppercase hex digits per byte by
        // table lookup, so 0x3F gives "3F".
        if (hash == null)
            return null;

        final String HEX_CHARTABLE = "0123456789ABCDEF";
        final StringBuilder hex = new StringBuilder(2 * hash.length);
        for (byte b : hash) {
            hex.append(HEX_CHARTABLE.charAt((b & 0xF0) >> 4)).append(HEX_CHARTABLE.charAt((b & 0x0F)));
        }
        return hex.toString();
    }

    /**
     * Signs the UTF-8 bytes of message with HMAC-SHA256 keyed by the UTF-8 bytes of secretKey. The
     * 32-byte MAC comes back as 64 uppercase hex characters. A null message or key throws
     * NullPointerException from requireNonNull.
     */
    public static String firmaDatosHMAC(String message, String secretKey) throws InvalidKeyException, NoSuchAlgorithmException
            {

        StringBuffer sb = new StringBuffer("CifradoUtil");
        sb.append("Parametros de entrada: ");
        sb.append("[");
        sb.append("mensaje: "+ (message != null ? message : "null"));
        sb.append(" clave: " + (secretKey != null ? secretKey : "null"));
        sb.append("]");


        SecretKeySpec key = new SecretKeySpec(Objects.requireNonNull(secretKey).getBytes(StandardCharsets.UTF_8), "HmacSHA256");
        sb.append(" - Algoritmo: ");
        sb.append(key.getAlgorithm());

        Mac sha = Mac.getInstance(key.getAlgorithm());
        sha.init(key);
        byte[] macData = sha.doFinal(Objects.requireNonNull(message).getBytes(StandardCharsets.UTF_8));
        return byteArray2Hex(macData).toUpperCase();
    }

  /**
   * @param clearMessageString
   * @return Cifra el mensaje mobil.
   */
  public static String encryptMobileMessage(String clearMessageString,
      String derivedKeyString, String ivString) {

    // Null is both the starting value and the failure result. Because NoClassDefFoundError is
    // caught as well, a missing library class also yields null.
    String encryptedMessage = null;
    byte[] clearMessageBytes;
    byte[] encryptedMessageBytes;
    byte[] encryptedMessageB64;
    byte[] ivBytes;
    byte[] derivedKeyBytes;

    try {

      byte[] fParamBytes = hexToByteArray(fParams);
      byte[] gParamBytes = hexToByteArray(gParams);

      // The same IV bytes are handed to both TransformWB passes.
      ivBytes = hexToByteArray(ivString);

      //Message clear-text is converted to byte representation
      clearMessageBytes = clearMessageString.getBytes();


      // First calculate OT(F)
      TransformWB transformWB = new TransformWB(fParamBytes);

      encryptedMessageBytes = transformWB.forward(clearMessageBytes, ivBytes);

      // Create cipher
      derivedKeyBytes = hexToByteArray(derivedKeyString);
      // The derived key must decode to 16, 24 or 32 bytes (32, 48 or 64 hex characters); otherwise
      // AES.encrypt throws and the method returns null.
      encryptedMessageBytes = AES.encrypt(encryptedMessageBytes, derivedKeyBytes);

      // Calculate OT(G)
      TransformWB transformWB2 = new TransformWB(gParamBytes);
      encryptedMessageBytes = transformWB2.reverse(
          encryptedMessageBytes,
          ivBytes);


      //Base64 encoding
      encryptedMessageB64 = Base64.encode(encryptedMessageBytes);
      // Base64 output is ASCII only, so building the String with the platform charset keeps it
      // unchanged.
      encryptedMessage = new String(encryptedMessageB64);



    } catch (Exception | NoClassDefFoundError exc) {

      //excepcion ocurrida, devolvemos null
      encryptedMessage = null;
    }

    return encryptedMessage;
  }

    /**
     * @param encryptedMessageString
     * @return Descifra el mensaje mobil.
     */
    public static String decryptMobileMessage(String encryptedMessageString,
                                              String derivedKeyString, String ivString) {

        String decryptedMessage = null;
        byte[] decryptedMessageBytes;
        byte[] ivBytes;
        byte[] derivedKeyBytes;

        try {
            byte[] fParamBytes = hexToByteArray(fParams);
            byte[] gParamBytes = hexToByteArray(gParams);

            //La clave derivada y el IV inicial son parámetros de entrada
            ivBytes = hexToByteArray(ivString);

            // Invalid Base64 makes decode throw, which is caught and turned into null.
            decryptedMessageBytes = Base64.decode(encryptedMessageString);    // msg B64

            // Calculate OT(G) reverse
            TransformWB transformWB = new TransformWB(gParamBytes);
            decryptedMessageBytes = transformWB.reverse(decryptedMessageBytes, ivBytes);

            // Decrypt message
            derivedKeyBytes = hexToByteArray(derivedKeyString);
            // AES.decrypt fails on bad padding or on a length that is not a multiple of 16, which
            // also ends in null.
            decryptedMessageBytes = AES.decrypt(decryptedMessageBytes, derivedKeyBytes);

            //Calculate OT(F) reverse
            TransformWB transformWB2 = new TransformWB(fParamBytes);
            decryptedMessageBytes =
                    transformWB2.forward(decryptedMessageBytes, ivBytes);

            //Reconstructed message representation as text
            decryptedMessage = new String(decryptedMessageBytes);
            // NUL characters become spaces before trim, so "abc\0\0" comes back as "abc". A NUL
            // between other characters stays in the text as a space.
            decryptedMessage = decryptedMessage.replace("\0"," ").trim();


        } catch (Exception | NoClassDefFoundError exc) {

            //excepcion ocurrida, devolvemos null
            decryptedMessage = null;
        }

        return decryptedMessage;
    }
}
