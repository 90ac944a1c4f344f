/*
 * Reference-field description for a base-data entity: the constructor fixes the reference type to
 * the Entityobject name, stores the entity as ref and writes the display field list as JSON array
 * text.
 */
package kd.epm.epdm.business.check.model.ddl;

import com.alibaba.fastjson.JSONArray;

import java.util.List;

import kd.epm.epdm.common.enums.DataModelRefTypeEnum;

public class BaseDataRefFieldInfo extends RefFieldInfo {

    public BaseDataRefFieldInfo(String entityName, List<String> showfields, String refsymbol) {
        setRefType(DataModelRefTypeEnum.Entityobject.name());
        setRef(entityName);
        setShowfields(JSONArray.toJSONString(showfields));
        setRefsymbol(refsymbol);
    }
}
