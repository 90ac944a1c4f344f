/*
 * Keeps the voucher ledger fields of a check scene in three insertion-ordered maps keyed by field
 * name: head, line and IT. Each add method stamps a type ("Title", "Line" or "IT") and registers
 * the field, and every read method walks the maps in the fixed order head, line, IT. Same layout
 * and read order as BalanceModel, with head and line in place of dimension and metric.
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

/**
 * 凭证明细账模型
 *
 */
public class VoucherModel extends MainModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 凭证头字段
     */
    private final Map<String, Field> headFieldMap = new LinkedHashMap<>(16);

    /**
     * 凭证体字段
     */
    private final Map<String, Field> lineFieldMap = new LinkedHashMap<>(16);

    /**
     * Names are unique only within each map, so one name can also appear among the head or line
     * fields.
     */
    private final Map<String, Field> itFieldMap = new LinkedHashMap<>(16);


    /**
     * 添加凭证头字段
     */
    public void addHeadField(Field field) {
        field.setType("Title");
        // The type is written before putIfAbsent runs, so a field whose name already exists is
        // retyped yet discarded, and the earlier field is kept.
        this.getHeadFieldMap().putIfAbsent(field.getField(), field);
    }

    /**
     * 添加凭证行字段
     */
    public void addLineField(Field field) {
        field.setType("Line");
        this.getLineFieldMap().putIfAbsent(field.getField(), field);
    }

    /**
     * 添加数据插入时间字段
     *
     */
    public void addItField(Field field) {
        field.setType("IT");
        this.getItFieldMap().putIfAbsent(field.getField(), field);
    }

    public Map<String, Field> getHeadFieldMap() {
        return headFieldMap;
    }

    public Map<String, Field> getLineFieldMap() {
        return lineFieldMap;
    }

    public Map<String, Field> getItFieldMap() {
        return itFieldMap;
    }

    /**
     * 获取凭证要查询的字段列表
     *
     */
    public Set<String> getSelectFieldSet() {
        // HashSet merges names shared across maps and drops map order; a name present in both head
        // and line gives one entry.
        Set<String> selectFields = new HashSet<>(16);
        this.getHeadFieldMap().values().forEach(field -> selectFields.add(field.getField()));
        this.getLineFieldMap().values().forEach(field -> selectFields.add(field.getField()));
        this.getItFieldMap().values().forEach(field -> selectFields.add(field.getField()));
        return selectFields;
    }

    @Override
    protected List<Map<String, Object>> buildFieldList() {
        List<Map<String, Object>> fieldList = new ArrayList<>(16);
        // Keeps map order and repeats across maps, so the same case yields two entries, head
        // first.
        this.getHeadFieldMap().values().forEach(field -> fieldList.add(field.createMap()));
        this.getLineFieldMap().values().forEach(field -> fieldList.add(field.createMap()));
        this.getItFieldMap().values().forEach(field -> fieldList.add(field.createMap()));
        return fieldList;
    }

    @Override
    public Field getField(String key) {
        // The first map holding the key wins; null means no map has it.
        if (this.getHeadFieldMap().containsKey(key)) {
            return this.getHeadFieldMap().get(key);
        } else if (this.getLineFieldMap().containsKey(key)) {
            return this.getLineFieldMap().get(key);
        } else if (this.getItFieldMap().containsKey(key)) {
            return this.getItFieldMap().get(key);
        } else {
            // 无此字段
            return null;
        }
    }

}
