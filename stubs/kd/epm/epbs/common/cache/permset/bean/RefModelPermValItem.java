// Stand-in for the EPM base module's RefModelPermValItem: one grant on a data model: the fields it concerns and the records it lets through (a filter).
package kd.epm.epbs.common.cache.permset.bean;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class RefModelPermValItem {

    private final Map<Long, String> fields = new LinkedHashMap<>();
    private QFilter qf;

    /** The fields of the grant, by position. */
    public Map<Long, String> getFields() {
        return fields;
    }

    public QFilter getQf() {
        return qf;
    }

    public void setQf(QFilter qf) {
        this.qf = qf;
    }
}
