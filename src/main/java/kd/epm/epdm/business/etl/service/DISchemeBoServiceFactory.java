/*
 * Picks the scheme service that builds an ETL task's data-integration scheme: tasks with an EMR
 * relation target or a table target get the table service, and all other tasks get the BO service.
 */
package kd.epm.epdm.business.etl.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;

/**
 * 方案服务工厂类
 */
public class DISchemeBoServiceFactory {
    public static AbstractDISchemeBoService getDISchemeBoService(DynamicObject etlTaskInfo) {
        if (EPDMETLTaskHelper.isEmrRelationTarget(etlTaskInfo)) {
            return new DISchemeBoTableService(etlTaskInfo);
        }

        if (EPDMETLTaskHelper.isTableTarget(etlTaskInfo)) {
            return new DISchemeBoTableService(etlTaskInfo);
        } else {
            return new DISchemeBOService(etlTaskInfo);
        }
    }
}
