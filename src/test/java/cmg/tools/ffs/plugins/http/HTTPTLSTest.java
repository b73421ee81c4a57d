/*
 * Tests the HTTP plugin's TLS handling against in-process HttpsServer instances built from PKCS12
 * stores under src/test/resources. It checks which servers the plugin trusts, that client
 * authentication presents the configured keystore, and that init rejects a keystore that is
 * missing or cannot be loaded. It also checks that the X-Signature request key yields a header
 * signed with the keystore key. Servers come from https(), requests go through TestServer's init
 * and exec helpers, and each test stops its servers in finally.
 */
package cmg.tools.ffs.plugins.http;

import static cmg.tools.ffs.plugins.http.TestServer.exec;
import static cmg.tools.ffs.plugins.http.TestServer.init;
import static cmg.tools.ffs.plugins.http.TestServer.map;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cmg.tools.ffs.engine.result.Result.Verdict;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Signature;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HTTPTLSTest {

	/**
	 * Shared by every test store and passed as the plugin's password setting.
	 */
	private static final String PASSWORD = "changeit";

	@BeforeAll
	static void trustStore() {
		// The default trust managers then use trust.p12 instead of the JVM's built-in store; this
		// has to run before the first default TLS context reads these properties.
		System.setProperty("javax.net.ssl.trustStore", store("trust.p12"));
		System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
	}

	/**
	 * The path is relative to the working directory the tests run in.
	 */
	private static String store(String name) {
		return "src/test/resources/" + name;
	}

	private static KeyStore load(String name) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store(name))) {
			keyStore.load(in, PASSWORD.toCharArray());
		}
		return keyStore;
	}

	/** An HTTPS server with the key of the store, that demands a client certificate when asked. */
	private static TestServer https(String keyStore, boolean needClientAuth) throws Exception {
		// The server presents the key from the named store and trusts client certificates found in
		// trust.p12.
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(load(keyStore), PASSWORD.toCharArray());
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(load("trust.p12"));
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
		// Port 0 lets the system pick a free port, which port() reads back.
		HttpsServer server = HttpsServer.create(TestServer.localAddress(), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context) {
			@Override
			public void configure(HttpsParameters params) {
				// Parameters are applied to each connection; with needClientAuth set, a handshake
				// without a client certificate fails.
				SSLParameters parameters = context.getDefaultSSLParameters();
				parameters.setNeedClientAuth(needClientAuth);
				params.setSSLParameters(parameters);
			}
		});
		return new TestServer(server);
	}

	@Test
	void tlsTrustsOnlyTheTrustStore() throws Exception {
		// Both servers run at once: one uses a key that trust.p12 trusts, the other a key it does
		// not.
		TestServer trusted = https("plugin.p12", false);
		TestServer stranger = https("stranger.p12", false);
		try {
			assertEquals(Verdict.OK, exec(init("host", "127.0.0.1", "port", trusted.port(), "TLS", "true"), map("URI", "/a")).getVerdict());
			assertEquals("/a", trusted.path);
			// The handshake with the untrusted server fails, which gives an EXCEPTION verdict, and
			// the handler never runs, so path stays null.
			assertEquals(Verdict.EXCEPTION, exec(init("host", "127.0.0.1", "port", stranger.port(), "TLS", "true"), map()).getVerdict());
			assertNull(stranger.path);
		} finally {
			trusted.server.stop(0);
			stranger.server.stop(0);
		}
	}

	@Test
	void clientAuthenticationPresentsTheKeystore() throws Exception {
		TestServer server = https("plugin.p12", true);
		try {
			// With clientAuthentication set, the keystore, password and storetype keys let the
			// plugin answer the server's certificate request.
			assertEquals(Verdict.OK, exec(init("host", "127.0.0.1", "port", server.port(), "TLS", "true", "clientAuthentication", "true",
					"keystore", store("plugin.p12"), "password", PASSWORD, "storetype", "PKCS12"), map()).getVerdict());
			// Without the keystore key, init must fail with a message that names it.
			Exception missing = assertThrows(Exception.class,
					() -> init("host", "127.0.0.1", "port", server.port(), "TLS", "true", "clientAuthentication", "true", "password", PASSWORD, "storetype", "PKCS12"));
			assertTrue(missing.getMessage().contains("keystore"), missing.getMessage());
			// clientAuthentication is absent here, yet a wrong password still fails init, so the
			// keystore is loaded whenever one is given.
			Exception unloadable = assertThrows(Exception.class,
					() -> init("host", "127.0.0.1", "port", server.port(), "keystore", store("plugin.p12"), "password", "wrong", "storetype", "PKCS12"));
			assertTrue(unloadable.getMessage().startsWith("Failed to load keystore: "), unloadable.getMessage());
		} finally {
			server.server.stop(0);
		}
	}

	@Test
	void xSignatureIsSignedWithTheKeystoreKey() throws Exception {
		TestServer server = https("plugin.p12", false);
		try {
			exec(init("host", "127.0.0.1", "port", server.port(), "TLS", "true", "keystore", store("plugin.p12"), "password", PASSWORD,
					"storetype", "PKCS12", "X-SignatureKeyAlias", "plugin"), map("X-Signature", "order-42"));
			// The header holds three parts separated by semicolons; the last is Base64 and must
			// verify over the first two parts and the X-Signature value, joined the same way.
			String[] header = server.headers.getFirst("X-Signature").split(";");
			Signature signature = Signature.getInstance("SHA256withRSA");
			// Verifying with the certificate stored under the alias given as X-SignatureKeyAlias
			// shows that the matching private key made the signature.
			signature.initVerify(load("plugin.p12").getCertificate("plugin"));
			signature.update((header[0] + ";" + header[1] + ";order-42").getBytes(StandardCharsets.UTF_8));
			assertTrue(signature.verify(Base64.getDecoder().decode(header[2])));

			// With no keystore configured the request still goes out, but without an X-Signature
			// header.
			exec(init("host", "127.0.0.1", "port", server.port(), "TLS", "true"), map("URI", "/unsigned", "X-Signature", "order-42"));
			assertEquals("/unsigned", server.path);
			assertNull(server.headers.getFirst("X-Signature"));
		} finally {
			server.server.stop(0);
		}
	}
}
