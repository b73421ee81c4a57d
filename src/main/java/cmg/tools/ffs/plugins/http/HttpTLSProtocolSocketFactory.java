/*
 * Lets commons-httpclient open TLS sockets through one SSLContext, built once in the constructor
 * from the given key and trust managers. Every createSocket variant delegates to that context's
 * SSLSocketFactory. The variant that takes params builds an unconnected socket first, so it can
 * bind locally and apply the connection timeout.
 */
package cmg.tools.ffs.plugins.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * Opens the https connections over a TLS context made with the given key and trust managers.
 */
public class HttpTLSProtocolSocketFactory implements SecureProtocolSocketFactory {

	private final SSLSocketFactory socketFactory;

	public HttpTLSProtocolSocketFactory(KeyManager[] keyManagers, TrustManager[] trustManagers) throws GeneralSecurityException {
		SSLContext context = SSLContext.getInstance("TLS");
		// Null for either array lets the installed providers supply their default managers, and a
		// null random source uses the default SecureRandom.
		context.init(keyManagers, trustManagers, null);
		socketFactory = context.getSocketFactory();
	}

	public HttpTLSProtocolSocketFactory(TrustManager[] trustManagers) throws GeneralSecurityException {
		// For connections that present no client certificate of their own.
		this(null, trustManagers);
	}

	public Socket createSocket(String host, int port) throws IOException {
		return socketFactory.createSocket(host, port);
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
		return socketFactory.createSocket(host, port, localAddress, localPort);
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
			HttpConnectionParams params) throws IOException {
		// Starting unconnected lets the local bind happen before connect and the timeout from
		// params apply; a timeout of 0 waits without limit.
		Socket socket = socketFactory.createSocket();
		socket.bind(new InetSocketAddress(localAddress, localPort));
		socket.connect(new InetSocketAddress(host, port), params.getConnectionTimeout());
		return socket;
	}

	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		// Layers TLS over an already connected socket; autoClose decides whether closing the TLS
		// socket also closes the one underneath.
		return socketFactory.createSocket(socket, host, port, autoClose);
	}
}
