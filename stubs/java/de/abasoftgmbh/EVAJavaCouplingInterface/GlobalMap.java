/*
 * Stand-in for the tree of the host's coupling library that EVAConnector.getGlobals returns: the
 * subscripts below a node mapped to their trees, and the Global at the node (null where the node
 * holds no value).
 */
package de.abasoftgmbh.EVAJavaCouplingInterface;

import java.util.LinkedHashMap;
import java.util.Map;

public class GlobalMap {

    private final Map<String, GlobalMap> globalMap = new LinkedHashMap<>();
    private Global value;

    public Map<String, GlobalMap> getGlobalMap() {
        return globalMap;
    }

    /** The tree below the subscript; an absent subscript gives an empty node. */
    public GlobalMap get(String subscript) {
        return globalMap.getOrDefault(subscript, new GlobalMap());
    }

    public Global getValue() {
        return value;
    }

    void setValue(String text) {
        value = new Global(text, this);
    }
}
