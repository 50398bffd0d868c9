package unnamed;

/**
 * A script variable name; index is the cell it names in its ScriptLoader's cells.
 */
public class Symbol {
	public String name;
	public int index;

	public Symbol(ScriptLoader loader) {
	}
}
