// Stand-in for the EPBS data change (create/update/delete) request on a data model.
package kd.epm.epbs.business.mservice;

public class EPDMCUDRequest extends EPDMRequest {

    private static final long serialVersionUID = 1L;
}
