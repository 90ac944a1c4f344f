/*
 * Holds the fixed id of the preset root node in the accounting organization tree.
 */
package kd.epm.epdm.common.constant;

/**
 * 核算组织树
 */
public class EPMLAccountOrgConstant {

    /** 预置的根节点 */
    public static final long ROOT_ID = 100000L;

    private EPMLAccountOrgConstant() {
    }
}
