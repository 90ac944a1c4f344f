/*
 * Common contract for node kinds: a node-type name and a step number.
 */
package kd.epm.epdm.business.etl.vo.iscx.flow;

public interface INodeType {
    String getName();
    int getStep();
}
