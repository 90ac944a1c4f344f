// Stand-in for the EPBS union business model bean: the integrated (union) model it comes from, its catalog, number and name.
package kd.epm.epbs.business.model.bizmodel.combination;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class UnionModelBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long integratedModelId;
    private final Long catalogId;
    private final String number;
    private final LocaleString name;

    public UnionModelBean(Long integratedModelId, Long catalogId, String number, LocaleString name) {
        this.integratedModelId = integratedModelId;
        this.catalogId = catalogId;
        this.number = number;
        this.name = name;
    }

    public Long getIntegratedModelId() {
        return integratedModelId;
    }

    public Long getCatalogId() {
        return catalogId;
    }

    public String getNumber() {
        return number;
    }

    public LocaleString getName() {
        return name;
    }
}
