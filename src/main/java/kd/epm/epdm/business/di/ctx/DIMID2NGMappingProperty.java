/*
 * Mapping property that pairs the DIMID source product with the NG target product. For a mapping
 * context it returns the integration service class for the runtime type of the source product. The
 * if/else chain adds at most one class, and the list is empty when the source is none of the five
 * product types tested.
 */
package kd.epm.epdm.business.di.ctx;

import java.util.ArrayList;
import java.util.List;

import kd.epm.epdm.business.di.service.AbstractDIIntegrateService;
import kd.epm.epdm.business.di.service.DIEntriesIntegrationService;
import kd.epm.epdm.business.di.service.DIExBcmIntegrationService;
import kd.epm.epdm.business.di.service.DIExIntegrationService;
import kd.epm.epdm.business.di.service.DIIntegrationService;
import kd.epm.epdm.business.di.service.DITableIntegrationService;

class DIMID2NGMappingProperty extends MappingProperty {

    /**
     * Hands the source and target product classes to MappingProperty.
     */
    public DIMID2NGMappingProperty() {
        super(DIMIDProduct.class, NGProduct.class);
    }

    @Override
    public List<Class<? extends AbstractDIIntegrateService>> getDIIntegrateService(MappingContext mappingContext) {
        List<Class<? extends AbstractDIIntegrateService>> services = new ArrayList<>();
        // The first matching instanceof wins. The four DIMID product classes shown each implement
        // IProduct directly, so none of them can match more than one branch.
        if (mappingContext.getSource() instanceof DIMIDProduct)
            services.add(DIIntegrationService.class);
        else if (mappingContext.getSource() instanceof DIMIDExProduct)
            services.add(DIExIntegrationService.class);
        else if (mappingContext.getSource() instanceof DIMIDExBcmProduct)
            services.add(DIExBcmIntegrationService.class);
        else if (mappingContext.getSource() instanceof DIMIDEntriesProduct)
            services.add(DIEntriesIntegrationService.class);
        else if (mappingContext.getSource() instanceof DITableProduct)
            services.add(DITableIntegrationService.class);
        return services;
    }
}
