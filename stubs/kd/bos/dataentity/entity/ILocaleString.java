// Stand-in for the Cosmic platform's ILocaleString: a text with a value per language.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.Map;

public interface ILocaleString extends Map<String, String>, Serializable {
    String getLocaleValue();

    void setLocaleValue(String value);

    String getLocaleValue_zh_CN();
}
