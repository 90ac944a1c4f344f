// Stand-in for the Cosmic platform's TX: opens transaction scopes (required / requiresNew / notSupported); SQL on the stand-in autocommits.
package kd.bos.db.tx;

public class TX {

    private TX() {
    }

    public static TXHandle required() {
        return new TXHandle("required");
    }

    public static TXHandle requiresNew() {
        return new TXHandle("requiresNew");
    }

    public static TXHandle notSupported() {
        return new TXHandle("notSupported");
    }
}
