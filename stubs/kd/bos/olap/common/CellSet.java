// Stand-in for the Cosmic platform's OLAP CellSet: measure values by dimension member combination, kept in memory.
package kd.bos.olap.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CellSet {

    private final String[] dimensions;
    private final String[] measures;
    private final Map<List<String>, Object[]> cells = new LinkedHashMap<>();

    public CellSet(String[] dimensions, String[] measures) {
        this.dimensions = dimensions.clone();
        this.measures = measures.clone();
    }

    public String[] getDimensions() {
        return dimensions.clone();
    }

    public String[] getMeasures() {
        return measures.clone();
    }

    /** Sets one measure of the cell at the given members (one per dimension, in dimension order). */
    public void set(String[] members, String measure, Object value) {
        int m = Arrays.asList(measures).indexOf(measure);
        if (m < 0) {
            throw new IllegalArgumentException("Unknown measure: " + measure);
        }
        cells.computeIfAbsent(new ArrayList<>(Arrays.asList(members)), k -> new Object[measures.length])[m] = value;
    }

    public Object get(String[] members, String measure) {
        Object[] values = cells.get(Arrays.asList(members));
        int m = Arrays.asList(measures).indexOf(measure);
        return values == null || m < 0 ? null : values[m];
    }

    /** Number of cells. */
    public int getCount() {
        return cells.size();
    }

    /** The member combinations of all cells, in the order they were first set. */
    public List<String[]> getMembers() {
        List<String[]> out = new ArrayList<>();
        for (List<String> k : cells.keySet()) {
            out.add(k.toArray(new String[0]));
        }
        return out;
    }
}
