// Stand-in for the ISC platform's (isc/iscb) ISCDataCopyService: on the stand-in host the integration metadata lives in the one in-memory store, so there is no copy to bring in line.
package kd.isc.iscb.mservice;

public class ISCDataCopyService {

    /** Synchronises the metadata of a resource (link, kind, number) between ISC copies: the stand-in keeps one copy. */
    public void syncMetaData(String link, String type, String number) {
        // one store, nothing to synchronise
    }
}
