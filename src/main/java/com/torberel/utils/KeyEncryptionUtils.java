/*
 * Manages a photographer's RSA key pair, whose private key is stored through WebAlbumApi encrypted
 * under a password, and decrypts files sealed with that key. createKeyPair makes the pair and
 * uploads both keys. changePassword downloads the stored private key, re-encrypts it under the new
 * password and uploads it again. decryptFile downloads it, unlocks it with the password, and uses
 * it to recover a Blowfish session key and then the file's contents. The password layer is PBE
 * with an 8-byte salt stored in front of the ciphertext, and the methods that ask for the "BC"
 * provider need the constructor to have registered Bouncy Castle first.
 */
package com.torberel.utils;

import com.torberel.client.FeatureFlags;
import com.torberel.client.webalbum.BillingPreferences;
import com.torberel.client.webalbum.WebAlbumApi;
import com.torberel.client.webalbum.WebAlbumPreferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.StringTokenizer;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class KeyEncryptionUtils {
  
  private static final String DEC_EXTENSION = ".dec";
  /**
   * Encryption and decryption must use the same count, or keys already stored will no longer
   * decrypt.
   */
  private static final int ITERATION_COUNT = 1000;
  
  public KeyEncryptionUtils() {
    // Security.addProvider returns -1 and changes nothing when Bouncy Castle is already installed,
    // so constructing again adds no second copy.
    Security.addProvider(new BouncyCastleProvider());
  }
  
  
  /**
   * Returns false only when no stored private key is downloaded; otherwise it returns true or
   * throws.
   */
  public static boolean changePassword(String oldPassword, String newPassword) throws Exception {
    
    BillingPreferences billingPreferences = new BillingPreferences();
    
    byte[] currentPrivateKeyBytes = WebAlbumApi.downloadPpk(FeatureFlags.getPhotographerId(), WebAlbumPreferences.getPw());
    if (currentPrivateKeyBytes == null)
      return false;
    // A wrong old password makes this throw rather than return false, so callers must handle
    // exceptions as well as the false result.
    byte[] privateKeyBytes = decryptWithPassword(oldPassword.toCharArray(), currentPrivateKeyBytes);
    byte[] newPrivateKeyBytes = encryptWithPassword(newPassword.toCharArray(), privateKeyBytes);
    
    // ISO-8859-1 maps each byte 0 to 255 to one char and back, so the ciphertext survives the trip
    // through a String unchanged.
    String newPrivateKeyString = new String(newPrivateKeyBytes, "ISO-8859-1");
    
    WebAlbumApi.uploadPpk(FeatureFlags.getPhotographerId(), WebAlbumPreferences.getPw(), newPrivateKeyString);
    
    return true;
    
  } // --- end changePassword();
  
  
  /**
   * Returns false only if either encoded key string is empty; otherwise it returns true after both
   * uploads, or throws.
   */
  public static boolean createKeyPair(String password, String tempPw) throws Exception {
    
    System.out.println("AsymmetricEncryptionUtils.createKey()1");
    KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA", "BC");
    System.out.println("AsymmetricEncryptionUtils.createKey()2");
    keyGen.initialize(2048);
    System.out.println("AsymmetricEncryptionUtils.createKey()3");
    KeyPair keyPair = keyGen.genKeyPair();
    System.out.println("AsymmetricEncryptionUtils.createKey()4");
    byte[] publicKeyData = keyPair.getPublic().getEncoded();
    System.out.println("AsymmetricEncryptionUtils.createKey()5");
    // getEncoded on the RSA private key yields PKCS#8 bytes, the form decryptFile rebuilds through
    // PKCS8EncodedKeySpec.
    byte[] privateKeyData = keyPair.getPrivate().getEncoded();
    System.out.println("AsymmetricEncryptionUtils.createKey()6");
    byte[] encPrivateKeyData = encryptWithPassword(password.toCharArray(), privateKeyData);
    System.out.println("AsymmetricEncryptionUtils.createKey()7");
    String encPrivateKeyDataString = new String(encPrivateKeyData, "ISO-8859-1");
    System.out.println("AsymmetricEncryptionUtils.createKey()8");
    String publicKeyDataString = new String(publicKeyData, "ISO-8859-1");
    System.out.println("AsymmetricEncryptionUtils.createKey()9");
    
    if (encPrivateKeyDataString == null || "".equals(encPrivateKeyDataString) ||
      publicKeyDataString == null || "".equals(publicKeyDataString)) {
      System.out.println("AsymmetricEncryptionUtils.createKey()16");
      return false;
    }
    else {
      System.out.println("AsymmetricEncryptionUtils.createKey()10");
      String pw = WebAlbumPreferences.getPw();
      System.out.println("AsymmetricEncryptionUtils.createKey()11");
      // When given, tempPw replaces the stored account password for the private-key upload only;
      // the public-key upload takes no password.
      if (tempPw != null) {
        System.out.println("AsymmetricEncryptionUtils.createKey()12");
        pw = tempPw;
      }
      System.out.println("AsymmetricEncryptionUtils.createKey()13");
      // The encrypted private key is uploaded before the public key.
      WebAlbumApi.uploadPpk(FeatureFlags.getPhotographerId(), pw, encPrivateKeyDataString);
      System.out.println("AsymmetricEncryptionUtils.createKey()14");
      WebAlbumApi.uploadPk(FeatureFlags.getPhotographerId(), publicKeyDataString);
      System.out.println("AsymmetricEncryptionUtils.createKey()15");
      return true;
    }
    
  } // --- end createKeyPair();
  
  
  /**
   * Output is the 8-byte salt followed by the DES ciphertext, which is padded to a multiple of 8:
   * 20 bytes of data give 24 bytes of ciphertext and 32 bytes in all.
   */
  private static byte[] encryptWithPassword(final char[] pass, final byte[] data) throws Exception {
    
    // A fresh random salt on each call means encrypting the same key twice gives different output;
    // the salt goes first so decryptWithPassword can read it back.
    byte[] salt = new byte[8];
    SecureRandom r = new SecureRandom();
    r.nextBytes(salt);
    PBEKeySpec pbeKeySpec = new PBEKeySpec(pass);
    SecretKeyFactory keyFac = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
    SecretKey pbeKey = keyFac.generateSecret(pbeKeySpec);
    PBEParameterSpec pbeParamSpec = new PBEParameterSpec(salt, ITERATION_COUNT);
    Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
    pbeCipher.init(Cipher.ENCRYPT_MODE, pbeKey, pbeParamSpec);
    byte[] cipherText = pbeCipher.doFinal(data);
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    baos.write(salt);
    baos.write(cipherText);
    return baos.toByteArray();
    
  } // --- end encryptWithPassword();
  
  
  /**
   * Reverses encryptWithPassword by taking the first 8 bytes as the salt and decrypting the rest
   * with the same algorithm and iteration count.
   */
  private static byte[] decryptWithPassword(final char[] pass, final byte[] data) throws Exception {
    
    byte[] salt = new byte[8];
    byte[] dataSansSalt;
    String decryptedString = new String(data, "ISO-8859-1");
    ByteArrayInputStream bais = new ByteArrayInputStream(data);
    bais.read(salt, 0, 8);
    // Data shorter than 8 bytes makes this array size negative and throws
    // NegativeArraySizeException.
    dataSansSalt = new byte[data.length-8];
    bais.read(dataSansSalt, 0, data.length-8);
    PBEKeySpec pbeKeySpec = new PBEKeySpec(pass);
    SecretKeyFactory keyFac = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
    SecretKey pbeKey = keyFac.generateSecret(pbeKeySpec);
    PBEParameterSpec pbeParamSpec = new PBEParameterSpec(salt, ITERATION_COUNT);
    Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
	pbeCipher.init(Cipher.DECRYPT_MODE, pbeKey, pbeParamSpec);
	// A wrong password usually surfaces here as a BadPaddingException from doFinal.
	return pbeCipher.doFinal(dataSansSalt);
    
  } // --- end decryptWithPassword();
  
  
  /**
   * Reads a 4-byte length, then that many bytes of RSA-wrapped Blowfish key, then an 8-byte IV,
   * then the Blowfish CBC ciphertext, and returns the plaintext as an ISO-8859-1 string.
   */
  public static String decryptFile(String inputFile, String password) throws Exception {
    
    File f = new File(inputFile);
    String outputFile = f.getAbsolutePath();
    outputFile = f.getName();
    StringTokenizer st = new StringTokenizer(outputFile, ".");
    outputFile = st.nextToken();
    
    // The private key is fetched again on each call, and a null download is reported as a
    // NullPointerException.
    byte[] currentPrivateKeyBytes = WebAlbumApi.downloadPpk(FeatureFlags.getPhotographerId(), WebAlbumPreferences.getPw());
    if (currentPrivateKeyBytes == null)
      throw new NullPointerException("Private key bytes are null in AsymmetricEncryptionUtils");
    // Holds the plain PKCS#8 private key bytes once the password layer is removed.
    byte[] encryptedPrivateKeyData = decryptWithPassword(password.toCharArray(), currentPrivateKeyBytes);
    PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(encryptedPrivateKeyData);
    KeyFactory keyFac = KeyFactory.getInstance("RSA", "BC");
    PrivateKey rsaPrivateKey = keyFac.generatePrivate(pkcs8KeySpec);
    
    // get the Secret Blowfish Key.
    Cipher sessionKeyCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
    DataInputStream dataIS = new DataInputStream(new FileInputStream(inputFile));
    try {
    // readInt reads a 4-byte big-endian length, and readFully then takes exactly that many bytes
    // or throws EOFException on a truncated file.
    int length = dataIS.readInt();
    byte[] key = new byte[length];
    dataIS.readFully(key);
    // Cipher.PRIVATE_KEY has the same int value as Cipher.DECRYPT_MODE, so the RSA cipher is set
    // to decrypt the session key.
    sessionKeyCipher.init(Cipher.PRIVATE_KEY, rsaPrivateKey);
    byte[] stringKey = sessionKeyCipher.doFinal(key);

    // decrypt Message stored in file.
    SecretKeySpec sessionKey = new SecretKeySpec(stringKey, "Blowfish");

    // The 8 bytes after the wrapped key are the CBC IV, matching Blowfish's 8-byte block.
    byte[] ivBytes = new byte[8];
    dataIS.read(ivBytes);

    IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);

    Cipher inputCipher = Cipher.getInstance("Blowfish/CBC/PKCS5Padding", "BC");
    inputCipher.init(Cipher.DECRYPT_MODE, sessionKey, ivSpec);
    // CipherInputStream decrypts the remaining stream and drops the PKCS5 padding at its end; the
    // loop copies it byte by byte until read returns -1.
    CipherInputStream cipherIS = new CipherInputStream(dataIS, inputCipher);

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    int ch;
    int x = 0;
    while ((ch = cipherIS.read()) != -1) {
      baos.write(ch);
    }
    
    byte[] newFile = baos.toByteArray();
    baos.close();
    
    // ISO-8859-1 gives one char per plaintext byte, so callers get the exact bytes back with
    // getBytes("ISO-8859-1").
    String newFileString = new String(newFile, "ISO-8859-1");
    cipherIS.close();
     
    return newFileString;
    } finally {
      // Closes the file stream even when key or data decryption throws.
      dataIS.close();
    }
    
  } // --- end decryptFile();
  
  
} // --- end class;
