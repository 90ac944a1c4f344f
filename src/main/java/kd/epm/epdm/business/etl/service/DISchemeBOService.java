/*
 * Concrete builder that uses every default step of the abstract base unchanged.
 */
package kd.epm.epdm.business.etl.service;

import kd.bos.dataentity.entity.DynamicObject;

public class DISchemeBOService extends AbstractDISchemeBoService {

    public DISchemeBOService(DynamicObject etlTaskInfo) {
        super(etlTaskInfo);
    }

}
