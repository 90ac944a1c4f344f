// Stand-in for the Cosmic platform's CodeRuleInfo: the numbering rule of an entity (prefix and counter length).
package kd.bos.coderule.api;

import java.io.Serializable;

public class CodeRuleInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String bizObjectId;
    private String prefix;
    private int serialLength;

    public CodeRuleInfo() {
    }

    public CodeRuleInfo(String bizObjectId, String prefix, int serialLength) {
        this.bizObjectId = bizObjectId;
        this.prefix = prefix;
        this.serialLength = serialLength;
    }

    public String getBizObjectId() {
        return bizObjectId;
    }

    public String getPrefix() {
        return prefix;
    }

    public int getSerialLength() {
        return serialLength;
    }
}
