package cmg.tools.ffs.plugins.http;

import cmg.tools.ffs.engine.repository.OutputVariable;
import cmg.tools.ffs.engine.repository.TrafficItem;
import cmg.tools.ffs.engine.result.Result;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * In-process server on 127.0.0.1 that records the last request and answers with what a test set,
 * and the engine's part that the tests share.
 */
class TestServer {

	final HttpServer server;
	/**
	 * Reply settings are read on the server thread for each request, so tests set them before
	 * sending.
	 */
	int status = 200;
	String reply = "";
	final Headers replyHeaders = new Headers();
	/**
	 * These are volatile because the handler writes them on the server's thread and the test reads
	 * them after exec returns.
	 */
	volatile String method, path, query;
	volatile byte[] body;
	volatile Headers headers;

	TestServer(HttpServer server) {
		this.server = server;
		// One handler at the root path catches every request.
		server.createContext("/", this::handle);
		server.start();
	}

	static InetSocketAddress localAddress() {
		return new InetSocketAddress("127.0.0.1", 0);
	}

	static TestServer http() throws IOException {
		return new TestServer(HttpServer.create(localAddress(), 0));
	}

	String port() {
		return String.valueOf(server.getAddress().getPort());
	}

	private void handle(HttpExchange exchange) throws IOException {
		method = exchange.getRequestMethod();
		path = exchange.getRequestURI().getPath();
		query = exchange.getRequestURI().getRawQuery();
		headers = exchange.getRequestHeaders();
		// The whole request body is read before the reply is sent.
		body = exchange.getRequestBody().readAllBytes();
		exchange.getResponseHeaders().putAll(replyHeaders);
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		// In HttpServer a length of 0 means chunked and -1 means no body, so an empty reply is
		// sent without a body.
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	static Map<String, Object> map(String... keysAndValues) {
		Map<String, Object> map = new HashMap<String, Object>();
		// Arguments pair up as key and value; an odd count throws ArrayIndexOutOfBoundsException
		// on the last key.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	static HTTP init(String... keysAndValues) throws Exception {
		HTTP http = new HTTP();
		// The first init argument is false, as in Main.
		http.init(false, map(keysAndValues));
		return http;
	}

	static Result exec(HTTP http, Map<String, Object> data, String... outputVariables) {
		// Insertion order keeps the output variables in the order they are given.
		Map<String, OutputVariable> variables = new LinkedHashMap<String, OutputVariable>();
		for (String name : outputVariables) {
			variables.put(name, new OutputVariable());
		}
		return http.exec(data, new Result(new TrafficItem(variables)));
	}
}
