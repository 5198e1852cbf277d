/*
 * Stand-in for a node of the host's coupling library's global tree: the value stored at a node
 * and the tree below it.
 */
package de.abasoftgmbh.EVAJavaCouplingInterface;

public class Global {

    private final String value;
    private final GlobalMap globalMap;

    Global(String value, GlobalMap globalMap) {
        this.value = value;
        this.globalMap = globalMap;
    }

    /** The stored text, or null where the node holds no value. */
    public String getValue() {
        return value;
    }

    /** The tree below this node. */
    public GlobalMap getGlobalMap() {
        return globalMap;
    }
}
