/*
 * Sends one configured HTTP request per exec call to a single host and port fixed at init, and
 * turns each response into a graded Result with output values. init resolves the host, optionally
 * loads a keystore, registers an https protocol when TLS is on, and points the shared HttpClient
 * at that address, port and scheme; it has to run before exec. exec builds the URI and method from
 * the per-call data map (method, headers, authorization, signature, body), executes it, grades the
 * status code, records the formatted request and response traffic, applies verdict keys and
 * extracts header, XPath and JsonPath output values. One connection manager serves every call and
 * is closed by terminate.
 */
package cmg.tools.ffs.plugins.http;

import cmg.tools.ffs.AbstractFramework;
import cmg.tools.ffs.engine.repository.OutputVariable;
import cmg.tools.ffs.engine.result.Result;
import cmg.tools.ffs.util.KeyTree;
import cmg.tools.ffs.util.KeystoreHandler;
import cmg.tools.ffs.util.StringUtil;
import cmg.tools.ffs.util.XMLParserV3;

import com.jayway.jsonpath.JsonPath;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.util.EncodingUtil;
import org.w3c.dom.Document;

/**
 * Address, port, protocol, default cookie policy, keystore handler and signing alias are set once
 * in init and then read by every exec call, so they describe one target per plugin instance.
 */
public class HTTP extends AbstractFramework {

	// Common
	public static final String KEY_COOKIE_POLICY = "cookiepolicy";
	/**
	 * Data keys of the form "HEADER.<name>" add request headers, and output variables under this
	 * prefix capture response headers of that name.
	 */
	public static final String KEY_HTTP_HEADER = "HEADER"; // for HTTP
	public static final String KEY_METHOD = "Method";
	public static final String KEY_URI = "URI";
	public static final String KEY_DATA = "data";
	public static final String KEY_DATA_CHARSET = "dataCharset";
	public static final String AUTHORIZATION_HEADER = "Authorization";
	public static final String KEY_BASIC_AUTHENTICATION = "Basic Authentication";
	public static final String KEY_SOAP_ACTION = "SOAPAction";
	public static final String DEFAULT_DATA_CHARSET = "UTF-8";
	public static final String OUT_KEY_XML_RESPONSE = "XML_RESPONSE";
	public static final String OUT_KEY_JSON_RESPONSE = "JSON_RESPONSE";
	public static final String KEY_VERDICT = "VERDICT";
	/**
	 * Holds an XPath evaluated on the response body; only a result of exactly "false" fails the
	 * Result.
	 */
	public static final String KEY_VERDICT_XML_RESPONSE = KEY_VERDICT + ".XML-response";
	/**
	 * Holds an exact status code; when present it overrides the grade from checkHttpResponseCode
	 * in either direction.
	 */
	public static final String KEY_VERDICT_HTTP_RESPONSE_CODE = KEY_VERDICT + ".HTTP-response-code";
	public static final String KEY_CONTENT_TYPE = "Content-Type";
	public static final String DEFAULT_CONTENT_TYPE = "text/plain";
	/**
	 * A positive value that equals the received status marks the Result OK with an explanatory
	 * message before the usual first-digit grading; the default -1 disables this check.
	 */
	public static final String KEY_EXPECTED_STATUS_CODE = "ExpectedStatusCode";
	
	// Init
	public static final String KEY_HOST = "host";
	public static final String KEY_PORT = "port";
	public static final String KEY_KEYSTORE = "keystore";
	public static final String KEY_X_SIGNATURE = "X-Signature";
	public static final String KEY_X_SIGNATURE_KEY_ALIAS = KEY_X_SIGNATURE + "KeyAlias";
	public static final String KEY_PASSWORD = "password";
	public static final String KEY_TLS = "TLS";
	public static final String KEY_CLIENT_AUTHENTICATION = "clientAuthentication";
	public static final String KEY_STORETYPE = "storetype";

	public static final String POST = "post";
	public static final String PUT = "put";
	public static final String DELETE = "delete";
	
	public static final String RESPONSE_LOG_BODY = "body";
	public static final String RESPONSE_LOG_HEADERS = "headers";
	public static final String RESPONSE_LOG_STATUSLINE = "statusline";

	/**
	 * Checked against the init arguments by checkMapWithVector; host and port are required for
	 * every instance.
	 */
	private final List<String> mandatoryArguments = new Vector<String>();
	private final List<String> mandatoryArgumentsClientAuth = new Vector<String>();
	private final List<String> mandatoryArgumentsKeystore = new Vector<String>();

	private InetAddress addr;
	private int port;
	/**
	 * Built through protected factory methods, which a subclass can override; every exec call
	 * borrows connections from this manager and returns them in its finally block.
	 */
	private final MultiThreadedHttpConnectionManager myConnectionManager;
	private final HttpClient myClient;
	/**
	 * Switched to "https" only when setupTLS registers a protocol; both the client host
	 * configuration and createURI read it.
	 */
	private String mProtocol = "http";
	/**
	 * Default taken from the init arguments; a cookiepolicy key in the per-call data overrides it.
	 */
	private String mDefaultCookiePolicy = null;
	
	protected HttpClient createHttpClient(MultiThreadedHttpConnectionManager connectionManager) {
		return new HttpClient(connectionManager);
	}
	
	protected MultiThreadedHttpConnectionManager createConnectionManager() {
		return new MultiThreadedHttpConnectionManager();
	}
	
	protected GetWithBodyMethod createGetMethod(String urlString) {
		return new GetWithBodyMethod(urlString);
	}
	
	protected PostMethod createPostMethod(String urlString) {
		return new PostMethod(urlString);
	}
	
	protected PutMethod createPutMethod(String urlString) {
		return new PutMethod(urlString);
	}

	protected DeleteMethod createDeleteMethod(String urlString) {
		return new DeleteMethod(urlString);
	}

	/**
	 * Wakes one thread waiting on the result's monitor. exec calls it while already holding that
	 * monitor, and Java monitors are reentrant, so the notify call has the lock it needs.
	 */
	public void responseReceived(final Result result) {
		synchronized (result) {
			result.notify();
		}
	}

	/**
	 * Only fills the argument lists and builds the client; no host is known until init runs.
	 */
	public HTTP() {
		super("cmg.tools.ffs.plugins.http.HTTP");

		mandatoryArguments.add(KEY_HOST);
		mandatoryArguments.add(KEY_PORT);

		mandatoryArgumentsKeystore.add(KEY_STORETYPE);
		mandatoryArgumentsKeystore.add(KEY_KEYSTORE);
		mandatoryArgumentsKeystore.add(KEY_PASSWORD);
		
		mandatoryArgumentsClientAuth.add(KEY_STORETYPE);
		mandatoryArgumentsClientAuth.add(KEY_KEYSTORE);
		mandatoryArgumentsClientAuth.add(KEY_PASSWORD);
		
		myConnectionManager = createConnectionManager();
		myClient = createHttpClient(myConnectionManager);
	}

	/**
	 * Null unless the init arguments contain a keystore; setupTLS uses it for client key managers
	 * and setHttpHeaderXSignature for the signing key.
	 */
	KeystoreHandler keystoreHandler;
	/**
	 * Alias of the private key that signs the X-Signature header; null when not configured.
	 */
	String keySigningAlias;
	
	/**
	 * The keystore is loaded before setupTLS because client authentication takes its key managers
	 * from it, and setHost runs before the connection limits because the per-host limit is keyed
	 * by the client's host configuration.
	 */
	public void init(boolean logData, Map<String, Object> args) throws Exception {
		/* General Init stuff */
		checkMapWithVector(mandatoryArguments, args);
		// The name is resolved once here; every request then uses the resolved IP address string
		// rather than the host name.
		addr = InetAddress.getByName(getValueFromKey(KEY_HOST, args));
		port = Integer.parseInt(getValueFromKey(KEY_PORT, args));
		loadKeystoreHandler(args);
		if (setupTLS(args)) {
			mProtocol = "https";
		}
		myClient.getHostConfiguration().setHost(addr.getHostAddress(), port, mProtocol);
		setHttpMaxConnectionParameters(args);
		
		mDefaultCookiePolicy = getValueFromKey(KEY_COOKIE_POLICY, args, null);

		keySigningAlias = getValueFromKey(KEY_X_SIGNATURE_KEY_ALIAS, args, null);
	}

	/**
	 * A keystore argument also requires storetype and password; any load failure is rethrown as a
	 * plain Exception carrying only the original message.
	 */
	private void loadKeystoreHandler(Map<String, Object> args) throws Exception {
		if (args.containsKey(KEY_KEYSTORE)) {
			checkMapWithVector(mandatoryArgumentsClientAuth, args);
			try {
				keystoreHandler = new KeystoreHandler(
						getValueFromKey(KEY_KEYSTORE, args),
						getValueFromKey(KEY_PASSWORD, args), 
						getValueFromKey(KEY_STORETYPE, args));
			} catch (Exception e) {
				throw new Exception(String.format("Failed to load keystore: %s", e.getMessage()));
			}
		}
	}

	/**
	 * Returns true only when the TLS flag is set, after registering an https protocol whose socket
	 * factory carries the platform default trust managers and, when clientAuthentication is set,
	 * key managers from the keystore.
	 */
	private boolean setupTLS(Map<String, Object> map) throws Exception {
		boolean tls = getBooleanFromKey(KEY_TLS, map, false);
		boolean clientAuthentication = getBooleanFromKey(KEY_CLIENT_AUTHENTICATION, map, false);
		boolean tlsSetup = false;
		if (tls) {
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory fall back to the JVM's default trust store.
			trustManagerFactory.init((KeyStore) null);
			TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
			Protocol httpsProtocol;
			if (clientAuthentication) {
				checkMapWithVector(mandatoryArgumentsClientAuth, map);
				httpsProtocol = new Protocol("https",
						new HttpTLSProtocolSocketFactory(keystoreHandler.initKeyManagers(), trustManagers), port);
			} else {
				httpsProtocol = new Protocol("https", new HttpTLSProtocolSocketFactory(trustManagers), port);
			}
			// Protocol.registerProtocol writes a static registry in commons-httpclient, so the
			// https entry applies to every HttpClient in the JVM, not only this instance.
			Protocol.registerProtocol("https", httpsProtocol);
			tlsSetup = true;
		}
		return tlsSetup;
	}

	/**
	 * Each limit is optional; a missing or empty value is skipped, and a value that does not parse
	 * as an integer only logs a warning and leaves the manager's current setting.
	 */
	private void setHttpMaxConnectionParameters(Map<String, Object> map) {
		String maxConnectionsPerHost = getValueFromKey("maxConnectionsPerHost", map, null);
		if ((null != maxConnectionsPerHost) && (!"".equals(maxConnectionsPerHost))) {
			try {
				int maxConnectionsPerHostvalue = Integer.parseInt(maxConnectionsPerHost);
				// The per-host limit is stored against the host configuration set in init, so it
				// only takes effect for that host.
				myConnectionManager.getParams().setMaxConnectionsPerHost(myClient.getHostConfiguration(), maxConnectionsPerHostvalue);
			} catch (NumberFormatException e) {
				logWarning("Can not convert " + maxConnectionsPerHost + " to an integer. Using default value of 2 for maxConnectionsPerHost.");
			}
		}
		
		String maxTotalConnections = getValueFromKey("maxTotalConnections", map, null);
		if ((null != maxTotalConnections) && (!"".equals(maxTotalConnections))) {
			try {
				int maxTotalConnectionsvalue = Integer.parseInt(maxTotalConnections);
				myConnectionManager.getParams().setMaxTotalConnections(maxTotalConnectionsvalue);
			} catch (NumberFormatException e) {
				logWarning("Can not convert " + maxTotalConnections + " to an integer. Using default value of 20 for maxTotalConnections.");
			}
		}
	}

	/**
	 * A null result returns null without sending anything. The whole request runs under the
	 * result's monitor. Grading comes first, then the traffic is formatted, which reads the
	 * response body; the verdicts may overwrite the grade; the XML and JSON extraction then read
	 * the body back from the stored incoming-traffic map, so they have to follow
	 * setIncommingTrafficData.
	 */
	public Result exec(Map<String, Object> data, final Result result) {
		if (null != result) {
			synchronized (result) {
				HttpMethodBase theMethod = null;
				try {
					URI theUri = createURI(data);
					theMethod = createMethod(data, theUri);
					myClient.executeMethod(theMethod);		
					// Without an ExpectedStatusCode key the default -1 skips the exact-match
					// shortcut.
					checkHttpResponseCode(result, theMethod, getIntFromKey(KEY_EXPECTED_STATUS_CODE, data, -1));
					result.setOutgoingTrafficData(getRequestDataFormatted(theMethod));
					// This is the only place the response stream is consumed; later steps read the
					// body from the map stored here.
					result.setIncommingTrafficData(getResponseDataFormatted(theMethod));
					setHeaderOutputVariables(theMethod, result);
					// Runs after the status grading so an explicit verdict key can overwrite it.
					checkVerdicts(data, theMethod, result);
					setXmlOutputVariables(result);
					setJsonOutputVariables(result);
				} catch (URISyntaxException e) {
					result.markAsException("Error creating URI: ", e);
				} catch (HttpException e) {
					result.markAsException("Fatal protocol violation: ", e);
				} catch (IOException e) {
					result.markAsException("Fatal transport error: ", e);
				} catch (Exception e) {
					// Also catches runtime failures such as a non-numeric verdict code or a failed
					// cast while building the request entity.
					result.markAsException("Other error", e);
				} finally {
				    // theMethod is still null when URI or method creation threw; otherwise the
				    // connection goes back to the shared manager on every path.
				    if (theMethod != null) {
				        theMethod.releaseConnection();
				    }
				}
				// Signals waiters on every outcome, including exceptions, once the connection has
				// been released.
				responseReceived(result);
			}
		}
		return result;
	}

	private URI createURI(Map<String, Object> data) throws URISyntaxException {
		return new URI(createConnectionURL(mProtocol, addr.getHostAddress(), port, getValueFromKey(KEY_URI, data)));
	}
	
	/**
	 * Example: expected 404 with status 404 gives OK with a message; status 404 without that
	 * expectation gives failed with the status text; 302 gives other; 201 gives OK. A first digit
	 * outside 1 to 5 leaves the Result unchanged, since the switch has no default.
	 */
	private void checkHttpResponseCode(Result result, HttpMethodBase theMethod, int expectedStatusCode) {
		int statusCode = theMethod.getStatusCode();
		if (expectedStatusCode > 0 && expectedStatusCode == statusCode) {
			result.markAsOK(statusCode, "Status code (" + statusCode + ") matched expected (" + expectedStatusCode + ")");
			return;
		}
		// Takes the leading decimal digit, e.g. 503 becomes "503" and then 5.
		int firstDigit = Integer.parseInt( ("" + statusCode).substring(0,1) );
		switch (firstDigit) {
		case 2:
			result.markAsOK(statusCode);
			break;
		case 4:
		case 5:
			result.markAsFailed(statusCode, theMethod.getStatusText());
			break;
		case 1:
		case 3:
			result.markAsOther(statusCode + " " + theMethod.getStatusText());
			break;
		}
	}

	/**
	 * Both verdicts are optional and run XML first, then status code; when both are set, a passing
	 * code verdict marks the Result OK even after an XML verdict failed it.
	 */
	private void checkVerdicts(Map<String, Object> data, HttpMethodBase theMethod, Result result) {
		String verdictXmlResponse = getValueFromKey(KEY_VERDICT_XML_RESPONSE, data, null);
		if (verdictXmlResponse != null) {
			checkVerdictXmlResponse(verdictXmlResponse, result);
		}

		String verdictHttpResponseCode = getValueFromKey(KEY_VERDICT_HTTP_RESPONSE_CODE, data, null);
		if (verdictHttpResponseCode != null) {
			checkVerdictHttpResponseCode(Integer.parseInt(verdictHttpResponseCode), theMethod, result);
		}
	}
	
	/**
	 * Each configured header name is looked up in the response; a missing header fails the whole
	 * Result but the loop continues with the remaining names.
	 */
	private void setHeaderOutputVariables(HttpMethodBase theMethod, Result result) {
		KeyTree<OutputVariable> subTree = result.getTrafficItem().getOutputVariablesKeyTree().getSubTree(HTTP.KEY_HTTP_HEADER);
		for(Map.Entry<String, KeyTree.KeyTreeElement<OutputVariable>> e : subTree.keyTreeEntrySet()) {
			String outputHeaderName = e.getKey();
			Header header = theMethod.getResponseHeader(outputHeaderName);
			if (header != null) {
				// The output key keeps the configured spelling, which the engine reads it back by.
				result.setOutputValue(HTTP.KEY_HTTP_HEADER + "." + outputHeaderName, header.getValue().trim());
			}else {
				String errorStr = "Failed to set Output variable for HTTP Header '" + outputHeaderName + "' since header was missing";
				result.markAsFailed(errorStr);
				if (isLogWarning()) {
					logWarning(errorStr);
				}
			}
		}
	}

	/**
	 * Does nothing unless XML output variables are configured; the body is parsed once and each
	 * key is used as an XPath. An empty result counts as no match and fails the Result, while an
	 * evaluation exception is only logged and leaves the Result as it was.
	 */
	private void setXmlOutputVariables(Result result) {
		KeyTree<OutputVariable> subTree = result.getTrafficItem().getOutputVariablesKeyTree().getSubTree(HTTP.OUT_KEY_XML_RESPONSE);
		if (subTree.hasSubTree()) {
			Document doc = getDocument(result);
			for(Map.Entry<String, KeyTree.KeyTreeElement<OutputVariable>> e : subTree.keyTreeEntrySet()) {
				try {
					String xpathQuery = e.getKey();
					String xpathResult = XMLParserV3.getSingleValue(doc, xpathQuery);
					if (!xpathResult.equals("")) {
						result.setOutputValue(HTTP.OUT_KEY_XML_RESPONSE + "." + xpathQuery, xpathResult);
					}else {
						String errorStr = "No match in XML response on XPath " + xpathQuery + " for Output variable";
						result.markAsFailed(errorStr);						
						if (isLogWarning()) {
							logWarning("No match in XML response on XPath ", xpathQuery, " for Output variable");
						}
					}
				}catch (Exception ex) {
					if (isLogWarning()) {
						logWarning("Exception during XPath evaluatation of output variable", ex);
					}
				}
			}
		}
	}
	
	/**
	 * Only the literal string "false" fails the Result; any other value, including an empty one,
	 * leaves the current grade.
	 */
	private void checkVerdictXmlResponse(String verdict, Result result) {
		Document doc = getDocument(result);
		if (verdict != null) {
			try {
				String xpathResult = XMLParserV3.getSingleValue(doc, verdict);
				if (xpathResult.equals("false")) {
					String errorStr = "No match in XML response on XPath " + verdict + " for " + KEY_VERDICT_XML_RESPONSE;
					result.markAsFailed(errorStr);
					if (isLogWarning()) {
						logWarning("No match in XML response on XPath ", verdict, " for ", KEY_VERDICT_XML_RESPONSE);
					}
				}
			} catch (Exception ex) {
				if (isLogWarning()) {
					logWarning("Exception during XPath evaluatation on XML response: ", ex);
				}
			}
		}
	}
	
	
	/**
	 * An exact match marks OK and anything else marks failed, replacing whatever grade was set
	 * before.
	 */
	private void checkVerdictHttpResponseCode(int verdict, HttpMethodBase theMethod, Result result) {
		int statusCode = theMethod.getStatusCode();
		if (verdict == statusCode) {
			result.markAsOK(statusCode);
		}else {
			result.markAsFailed(statusCode, theMethod.getStatusText());
		}
				
	}
	
	/**
	 * Returns null when the incoming traffic is not a map or the body fails to parse; the caller
	 * receives that null as its document.
	 */
	private Document getDocument(Result result) {
		try {
			Object incommingTrafficData = result.getIncommingTrafficData();
			if ((incommingTrafficData instanceof Map<?, ?>) == false) {
			   return null;
		 	}
			String xmlResponse = (String) ((Map <String, Object>)result.getIncommingTrafficData()).get(HTTP.RESPONSE_LOG_BODY);
			return XMLParserV3.documentFromString(xmlResponse, false);			
		}
		catch(Exception e) {
			if (isLogWarning()) {
				logWarning("Exception during parsing of XML body: ", e);
			}
			return null;
		}
	}
	
	private String getRequestDataFormatted(HttpMethodBase theMethod) {
		// Builds e.g. "POST /svc?a=1 HTTP/1.1\r\n", then each header in external form, then "\n"
		// and any string entity.
		StringBuilder theRequestData = new StringBuilder(theMethod.getName());
		theRequestData.append(" ");
		theRequestData.append(theMethod.getPath());
		if (theMethod.getQueryString() != null) {
			theRequestData.append("?").append(theMethod.getQueryString());
		}
		theRequestData.append(" ");
		theRequestData.append(theMethod.getEffectiveVersion ());
		theRequestData.append("\r\n");
		for (Header aHeader : theMethod.getRequestHeaders()) {
			theRequestData.append(aHeader.toExternalForm());
		}
		// Any exception here is swallowed, e.g. a failed cast when the entity is a
		// ByteArrayRequestEntity from an external encoder, or a null entity, so the log then holds
		// only the request line and headers.
		if (theMethod instanceof EntityEnclosingMethod) {
			try {
				String theRequestEntity = ((StringRequestEntity) ((EntityEnclosingMethod) theMethod).getRequestEntity()).getContent();
				if (theRequestEntity != null) {
					theRequestData.append("\n").append(theRequestEntity);
				}
			} catch (Exception e) {
			}
		}
		return theRequestData.toString();
	}

	/**
	 * Produces a map with statusline, headers and body entries; the body always ends with a
	 * newline on success and holds the exception text instead when reading fails, so the body
	 * entry is never null.
	 */
	private Map<String, Object> getResponseDataFormatted(HttpMethodBase theMethod) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(RESPONSE_LOG_STATUSLINE, theMethod.getStatusLine());
		
		StringBuilder theResponseData = new StringBuilder();	
		Header[] responseHeaders = theMethod.getResponseHeaders();
		for (Header aHeader : responseHeaders) {
			theResponseData.append(aHeader.toExternalForm());
		}
		map.put(RESPONSE_LOG_HEADERS, theResponseData.toString());
		
		theResponseData = new StringBuilder();
		
		try {
			writeResponseToStringBuilder(theMethod, theResponseData);
			theResponseData.append("\n");
		} catch (IOException e) {
			logWarning("Got exception while gettig HTTP body.", e);
			theResponseData.append("(Exception: ").append(StringUtil.anyToString(e)).append(")");
		}
		
		map.put(RESPONSE_LOG_BODY, theResponseData.toString());
		return map;
	}
	
	private void writeResponseToStringBuilder(HttpMethodBase theMethod, StringBuilder theResponseData) throws IOException {
		InputStream bodyAsStream = theMethod.getResponseBodyAsStream();
		// A response that can have no body, e.g. 204 or 304, gives no stream.
		if (bodyAsStream == null) {
			return;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buff = new byte[1024];
		int read = -1;
		// Reads 1024-byte chunks until the stream reports end, then decodes the whole body with the
		// response charset, so a character split across two chunks stays whole.
		while ((read = bodyAsStream.read(buff)) > 0) {
			bytes.write(buff, 0, read);
		}
		// Decoding uses the charset the method reports for the response, which commons-httpclient
		// derives from the Content-Type header.
		theResponseData.append(EncodingUtil.getString(bytes.toByteArray(), theMethod.getResponseCharSet()));
	}

	/**
	 * Fixed headers use setRequestHeader, which replaces, while the generic HEADER.* headers are
	 * appended afterwards, so a HEADER.Content-Type adds a second header next to the one set here.
	 * The request entity is attached last.
	 */
	private HttpMethodBase createMethod(Map<String, Object> data, URI anUri) {
		HttpMethodBase theMethod = createHttpMethod(data, anUri);
		setHttpHeaderSoapAction(data, anUri, theMethod);
		setHttpHeaderAuthorization(data, theMethod);
		setHttpHeaderContentType(data, theMethod);
		setHttpHeaderXSignature(data, theMethod);
		setGenericHttpHeaders(data, theMethod);
		setHttpParamRetryHandler(theMethod);
		setHttpParamCookiePolicy(data, theMethod);
		setHttpRequestEntity(data, theMethod);
		return theMethod;
	}

	/**
	 * The same Content-Type value is also passed to the request entity in setHttpRequestEntity.
	 */
	private void setHttpHeaderContentType(Map<String, Object> data, HttpMethodBase theMethod) {
		if (data.containsKey(KEY_CONTENT_TYPE)) {
			theMethod.setRequestHeader(KEY_CONTENT_TYPE, getValueFromKey(KEY_CONTENT_TYPE, data));
		}
	}

	/**
	 * The X-Signature value is signed with the key stored under keySigningAlias; any failure is
	 * logged at SEVERE level and the request is sent without the header.
	 */
	private void setHttpHeaderXSignature(Map<String, Object> data, HttpMethodBase theMethod) {
		if (data.containsKey(KEY_X_SIGNATURE)) {
			try {
				String dataToBeSigned = getValueFromKey(KEY_X_SIGNATURE, data);
				PrivateKey key = keystoreHandler.getPrivateKey(keySigningAlias);
				String signedData = XSignatureUtil.generateSignature(key, dataToBeSigned);
				theMethod.setRequestHeader(KEY_X_SIGNATURE, signedData);
			} catch (Exception e) {
				log(Level.SEVERE, String.format("Failed to sign requestdata: %s", e.getMessage()));
			}
		}
	}

	/**
	 * A body is attached only when a data key is present, with charset UTF-8 and content type
	 * text/plain unless the data overrides them. With external_encoder the GenericEncoder result,
	 * built from the whole data map, is sent as raw bytes instead. An unknown charset becomes a
	 * RuntimeException, which exec records as "Other error".
	 */
	private void setHttpRequestEntity(Map<String, Object> data, HttpMethodBase theMethod) {
		String dataContent = getValueFromKey(KEY_DATA, data, null);
		String dataCharset;
		String theContentType = DEFAULT_CONTENT_TYPE;
		if (dataContent != null) {
			dataCharset = getValueFromKey(KEY_DATA_CHARSET, data, DEFAULT_DATA_CHARSET);
			log(Level.FINEST, "Using data charset: ", dataCharset);
			if (data.containsKey(KEY_CONTENT_TYPE)) {
				theContentType = getValueFromKey(KEY_CONTENT_TYPE, data);
			}
			try {
				if (data.containsKey(EXTERNAL_ENCODER)) {
					String encoderClass = getValueFromKey(EXTERNAL_ENCODER, data);
					byte[] encoded = GenericEncoder.encode(encoderClass, data);
					((EntityEnclosingMethod) theMethod).setRequestEntity(new ByteArrayRequestEntity(encoded, theContentType));
				} else {
					((EntityEnclosingMethod) theMethod).setRequestEntity(new StringRequestEntity(dataContent, theContentType, dataCharset));
				}
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException("Unable to encode request data", e);
			}
		}
	}

	private static final String EXTERNAL_ENCODER = "external_encoder";

	/**
	 * Example: key "HEADER.Accept" with value "application/json" adds "Accept: application/json".
	 * The prefix test does not require a dot; with no dot indexOf gives -1 and the whole key
	 * becomes the header name. Values are cast to String.
	 */
	private void setGenericHttpHeaders(Map<String, Object> data, HttpMethodBase theMethod) {
		for (Map.Entry<String, Object> entry : data.entrySet()) {
			String key = entry.getKey();
			if (key.startsWith(KEY_HTTP_HEADER)) {
				theMethod.addRequestHeader(key.substring(key.indexOf(".")+1, key.length()), (String)entry.getValue());
			}
		}
	}

	/**
	 * The per-call value wins over the init default; when both are null the client's own policy
	 * stays in force.
	 */
	private void setHttpParamCookiePolicy(Map<String, Object> data, HttpMethodBase theMethod) {
		String cookiePolicy = getValueFromKey(KEY_COOKIE_POLICY, data, mDefaultCookiePolicy);
		if (cookiePolicy != null) {
			theMethod.getParams().setCookiePolicy(cookiePolicy);
			log(Level.FINEST, "Setting cookie policy to: ", cookiePolicy);
		}
	}

	/**
	 * Zero retries, and false disables resending requests that were already sent, so each exec
	 * call makes exactly one attempt.
	 */
	private void setHttpParamRetryHandler(HttpMethodBase theMethod) {
		theMethod.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(0, false));
	}

	/**
	 * The value's bytes in the platform default charset are Base64-encoded, e.g. "u:p" becomes
	 * "Basic dTpw".
	 */
	private void setHttpHeaderAuthorization(Map<String, Object> data, HttpMethodBase theMethod) {
		if (data.containsKey(KEY_BASIC_AUTHENTICATION)) {
			String basicAuthentication = getValueFromKey(KEY_BASIC_AUTHENTICATION, data);
			theMethod.addRequestHeader(AUTHORIZATION_HEADER, "Basic " + base64Encode(basicAuthentication.getBytes()));
		}
	}

	/**
	 * Example: path "/ws/OrderService" and action "create" give the quoted header
	 * "OrderService#create"; an empty action gives an empty quoted string.
	 */
	private void setHttpHeaderSoapAction(Map<String, Object> data, URI anUri, HttpMethodBase theMethod) {
		if (data.containsKey(KEY_SOAP_ACTION)) {
			String theSOAPAction = getValueFromKey(KEY_SOAP_ACTION, data);
			StringBuilder theHeaderValue = new StringBuilder("\"");
			if (!"".equals(theSOAPAction)) {
				theHeaderValue.append(getSoapService(anUri.getPath()));
				theHeaderValue.append("#");
				theHeaderValue.append(theSOAPAction);
			}
			theHeaderValue.append("\"");
			theMethod.addRequestHeader(KEY_SOAP_ACTION, theHeaderValue.toString());
		}
	}

	private HttpMethodBase createHttpMethod(Map<String, Object> data, URI anUri) {
		HttpMethodBase theMethod;
		// The name is compared without case. Any other value becomes GET. The URI path and any
		// query part of the URI value go to the method.
		String thePath = anUri.getRawQuery() == null ? anUri.getPath() : anUri.getPath() + "?" + anUri.getRawQuery();
		// The method key is read up to three times with the same result.
		if (POST.equalsIgnoreCase(getValueFromKey(KEY_METHOD, data))) {
			theMethod = createPostMethod(thePath);
		} else if (PUT.equalsIgnoreCase(getValueFromKey(KEY_METHOD, data))) {
			theMethod = createPutMethod(thePath);
		} else if (DELETE.equalsIgnoreCase(getValueFromKey(KEY_METHOD, data))) {
			theMethod = createDeleteMethod(thePath);
		} else { // GET
			theMethod = createGetMethod(thePath);
		}
		return theMethod;
	}

	/**
	 * Returns the text after the last slash, e.g. "/a/b" gives "b"; a path without a slash is
	 * returned whole, and a trailing slash gives "".
	 */
	private String getSoapService(String aString) {
		int x = aString.lastIndexOf("/");
		if ((-1) != x) {
			return aString.substring(x + 1);
		}
		return aString;
	}

	/**
	 * After shutdown the shared client has no usable connection manager, so exec should not be
	 * called again.
	 */
	public void terminate() {
		myConnectionManager.shutdown();
	}
	
	/**
	 * Returns the live list, so a caller's changes affect later init checks.
	 */
	public List<String> getMandatoryArguments() {
		return mandatoryArguments;
	}
	
	private String createConnectionURL(String protocol, String destinationHost,
			int aPort, String aServiceLocation) {
		StringBuilder theReturnString = new StringBuilder(protocol);
		theReturnString.append("://").append(destinationHost);
		theReturnString.append(":").append(aPort);
		// A null service location yields just scheme, host and port.
		if (aServiceLocation != null) {
			theReturnString.append(aServiceLocation);
		}
		return theReturnString.toString();
	}
	
	/**
	 * Keys such as "JSON_RESPONSE.$.id" yield the JsonPath "$.id", the text after the first dot.
	 * Queries run only when the trimmed body starts with "{" and ends with "}". A null or empty
	 * match fails the Result, an exception is only logged. The method is synchronized on the
	 * plugin, so concurrent exec calls extract JSON one at a time.
	 */
	private synchronized void setJsonOutputVariables(Result result) {
		if (result.getTrafficItem().getOutputVariables() == null) return;
		Map<String, OutputVariable> outputValues = result.getTrafficItem().getOutputVariables();

		List<String> jsonQueryList = new LinkedList<String>();
		
		for (String key : outputValues.keySet()) {
			if (key.startsWith(OUT_KEY_JSON_RESPONSE)) {
				int firstDotPosition = key.indexOf(".");
				if (firstDotPosition > 0) {
					jsonQueryList.add(key.substring(firstDotPosition + 1));
				}
			}
		}
		String responseData = (String) ((Map<String, Object>) result.getIncommingTrafficData()).get(RESPONSE_LOG_BODY);
		// The body entry is always a string set by getResponseDataFormatted, so trimming it here
		// does not meet a null.
		if (jsonQueryList.size() > 0 && resultHasJson(responseData.trim())) {
			String jsonResponse = getJsonFromBody(responseData);
			for (String query : jsonQueryList) {
				try {
					// A match that is not a string, e.g. a number, gives its text.
					Object match = JsonPath.read(jsonResponse, query);
					String jsonpathResult = (match == null) ? null : match.toString();
					if (jsonpathResult == null || jsonpathResult.equals("")) {
						String errorStr = "No match in JSON response on JsonPath " + query + " for Output variable";
						result.markAsFailed(errorStr);
						if (isLogWarning()) {
							logWarning("No match in JSON response on JsonPath ", query, " for Output variable");
						}
					}else {
						result.setOutputValue(OUT_KEY_JSON_RESPONSE + "." + query, jsonpathResult);
					}
				}catch (Exception ex) {
					if (isLogWarning()) {
						logWarning(String.format("Exception during JsonPath evaluatation of output variable query = %s", query), ex);
					}
				}
			}
		}				
	}

	private static String getJsonFromBody(String responseData) {
		return responseData.trim();
	}

	/**
	 * A body that is a JSON array or has surrounding text other than whitespace fails this test,
	 * and no query is run.
	 */
	private static boolean resultHasJson(String responseData) {
		return responseData.startsWith("{") && responseData.endsWith("}");
	}

	/**
	 * The single-argument encodeBase64 produces one unchunked line; the output is ASCII, so the
	 * default-charset String conversion keeps it intact.
	 */
	private String base64Encode(byte[] data) {
		byte[] encoded = Base64.encodeBase64(data);
		return new String(encoded);
	}
}
