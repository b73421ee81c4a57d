package cmg.tools.ffs.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Entries keyed by dotted names, e.g. "HEADER.Server", that can be narrowed to those under a name.
 */
public class KeyTree<T> {

	private final Map<String, KeyTreeElement<T>> elements = new LinkedHashMap<String, KeyTreeElement<T>>();

	public KeyTree(Map<String, T> map) {
		if (map != null) {
			for (Map.Entry<String, T> entry : map.entrySet()) {
				elements.put(entry.getKey(), new KeyTreeElement<T>(entry.getValue()));
			}
		}
	}

	/**
	 * The entries whose key starts with the name and a dot, keyed by the rest after that first dot.
	 */
	public KeyTree<T> getSubTree(String name) {
		KeyTree<T> subTree = new KeyTree<T>(null);
		String prefix = name + ".";
		for (Map.Entry<String, KeyTreeElement<T>> entry : elements.entrySet()) {
			if (entry.getKey().startsWith(prefix)) {
				subTree.elements.put(entry.getKey().substring(prefix.length()), entry.getValue());
			}
		}
		return subTree;
	}

	public Set<Map.Entry<String, KeyTreeElement<T>>> keyTreeEntrySet() {
		return elements.entrySet();
	}

	public boolean hasSubTree() {
		return !elements.isEmpty();
	}

	public static class KeyTreeElement<T> {
		private final T value;

		KeyTreeElement(T value) {
			this.value = value;
		}
	}
}
