/*
 * Exercises the HTTP plugin against a plain in-process HttpServer that is started fresh before
 * each test and stopped after it. The tests cover init's mandatory keys and connection limits, the
 * cookie policy, and how request data keys become method, URI, body and headers. They also check
 * how status codes and VERDICT keys decide the verdict, output variables read from headers and
 * from XML and JSON bodies, an external encoder class, and a transport failure. Each test sends
 * its request through TestServer's init and exec helpers and then checks what the server recorded.
 */
package cmg.tools.ffs.plugins.http;

import static cmg.tools.ffs.plugins.http.TestServer.exec;
import static cmg.tools.ffs.plugins.http.TestServer.init;
import static cmg.tools.ffs.plugins.http.TestServer.map;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cmg.tools.ffs.engine.result.Result;
import cmg.tools.ffs.engine.result.Result.Verdict;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HTTPTest {

	/**
	 * Replaced by start for every test, so recorded requests and reply settings never carry over
	 * between tests.
	 */
	private TestServer server;

	@BeforeEach
	void start() throws Exception {
		server = TestServer.http();
	}

	@AfterEach
	void stop() {
		server.server.stop(0);
	}

	@Test
	void initNeedsHostAndPortAndPassesConnectionLimits() throws Exception {
		// A missing port alone must fail init, with a message that names it.
		Exception missing = assertThrows(Exception.class, () -> init("host", "127.0.0.1"));
		assertTrue(missing.getMessage().contains("port"), missing.getMessage());

		MultiThreadedHttpConnectionManager manager = new MultiThreadedHttpConnectionManager();
		// Overriding createConnectionManager hands init a manager that the test can inspect
		// afterwards.
		HTTP http = new HTTP() {
			@Override
			protected MultiThreadedHttpConnectionManager createConnectionManager() {
				return manager;
			}
		};
		// maxTotalConnections is not a number; the test expects init to succeed and to leave the
		// total limit at 20.
		http.init(false, map("host", "127.0.0.1", "port", server.port(), "maxConnectionsPerHost", "3", "maxTotalConnections", "many"));
		HostConfiguration host = new HostConfiguration();
		// Per-host limits are looked up by host configuration, so scheme, host and port must match
		// the ones init used.
		host.setHost("127.0.0.1", Integer.parseInt(server.port()), "http");
		assertEquals(3, manager.getParams().getMaxConnectionsPerHost(host));
		assertEquals(20, manager.getParams().getMaxTotalConnections());
	}

	@Test
	void cookiePolicyOfInitAppliesToRequestsThatGiveNone() throws Exception {
		// Init sets ignoreCookies; a request that gives its own cookiepolicy overrides it for that
		// request only.
		HTTP http = init("host", "127.0.0.1", "port", server.port(), "cookiepolicy", "ignoreCookies");
		server.replyHeaders.add("Set-Cookie", "session=abc; Path=/");
		// This request stores the server's cookie under compatibility; the next one gives no
		// policy, falls back to ignoreCookies and sends none; the third sends the cookie again.
		exec(http, map("cookiepolicy", "compatibility"));
		exec(http, map());
		assertNull(server.headers.getFirst("Cookie"));
		exec(http, map("cookiepolicy", "compatibility"));
		assertEquals("session=abc", server.headers.getFirst("Cookie"));
	}

	@Test
	void requestCarriesTheDataKeysAndIsRecorded() throws Exception {
		HTTP http = init("host", "localhost", "port", server.port());
		server.reply = "done";
		// One request covers the method, the raw URI, the body charset, Content-Type, SOAPAction,
		// basic credentials and a header given with the HEADER. prefix.
		Result result = exec(http, map("Method", "POST", "URI", "/services/Calc?v=%C3%A9", "data", "<a>é</a>", "dataCharset", "ISO-8859-1",
				"Content-Type", "text/xml", "SOAPAction", "add", "Basic Authentication", "a:b", "HEADER.X-Trace", "t1"));
		// The query arrives still percent-encoded, so the URI was sent exactly as given.
		assertEquals("POST /services/Calc v=%C3%A9", server.method + " " + server.path + " " + server.query);
		assertEquals("<a>é</a>", new String(server.body, StandardCharsets.ISO_8859_1));
		assertEquals("text/xml", server.headers.getFirst("Content-Type"));
		// The expected SOAPAction is quoted and joins the last path segment and the given action
		// with a hash.
		assertEquals("\"Calc#add\"", server.headers.getFirst("SOAPAction"));
		assertEquals("Basic YTpi", server.headers.getFirst("Authorization"));
		assertEquals("t1", server.headers.getFirst("X-Trace"));
		// Outgoing traffic is kept as the raw request text, beginning with the request line.
		assertTrue(((String) result.getOutgoingTrafficData()).startsWith("POST /services/Calc?v=%C3%A9 HTTP/1.1\r\n"));
		// The recorded body ends with a newline that the server's reply does not have.
		assertEquals("done\n", ((Map<?, ?>) result.getIncommingTrafficData()).get(HTTP.RESPONSE_LOG_BODY));

		// Method names are matched regardless of case, and trace is expected to go out as GET.
		String[][] methods = { { "put", "PUT" }, { "delete", "DELETE" }, { "trace", "GET" } };
		for (String[] method : methods) {
			exec(http, map("Method", method[0]));
			assertEquals(method[1], server.method);
		}
		// With no Method key, the data goes out as the body of a GET.
		exec(http, map("data", "q=1"));
		assertEquals("GET q=1", server.method + " " + new String(server.body, StandardCharsets.UTF_8));
	}

	@Test
	void verdictFollowsStatusAndVerdictKeys() throws Exception {
		HTTP http = init("host", "127.0.0.1", "port", server.port());
		// Without an expectation, e.g. 200 and 204 give OK, 302 gives OTHER, and 404 and 500 give
		// FAILED.
		Object[][] statuses = { { 200, Verdict.OK }, { 204, Verdict.OK }, { 302, Verdict.OTHER }, { 404, Verdict.FAILED }, { 500, Verdict.FAILED } };
		for (Object[] status : statuses) {
			server.status = (Integer) status[0];
			assertEquals(status[1], exec(http, map()).getVerdict(), "status " + status[0]);
		}
		server.status = 404;
		// Either key turns an expected 404 into OK, while an expected 201 against a real 200
		// fails.
		assertEquals(Verdict.OK, exec(http, map("ExpectedStatusCode", "404")).getVerdict());
		assertEquals(Verdict.OK, exec(http, map("VERDICT.HTTP-response-code", "404")).getVerdict());
		server.status = 200;
		assertEquals(Verdict.FAILED, exec(http, map("VERDICT.HTTP-response-code", "201")).getVerdict());
		server.reply = "<r><id>7</id></r>";
		// VERDICT.XML-response holds an XPath evaluated on the body, and its boolean result
		// decides the verdict.
		assertEquals(Verdict.OK, exec(http, map("VERDICT.XML-response", "//id = 7")).getVerdict());
		assertEquals(Verdict.FAILED, exec(http, map("VERDICT.XML-response", "//id = 8")).getVerdict());
	}

	@Test
	void outputVariablesComeFromHeadersAndBody() throws Exception {
		HTTP http = init("host", "127.0.0.1", "port", server.port());
		server.replyHeaders.add("X-Id", "h-5");
		server.reply = "<r><id>x-9</id></r>";
		// Each variable name begins with its source: HEADER. plus a header name, matched here
		// without regard to case against X-Id, or XML_RESPONSE. plus an XPath.
		Result result = exec(http, map(), "HEADER.X-ID", "XML_RESPONSE.//id");
		assertEquals(Verdict.OK, result.getVerdict());
		assertEquals(Map.of("HEADER.X-ID", "h-5", "XML_RESPONSE.//id", "x-9"), result.getOutputValues());

		server.reply = "{\"id\": \"j-7\", \"n\": 3}";
		result = exec(http, map(), "JSON_RESPONSE.$.id", "JSON_RESPONSE.$.n");
		// A JSON number comes back as its text.
		assertEquals(Map.of("JSON_RESPONSE.$.id", "j-7", "JSON_RESPONSE.$.n", "3"), result.getOutputValues());

		// A UTF-8 character that straddles the 1024th byte of the body.
		server.replyHeaders.add("Content-Type", "application/json; charset=UTF-8");
		// The prefix before the a's is 7 bytes, so the two-byte é sits at offsets 1023 and 1024;
		// the Content-Type added above stays on the server for this request.
		server.reply = "{\"s\": \"" + "a".repeat(1016) + "é\"}";
		assertEquals("a".repeat(1016) + "é", exec(http, map(), "JSON_RESPONSE.$.s").getOutputValues().get("JSON_RESPONSE.$.s"));

		// A header variable with no matching response header fails the request.
		assertEquals(Verdict.FAILED, exec(http, map(), "HEADER.X-Missing").getVerdict());
	}

	/** Encoder for the external_encoder key: the request's data reversed. */
	public static byte[] encode(Map<String, Object> data) {
		// The cast needs the request's data value to be a String, as the test supplies it.
		return new StringBuilder((String) data.get("data")).reverse().toString().getBytes(StandardCharsets.UTF_8);
	}

	@Test
	void externalEncoderGivesTheBody() throws Exception {
		HTTP http = init("host", "127.0.0.1", "port", server.port());
		// Only the class name is given; the test expects its static encode to receive the request
		// map and return the body.
		exec(http, map("Method", "post", "data", "abc", "external_encoder", HTTPTest.class.getName()));
		assertEquals("cba", new String(server.body, StandardCharsets.UTF_8));
	}

	@Test
	void closedPortGivesException() throws Exception {
		int port;
		// Binding port 0 and closing at once gives a port where nothing is likely to be listening.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Result result = exec(init("host", "127.0.0.1", "port", String.valueOf(port)), map());
		assertEquals(Verdict.EXCEPTION, result.getVerdict());
		// The message must begin with the prefix that comes before the exception text.
		assertTrue(result.getMessage().startsWith("Fatal transport error"), result.getMessage());
	}
}
