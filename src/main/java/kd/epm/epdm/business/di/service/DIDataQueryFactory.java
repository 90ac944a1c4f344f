/*
 * Picks the data query service for an integration product code. The two plain mapping products
 * share DIDataQueryService, the two extended ones share DIExDataQueryService, and the table
 * product gets DITableDataQueryService.
 */
package kd.epm.epdm.business.di.service;

import kd.epm.epdm.business.di.enums.IntegrateProductEnum;

/**
 * 按集成产品编码返回对应的数据查询服务
 */
public class DIDataQueryFactory {

    private DIDataQueryFactory(){

    }

    public static IDIDataQueryService getDataQueryService(String src){
        if(IntegrateProductEnum.DIMIDProduct.getNumber().equals(src)
                || IntegrateProductEnum.DIMIDEntriesProduct.getNumber().equals(src)){
            return new DIDataQueryService();
        }
        else if(IntegrateProductEnum.DIMIDEXProduct.getNumber().equals(src)
                || IntegrateProductEnum.DIMIDEXBcmProduct.getNumber().equals(src)){
            return new DIExDataQueryService();
        }
        else if(IntegrateProductEnum.DITableProduct.getNumber().equals(src)){
            return new DITableDataQueryService();
        }
        // Any other code, including null, yields null.
        return null;
    }
}
