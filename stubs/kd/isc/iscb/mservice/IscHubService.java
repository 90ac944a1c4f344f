// Stand-in for the ISC platform's (isc/iscb) IscHubService: the stand-in host caches no application parameters (the table ACL is read from t_isc_table_acl each time).
package kd.isc.iscb.mservice;

public class IscHubService {

    /** Drops cached application parameters: the stand-in keeps none. */
    public void resetAppParamCache() {
        // nothing cached
    }
}
