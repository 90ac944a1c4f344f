/*
 * Map-backed IRow. The map-taking constructor keeps the caller's map itself, so later changes on
 * either side show through.
 */
package kd.epm.epdm.business.di.ctx;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * IRow标准实现
 * Map<String,Object>
 */
public class StdMdRow implements IRow {

	private Map<String, Object> kvMap;

	public StdMdRow() {
		kvMap = new HashMap<>();
	}
	public StdMdRow(Map<String, Object> kvMap) {
		this.kvMap = kvMap;
	}

	public void put(String k, Object v) {
		kvMap.put(k, v);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T get(String mappedKey) {
		// The cast is unchecked. A wrong expected type fails with ClassCastException at the
		// caller's assignment, not here.
		return (T) kvMap.get(mappedKey);
	}

	@Override
	public String toString() {
		return kvMap.toString();
	}

	@Override
	public Set<String> getKeySet() {
		// Returns the live key set view of the map.
		return kvMap.keySet();
	}
}
