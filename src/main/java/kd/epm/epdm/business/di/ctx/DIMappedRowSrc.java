/*
 * One source condition of a mapping row: the field key, the comparison scope, and the member
 * values, held both as the ordered list and as a set.
 */
package kd.epm.epdm.business.di.ctx;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.epm.epdm.business.di.enums.MapScopeEnum;

/**
 * 映射行的一个源条件：源字段、比较方式与成员值
 */
public class DIMappedRowSrc implements Serializable {

    private static final long serialVersionUID = 1L;

    // 源字段（小写），度量映射为 $metric$
    private final String key;
    private final MapScopeEnum scope;
    private final List<String> value;
    private final Set<String> inValue;

    public DIMappedRowSrc(String key, MapScopeEnum scope, List<String> value) {
        this.key = key;
        // A null scope falls back to EQUALS, so getScope and toString never meet null.
        this.scope = scope == null ? MapScopeEnum.EQUALS : scope;
        this.value = value;
        // The set is built once from the list given here, so duplicate values collapse and
        // membership checks avoid scanning the list; the list itself is kept as passed, so later
        // changes to it do not reach the set.
        this.inValue = new HashSet<>(value);
    }

    public String getKey() {
        return key;
    }

    public MapScopeEnum getScope() {
        return scope;
    }

    public List<String> getValue() {
        return value;
    }

    /**
     * 成员值集合，用于包含/不包含比较
     */
    public Set<String> getInValue() {
        return inValue;
    }

    @Override
    public String toString() {
        return key + " " + scope.getNumber() + " " + value;
    }
}
