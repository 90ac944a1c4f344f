/*
 * Entry integration reuses the import table provider unchanged, reading the same batch rows.
 */
package kd.epm.epdm.business.di.provider;

import kd.epm.epdm.business.di.ctx.DIIIntegrateContext;

/**
 * 分录集成的源数据：与中间表相同，导入表的字段即目标分录字段
 */
public class DIEntriesDataProvider extends DIDataProvider {

    public DIEntriesDataProvider(DIIIntegrateContext ctx) {
        super(ctx);
    }
}
