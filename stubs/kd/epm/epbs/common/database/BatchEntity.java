// Stand-in for the EPBS base module's BatchEntity: one action of a batch write on a model table (C = insert rows, U = set values where, D = delete where).
package kd.epm.epbs.common.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BatchEntity {

    private String act;
    private Map<String, Object> sets = new LinkedHashMap<>();
    private EpdmWhere where;
    private List<Map<String, Object>> rows = new ArrayList<>();

    public BatchEntity() {
    }

    public BatchEntity(String act, Map<String, Object> sets, EpdmWhere where) {
        this.act = act;
        if (sets != null) {
            this.sets = sets;
        }
        this.where = where;
    }

    public String getAct() {
        return act;
    }

    public void setAct(String act) {
        this.act = act;
    }

    public Map<String, Object> getSets() {
        return sets;
    }

    public void setSets(Map<String, Object> sets) {
        this.sets = sets;
    }

    public EpdmWhere getWhere() {
        return where;
    }

    public void setWhere(EpdmWhere where) {
        this.where = where;
    }

    public List<Map<String, Object>> getRows() {
        return rows;
    }

    public void setRows(List<Map<String, Object>> rows) {
        this.rows = rows;
    }
}
