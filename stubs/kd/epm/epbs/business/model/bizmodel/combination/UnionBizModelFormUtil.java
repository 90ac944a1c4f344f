// Stand-in for the EPBS union business model form utility: opens EMR's form for a new union business model with the model, domain, bean and fields.
package kd.epm.epbs.business.model.bizmodel.combination;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class UnionBizModelFormUtil {

    public static final String FORM_ID = "emr_unionbizmodel";

    public static void openAddNewUnionBizModelForm(IFormView view, long modelId, long domainId, UnionModelBean unionModel,
                                                   List<UnionBizModelField> fields) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM_ID);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("modelId", modelId);
        parameter.setCustomParam("domainId", domainId);
        parameter.setCustomParam("unionModel", unionModel);
        parameter.setCustomParam("fields", new ArrayList<>(fields));
        view.showForm(parameter);
    }
}
