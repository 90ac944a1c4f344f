// Stand-in for the EPBS relation-data service factory: saves cells of a model's cube (here into the model's H2 fact table).
package kd.epm.epbs.business.relation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.olap.common.CellSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.aspectservice.model.OlapSaveParameter;

public class RdServiceFactory {

    /** Writes every cell of the parameter's CellSet into the cube's (else the model's) fact table; returns the number of cells. */
    public static int olapSave(OlapSaveParameter parameter) {
        CellSet cells = parameter.getCellSet();
        if (cells == null || cells.getCount() == 0) {
            return 0;
        }
        List<String> dims = Arrays.asList(cells.getDimensions());
        List<String> measures = Arrays.asList(cells.getMeasures());
        List<Object[]> rows = new ArrayList<>(cells.getCount());
        for (String[] members : cells.getMembers()) {
            Object[] row = new Object[dims.size() + measures.size()];
            System.arraycopy(members, 0, row, 0, dims.size());
            for (int i = 0; i < measures.size(); i++) {
                row[dims.size() + i] = cells.get(members, measures.get(i));
            }
            rows.add(row);
        }
        return RdOlapStore.save(table(parameter), dims, measures, rows, parameter.isMerge());
    }

    /** The cube named by the parameter when a business model of the model keeps its data there, else the model's table. */
    private static String table(OlapSaveParameter parameter) {
        String cube = parameter.getModelNumber();
        if (cube != null && !cube.trim().isEmpty() && QueryServiceHelper.exists("emr_bizmodel", new QFilter[]{
                new QFilter("model", "=", parameter.getModelId()), new QFilter("cubenumber", "=", cube.trim())})) {
            return cube.trim();
        }
        return RdOlapStore.table(parameter.getModelId(), null);
    }
}
