/*
 * Loads a key store file of the given type once and keeps its password. That password unlocks both
 * the key managers used for client TLS and single private keys looked up by alias.
 */
package cmg.tools.ffs.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;

/**
 * A key store file loaded with its password, for client certificates and signing keys.
 */
public class KeystoreHandler {

	private final KeyStore keyStore;
	private final char[] password;

	public KeystoreHandler(String path, String password, String storetype) throws Exception {
		// A null password throws here; the same password is used for the store and for every key
		// in it.
		this.password = password.toCharArray();
		keyStore = KeyStore.getInstance(storetype);
		try (InputStream in = new FileInputStream(path)) {
			keyStore.load(in, this.password);
		}
	}

	public KeyManager[] initKeyManagers() throws Exception {
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keyStore, password);
		return factory.getKeyManagers();
	}

	public PrivateKey getPrivateKey(String alias) throws Exception {
		// Returns null when the alias has no key, and throws ClassCastException when the alias
		// holds a secret key instead of a private key.
		return (PrivateKey) keyStore.getKey(alias, password);
	}
}
