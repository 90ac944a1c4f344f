/*
 * Lets a caller override the form id and the creator field of the creator-based permission handler
 * through the context's custom parameter, read under "bizNum" and "creator_id". An empty or
 * missing value falls back to the parent's choice, and the custom parameter must be a Map.
 */
package kd.epm.epdm.business.dataperm;

import java.util.Map;

import kd.epm.epbs.business.permission.data.context.BizDataPerm2CreatorHandler;
import kd.epm.epbs.business.permission.data.context.BizPermContext;
import kd.epm.epbs.common.util.StringUtils;

public class EpdmBizDataPermHandler<T extends BizPermContext> extends BizDataPerm2CreatorHandler {

	@Override
	protected String getFormId() {
		String formId = (String) ((Map) _ctx.getCustomParam()).get("bizNum");
		return StringUtils.isNotEmpty(formId) ? formId : super.getFormId();
	}

	@Override
	protected String getCreatorField() {
		String creatorId = (String) ((Map) _ctx.getCustomParam()).get("creator_id");
		return StringUtils.isNotEmpty(creatorId) ? creatorId : super.getCreatorField();
	}
}
