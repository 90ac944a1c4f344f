/*
 * Lists the preset source-range groups. Each has a number, a numeric-string label, a form key, a
 * folder flag and a localized name. Three static lookups map a number, label or form back to a
 * constant. On a miss, get and getByForm return null, while getByLabel falls back to Public.
 */
package kd.epm.epdm.business.di.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.util.LanguageUtil;

public enum DISrcrangePresetEnum {
    Public("Public", "1", "", false, new MultiLangEnumBridge("公共映射", "DISrcrangePresetEnum_1", "epm-epml-common")),
    Olap("Olap", "2", "epdm_ds_multi", true, new MultiLangEnumBridge("多维模型", "DISrcrangePresetEnum_2", "epm-epml-common")),
    Table("Table", "3", "epdm_dm", true, new MultiLangEnumBridge("关系模型", "DISrcrangePresetEnum_3", "epm-epml-common"));

    private String number;
    private volatile MultiLangEnumBridge name;
    private String label;

    private String form;

    private boolean folder;


    DISrcrangePresetEnum(String number, String label, String form, boolean folder, MultiLangEnumBridge name) {
        this.number = number;
        this.label = label;
        this.form = form;
        this.folder = folder;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name.loadKDString();
    }

    /**
     * Unlike getName, passes the bridge's description, resource id and system type to
     * LanguageUtil.getValue and returns whatever object that produces, not a loaded string.
     */
    public Object getNameObj() {
        return LanguageUtil.getValue(name.getDescription(), name.getResourceID(), name.getSystemType());
    }

    public String getLabel() {
        return label;
    }

    /**
     * Case-insensitive; a null number matches nothing because equalsIgnoreCase returns false for
     * null, so the result is null.
     */
    public static DISrcrangePresetEnum get(String number) {
        for (DISrcrangePresetEnum type : DISrcrangePresetEnum.values()) {
            if (type.getNumber().equalsIgnoreCase(number)) {
                return type;
            }
        }
        return null;
    }

    /**
     * A label that matches no constant, including null, maps to Public; for example, "3" gives
     * Table and "9" gives Public.
     */
    public static DISrcrangePresetEnum getByLabel(String label) {
        for (DISrcrangePresetEnum type : DISrcrangePresetEnum.values()) {
            if (type.getLabel().equalsIgnoreCase(label)) {
                return type;
            }
        }
        return DISrcrangePresetEnum.Public;
    }

    public static DISrcrangePresetEnum getByForm(String form) {
        for (DISrcrangePresetEnum type : DISrcrangePresetEnum.values()) {
            if (type.getForm().equalsIgnoreCase(form)) {
                return type;
            }
        }
        return null;
    }

    public String getForm() {
        return form;
    }

    public boolean isFolder() {
        return folder;
    }
}
