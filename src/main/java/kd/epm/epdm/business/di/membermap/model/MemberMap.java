/*
 * Serializable member mapping scheme: identity, localized name and description, version, flags for
 * operator override and for several sources feeding one target, the owning model and category, the
 * target model and every source range. Both collections start empty and mutable, and their getters
 * return the live list and map, so callers add to them in place. getTarFields derives the
 * comma-joined target field list from tarModel.
 */
package kd.epm.epdm.business.di.membermap.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.LocaleString;

/**
 * 成员映射方案：目标模型、版本与全部来源范围
 */
public class MemberMap implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private LocaleString name;
    private LocaleString description;
    /**
     * Primitive, so it reads 0 until set.
     */
    private int version;
    // 计算运算符是否覆盖
    private boolean computeOprt;
    // 支持同步多个源到同一目标
    private boolean allowMulti;
    /**
     * A model id held apart from tarModel, which carries its own model id.
     */
    private Long model;
    // 分类
    private Long categoryId;
    // 目标模型
    private ModelInfo tarModel;
    /**
     * Starts as an empty list with capacity 16, so a new scheme has no source ranges rather than a
     * null list.
     */
    private List<SrcRange> allSrcRanges = new ArrayList<>(16);
    // 另存新版本时 旧来源范围id -> 新id
    private Map<Long, Long> newSrcRangeIdMap = new HashMap<>(16);

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public LocaleString getDescription() {
        return description;
    }

    public void setDescription(LocaleString description) {
        this.description = description;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public boolean isComputeOprt() {
        return computeOprt;
    }

    public void setComputeOprt(boolean computeOprt) {
        this.computeOprt = computeOprt;
    }

    public boolean isAllowMulti() {
        return allowMulti;
    }

    public void setAllowMulti(boolean allowMulti) {
        this.allowMulti = allowMulti;
    }

    public Long getModel() {
        return model;
    }

    public void setModel(Long model) {
        this.model = model;
    }

    public Long getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(Long categoryId) {
        this.categoryId = categoryId;
    }

    public ModelInfo getTarModel() {
        return tarModel;
    }

    public void setTarModel(ModelInfo tarModel) {
        this.tarModel = tarModel;
    }

    public List<SrcRange> getAllSrcRanges() {
        return allSrcRanges;
    }

    public void setAllSrcRanges(List<SrcRange> allSrcRanges) {
        this.allSrcRanges = allSrcRanges;
    }

    public Map<Long, Long> getNewSrcRangeIdMap() {
        return newSrcRangeIdMap;
    }

    public void setNewSrcRangeIdMap(Map<Long, Long> newSrcRangeIdMap) {
        this.newSrcRangeIdMap = newSrcRangeIdMap;
    }

    /**
     * 目标字段（逗号分隔）
     */
    public String getTarFields() {
        // Returns null when there is no target model or it has no field list; otherwise joins the
        // fields with commas, e.g. fields [entity, account] give "entity,account".
        return tarModel == null || tarModel.getFields() == null ? null : String.join(",", tarModel.getFields());
    }

}
