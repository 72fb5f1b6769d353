/*
 * Encrypts and decrypts strings for the Hawk storage library by overriding its NoEncryption hooks
 * with AES in CBC mode with PKCS5 padding. Both directions build the cipher from the same two
 * static byte arrays, so anything encrypted can only be read back while those arrays keep the same
 * contents. Ciphertext is carried as Base64 text, which encrypt produces and decrypt expects as
 * input.
 */
package app.media;

import android.content.Context;
import android.util.Base64;

import com.orhanobut.hawk.NoEncryption;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher extends NoEncryption
{

    /**
     * Shared by encrypt and decrypt; its 16-byte length selects AES-128, and any other length
     * makes cipher.init throw InvalidKeyException.
     */
    public static byte[] key = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 }; // 16 bytes

    /**
     * CBC needs an IV exactly one AES block (16 bytes) long; decrypt reuses the same array, so
     * both directions must see identical contents.
     */
    public static byte[] iv = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00 }; // 16 bytes

    public AesCipher(Context context)
    {
    }

    @Override
    public String encrypt(String password, String srcString) throws InvalidAlgorithmParameterException, InvalidKeyException,
    NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
    NoSuchPaddingException
    {
        IvParameterSpec ivParamSpec = new IvParameterSpec(iv);
        SecretKey secretKey = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParamSpec);
        // getBytes and the new String in decrypt both use the platform default charset, so a round
        // trip only holds when both run with the same default.
        byte[] byEncoded = cipher.doFinal(srcString.getBytes());
        // Base64.DEFAULT wraps output lines and ends with a newline; Base64.decode in decrypt
        // accepts that form.
        String result = Base64.encodeToString(byEncoded, Base64.DEFAULT);
        return result;
    }

    private byte[] decodeBase64(String str)
    {
        byte[] result = Base64.decode(str, Base64.DEFAULT);
        return result;
    }

    @Override
    public String decrypt(String password, String srcString)
        throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
        BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
        byte[] decodeByte = Base64.decode(srcString, Base64.DEFAULT);
        IvParameterSpec ivParamSpec = new IvParameterSpec(iv);
        SecretKey secretKey = new SecretKeySpec(key, "AES");

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParamSpec);
        // A wrong key, a wrong IV on the first block, or truncated input surfaces here as
        // BadPaddingException or IllegalBlockSizeException.
        byte[] byEncoded = cipher.doFinal(decodeByte);
        String result = new String(byEncoded);
        return result;
    }

    private String encodeBase64(byte[] src)
    {
        String result = Base64.encodeToString(src, Base64.DEFAULT);
        return result;
    }
}
