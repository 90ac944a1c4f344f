/*
 * Maps an integrate-product number to a new data-handling service for the intermediate table,
 * creating a fresh instance on each call. A number that matches no product, and a product that has
 * no case below, both end in a KDBizException that carries the given number.
 */
package kd.epm.epdm.business.di.service;

import kd.bos.exception.KDBizException;
import kd.epm.epdm.business.di.enums.IntegrateProductEnum;

/**
 * 按集成源产品返回中间(校验)表的数据处理服务
 */
public class DIDataHandleFactory {

    /**
     * The private constructor means the class is never instantiated; callers use only the static
     * method.
     */
    private DIDataHandleFactory() {
    }

    public static IDIDataHandleService getDataHandleService(String src) {
        IntegrateProductEnum product = IntegrateProductEnum.getEnumByNumber(src);
        if (product == null) {
            throw new KDBizException("unsupported integrate product: " + src);
        }
        switch (product) {
            case DIMIDProduct:
                return new DIMidDataHandleService();
            // These two products share one service type.
            case DIMIDEXProduct:
            case DIMIDEXBcmProduct:
                return new DIMidExDataHandleService();
            case DIMIDEntriesProduct:
                return new DIMidEntriesDataHandleService();
            case DITableProduct:
                return new DIMidTableDataHandleService();
            default:
                throw new KDBizException("unsupported integrate product: " + src);
        }
    }
}
