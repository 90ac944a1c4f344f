/*
 * Holds one mapped dimension's id, number, mapped key and entity number, set only in the
 * constructor. It does not override equals or hashCode, so map lookups keyed by it, as in
 * ValueItem, match only the very same instance.
 */
package kd.epm.epdm.business.di.ctx;

import java.io.Serializable;

/**
 * 维度映射详情实体
 */
public class MappedDimItem implements Serializable {

	private static final long serialVersionUID = 1L;
	private Object id;
	private String number;
	private String mappedKey; // 映射key-orgId,companyid,..,basedata.dim
	private String entityNumb;

	public MappedDimItem(Object id, String number, String mappedKey, String entityNumb) {
		this.id = id;
		this.number = number;
		this.mappedKey = mappedKey;
		this.entityNumb = entityNumb;
	}

	public Object getId() {
		return id;
	}

	public String getNumber() {
		return number;
	}

	public String getMappedKey() {
		return mappedKey;
	}

	public String getEntityNumb() {
		return entityNumb;
	}

}
