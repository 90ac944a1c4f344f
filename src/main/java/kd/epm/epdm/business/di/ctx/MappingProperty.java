/*
 * Pairs a source product class with a target product class, both fixed at construction. The
 * service lookup returns a new empty list on each call and never reads the context; subclasses may
 * override it.
 */
package kd.epm.epdm.business.di.ctx;

import java.util.ArrayList;
import java.util.List;

import kd.epm.epdm.business.di.service.AbstractDIIntegrateService;

/**
 * 源产品到目标产品的集成关系，决定执行集成的服务
 */
public class MappingProperty {

    private final Class<? extends IProduct> srcProduct;
    private final Class<? extends IProduct> targProduct;

    public MappingProperty(Class<? extends IProduct> srcProduct, Class<? extends IProduct> targProduct) {
        this.srcProduct = srcProduct;
        this.targProduct = targProduct;
    }

    public Class<? extends IProduct> getSrcProduct() {
        return srcProduct;
    }

    public Class<? extends IProduct> getTargProduct() {
        return targProduct;
    }

    /**
     * 未配置集成服务的产品组合
     */
    public List<Class<? extends AbstractDIIntegrateService>> getDIIntegrateService(MappingContext mappingContext) {
        return new ArrayList<>(1);
    }
}
