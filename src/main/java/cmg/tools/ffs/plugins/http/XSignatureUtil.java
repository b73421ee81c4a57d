package cmg.tools.ffs.plugins.http;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.naming.NamingException;

import org.apache.commons.codec.binary.Base64;

public class XSignatureUtil {

	/**
	 * Returns "random;seconds;signature", but the signed bytes were "random;seconds;toBeSigned".
	 * For example, 42;1700000000;abc is signed and 42;1700000000;<base64> is returned, so a
	 * verifier rebuilds the signed text from the first two fields.
	 */
	public static String generateSignature(PrivateKey key, String toBeSigned)
			throws NamingException, java.security.SignatureException,
			KeyStoreException, NoSuchAlgorithmException, CertificateException,
			FileNotFoundException, IOException, InvalidKeyException,
			UnrecoverableEntryException {
		// get the number of seconds since 1970 
		long unixSeconds = System.currentTimeMillis() / 1000; // divide to turn milliseconds into seconds.

		//  generate a random number from 1-1,000,000
		String randomString = "" + (int) ((Math.random() * 1000000) + 1);

		// concatenate the three things: (random number, seconds, thing to be signed)
		String signedString = String.format("%s;%d;%s", randomString,
				unixSeconds, toBeSigned);
		// sign that string using utilities that come with the JDK
		byte[] signature = sign(key, signedString.getBytes());
		// convert it to base64
		String encoded = base64Encode(signature);
		// concatenate the three things: (same random number, same seconds, the signature)
		String signatureHeader = String.format("%s;%d;%s", randomString,
				unixSeconds, encoded);
		return signatureHeader;
	}
	
	
	/**
	 * Callers pass bytes in the platform default charset, so a verifier must encode non-ASCII text
	 * the same way.
	 */
	private static byte[] sign(PrivateKey key, byte[] toBeSigned)
			throws java.security.SignatureException, KeyStoreException,
			NoSuchAlgorithmException, CertificateException,
			FileNotFoundException, IOException, InvalidKeyException,
			UnrecoverableEntryException {
		Signature signature = initializeSignature(key);
		signature.update(toBeSigned);
		return signature.sign();
	}

	private static Signature initializeSignature(PrivateKey key) throws KeyStoreException,
			NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException,
			UnrecoverableEntryException, InvalidKeyException {

		// use sha256= SHA256withRSA
		Signature signature = Signature.getInstance("SHA256withRSA"); 
		// The key must be an RSA private key, or initSign throws InvalidKeyException.
		signature.initSign(key);
		return signature;
	}
	
	private static String base64Encode(byte[] data) {
		byte[] encoded = Base64.encodeBase64(data);
		// Base64 output is pure ASCII, so decoding it with the default charset gives the same
		// characters.
		return new String (encoded);
	}

}
