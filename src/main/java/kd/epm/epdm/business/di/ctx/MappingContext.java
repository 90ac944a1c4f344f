/*
 * Built from a scheme object. It reads the number of the scheme's issrc and istarg references,
 * resolves each number to a shared product through ProductFactory, and keeps the scheme.
 * getDIIntegrateService then picks a MappingProperty for that source and target pair and asks it
 * for the service classes to run with this context.
 */
package kd.epm.epdm.business.di.ctx;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epdm.business.di.service.AbstractDIIntegrateService;

public class MappingContext {
	private IProduct source;
	private IProduct target;
	private DynamicObject scheme;

	public MappingContext(DynamicObject scheme) {
		String srcProNumber = scheme.getDynamicObject("issrc").getString("number");
		String targProNumber = scheme.getDynamicObject("istarg").getString("number");
		this.source = ProductFactory.getInstance(srcProNumber);
		this.target = ProductFactory.getInstance(targProNumber);
		this.scheme = scheme;
	}

	public IProduct getSource() {
		return source;
	}

	public DynamicObject getScheme() {
		return scheme;
	}

	public List<Class<? extends AbstractDIIntegrateService>> getDIIntegrateService() {
		// A new MappingProperty is built on every call, and nothing is cached on the context.
		return MappingPropertyFactory.getInstance(source, target).getDIIntegrateService(this);
	}

}
