/*
 * Builds the script load node that submits the ETL task to a microservice chosen by the target
 * application. genCallDiScript writes a short script whose params carry the task number and the
 * running stream id, and picks the service from the apptar value.
 */
package kd.epm.epdm.business.etl.step;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.D;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;
import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;
import kd.epm.epdm.business.etl.vo.iscx.node.Node;
import kd.epm.epdm.business.etl.vo.iscx.node.NodeUtil;
import kd.epm.epdm.business.etl.vo.iscx.node.ScriptLoad;

/**
 * 脚本加载节点
 * <pre>
 *     只需要生成脚本加载节点，脚本按目标应用调用对应微服务提交任务，例如
 *     var params={"number":"Company_Export","batchNo":$stream.stream_id};
 *     invokeMicroService2("epm", "epdm", "EtlTaskMsService", "submitDITask", [params], null);
 *     return {"id":0,"type":"NOP"};
 * </pre>
 *
 */
public class ScriptLoadStep implements FlowStepInterface {
    /**
     * Input is the default aggregation model resource, the same id GroupingAggrStep sets as its
     * output; output is fixed at "0".
     */
    @Override
    public Node genStepNode(DynamicObject etlTaskInfo) {
        ScriptLoad scriptLoad = new ScriptLoad(CatalogEnum.ScriptLoad);
        NodeUtil.setDataBase(scriptLoad, etlTaskInfo);
        scriptLoad.setTimeout(300);
        scriptLoad.setScriptTitle(ResManager.loadKDString("EPM脚本加载","ScriptLoadStep_2", "epm-epml-business",new Object[0]));
        scriptLoad.setScript(genCallDiScript(etlTaskInfo));
        scriptLoad.setInput(D.s(EPDMETLTaskHelper.getDefaultAggrModelResId()));
        scriptLoad.setOutput("0");
        return scriptLoad;
    }

    private String genCallDiScript(DynamicObject etlTaskInfo) {
        String taskNumber = etlTaskInfo.getString("number");
        StringBuilder sbd = new StringBuilder();
        // The task number is written as a quoted literal, while $stream.stream_id is left unquoted
        // so the script resolves the batch number at run time. For example, number "T01" gives
        // "number":"T01".
        sbd.append("var params={")
                .append("\"number\":").append("\"").append(taskNumber).append("\"")
                .append(",\"batchNo\":$stream.stream_id")
                .append("};").append("\n");
        // apptar is compared, ignoring case, with EMR, CM and BGMD in turn, and each of these
        // calls its app's EpbsBizCommonMsService. Any other value, including null, falls back to
        // EtlTaskMsService in epdm.
        if (AppTypeEnum.EMR.getAppNum().equalsIgnoreCase(etlTaskInfo.getString("apptar"))) {
            sbd.append("invokeMicroService2(\"epm\", \"emr\", \"EpbsBizCommonMsService\", \"submitDITask\", [params], null);").append("\n");
        } else if (AppTypeEnum.CM.getAppNum().equalsIgnoreCase(etlTaskInfo.getString("apptar"))) {
            sbd.append("invokeMicroService2(\"fi\", \"bcm\", \"EpbsBizCommonMsService\", \"submitDITask\", [params], null);").append("\n");
        } else if (AppTypeEnum.BGMD.getAppNum().equalsIgnoreCase(etlTaskInfo.getString("apptar"))) {
            sbd.append("invokeMicroService2(\"epm\", \"eb\", \"EpbsBizCommonMsService\", \"submitDITask\", [params], null);").append("\n");
        } else {
            sbd.append("invokeMicroService2(\"epm\", \"epdm\", \"EtlTaskMsService\", \"submitDITask\", [params], null);").append("\n");
        }
        // After the submit call, the script ends by returning the NOP result object.
        sbd.append("return {\"id\":0,\"type\":\"NOP\"};");
        return sbd.toString();
    }

}
