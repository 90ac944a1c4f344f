/*
 * Maps the report type carried by a CheckQueryParam to the matching AbstractCheckExportService
 * subclass, and hands that same parameter object to the new service.
 */
package kd.epm.epdm.business.check.export;

public class CheckDataExportServiceFactory {

    /**
     * Each call builds a new service. A report type outside the five listed cases throws a
     * RuntimeException instead of returning null, and a null report type makes the enum switch
     * itself throw a NullPointerException.
     */
    public static AbstractCheckExportService getCheckDataExportService(CheckQueryParam param) {
        switch (param.getReportType()) {
            case checkSumReport:
                return new CheckSumReportExportService(param);
            case checkDetailReport:
                return new CheckDetailReportExportService(param);
            case balanceReport:
                return new BalanceReportExportService(param);
            case elimReport:
                return new ElimReportExportService(param);
            case elimDetailReport:
                return new ElimReportDetailExportService(param);
            default:
                throw new RuntimeException("CheckDataExportService not found!");
        }
    }
}
