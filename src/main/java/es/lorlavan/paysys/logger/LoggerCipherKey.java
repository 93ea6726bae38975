/*
 * Holds the key id and secret that Logger uses to encrypt records. cipher hashes the secret with
 * MD5 to build a Triple DES key, encrypts with DES in CBC mode and returns Base64 text. The key id
 * is written unencrypted beside each record and names its log file.
 */
package es.lorlavan.paysys.logger;

import android.util.Base64;

import es.lorlavan.paysys.Operative.Managers.RedCLSTerminalData;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LoggerCipherKey{

    private String keyId;
    private Object secret;


    //--- constructor a partir de los datos del terminal
    public LoggerCipherKey(RedCLSTerminalData terminalData, Object secret){
        // Builds the id as fuc-terminal-type; a null secret becomes the empty string instead of
        // failing.
        keyId=terminalData.getFuc()+"-"+terminalData.getTerminal()+"-"+terminalData.getType();
        if (secret!=null) this.secret=secret; else this.secret="";
    }


    //--- ordinary constructor
    public LoggerCipherKey(String keyId, Object secret)throws LoggerCipherException {
        //PRE
        if (keyId==null) throw new LoggerCipherException("Key_id is null - This value can't be null");
        // Unlike the terminal-data constructor, this one rejects a null id or secret.
        if (secret==null) throw new LoggerCipherException("Key(Objetc) is null - This object can't be null");
        //INI
        this.keyId = keyId;
        this.secret=secret;
    }

    public String getKeyId() {
        return keyId;
    }

    protected Object getKey(){
        return this.secret;
    }

    protected void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    protected void setKey(Object secret) {
        this.secret = secret;
    }

    public String cipher(String cadena){
        // The secret must be a String. The cast is outside the try, so any other type throws
        // ClassCastException to the caller rather than returning null.
        String embebida= (String) this.secret;
        try {
            MessageDigest md= MessageDigest.getInstance("md5");//MD5
            byte digestOfPassword[] = md.digest(embebida.getBytes(StandardCharsets.UTF_8));
            // The 16 MD5 bytes fill positions 0..15, and positions 0..7 are copied into 16..23.
            // This yields the 24-byte K1-K2-K1 layout that DESede expects.
            byte keyBytes[] = new byte[24];//keyBytes es la clave TripleDES
            int j=0;
            int k;
            for(k=0;k<16;k++){
                keyBytes[k] = digestOfPassword[k];
            }
            for(k=16;j<8;)
            {
                keyBytes[k++] = keyBytes[j++];
            }
            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "DESede");//TripleDES
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");//CBC

            cipher.init(Cipher.ENCRYPT_MODE, keySpec, iv);

            byte[] plainTextBytes = cadena.getBytes(StandardCharsets.UTF_8);
            byte[] buf = cipher.doFinal(plainTextBytes);
            // Android's Base64.DEFAULT inserts line breaks, so a long record can span several
            // lines in the log file.
            byte[] base64bytes = Base64.encode(buf,Base64.DEFAULT);//Base64
            return new String(base64bytes,StandardCharsets.UTF_8);
        } catch (Exception e2){
            return null;
        }
    }
}
