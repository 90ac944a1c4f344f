/*
 * Keeps the balance-table fields of a check scene in three insertion-ordered maps keyed by field
 * name: dimension, metric and IT. Each add method stamps a type on the field and registers it, and
 * every read method walks the maps in the fixed order dimension, metric, IT.
 */
package kd.epm.epdm.business.check.model.scene;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.epdm.business.check.model.ddl.Field;
import kd.epm.epdm.business.check.model.ddl.MainModel;

public class BalanceModel extends MainModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 维度字段
     */
    private final Map<String, Field> dimFieldMap = new LinkedHashMap<>(16);

    /**
     * 度量字段
     */
    private final Map<String, Field> mergicFieldMap = new LinkedHashMap<>(16);

    /**
     * Names are unique only within each map, so the same name may also sit in the dimension or
     * metric map.
     */
    private final Map<String, Field> itFieldMap = new LinkedHashMap<>(16);

    /**
     * 添加维度字段
     *
     */
    public void addDimField(Field field) {
        field.setType("Title");
        // The type is set before the duplicate check, so a repeated name still retypes the new
        // field, which is then dropped while the first one stays registered.
        this.getDimFieldMap().putIfAbsent(field.getField(), field);
    }

    /**
     * 添加度量字段
     *
     */
    public void addMergicField(Field field) {
        field.setType("Line");
        this.getMergicFieldMap().putIfAbsent(field.getField(), field);
    }

    /**
     * 添加数据插入时间字段
     */
    public void addItField(Field field) {
        field.setType("IT");
        this.getItFieldMap().putIfAbsent(field.getField(), field);
    }

    public Map<String, Field> getDimFieldMap() {
        return dimFieldMap;
    }

    public Map<String, Field> getMergicFieldMap() {
        return mergicFieldMap;
    }

    public Map<String, Field> getItFieldMap() {
        return itFieldMap;
    }

    /**
     * 获取余额表要查询的字段列表
     */
    public Set<String> getSelectFieldSet() {
        // The HashSet merges names repeated across maps and loses map order; a field "amount" in
        // both the dimension and metric maps gives one entry here.
        Set<String> selectFields = new HashSet<>(16);
        this.getDimFieldMap().values().forEach(field -> selectFields.add(field.getField()));
        this.getMergicFieldMap().values().forEach(field -> selectFields.add(field.getField()));
        this.getItFieldMap().values().forEach(field -> selectFields.add(field.getField()));
        return selectFields;
    }

    @Override
    protected List<Map<String, Object>> buildFieldList() {
        List<Map<String, Object>> fieldList = new ArrayList<>(16);
        // This list keeps map order and repeats across maps, so the same "amount" case gives two
        // entries, dimension first.
        this.getDimFieldMap().values().forEach(field -> fieldList.add(field.createMap()));
        this.getMergicFieldMap().values().forEach(field -> fieldList.add(field.createMap()));
        this.getItFieldMap().values().forEach(field -> fieldList.add(field.createMap()));
        return fieldList;
    }

    @Override
    public Field getField(String key) {
        // The first map holding the key wins; null means none of the three maps has it.
        if (this.getDimFieldMap().containsKey(key)) {
            return this.getDimFieldMap().get(key);
        } else if (this.getMergicFieldMap().containsKey(key)) {
            return this.getMergicFieldMap().get(key);
        } else if (this.getItFieldMap().containsKey(key)) {
            return this.getItFieldMap().get(key);
        } else {
            // 无此字段
            return null;
        }
    }

}
