/*
 * Gives framework plugins shared helpers to read settings from a string-keyed map and to log
 * through a java.util.logging Logger named by the subclass. Each getter turns the map value into
 * text with toString and parses it, returning the default only when the key is absent or maps to
 * null. log joins its parts into one message and takes a trailing Throwable apart as the thrown
 * value.
 */
package cmg.tools.ffs;

import cmg.tools.ffs.util.StringUtil;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base of the framework plugins: reads their settings and request data and logs for them.
 */
public abstract class AbstractFramework {

	private final Logger logger;

	public AbstractFramework(String name) {
		logger = Logger.getLogger(name);
	}

	/**
	 * Throws naming the first mandatory key that the map lacks.
	 */
	protected void checkMapWithVector(List<String> mandatory, Map<String, Object> map) throws Exception {
		// Keys are checked in list order, so when several are missing the message names the
		// earliest one; an empty list never throws.
		for (String key : mandatory) {
			if (!map.containsKey(key)) {
				throw new Exception("Mandatory argument '" + key + "' is missing");
			}
		}
	}

	protected String getValueFromKey(String key, Map<String, Object> map) {
		return getValueFromKey(key, map, null);
	}

	protected String getValueFromKey(String key, Map<String, Object> map, String defaultValue) {
		Object value = map.get(key);
		return (value == null) ? defaultValue : value.toString();
	}

	protected boolean getBooleanFromKey(String key, Map<String, Object> map, boolean defaultValue) {
		String value = getValueFromKey(key, map);
		// Any text other than "true" in any case gives false, not the default; e.g. " yes " trims
		// to "yes" and parses as false.
		return (value == null) ? defaultValue : Boolean.parseBoolean(value.trim());
	}

	protected int getIntFromKey(String key, Map<String, Object> map, int defaultValue) {
		String value = getValueFromKey(key, map);
		// A value that is not a whole number, such as "many", throws NumberFormatException instead
		// of falling back to the default.
		return (value == null) ? defaultValue : Integer.parseInt(value.trim());
	}

	/**
	 * Logs the parts joined as text. A trailing Throwable is logged as the throwable.
	 */
	protected void log(Level level, Object... parts) {
		// Returning early skips building the message when the level is filtered out.
		if (!logger.isLoggable(level)) {
			return;
		}
		int count = parts.length;
		Throwable thrown = null;
		// Only the last part is checked; e.g. log(WARNING, "x=", 5, ex) logs "x=5" with ex
		// attached, while a Throwable anywhere else is appended as its class name and message.
		if (count > 0 && parts[count - 1] instanceof Throwable) {
			thrown = (Throwable) parts[--count];
		}
		StringBuilder message = new StringBuilder();
		for (int i = 0; i < count; i++) {
			// A null part appends the text "null".
			message.append(StringUtil.anyToString(parts[i]));
		}
		logger.log(level, message.toString(), thrown);
	}

	protected void logWarning(Object... parts) {
		log(Level.WARNING, parts);
	}

	protected boolean isLogWarning() {
		return logger.isLoggable(Level.WARNING);
	}
}
