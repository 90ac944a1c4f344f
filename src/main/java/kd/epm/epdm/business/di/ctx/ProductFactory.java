/*
 * Resolves a product number to one shared IProduct, held in a static map filled once when the
 * class loads. Every caller passing the same number gets the same instance.
 */
package kd.epm.epdm.business.di.ctx;

import java.util.HashMap;
import java.util.Map;

public class ProductFactory {
	
	private static final Map<String, IProduct> products = new HashMap<String, IProduct>() {

		private static final long serialVersionUID = 1L;

		{
			put("NG", new NGProduct());
			put("DI_MID", new DIMIDProduct());
            put("DI_MID_EX", new DIMIDExProduct());
            put("DI_MID_EX_BCM", new DIMIDExBcmProduct());
            put("DI_MID_ENTRIES", new DIMIDEntriesProduct());
			put("DI_TABLE", new DITableProduct() );
		}
	};

	public static IProduct getInstance(String product) {
		IProduct iProduct = products.get(product);
		// Unregistered numbers, including null, fall back to whatever is stored under the DEFALUT
		// key.
		if (iProduct == null) {
			iProduct = products.get("DEFALUT");
		}
		return iProduct;
	}
}
