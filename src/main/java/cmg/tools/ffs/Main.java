/*
 * Runs one HTTP request from the command line. The first properties file configures the HTTP
 * plugin through init, and the second supplies the request data to exec. Each further argument
 * becomes an output variable whose value is printed at the end. Both files are read into plain
 * string maps. A Result tied to a TrafficItem carrying those variables collects the verdict,
 * status, message and traffic, and terminate is called after exec, before anything is printed.
 */
package cmg.tools.ffs;

import cmg.tools.ffs.engine.repository.OutputVariable;
import cmg.tools.ffs.engine.repository.TrafficItem;
import cmg.tools.ffs.engine.result.Result;
import cmg.tools.ffs.plugins.http.HTTP;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Does the engine's part for one request: init from one properties file, exec with another, and
 * prints the Result. Further arguments name the output variables, e.g. HEADER.Server.
 */
public class Main {

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.err.println("usage: Main init.properties request.properties [output variable ...]");
			// Exit code 2 marks wrong usage and 1 a failed init.
			System.exit(2);
		}
		HTTP http = new HTTP();
		try {
			http.init(false, load(args[0]));
		} catch (Exception e) {
			System.out.println("init failed: " + e.getMessage());
			System.exit(1);
		}
		// Insertion order keeps the variables in command-line order.
		Map<String, OutputVariable> outputVariables = new LinkedHashMap<String, OutputVariable>();
		for (int i = 2; i < args.length; i++) {
			outputVariables.put(args[i], new OutputVariable());
		}
		// The Result that exec returns is the one printed below.
		Result result = http.exec(load(args[1]), new Result(new TrafficItem(outputVariables)));
		http.terminate();
		System.out.println("verdict: " + result.getVerdict());
		System.out.println("status code: " + result.getStatusCode());
		System.out.println("message: " + result.getMessage());
		System.out.println("--- outgoing\n" + result.getOutgoingTrafficData());
		// Incoming traffic is printed only when it is a Map, reading the status line, headers and
		// body under the plugin's log keys; headers and body use print, so any line breaks come
		// from the stored text itself.
		if (result.getIncommingTrafficData() instanceof Map<?, ?>) {
			Map<?, ?> incomming = (Map<?, ?>) result.getIncommingTrafficData();
			System.out.println("--- incoming\n" + incomming.get(HTTP.RESPONSE_LOG_STATUSLINE));
			System.out.print(incomming.get(HTTP.RESPONSE_LOG_HEADERS));
			System.out.print(incomming.get(HTTP.RESPONSE_LOG_BODY));
		}
		System.out.println("--- output values");
		for (Map.Entry<String, String> entry : result.getOutputValues().entrySet()) {
			System.out.println(entry.getKey() + " = " + entry.getValue());
		}
	}

	private static Map<String, Object> load(String file) throws IOException {
		Properties properties = new Properties();
		try (Reader reader = Files.newBufferedReader(Paths.get(file))) {
			properties.load(reader);
		}
		Map<String, Object> map = new HashMap<String, Object>();
		// Every entry that load reads has a string key and value, so each one is copied and every
		// map value is a String.
		for (String name : properties.stringPropertyNames()) {
			map.put(name, properties.getProperty(name));
		}
		return map;
	}
}
