// Stand-in for the EB (budget) app's business service as EPBS reaches it by name; works on the stand-in's model store and cube tables.
package kd.epm.eb.mservice;

import kd.epm.epbs.business.mservice.AppModelDataService;

public class AppBizService extends AppModelDataService {
}
