// Stand-in for the EPM base module's RefModelPermBean: the outcome of the permissions on a data model for the user: the field result of the model's handler and the record filter.
package kd.epm.epbs.common.cache.permset.bean;

import kd.bos.orm.query.QFilter;

public class RefModelPermBean<R> {

    private R hiddenFields;
    private QFilter qFilter;

    public R getHiddenFields() {
        return hiddenFields;
    }

    public void setHiddenFields(R hiddenFields) {
        this.hiddenFields = hiddenFields;
    }

    /** The filter the user's records must meet; null when unrestricted. */
    public QFilter getQFilter() {
        return qFilter;
    }

    public void setQFilter(QFilter qFilter) {
        this.qFilter = qFilter;
    }
}
