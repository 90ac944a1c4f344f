/*
 * Exports the elimination entry report, using ELIMINATE as both the head and the entry model. Its
 * column list comes from the requested export keys. Each key is resolved against the balance
 * model's dimension fields, then its it-fields, then the preset columns, and is stored as a
 * CheckField under the next column index.
 */
package kd.epm.epdm.business.check.export;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epdm.business.check.model.ddl.Field;
import kd.epm.epdm.business.check.servicehelper.CheckCreateColumnHelper;
import kd.epm.epdm.common.check.enums.CheckMainModelTypeEnum;

/**
 * @Description 抵销分录报告--导出服务
 */
public class ElimReportDetailExportService extends AbstractCheckExportService {

    public ElimReportDetailExportService(CheckQueryParam queryParam) {
        super(queryParam);
    }

    /**
     * Resolves keys the same way as the check detail report but without voucher fields. Dimension
     * fields are checked first, so a name found in both the dimension and it-field maps takes the
     * dimension header. An empty export list gives an empty map.
     */
    @Override
    protected Map<Integer, CheckField> getReportFields() {
        Map<Integer, CheckField> result = new LinkedHashMap<>(8);
        AtomicInteger rowNum = new AtomicInteger(0);
        queryParam.getExportFields().forEach(key -> {
            // For example, key "d_org" gives dbFiled "org" and type "1"; a key without the prefix
            // is type "0".
            boolean isDetail = key.startsWith("d_");
            String dbFiled = key.replace("d_", "");
            if (sceneInfo.getBalanceModel().getDimFieldMap().containsKey(dbFiled)) {
                Field field = sceneInfo.getBalanceModel().getDimFieldMap().get(dbFiled);
                result.put(rowNum.getAndIncrement(), new CheckField(key, field.getContent().getLocaleValue(), dbFiled, field, isDetail ? "1" : "0"));
            } else if (sceneInfo.getBalanceModel().getItFieldMap().containsKey(dbFiled)) {
                Field field = sceneInfo.getBalanceModel().getItFieldMap().get(dbFiled);
                result.put(rowNum.getAndIncrement(), new CheckField(key, field.getContent().getLocaleValue(), dbFiled, field, isDetail ? "1" : "0"));
            } else if (CheckCreateColumnHelper.presetColumns.containsKey(dbFiled)) {
                // Preset columns keep only the text before the first dot, so "x.name" is stored as
                // db field "x".
                result.put(rowNum.getAndIncrement(), new CheckField(key, CheckCreateColumnHelper.presetColumns.get(dbFiled).loadKDString(), dbFiled.split("\\.")[0], null, isDetail ? "1" : "0"));
            } else {
                // Unmatched keys use the key itself as the header text and carry a null Field.
                result.put(rowNum.getAndIncrement(), new CheckField(key, key, dbFiled.split("\\.")[0], null, isDetail ? "1" : "0"));
            }
        });
        return result;
    }

    @Override
    protected CheckMainModelTypeEnum getHeadModelType() {
        return CheckMainModelTypeEnum.ELIMINATE;
    }

    @Override
    protected CheckMainModelTypeEnum getEntryModelType() {
        return CheckMainModelTypeEnum.ELIMINATE;
    }

    @Override
    protected String getExportExcelName() {
        return ResManager.loadKDString("抵销分录报告", "ElimReportDetailExportService_1", "epm-epml-business", new Object[0]);
    }
}
