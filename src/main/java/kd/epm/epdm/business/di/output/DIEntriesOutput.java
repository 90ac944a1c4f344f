/*
 * Hands elimination entries to the check service by way of a mapping table. The scheme's table
 * routes are read and arranged as a year-by-period grid of company table names. That grid is
 * passed, with the batch number and the scheme's database name, to pushElimEntriesByMappingTable.
 * When the scheme has no routes, nothing is pushed.
 */
package kd.epm.epdm.business.di.output;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epdm.business.check.servicehelper.CheckElimServiceHelper;
import kd.epm.epdm.business.di.ctx.DIIIntegrateContext;

public class DIEntriesOutput extends AbstractDIOutput {
    private static WatchLogger log = EpbsLogFactory.getWatchLogInstance(true, DIIntegrateOutPut.class);

    public DIEntriesOutput(DIIIntegrateContext ctx) {
        super(ctx);
    }

    @Override
    protected void doOutput() {
        QFilter filter = new QFilter("scheme", "=", _ctx.getSchema().p1);
        DynamicObjectCollection tableRoutes = QueryServiceHelper.query("epdm_ditableroute",
                "year,period,comptable", filter.toArray());

        if (null == tableRoutes || tableRoutes.isEmpty()) {
            log.info("DIEntriesOutput table list is empty");
            return;
        }

        DynamicObject schemeDyn = BusinessDataServiceHelper.loadSingle(_ctx.getSchema().p1, "epdm_discheme");

        String batchNo = _ctx.getBatNo();

        // Rows are years, columns are periods and cells hold the comptable value; a repeated year
        // and period pair keeps the route read last.
        Table<String, String, String> tableList = HashBasedTable.create();
        for (DynamicObject tableRoute : tableRoutes) {
            tableList.put(tableRoute.getString("year"), tableRoute.getString("period"),
                    tableRoute.getString("comptable"));
        }
        Map<String, Object> params = new HashMap<>(8);
        params.put("batchNo", batchNo);
        params.put("tableList", tableList);
        // link is put explicitly as null, so the key is present with no value.
        params.put("link", null);
        params.put("dbroute", schemeDyn.getString("database"));

        CheckElimServiceHelper.pushElimEntriesByMappingTable(params);
    }

    /**
     * Returns false, together with the empty id list below: this output neither merges nor reports
     * new ids.
     */
    @Override
    public boolean isMerge() {
        return false;
    }

    @Override
    public List<String> getIdNews() {
        return Collections.emptyList();
    }


}
