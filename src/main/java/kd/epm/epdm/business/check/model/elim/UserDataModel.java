/*
 * A MainModel whose field list is built from Field objects registered by their getField name and
 * kept in insertion order.
 */
package kd.epm.epdm.business.check.model.elim;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.epm.epdm.business.check.model.ddl.Field;
import kd.epm.epdm.business.check.model.ddl.MainModel;

public class UserDataModel extends MainModel {
    /**
     * 字段信息，对应真实表字段和长度
     */
    private final Map<String, Field> fieldMap = new LinkedHashMap<>(16);

    public UserDataModel() {
    }

    public void addField(Field field) {
        // A field with a name already present replaces the earlier one and keeps the earlier
        // position.
        fieldMap.put(field.getField(), field);
    }

    public Map<String, Field> getFieldMap() {
        return fieldMap;
    }

    @Override
    protected List<Map<String, Object>> buildFieldList() {
        // Turns each registered field into a map through createMap, in registration order.
        return getFieldMap().values().stream().map(Field::createMap).collect(Collectors.toList());
    }

    @Override
    public Field getField(String key) {
        return null;
    }
}
