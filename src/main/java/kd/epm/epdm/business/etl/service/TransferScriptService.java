/*
 * Builds script lines that set system columns on the target record: a hashed system primary key,
 * batch number, collect-task id and create time. Each fragment starts with a newline. It is an
 * empty string when the target data model lacks the column, or for the key when none is defined.
 * getTarString picks the record prefix from the task's "batchscpt" value.
 */
package kd.epm.epdm.business.etl.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.ErTableColEnum;
import kd.epm.epbs.common.enums.form.EpdmDmPresetEnum;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.epdm.EtlUtil;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;

public class TransferScriptService {

    public static TransferScriptService get() {
        return new TransferScriptService();
    }

    private String getTarString(DynamicObject taskInfo) {
        // "_tars." when D.x returns true for "batchscpt", otherwise "tar.".
        if (D.x(taskInfo.get("batchscpt"))) {
            return "_tars.";
        }

        return "tar.";
    }

    public String sysPrimaryScript(DynamicObject taskInfo) {
        String sysPkField = EPDMETLTaskHelper.getSysPKField(taskInfo);
        // Needs both a system key field name and at least one key field among the preset rows of
        // the target data model; otherwise there is no script.
        if (StringUtils.isEmpty(sysPkField)) {
            return "";
        }

        DynamicObject targetDataModel = EPDMETLTaskHelper.getTargetDataModel(taskInfo);

        QFilter filter = new QFilter(EpdmDmPresetEnum.datamodel.s(), "=", targetDataModel.getLong("id"));
        DynamicObjectCollection fields = QueryServiceHelper.query(EpdmDmPresetEnum.getFormId(), EpdmDmPresetEnum.get().selectFields(), new QFilter[]{filter});
        Set<String> fieldSet = EtlUtil.getPkFields(fields);
        if (fieldSet.isEmpty()) {
            return "";
        }
        String[] keys = fieldSet.toArray(new String[0]);
       // Sorting fixes the key order regardless of set iteration, so a record always gets the same
       // joined key. Example: keys {"b","a"} join to tar.a+"_"+tar.b.
       Arrays.sort(keys);
        StringJoiner pkFields = new StringJoiner("+\"_\"+");
        for (String key : keys) {
            pkFields.add(getTarString(taskInfo)+key);
        }
        StringBuffer sbf = new StringBuffer();
        // The value is the MD5 of the joined key with one salt string appended, an underscore,
        // then the MD5 of the joined key with a second salt string, all in script syntax ending
        // with ";".
        sbf.append("\n").append(getTarString(taskInfo))
                .append(sysPkField).append(" = ")
                //哈希一下
                .append("Hash.MD5(").append(pkFields).append("+\"HASH_SALT_PLACEHOLDER_A\"").append(")")
                .append("+\"_\"+")
                .append("Hash.MD5(").append(pkFields).append("+\"HASH_SALT_PLACEHOLDER_B\"").append(")")
                .append(";");
        return sbf.toString();
    }

    public String batchNoScript(DynamicObject taskInfo) {
        StringBuilder defaultBatchNoScript = new StringBuilder();
        // The batch number comes from $stream.stream_id and is emitted only when the target model
        // has the batch-number column.
        defaultBatchNoScript.append("\n")
                .append(getTarString(taskInfo)).append("fbatchno=$stream.stream_id");
        if (targetDataModelHasField(taskInfo, ErTableColEnum.BATCHNO.getCode())) {
            return defaultBatchNoScript.toString();
        }
        return "";
    }

    public String collectTaskScript(DynamicObject taskInfo) {
        // 目标视图中存在采集任务字段时
        StringBuilder collectTaskScript = new StringBuilder();
        // The task's own id is written as a numeric literal, so every record of this task carries
        // it.
        collectTaskScript.append("\n")
                .append(getTarString(taskInfo)).append("fcollecttask=")
                .append(taskInfo.getLong("id"));
        if (targetDataModelHasField(taskInfo, ErTableColEnum.COLLECTTASK.getCode())) {
            return collectTaskScript.toString();
        }
        return "";
    }

    public String createTimeScript(DynamicObject taskInfo) {
        StringBuilder createTimeScript = new StringBuilder();
        createTimeScript.append("\n")
                .append(getTarString(taskInfo)).append("fcreatetime=")
                .append("$stream.start_time");
        // Skipped if the target lacks the column, and also when a mapping already writes it, so
        // the mapped value is not overwritten by $stream.start_time.
        if (targetDataModelHasField(taskInfo, ErTableColEnum.CREATETIME.getCode()) && !hasFieldMapping(taskInfo, ErTableColEnum.CREATETIME.getCode())) {
            return createTimeScript.toString();
        }

        return "";
    }

    private boolean hasFieldMapping(DynamicObject taskInfo, String fieldName) {
        DynamicObjectCollection mappingEntries = taskInfo.getDynamicObjectCollection("mapping_entries");
        for (DynamicObject mapping : mappingEntries) {
            // Exact, case-sensitive comparison with each mapping's "tar_column".
            if (mapping.getString("tar_column").equals(fieldName)) {
                return true;
            }
        }
        return false;
    }

    private boolean targetDataModelHasField(DynamicObject taskInfo, String fieldName) {
        DynamicObject targetDataModel = EPDMETLTaskHelper.getTargetDataModel(taskInfo);
        JSONArray dataModelFields = DataModelServiceHelper.get().getDataModelFields(Long.valueOf(targetDataModel.getLong("id")));
        for (Object object : dataModelFields) {
            JSONObject jsonObject = (JSONObject) object;
            // Model field names are lower-cased before comparing, so fieldName must already be
            // lower case to match. Each call reloads the model's fields.
            String field = jsonObject.getString("field").toLowerCase(Locale.ROOT);
            if (fieldName.equals(field)) {
                return true;
            }
        }

        return false;
    }
}
