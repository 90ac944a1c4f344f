/*
 * Mutable bean for one member mapping row: its source row id, ordering and level values, weight,
 * add/subtract operator, creator data, and the lists of target and source member values. It holds
 * values only.
 */
package kd.epm.epdm.business.di.bo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 一行成员映射：源成员组合到目标成员组合
 */
public class DIMembMappingBO {

    // 来源映射行id
    private Long id;
    // 执行顺序
    private int order;
    // 优先级
    private int level;
    private int dseq;
    /**
     * weight defaults to 1.0 and calculate to 1, so a row built without setting them carries a
     * weight of one and the add operator.
     */
    private double weight = 1.0D;
    // 计算符：1 加，其它为减
    private int calculate = 1;
    private Long creator;
    private Date createtime;
    /**
     * Both value lists start empty with capacity 4, so a fresh row never returns null from its
     * getters until a setter replaces a list.
     */
    private List<DIMembMappingValueBO> targetValue = new ArrayList<>(4);
    private List<DIMembMappingValueBO> sourceValue = new ArrayList<>(4);

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getDseq() {
        return dseq;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public int getCalculate() {
        return calculate;
    }

    public void setCalculate(int calculate) {
        this.calculate = calculate;
    }

    public Long getCreator() {
        return creator;
    }

    public void setCreator(Long creator) {
        this.creator = creator;
    }

    public Date getCreatetime() {
        return createtime;
    }

    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }

    public List<DIMembMappingValueBO> getTargetValue() {
        return targetValue;
    }

    public void setTargetValue(List<DIMembMappingValueBO> targetValue) {
        this.targetValue = targetValue;
    }

    public List<DIMembMappingValueBO> getSourceValue() {
        return sourceValue;
    }

    public void setSourceValue(List<DIMembMappingValueBO> sourceValue) {
        this.sourceValue = sourceValue;
    }

}
