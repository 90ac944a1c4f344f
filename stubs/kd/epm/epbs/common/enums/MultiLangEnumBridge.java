// Stand-in for the EPM base module's MultiLangEnumBridge: a text with its resource id and system type, formatted with its arguments.
package kd.epm.epbs.common.enums;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String description;
    private final String resourceID;
    private final String systemType;
    private final Object[] args;

    public MultiLangEnumBridge(String description, String resourceID, String systemType, Object... args) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
        this.args = args;
    }

    public String getDescription() {
        return description;
    }

    public String getResourceID() {
        return resourceID;
    }

    public String getSystemType() {
        return systemType;
    }

    /** The text in the current language, with the arguments filled in. */
    public String loadKDString() {
        String text = ResManager.loadKDString(description, resourceID, systemType);
        return args == null || args.length == 0 ? text : String.format(text, args);
    }

    /** The text as a multi-language string. */
    public LocaleString getLocaleString() {
        return new LocaleString(loadKDString());
    }

    @Override
    public String toString() {
        return loadKDString();
    }
}
