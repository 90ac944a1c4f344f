/*
 * Picks the import-data service for a source product number. The five DIMID and DITable products
 * each get a new DIMidImportDataService, and every other product gets null.
 */
package kd.epm.epdm.business.di.dataimport;

import kd.epm.epdm.business.di.enums.IntegrateProductEnum;
import kd.epm.epdm.business.di.provider.DIMidImportDataService;
import kd.epm.epdm.business.di.provider.IDIImportDataService;

public class DIImportDataFactory {

    private DIImportDataFactory() {

    }

    public static IDIImportDataService getImportDataService(String src) {
        // Switching on a null enum throws NullPointerException, so getEnumByNumber must return a
        // constant.
        switch (IntegrateProductEnum.getEnumByNumber(src)) {
            case DIMIDProduct:
            case DIMIDEXProduct:
            case DIMIDEXBcmProduct:
            case DIMIDEntriesProduct:
			case DITableProduct:
                return new DIMidImportDataService();
            default:
                return null;
        }
    }
}
