/*
 * Narrows the inherited permission filter to enabled scenes and turns it into a list of permitted
 * row ids. formCollection reuses formatQfilter, so both paths share the billstatus condition.
 */
package kd.epm.epdm.business.check.model.scene;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.permission.bean.PermCollectionResult;
import kd.epm.epbs.business.permission.bean.PermQfilterResult;
import kd.epm.epbs.business.permission.data.context.BizDataPerm2CreatorHandler;
import kd.epm.epdm.common.check.enums.CheckBillnoStatusEnum;

public class SceneDataPerm2CreatorHandler extends BizDataPerm2CreatorHandler {

    @Override
    protected PermQfilterResult formatQfilter(boolean hasAllPerm, Object srcCols) {
        PermQfilterResult perQfilterResult = super.formatQfilter(hasAllPerm, srcCols);
        // Appended with and, so a row must pass the inherited permission filter and also be
        // enabled.
        perQfilterResult.qFilter().and("billstatus", "=", CheckBillnoStatusEnum.EABLE.getStatus());
        return perQfilterResult;
    }

    protected PermCollectionResult formCollection(boolean hasAllPerm, Collection srcCols) {
        List<Long> rows = new ArrayList<>(10);
        DataSet rowData = QueryServiceHelper.queryDataSet(
                this.getFormId(),
                this.getFormId(),
                "id",
                formatQfilter(hasAllPerm, srcCols).qFilter().toArray(),
                null,
                -1);
        try {
            rowData.forEachRemaining(o -> {
                // A null srcCols keeps every matched id; otherwise only ids also in srcCols are
                // kept, so matched ids 1, 2, 3 with srcCols {2, 5} give [2].
                if(srcCols == null || srcCols.contains(o.getLong("id"))){
                    rows.add(o.getLong("id"));
                }
            });
        } finally {
            // Closing in finally releases the data set even when the loop throws.
            rowData.close();
        }
        return new PermCollectionResult(rows);
    }
}
