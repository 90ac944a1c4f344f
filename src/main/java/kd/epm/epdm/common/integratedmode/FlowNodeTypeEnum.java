package kd.epm.epdm.common.integratedmode;

/**
 * 一体化设计的节点类型
 */
public enum FlowNodeTypeEnum {
    /** 模型表 */
    Table,
    /** 过滤 */
    Filter,
    /** 关联 */
    Join,
    /** 选择字段 */
    FieldSelect,
    /** 汇总 */
    Group,
    /** 计算字段 */
    Calc
}
