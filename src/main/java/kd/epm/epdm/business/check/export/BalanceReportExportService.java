/*
 * Configures the shared check export for the balance report: BALANCE is the head model, no entry
 * model is given, and the workbook name is a localized string loaded through ResManager.
 */
package kd.epm.epdm.business.check.export;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epdm.common.check.enums.CheckMainModelTypeEnum;

/**
 * @Description 余额报告--导出服务
 */
public class BalanceReportExportService extends AbstractCheckExportService {

    public BalanceReportExportService(CheckQueryParam queryParam) {
        super(queryParam);
    }

    @Override
    protected CheckMainModelTypeEnum getHeadModelType() {
        return CheckMainModelTypeEnum.BALANCE;
    }

    /**
     * Returns null because this report has no entry model, unlike the detail services, which pair
     * a head model with an entry model.
     */
    @Override
    protected CheckMainModelTypeEnum getEntryModelType() {
        return null;
    }

    @Override
    protected String getExportExcelName() {
        return ResManager.loadKDString("余额报告", "BalanceReportExportService_1", "epm-epml-business", new Object[0]);
    }
}
