/*
 * Lists the catalog kinds for flow nodes, each pairing a catalog number with a step value.
 * NodeUtil reads the number and step when it builds node numbers and steps. getCatalog turns the
 * number into an id from the iscx_catalog entity, or falls back to a generated id.
 */
package kd.epm.epdm.business.etl.vo.iscx.flow;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.util.GlobalIdUtil;

public enum CatalogEnum {
    FlowType("EPM_24350924", 0),
    NoticeError("EPM_2D20FF0C", 1),
    NoticeSuccess("EPM_2D20FF0C", 1),
    EventModel("EPM_53C04739", 1),
    InputParam("EPM_85BB4243", 1),
    ScriptLoadDelete("EPM_378640A4", 2),
    DataQuery("EPM_DCA001F6", 3),
    ScriptQuery("EPM_DCA001F6", 3),
    DataMapping("EPM_B23952D6", 4),
    DataLoad("EPM_378640A4", 5),
    GroupingAggr("EPM_B23952D6", 6),
    ScriptLoad("EPM_378640A4", 7),
    Other("", 1);

    private final String number;
    private final int step;

    CatalogEnum(String number, int step) {
        this.number = number;
        this.step = step;
    }

    public String getNumber() {
        return number;
    }

    public int getStep() {
        return step;
    }

    /**
     * Runs a query against iscx_catalog on every call, except for Other, whose empty number skips
     * the query. A missing row or a blank stored number yields a newly generated id instead of
     * null, so the caller always gets a string.
     */
    public String getCatalog() {
        if (StringUtils.isEmpty(this.getNumber())) {
            return GlobalIdUtil.genGlobalLongId() + "";
        }
        QFilter filter = new QFilter("number", "=", this.getNumber());
        DynamicObject catalogObj = QueryServiceHelper.queryOne("iscx_catalog", "id,number", new QFilter[]{filter});
        if (null != catalogObj && !StringUtils.isEmpty(catalogObj.getString("number"))) {
            return catalogObj.getLong("id") + "";
        }
        return GlobalIdUtil.genGlobalLongId() + "";
    }
}
