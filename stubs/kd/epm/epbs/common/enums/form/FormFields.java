// Stand-in for the EPM base module's form-field helper: the fields a form enum declares, as select lists, maps and new objects.
package kd.epm.epbs.common.enums.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormFields {

    private final String formId;
    private final List<FromField> fields = new ArrayList<>();

    public FormFields(String formId, IFormFieldEnum[] constants) {
        this.formId = formId;
        for (IFormFieldEnum c : constants) {
            fields.add(new FromField(c.s()));
        }
    }

    public List<FromField> fields() {
        return new ArrayList<>(fields);
    }

    /** The fields as a query's select list. */
    public String selectFields() {
        return fields.stream().map(FromField::getName).collect(Collectors.joining(","));
    }

    public Map<String, FromField> mapFields() {
        Map<String, FromField> map = new LinkedHashMap<>();
        fields.forEach(f -> map.put(f.getName(), f));
        return map;
    }

    /** The declared fields of a row, by field key. */
    public Map<String, Object> getMap(DynamicObject dy) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (FromField f : fields) {
            map.put(f.getName(), dy.get(f.getName()));
        }
        return map;
    }

    /** A new object of the form holding the declared fields found in the parameters. */
    public DynamicObject mapToDy(Map<String, Object> params) {
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(formId);
        for (FromField f : fields) {
            if (params.containsKey(f.getName())) {
                dy.set(f.getName(), params.get(f.getName()));
            }
        }
        return dy;
    }
}
