// Stand-in for the Cosmic platform's OLAP SaveCommandInfo: which dimensions and measures a CellSet save writes.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

public class SaveCommandInfo {

    private String[] measures = new String[0];
    private List<String> dimensions = new ArrayList<>();

    public String[] getMeasures() {
        return measures;
    }

    public void setMeasures(String[] measures) {
        this.measures = measures;
    }

    public List<String> getDimensions() {
        return dimensions;
    }

    public void setDimensions(List<String> dimensions) {
        this.dimensions = dimensions;
    }
}
