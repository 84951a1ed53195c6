package io.altalin.sdk;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypt and decrypt with AES GCM mode.
 */
class AltalinAESGCMCrypto {
	/**
	 * 12 bytes is the GCM nonce size. encrypt writes the nonce at the start of its output and
	 * decrypt reads the same count back, so both must use this constant.
	 */
	public static final int IV_LENGTH = 12;

	/**
	 * Encrypts the plaintext with the data encryption key.
	 * 
	 * @param psdk  the plaintext data encryption key and corresponding sealed key envelope
	 * @param plaintext  data to be encrypted
	 * @return  the ciphertext that is [IV] + [ciphertext] + [tag]
	 * @throws AltalinCryptoException  if the crypto operation does fail.
	 */
	public byte[] encrypt(final PlaintextDataKeyAndSealedDataKey psdk, final byte[] plaintext) throws AltalinCryptoException {
		return encrypt(psdk.getPlaintextDataKey(), plaintext);
	}
	
	/**
	 * Encrypts the plaintext with the data encryption key.
	 * 
	 * @param dataKeyBase64  the base64 encoded data encryption key
	 * @param plaintext  data to be encrypted
	 * @return  the ciphertext that is [IV] + [ciphertext] + [tag]
	 *          
	 * @throws AltalinCryptoException  if the crypto operation does fail.
	 */
	public byte[] encrypt(final String dataKeyBase64, final byte[] plaintext) throws AltalinCryptoException {
		// Invalid base64 throws IllegalArgumentException, which is not wrapped in
		// AltalinCryptoException.
		return encrypt(Base64.getDecoder().decode(dataKeyBase64), plaintext);
	}

	/**
	 * Encrypts the plaintext with the data encryption key.
	 * 
	 * @param dataKey  the raw data encryption key
	 * @param plaintext  data to be encrypted
	 * @return  the ciphertext that is [IV] + [ciphertext] + [tag]
	 *          
	 * @throws AltalinCryptoException  if the crypto operation does fail.
	 */
	public byte[] encrypt(final byte[] dataKey, final byte[] plaintext)
			throws AltalinCryptoException {
		try {
			// Any byte length is accepted here. A key that is not 16, 24 or 32 bytes fails in
			// cipher.init with InvalidKeyException, which is wrapped below.
			final SecretKeySpec keySpec = new SecretKeySpec(dataKey, "AES");

			// GCM needs a fresh random IV for every encryption under the same key. Reusing one
			// breaks both confidentiality and the tag check.
			final byte[] iv = new byte[IV_LENGTH];
			final SecureRandom random = new SecureRandom();
			random.nextBytes(iv);

			// The 128-bit tag makes doFinal append 16 bytes, so the output is 12 + plaintext
			// length + 16. For example, 10 bytes of plaintext give 38.
			final GCMParameterSpec gcmSpec = new GCMParameterSpec(128, iv);

			final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, gcmSpec);

			final byte[] encryptedData = cipher.doFinal(plaintext);

			// The layout is the IV first, then ciphertext and tag as doFinal returned them.
			// decrypt depends on this order.
			final byte[] mergedCiphertext = new byte[iv.length + encryptedData.length]; 
			System.arraycopy(iv, 0, mergedCiphertext, 0, iv.length);
			System.arraycopy(encryptedData, 0, mergedCiphertext, iv.length, encryptedData.length);
			
			return mergedCiphertext;
		} catch (NoSuchAlgorithmException|NoSuchPaddingException|InvalidKeyException|InvalidAlgorithmParameterException|IllegalBlockSizeException|BadPaddingException e) {
			throw new AltalinCryptoException("Encryption failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Decrypts the ciphertext with the data encryption key.
	 * 
	 * @param dataKeyBase64  the base64 encoded AES data key.
	 * @param ciphertextBase64  base64 encoded ciphertext that was encrypted with AES GCM.
	 * @return  the plaintext 
	 * @throws AltalinCryptoException  if the crypto operation does fail.
	 */
	public byte[] decrypt(final String dataKeyBase64, final String ciphertextBase64) throws AltalinCryptoException {
		return decrypt(Base64.getDecoder().decode(dataKeyBase64), Base64.getDecoder().decode(ciphertextBase64));
	}

	/**
	 * Decrypts the ciphertext with the data encryption key.
	 * 
	 * @param dataKey  the raw AES data key.
	 * @param ciphertext  raw ciphertext that was encrypted with the counterpart of this class.
	 * @return  the plaintext 
	 * @throws AltalinCryptoException  if the crypto operation does fail.
	 */
	public byte[] decrypt(final byte[] dataKey, final byte[] ciphertext) throws AltalinCryptoException {
		try {
			final SecretKeySpec keySpec = new SecretKeySpec(dataKey, "AES");

			// A ciphertext shorter than IV_LENGTH makes the second copyOfRange throw
			// IllegalArgumentException, which the catch below does not cover.
			final byte[] iv = Arrays.copyOfRange(ciphertext, 0, IV_LENGTH);
			final byte[] encryptedData = Arrays.copyOfRange(ciphertext, IV_LENGTH, ciphertext.length);

			final GCMParameterSpec gcmSpec = new GCMParameterSpec(128, iv);

			final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, keySpec, gcmSpec);

			// A wrong key, altered data, or fewer than 16 bytes after the IV all fail the tag
			// check with AEADBadTagException, a BadPaddingException.
			return cipher.doFinal(encryptedData);
		} catch (NoSuchAlgorithmException|NoSuchPaddingException|InvalidKeyException|InvalidAlgorithmParameterException|IllegalBlockSizeException|BadPaddingException e) {
			throw new AltalinCryptoException("Decryption failed: " + e.getMessage(), e);
		}
	}
	
}
