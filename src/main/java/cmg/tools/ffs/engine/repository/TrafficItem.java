package cmg.tools.ffs.engine.repository;

import cmg.tools.ffs.util.KeyTree;

import java.util.Map;

/**
 * One request of a test, with the output variables defined on it keyed by name.
 */
public class TrafficItem {

	private final Map<String, OutputVariable> outputVariables;

	public TrafficItem(Map<String, OutputVariable> outputVariables) {
		this.outputVariables = outputVariables;
	}

	/**
	 * Null when no output variable is defined.
	 */
	public Map<String, OutputVariable> getOutputVariables() {
		return (outputVariables == null || outputVariables.isEmpty()) ? null : outputVariables;
	}

	public KeyTree<OutputVariable> getOutputVariablesKeyTree() {
		return new KeyTree<OutputVariable>(outputVariables);
	}
}
