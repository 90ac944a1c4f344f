package kd.epm.epdm.business.di.ctx;

/**
 * 集成产品：数据表
 */
class DITableProduct implements IProduct {
}
