// Stand-in for the Cosmic platform's LocaleString: a text with a value per language (current language zh_CN).
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> implements ILocaleString {
    private static final long serialVersionUID = 1L;
    public static final String ZH_CN = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public LocaleString(String lang, String value) {
        put(lang, value);
    }

    public static LocaleString fromMap(java.util.Map<String, String> map) {
        LocaleString ls = new LocaleString();
        if (map != null) {
            ls.putAll(map);
        }
        return ls;
    }

    @Override
    public String getLocaleValue() {
        String v = get(ZH_CN);
        if (v == null && !isEmpty()) {
            v = values().stream().filter(s -> s != null).findFirst().orElse(null);
        }
        return v;
    }

    @Override
    public void setLocaleValue(String value) {
        put(ZH_CN, value);
    }

    @Override
    public String getLocaleValue_zh_CN() {
        return get(ZH_CN);
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
