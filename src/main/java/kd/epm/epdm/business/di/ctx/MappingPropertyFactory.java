/*
 * Chooses the mapping property for a product pair: any of the five DIMID or DITable source
 * products paired with an NG target gets DIMID2NGMappingProperty.
 */
package kd.epm.epdm.business.di.ctx;

public class MappingPropertyFactory {
	public static MappingProperty getInstance(IProduct srcPro, IProduct targPro) {
		if ((srcPro instanceof DIMIDProduct || srcPro instanceof DIMIDExProduct
				|| srcPro instanceof DIMIDExBcmProduct || srcPro instanceof DIMIDEntriesProduct
				|| srcPro instanceof DITableProduct)
				&& targPro instanceof NGProduct) {
			return new DIMID2NGMappingProperty();
		}
		// Any other pair gets a generic property keyed by both runtime classes, so neither
		// argument may be null here.
		return new MappingProperty(srcPro.getClass(), targPro.getClass());
	}
}
