package kd.epm.epdm.business.di.ctx;

/**
 * 未区分类型的维度映射，按简单映射处理
 */
class DefaultMapping implements DimMappingTypeStrategy {
}
