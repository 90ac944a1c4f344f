/*
 * Fills flow node objects from task and notice records. setBase sets id, number, step, name and
 * remark; setDataBase builds on it and picks input and output model ids by catalog;
 * setValueConvertRule builds on setDataBase and then replaces the number. Every number these
 * methods build starts with EPM_.
 */
package kd.epm.epdm.business.etl.vo.iscx.node;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.Pair;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;
import kd.epm.epdm.business.etl.vo.iscx.Base;
import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;

public class NodeUtil {
    public static final String NUMBER_PRE = "EPM_";

    /**
     * Builds the notice number from the task number, the notice number and the catalog name joined
     * by underscores, adding EPM_ only when it is missing: "T01", "N1" and NoticeError give
     * EPM_T01_N1_NoticeError. The users map is replaced with a fresh one, then filled from the
     * ierp_user_json array.
     */
    public static void setNotice(Notice notice, DynamicObject noticeObj, String etlNumber) {
        notice.setSourceApp("epm");
        String number = etlNumber + "_" + noticeObj.getString("number") + "_" + notice.getCatalogType().name();
        if (!number.startsWith(NUMBER_PRE)) {
            number = NUMBER_PRE + number;
        }
        notice.setNumber(number);
        notice.setName(noticeObj.getString("name"));
        DynamicObject object = noticeObj.getDynamicObject("data_model");
        if (null != object) {
            notice.setDataModel(object.getLong("id") + "");
        }
        notice.setUserExpr(noticeObj.getString("ierp_user_expr"));
        notice.setHeader(noticeObj.getString("header"));
        notice.setContent(noticeObj.getString("content"));
        String json = noticeObj.getString("ierp_user_json");
        notice.setUsers(new HashMap<>(16));

        // A null list leaves the users map empty; each key is turned into a string, and a value
        // that is not a String fails the cast.
        List<Pair> users = JSON.parseArray(json, Pair.class);
        if (null != users) {
            for (Pair pair : users) {
                notice.getUsers().put(pair.getKey() + "", (String) pair.getValue());
            }
        }
    }

    /**
     * With newId the id is generated, otherwise the task's own id is reused. A null task number
     * fails at startsWith. For a catalog with a blank number, such as Other, the node number is
     * just the prefixed task number. Otherwise the catalog name and getNodeClassType() are
     * appended, so task T01 under DataQuery becomes EPM_T01_DataQuery_ followed by the node class
     * type.
     */
    public static void setBase(Base base, DynamicObject taskInfo, boolean newId) {
        if (newId)
            base.setId(GlobalIdUtil.genGlobalLongId() + "");
        else
            base.setId(taskInfo.getLong("id") + "");
        base.setSourceApp("epm");
        String number = taskInfo.getString("number");
        if (!number.startsWith(NUMBER_PRE))
            number = NUMBER_PRE + number;
        if (!StringUtils.isEmpty(base.getCatalogType().getNumber()))
            base.setNumber(number + "_" + base.getCatalogType().name() + "_" + base.getNodeClassType());
        else
            base.setNumber(number);
        base.setStep(base.getCatalogType().getStep());
        base.setName(taskInfo.getString("name"));
        base.setRemark(taskInfo.getString("remark"));
    }

    /**
     * Always generates a new id. Catalogs are compared by name(), which for enum constants matches
     * comparing the constants themselves.
     */
    public static void setDataBase(DataBase dataBase, DynamicObject taskInfo) {
        setBase(dataBase, taskInfo, true);
        // DataLoad 以目标模型为输入,其他类型取源模型
        if (dataBase.getCatalogType().name().equals(CatalogEnum.DataLoad.name())) {
            dataBase.setInput(EPDMETLTaskHelper.getTargetDataModel(taskInfo).getLong("id") + "");
            dataBase.setOutput("0");
        } else if (dataBase.getCatalogType().name().equals(CatalogEnum.DataQuery.name())) {
            dataBase.setInput("0");
            dataBase.setOutput(getCkDataModelId(taskInfo));
        } else if (dataBase.getCatalogType().name().equals(CatalogEnum.ScriptQuery.name())) {
            dataBase.setInput("0");
            dataBase.setOutput("0");
        } else {
            dataBase.setInput(getCkDataModelId(taskInfo));
            dataBase.setOutput(EPDMETLTaskHelper.getTargetDataModel(taskInfo).getLong("id") + "");
        }
    }

    /**
     * linksrc is read before the datamodesrc check, so the "0" fallback covers only a missing
     * datamodesrc. For a ClickHouse source, a preset model with a non-zero ref entity id replaces
     * the source id.
     */
    private static String getCkDataModelId(DynamicObject taskInfo) {
        DynamicObject linkSrc = taskInfo.getDynamicObject("linksrc");
        boolean srcIsClickhouse = EPDMConstant.isClickHouse(linkSrc.getString("number"));
        DynamicObject subObj = taskInfo.getDynamicObject("datamodesrc");
        if (subObj == null) {
            return "0";
        }
        if (srcIsClickhouse) {
            // 如果原模型为 CK类型，则取预设模型关联的实体ID
            Long srcId = subObj.getLong("id");
            DataModelPresetEnum dataModelPresetEnum = DataModelPresetEnum.getDataModelPreset(srcId);
            if (dataModelPresetEnum != null && dataModelPresetEnum.getRefEntityId().longValue() != 0L) {
                srcId = dataModelPresetEnum.getRefEntityId();
            }
            return D.s(srcId);
        } else {
            return D.s(subObj.getLong("id"));
        }
    }

    /**
     * Runs setDataBase first, then overwrites the number it built with EPM_, the task number and
     * the rule number. Here the prefix is added without checking for it: "T01" and "R1" give
     * EPM_T01_R1.
     */
    public static void setValueConvertRule(ValueConvertRule vcRule, DynamicObject task, DynamicObject vcObj) {
        setDataBase(vcRule, task);
        vcRule.setSrcField(vcObj.getString("src_field"));
        vcRule.setTarField(vcObj.getString("tar_field"));
        vcRule.setDefValue(vcObj.getString("def_value"));
        vcRule.setNumber("EPM_" + task.getString("number") + "_" + vcObj.getString("number"));
    }
}
