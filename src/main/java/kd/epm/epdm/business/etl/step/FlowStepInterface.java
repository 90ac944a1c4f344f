package kd.epm.epdm.business.etl.step;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epdm.business.etl.vo.iscx.node.Node;

/**
 * etl流程节点接口
 * <pre>
 *     以flow图的视角，可以将数据同步任务分为多个节点
 *
 * </pre>
 *
 */
public interface FlowStepInterface {

    /**
     * 根据当前节点类型参数生成节点对象
     * @param etlTaskInfo etlTaskInfo
     * @return Node
     */
    Node genStepNode(DynamicObject etlTaskInfo);
}
