/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with block padding through Bouncy Castle,
 * under a key the caller supplies. encrypt and decrypt each build a fresh cipher for one direction
 * and hand it to cipherData, which runs the data through it and trims the output. The class also
 * offers a hex-to-bytes helper.
 */
package es.lorlavan.paysys.clientServicesSSM.logintransparente;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * Clase que gestiona el cifrado/descifrado haciendo uso de un AES con la clave introducida como parametro
 */
class AES {
    private static int LENGTH_BUFFER = 16;

    /**
     * Sizes the buffer with getOutputSize as an upper bound. processBytes writes the whole blocks
     * and doFinal writes the rest, then only the bytes actually produced are copied out. With the
     * default PKCS7 padding, 20 input bytes encrypt to 32. On decrypt, doFinal strips the padding
     * or throws InvalidCipherTextException if the padding is malformed.
     */
    private static byte[] cipherData(
            PaddedBufferedBlockCipher cipher,
            byte[] data) throws InvalidCipherTextException {
        byte[] buffer = new byte[cipher.getOutputSize(data.length)];
        int outputLen = cipher.processBytes(data, 0, data.length, buffer, 0);

        try {
            outputLen += cipher.doFinal(buffer, outputLen);
        } catch (Exception exc) {
            throw exc;
        }

        byte[] bufferCifrado = new byte[outputLen];
        System.arraycopy(buffer, 0, bufferCifrado, 0, outputLen);
        return bufferCifrado;
    }

    static byte[] decrypt(byte[] cifrado, byte[] key) throws InvalidCipherTextException {
        // The IV is a new 16-byte array left zero-filled; encrypt builds the same one, which is
        // what lets decrypt recover encrypt's output.
        byte[] bytesInicialesCBC = new byte[LENGTH_BUFFER];

        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(
                new CBCBlockCipher(new AESEngine()));
        // AESEngine accepts only 16, 24 or 32-byte keys; any other length makes init throw.
        cipher.init(false, new ParametersWithIV(new KeyParameter(key), bytesInicialesCBC));
        return cipherData(cipher, cifrado);
    }

    static byte[] encrypt(byte[] data, byte[] key) throws InvalidCipherTextException {

        byte[] bytesInicialesCBC = new byte[LENGTH_BUFFER];         //16 bytes

        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(
                new CBCBlockCipher(new AESEngine()));
        cipher.init(true, new ParametersWithIV(new KeyParameter(key), bytesInicialesCBC));
        return cipherData(cipher, data);
    }

    /**
     * Reads two hex characters per byte, high digit first: "a3" gives (10 << 4) + 3 = 163, stored
     * as byte -93. An odd-length string throws StringIndexOutOfBoundsException at the last pair.
     */
    static byte[] hexToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

}
