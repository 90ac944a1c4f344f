// Stand-in for the EPM base module's BizModelMetaDataHelper: designs of generated list forms (filter-scheme columns).
package kd.epm.epbs.common.form;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.filter.SchemeFilterColumnAp;

public class BizModelMetaDataHelper {

    /** Prefix of the id of a filter-scheme column; the field number follows it. */
    public static final String SCHEME_ID_PREFIX = "schemefilter";

    private BizModelMetaDataHelper() {
    }

    /** A filter-scheme column on a field, under the list's scheme filter view. */
    public static SchemeFilterColumnAp createSchemeFilterColumn(String number, String name, boolean hidden) {
        SchemeFilterColumnAp col = new SchemeFilterColumnAp();
        col.setId(SCHEME_ID_PREFIX + number);
        col.setKey(SCHEME_ID_PREFIX + number);
        col.setFieldName(number);
        col.setName(new LocaleString(name));
        col.setParentId("schemefilterview");
        if (hidden) {
            col.setVisible("");
        }
        return col;
    }
}
