// Stand-in for the Cosmic platform's FormMetadataCache: form configurations by form id, from the in-memory metadata.
package kd.bos.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.BasedataFormAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;

public class FormMetadataCache {

    /** The platform's default F7 list form. */
    public static final String DEFAULT_F7_LIST_FORM = "bos_listf7";

    private static final Map<String, FormConfig> CONFIGS = new ConcurrentHashMap<>();

    public static FormConfig getFormConfig(String formId) {
        FormConfig config = CONFIGS.get(formId);
        return config != null ? config : buildConfig(formId);
    }

    public static FormConfig getListFormConfig(String formId) {
        return getFormConfig(formId);
    }

    /** Host: registers the configuration of a form. */
    public static void put(FormConfig config) {
        CONFIGS.put(config.getFormId(), config);
    }

    public static void clear() {
        CONFIGS.clear();
    }

    private static FormConfig buildConfig(String formId) {
        String f7ListFormId = DEFAULT_F7_LIST_FORM;
        String id = MetadataDao.getIdByNumber(formId, MetaCategory.Form);
        if (id != null && MetadataDao.readRuntimeMeta(id, MetaCategory.Form) instanceof FormMetadata) {
            FormAp root = ((FormMetadata) MetadataDao.readRuntimeMeta(id, MetaCategory.Form)).getRootAp();
            if (root instanceof BasedataFormAp && ((BasedataFormAp) root).getListMeta() != null) {
                FormAp listRoot = ((BasedataFormAp) root).getListMeta().getRootAp();
                if (listRoot != null && listRoot.getF7ListFormId() != null) {
                    f7ListFormId = listRoot.getF7ListFormId();
                }
            }
        }
        return new FormConfig(formId, formId, f7ListFormId);
    }
}
