/*
 * Encrypts a message for the holder of an RSA private key, taking its inputs as name=value lines
 * on standard input. A fresh 128-bit Blowfish key is RSA-encrypted with PKCS#1 padding and written
 * as a 4-byte big-endian length plus the key bytes. That is followed by a random 8-byte IV and the
 * message encrypted with Blowfish in CBC mode with PKCS5 padding. Every cipher, key factory and
 * key generator is requested from the provider named "BC", so Bouncy Castle must be registered
 * before encryptToFile runs; readParamsAndEncrypt does that first.
 */
package com.torberel.utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NullCipher;
import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class DataEncryptor {

	public static void main(String[] args) {

		try {
			DataEncryptor.readParamsAndEncrypt();
			System.exit(0);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Reached only when readParamsAndEncrypt throws, since the success path exits with status
		// 0 inside the try.
		System.exit(1);

	}

	// reads "name=value" lines from stdin until a line without '=' (or end of input)
	private static void readParamsAndEncrypt() throws Exception {

		Security.addProvider(new BouncyCastleProvider());

		BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));

		String line = null;

		// Later lines with the same name overwrite earlier ones; a name that never appears yields
		// null for encryptToFile.
		Map map = new HashMap();
		try {
			while ( (line = reader.readLine() ) != null ) {
				int equalsIndex = line.indexOf("=");
				if (equalsIndex == -1) {
					break;
				}

				// Splits at the first '=', so values may contain '=': "Data=a=b" gives name "Data"
				// and value "a=b".
				String param = line.substring(0, equalsIndex);
				String value = line.substring(equalsIndex+1, line.length());
				map.put(param, value);
			}
		} catch (IOException ioex) {
			System.out.println("IO error trying to read input stream from php pipe");
			throw ioex;
		}

		encryptToFile((String)map.get("Data"), (String)map.get("PKPath"), (String)map.get("SavePath"));
	}

	public static void encryptToFile(String msg, String keyBase64Path, String savePath) throws Exception {

		// The raw file bytes go straight into X509EncodedKeySpec, so the file must hold the
		// DER-encoded public key itself.
		FileInputStream fis = new FileInputStream(keyBase64Path);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int by;
		while ( (by = fis.read()) != -1 ) {
			baos.write(by);
		}
		fis.close();
		byte[] keyBytes = baos.toByteArray();
		baos.close();

		X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(keyBytes);

		KeyFactory kf = KeyFactory.getInstance("RSA", "BC");
		PublicKey key = kf.generatePublic(pubKeySpec);

		//open the save path for writing
		File saveFile = new File(savePath);
		// getParentFile is null for a bare file name, which then resolves against the working
		// directory.
		if (saveFile.getParentFile() != null && !saveFile.getParentFile().exists()) {
		    saveFile.getParentFile().mkdirs();
		}
		// The try/finally closes the file even when cipher setup or encryption fails, which can
		// leave a truncated output behind.
		DataOutputStream dout = new DataOutputStream( new FileOutputStream(saveFile) );
		try {

		//RSA cipher with PKCS#1 padding, to encrypt the blowfish key
		Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
		rsaCipher.init(Cipher.ENCRYPT_MODE, key);

		//generate blowfish key
		KeyGenerator keyGen = KeyGenerator.getInstance("Blowfish", "BC");
		keyGen.init(128);
		Key blowfishKey = keyGen.generateKey();

		// With PKCS#1 padding the RSA output is as long as the modulus, e.g. 256 bytes for a
		// 2048-bit key; the length prefix lets a reader find where the IV starts.
		byte[] blowfishKeyEncrypted = rsaCipher.doFinal(blowfishKey.getEncoded());

		//write out the length of the encrypted blowfish key
		dout.writeInt(blowfishKeyEncrypted.length);

		//write out the encrypted blowfish key
		dout.write(blowfishKeyEncrypted);

		//blowfish cipher with PKCS5 padding
		SecureRandom random = new SecureRandom();
        // Eight bytes matches Blowfish's 64-bit block size, which CBC requires of the IV.
        byte[] iv = new byte[8]; //64-bit initialization vector
	    random.nextBytes(iv);

	    dout.write(iv);

	    IvParameterSpec ivspec = new IvParameterSpec(iv);

		Cipher bfCipher = Cipher.getInstance("Blowfish/CBC/PKCS5Padding", "BC");
		bfCipher.init(Cipher.ENCRYPT_MODE, blowfishKey, ivspec);

		LPCipherOutputStream cipherOut = new LPCipherOutputStream(dout, bfCipher);

		// getBytes uses the platform default charset, so the plaintext bytes depend on where this
		// runs.
		byte[] dataToEncrypt = msg.getBytes();

		//writes the bytes one at a time, 0xFF included (read as 255, not -1)
		int byt = -1;
		for (int idx = 0; idx < dataToEncrypt.length; idx++ ) {
			byt = dataToEncrypt[idx] & 0xFF;
			if (byt == -1)
				break;

			if (byt != -1) {
				cipherOut.write(byt);
			}

			if (idx + 1 >= dataToEncrypt.length)
				break;
		}

		// Closing runs doFinal, writing the padded last block, and then closes dout.
		cipherOut.close();
		} finally {
			dout.close();
		}
	}

	/**
	 * Stream that passes every written byte through cipher.update and forwards whatever output the
	 * cipher releases; the final padded block is produced only by close.
	 */
	final private static class LPCipherOutputStream extends FilterOutputStream {

	    private Cipher cipher;
	    private OutputStream target;

			// output produced by the cipher that has not been written yet
	    private byte[] obuffer;

			// the buffer is used in write method.  Put it here
	    // as class variable to improve performance.
	    private byte[] ibuffer = new byte[1];

	    public LPCipherOutputStream(OutputStream os, Cipher c) {
		super(os);
		target = os;
		cipher = c;
	    }
	    
	    /**
	     * With a NullCipher the stream copies bytes through unchanged.
	     */
	    protected LPCipherOutputStream(OutputStream os) {
		super(os);
		target = os;
		cipher = new NullCipher();
	    }

	    public void write(int b) throws IOException {
		ibuffer[0] = (byte) b;
		// For a block cipher update may return null until a full 8-byte block has gathered, so
		// many single-byte writes emit nothing.
		obuffer = cipher.update(ibuffer, 0, 1);
		if (obuffer != null) {
		    target.write(obuffer);
		    obuffer = null;
		}
	    }

	    public void write(byte[] b) throws IOException {
		this.write(b, 0, b.length);
	    }

	    public void write(byte[] b, int off, int len) throws IOException {
		obuffer = cipher.update(b, off, len);
		if (obuffer != null) {
		    target.write(obuffer);
		    obuffer = null;
		}
	    }

	    public void flush() throws IOException {
		if (obuffer != null) {
		    target.write(obuffer);
		    obuffer = null;
		}
		target.flush();
	    }

	    /**
	     * doFinal emits the padded final block, which flush then writes; out is closed whether or
	     * not flush fails.
	     */
	    public void close() throws IOException {
		try {
		    obuffer = cipher.doFinal();
		} catch (IllegalBlockSizeException e) {
		    obuffer = null;
		} catch (BadPaddingException e) {
		    obuffer = null;
		}

		try {
		    flush();
		} catch (IOException ex) {
		    out.close();
		    throw ex;
		}

		out.close();
	    }
	}
}
