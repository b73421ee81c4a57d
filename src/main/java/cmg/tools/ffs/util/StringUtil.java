package cmg.tools.ffs.util;

public class StringUtil {

	/**
	 * Readable text for any value; a Throwable gives its class and message.
	 */
	public static String anyToString(Object value) {
		if (value instanceof Throwable) {
			return value.getClass().getName() + ": " + ((Throwable) value).getMessage();
		}
		return String.valueOf(value);
	}
}
