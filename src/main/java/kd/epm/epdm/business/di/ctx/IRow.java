/*
 * Reads one source row by mapped key. getOrDefault returns the default when the key is absent or
 * holds null.
 */
package kd.epm.epdm.business.di.ctx;

import java.util.Set;

public interface IRow {

	<T> T get(String mappedKey);

	Set<String> getKeySet();

	default <T> T getOrDefault(String mappedKey, T defaultValue) {
		T v;
		return (v = get(mappedKey)) != null ? v : defaultValue;
	}

}
