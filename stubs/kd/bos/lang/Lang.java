// Stand-in for the Cosmic platform's Lang: the UI languages; the stand-in host always runs in zh_CN.
package kd.bos.lang;

public enum Lang {
    zh_CN,
    zh_TW,
    en_US;

    /** The current language. */
    public static Lang get() {
        // Always zh_CN in this stub; the platform gives the current request's language.
        return zh_CN;
    }
}
