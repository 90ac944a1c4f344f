/*
 * Growable list of value items kept in insertion order. getValueList exposes the live list, so
 * callers may add to it or remove from it directly.
 */
package kd.epm.epdm.business.di.ctx;

import java.util.ArrayList;
import java.util.List;

public class ValueList {
    private List<IValueItem> values = new ArrayList<>(1);

    public void addValue(IValueItem value) {
        values.add(value);
    }

    public List<IValueItem> getValueList() {
        return values;
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }
}
