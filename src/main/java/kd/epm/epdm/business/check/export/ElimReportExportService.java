/*
 * Configures the shared export for the elimination summary report: ELIMINATE head model, no entry
 * model, columns and header inherited from the base class, and a localized workbook name.
 */
package kd.epm.epdm.business.check.export;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epdm.common.check.enums.CheckMainModelTypeEnum;

/**
 * @Description 抵销报告--导出服务
 */
public class ElimReportExportService extends AbstractCheckExportService {

    public ElimReportExportService(CheckQueryParam queryParam) {
        super(queryParam);
    }

    @Override
    protected CheckMainModelTypeEnum getHeadModelType() {
        return CheckMainModelTypeEnum.ELIMINATE;
    }

    /**
     * Null marks that this report has no entry model; ElimReportDetailExportService returns
     * ELIMINATE here instead.
     */
    @Override
    protected CheckMainModelTypeEnum getEntryModelType() {
        return null;
    }

    @Override
    protected String getExportExcelName() {
        return ResManager.loadKDString("抵销报告", "ElimReportExportService_1", "epm-epml-business", new Object[0]);
    }
}
