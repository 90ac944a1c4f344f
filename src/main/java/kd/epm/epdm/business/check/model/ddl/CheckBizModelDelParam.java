/*
 * Immutable delete request naming a scene id and a main-model type; both are fixed in the
 * constructor and not checked, so a null type is kept as given.
 */
package kd.epm.epdm.business.check.model.ddl;

import kd.epm.epdm.common.check.enums.CheckMainModelTypeEnum;

public class CheckBizModelDelParam {

    private final long sceneId;

    private final CheckMainModelTypeEnum modelType;

    public CheckBizModelDelParam(long sceneId, CheckMainModelTypeEnum modelType) {
        this.sceneId = sceneId;
        this.modelType = modelType;
    }

    public long getSceneId() {
        return sceneId;
    }

    public CheckMainModelTypeEnum getModelType() {
        return modelType;
    }

}
