/*
 * Encodes a map into bytes by reflectively calling a public encode(Map) method on a class named at
 * runtime, rethrowing any failure unchecked.
 */
package cmg.tools.ffs.plugins.http;

import java.lang.reflect.Method;
import java.util.Map;

public class GenericEncoder {

	public static byte[] encode(String encoderClass, Map<String, Object> dataMap) {
		byte[] encodedData = null;
		Class<?> klas;
		try {
			klas = Class.forName(encoderClass);
			Method method = klas.getMethod("encode", new Class<?>[] { Map.class });
			// The null target works only when encode is static, and the result must be a byte
			// array, or the cast fails.
			encodedData = (byte[]) method.invoke(null, new Object[] { dataMap });
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return encodedData;
	}

}
