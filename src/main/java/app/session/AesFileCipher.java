/*
 * Encrypts a byte array to a stream and decrypts a stream back, using AES in CBC mode with PKCS5
 * padding and a key derived from a password with PBKDF2-HMAC-SHA1. The constructor builds the key
 * and the Cipher once, and both methods share them. Each call re-initializes that one cipher
 * before use, so an instance should not serve two calls at the same time. The encrypted layout is
 * the IV written by encrypt followed by the ciphertext, and decrypt reads that IV back from the
 * head of the stream before decrypting the rest.
 */
package app.session;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesFileCipher {
  private SecretKey key;
  private Cipher cipher;

  public AesFileCipher(String password) {
    try {
      key = deriveKey(password);
    } catch (Exception e) {
    }
    try {
      cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
      e.printStackTrace();
    }
  }

  private static SecretKey deriveKey(String password) throws NoSuchAlgorithmException, InvalidKeySpecException {
    // Runs 1000 PBKDF2 iterations over the password and a fixed salt to produce 256 key bits, so
    // the same password always gives the same key; this is what lets another instance decrypt what
    // encrypt wrote.
    PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), getSalt(), 1000, 256);
    SecretKeyFactory key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
    byte[] secretKeyBytes = key.generateSecret(spec).getEncoded();
    return new SecretKeySpec(secretKeyBytes, "AES");
  }

  /**
   * Copies the first 32 bytes of a fixed phrase into a 32-byte array; the phrase must encode to at
   * least 32 bytes, or arraycopy throws.
   */
  private static byte[] getSalt() {
    String phrase = "SALT_PLACEHOLDER_000000000000000";
    byte[] salt = new byte[32];
    System.arraycopy(phrase.getBytes(), 0, salt, 0, 32);
    return salt;
  }

  /**
   * Reads data from source stream and writes decrypted output to a destination output stream.
   * The stream starts with the IV that encrypt wrote.
   */
  public boolean decrypt(InputStream src, OutputStream dst) {
    try {
      // The IV is one block long, 16 bytes for AES, which matches what encrypt wrote; a shorter
      // stream makes readFully throw EOFException, an IOException, so the method returns false.
      byte[] iv = new byte[cipher.getBlockSize()];
      new DataInputStream(src).readFully(iv);
      cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
      CipherInputStream cis = new CipherInputStream(src, cipher);
      int count;
      byte[] buffer = new byte[512 * 1024];
      // Copies in 512 KiB chunks until the cipher stream reports no more bytes; the padding of the
      // last block is removed at end of stream.
      while ((count = cis.read(buffer, 0, buffer.length)) > 0) {
        dst.write(buffer, 0, count);
      }
      // Closing the CipherInputStream also closes src, while dst is left open for the caller.
      cis.close();
      return true;
    } catch (InvalidKeyException | InvalidAlgorithmParameterException | IOException e) {
      e.printStackTrace();
      return false;
    }
  }

  public boolean encrypt(byte[] data, OutputStream out) {
    try {
      // Initializing without an IV makes the provider generate a fresh random IV on each call, and
      // writing it unencrypted first is what decrypt relies on.
      cipher.init(Cipher.ENCRYPT_MODE, key);
      out.write(cipher.getIV());
      CipherOutputStream cos = new CipherOutputStream(out, cipher);
      cos.write(data);
      // Closing writes the final padded block and also closes out, so the caller cannot write to
      // out afterwards.
      cos.close();
      return true;
    } catch (InvalidKeyException | FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return false;
  }
}
