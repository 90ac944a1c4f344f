/*
 * Collects the detail rows of one difference group for a check template. It wraps each row as
 * ElimDetailData, sorts the rows with the service helper's absolute-sum comparator and groups them
 * by own entity. The group's own and counterpart entities come from the first row. The add methods
 * append new rows to either side with the entity fields overwritten, and the summary methods total
 * debit minus credit per side.
 */
package kd.epm.epdm.business.check.model.elim;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.business.check.model.record.CheckTmpl;
import kd.epm.epdm.business.check.servicehelper.CheckElimServiceHelper;

public class ElimGroupData {
    /**
     * 组维度的记录
     */
    private final DynamicObject diff;
    /**
     * 组维度所对应的检查模板
     */
    private final CheckTmpl tmpl;
    private final ElimTmpl elimTmpl;
    /**
     * 控制分配时使用的组维度成员
     */
    private final String myEntity, opEntity;
    /**
     * 组维度分配执行的主体记录
     * 以分配记录List集合表示
     */
    private Map<String, List<ElimDetailData>> groupByEntity = new HashMap<>(16);

    /**
     * Entries must be non-empty, because get(0) fails on an empty list, and the first entry alone
     * fixes myEntity and opEntity. Sorting before groupingBy leaves each entity's list in
     * comparator order. The map built here replaces the field's initial map.
     */
    public ElimGroupData(DynamicObject diff, CheckTmpl tmpl, ElimTmpl elimTmpl, List<DynamicObject> entries) {
        this.diff = diff;
        this.tmpl = tmpl;
        this.elimTmpl = elimTmpl;
        this.myEntity = entries.get(0).getString(tmpl.getMyEntityField());
        this.opEntity = entries.get(0).getString(tmpl.getOpEntityField());
        this.groupByEntity = entries.stream()
                .map(p -> new ElimDetailData(tmpl.getMyEntityField(), tmpl.getOpEntityField(), p))
                .sorted(CheckElimServiceHelper.getSumABSComparator())
                .collect(Collectors.groupingBy(ElimDetailData::getMyEntity));
    }

    public boolean isMyEntityGroup(String myEntity) {
        return StringUtils.equals(myEntity, getMyEntity());
    }

    public String getMyEntity() {
        return myEntity;
    }

    public String getOpEntity() {
        return opEntity;
    }

    public ElimDetailData addMyEntityDetailData(DynamicObject data) {
        // The given object is mutated in place rather than copied. isDebit is taken from its debit
        // before the entity fields are overwritten.
        ElimDetailData delDetailData = new ElimDetailData(getTmpl().getMyEntityField(),
                getTmpl().getOpEntityField(), data);
        delDetailData.set(getTmpl().getMyEntityField(), getMyEntity());
        delDetailData.set(getTmpl().getOpEntityField(), getOpEntity());
        // 内码id使用新增状态,避免更新
        delDetailData.set("id", null);
        getMyEntityGroup().add(delDetailData);
        return delDetailData;
    }

    public ElimDetailData addOpEntityDetailData(DynamicObject data) {
        ElimDetailData delDetailData = new ElimDetailData(getTmpl().getMyEntityField(),
                getTmpl().getOpEntityField(), data);
        // The fields are crossed: the row's own-entity field gets the group's counterpart entity,
        // so the row lands in the list keyed by opEntity.
        delDetailData.set(getTmpl().getMyEntityField(), getOpEntity());
        delDetailData.set(getTmpl().getOpEntityField(), getMyEntity());
        // 内码id使用新增状态,避免更新
        delDetailData.set("id", null);
        getOpEntityGroup().add(delDetailData);
        return delDetailData;
    }

    /**
     * 获取本方实体的明细记录
     */
    public List<ElimDetailData> getMyEntityGroup() {
        // Adds an empty list under the entity key when none exists, so the result is never null
        // and rows appended to it stay in the map.
        return getGroupByEntityGroup().computeIfAbsent(getMyEntity(), (key) -> new ArrayList<>());
    }

    /**
     * 获取对方实体的明细记录
     */
    public List<ElimDetailData> getOpEntityGroup() {
        return getGroupByEntityGroup().computeIfAbsent(getOpEntity(), (key) -> new ArrayList<>());
    }

    private Map<String, List<ElimDetailData>> getGroupByEntityGroup() {
        return groupByEntity;
    }

    /**
     * Adds each row's debit minus credit. For example, rows (debit 100, credit 0) and (debit 0,
     * credit 40) give 100 + (-40) = 60; an empty side gives 0.
     */
    public BigDecimal getMyEntitySummary() {
        List<ElimDetailData> myEntityGroup = getMyEntityGroup();
        BigDecimal summary = BigDecimal.ZERO;
        if (myEntityGroup != null) {
            for (ElimDetailData p : myEntityGroup) {
                summary = summary.add(p.getSummary());
            }
        }
        return summary;
    }

    /**
     * Same total for the counterpart side; if opEntity equals myEntity, both methods read the same
     * list.
     */
    public BigDecimal getOpEntitySummary() {
        List<ElimDetailData> opEntityGroup = getOpEntityGroup();
        BigDecimal summary = BigDecimal.ZERO;
        if (opEntityGroup != null) {
            for (ElimDetailData p : opEntityGroup) {
                summary = summary.add(p.getSummary());
            }
        }
        return summary;
    }

    public DynamicObject getDiff() {
        return diff;
    }

    public CheckTmpl getTmpl() {
        return tmpl;
    }

    public ElimTmpl getElimTmpl() {
        return elimTmpl;
    }
}
