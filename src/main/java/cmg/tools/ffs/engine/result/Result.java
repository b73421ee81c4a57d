/*
 * Holds what one request execution produced: a verdict with an optional status code and message,
 * the outgoing and incoming traffic as opaque objects, and output values by name. Each mark method
 * overwrites verdict and message. Only the marks that take a status code also set it, so a later
 * mark without one keeps the earlier code.
 */
package cmg.tools.ffs.engine.result;

import cmg.tools.ffs.engine.repository.TrafficItem;
import cmg.tools.ffs.util.StringUtil;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The result of one request: its verdict, traffic and output values. A later mark replaces an
 * earlier one.
 */
public class Result {

	/**
	 * The verdict stays null until a mark method runs.
	 */
	public enum Verdict { OK, FAILED, OTHER, EXCEPTION }

	private final TrafficItem trafficItem;
	private Verdict verdict;
	/**
	 * -1 means that no mark with a status code has run yet.
	 */
	private int statusCode = -1;
	private String message;
	private Object outgoingTrafficData;
	private Object incommingTrafficData;
	/**
	 * Values keep the order in which they were first set; setting a name again replaces its value
	 * but keeps its position.
	 */
	private final Map<String, String> outputValues = new LinkedHashMap<String, String>();

	public Result(TrafficItem trafficItem) {
		this.trafficItem = trafficItem;
	}

	public TrafficItem getTrafficItem() {
		return trafficItem;
	}

	public void markAsOK(int statusCode) {
		markAsOK(statusCode, null);
	}

	public void markAsOK(int statusCode, String message) {
		this.statusCode = statusCode;
		mark(Verdict.OK, message);
	}

	public void markAsFailed(int statusCode, String message) {
		this.statusCode = statusCode;
		mark(Verdict.FAILED, message);
	}

	public void markAsFailed(String message) {
		mark(Verdict.FAILED, message);
	}

	public void markAsOther(String message) {
		mark(Verdict.OTHER, message);
	}

	public void markAsException(String message, Exception e) {
		// The message must not be null since it is trimmed; the result is the trimmed message, a
		// space, then the exception's class name, a colon and its message.
		mark(Verdict.EXCEPTION, message.trim() + " " + StringUtil.anyToString(e));
	}

	private void mark(Verdict verdict, String message) {
		this.verdict = verdict;
		this.message = message;
	}

	public Verdict getVerdict() {
		return verdict;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getMessage() {
		return message;
	}

	public Object getOutgoingTrafficData() {
		return outgoingTrafficData;
	}

	public void setOutgoingTrafficData(Object outgoingTrafficData) {
		this.outgoingTrafficData = outgoingTrafficData;
	}

	public Object getIncommingTrafficData() {
		return incommingTrafficData;
	}

	public void setIncommingTrafficData(Object incommingTrafficData) {
		this.incommingTrafficData = incommingTrafficData;
	}

	/**
	 * Returns the live map, so a caller's changes show in this Result.
	 */
	public Map<String, String> getOutputValues() {
		return outputValues;
	}

	public void setOutputValue(String name, String value) {
		outputValues.put(name, value);
	}
}
