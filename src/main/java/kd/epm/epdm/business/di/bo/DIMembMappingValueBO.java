/*
 * Mutable bean for one member value of a member mapping, with its code or expression, name,
 * sequence and range type.
 */
package kd.epm.epdm.business.di.bo;

/**
 * 成员映射中一个维度的成员值
 */
public class DIMembMappingValueBO {

    // 成员编码或范围表达式
    private String number;
    private String name;
    /**
     * seq is a primitive int and reads 0 until set.
     */
    private int seq;
    // 范围类型
    private String scope;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

}
