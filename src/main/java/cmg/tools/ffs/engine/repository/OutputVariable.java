package cmg.tools.ffs.engine.repository;

/**
 * One output variable defined on a traffic item; its name is its key there.
 */
public class OutputVariable {
}
