/*
 * Hands balance currency conversion to BalanceConvertService and keeps conversion-status rows in
 * epml_checkconvertstatus. Each row is keyed by scene, template, period, entity field, entity
 * number and target currency.
 */
package kd.epm.epdm.business.check.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epdm.business.check.model.convert.ConvertContext;
import kd.epm.epdm.business.check.model.record.CheckTmpl;
import kd.epm.epdm.business.check.model.scene.SceneInfo;
import kd.epm.epdm.business.check.service.BalanceConvertService;
import kd.epm.epdm.common.check.model.CheckResult;

public class CheckConvertHelper {

    public static CheckResult convert(ConvertContext _ctx) {
        return new BalanceConvertService(_ctx).execute();
    }

    /**
     * Writes one new status row per call and saves it immediately, without checking for an
     * existing row with the same key.
     */
    public static void saveConvertStatus(ConvertContext _ctx, String orgNum, String periodNum) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("epml_checkconvertstatus");
        dynamicObject.set("scene", _ctx.getSceneInfo().getPkId());
        dynamicObject.set("checktmpl", _ctx.getCheckTmpl().getId());
        dynamicObject.set("period", periodNum);
        dynamicObject.set("entityfield", _ctx.getCheckTmpl().getMyEntityField());
        dynamicObject.set("entity", orgNum);
        dynamicObject.set("tarcurrency", _ctx.getTarCurNum());
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    public static void deleteConvertStatus(SceneInfo sceneInfo,
                                           CheckTmpl checkTmpl,
                                           List<String> orgNums,
                                           String periodNum) {
        // The filter uses the same key columns as saveConvertStatus except tarcurrency, so
        // matching rows are removed for every target currency.
        QFilter qFilter = new QFilter("scene", "=", sceneInfo.getPkId());
        qFilter.and("checktmpl", "=", checkTmpl.getId());
        qFilter.and("period", "=", periodNum);
        qFilter.and("entityfield", "=", checkTmpl.getMyEntityField());
        // Matches rows whose entity number is any of orgNums.
        qFilter.and("entity", "in", orgNums);
        DeleteServiceHelper.delete("epml_checkconvertstatus", qFilter.toArray());
    }
}
