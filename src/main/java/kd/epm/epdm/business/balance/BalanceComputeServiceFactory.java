/*
 * Picks the balance computation service: SaveAsBalanceComputeService when the save-as flag is
 * true, otherwise BalanceComputeService. The flag comes from the context's plan or the org bean,
 * and the org-bean path builds the service with a null context.
 */
package kd.epm.epdm.business.balance;

import java.util.Map;

import kd.epm.epdm.business.check.service.CheckBalanceConvertService;

public class BalanceComputeServiceFactory {

    public static BalanceComputeService get(BalanceComputeContext context, boolean saveAs) {
        if (saveAs) {
            return new SaveAsBalanceComputeService(context);
        }
        return new BalanceComputeService(context);
    }

    public static BalanceComputeService get(BalanceComputeContext context) {
        // False when the context or its plan is null, so the plain service is returned.
        boolean saveAs = null != context && null != context.getPlan() && context.getPlan().getBoolean("saveas");
        return get(context, saveAs);
    }

    public static BalanceComputeService getByOrg(BalanceComputeOrgBean orgBean) {
        boolean saveAs = null != orgBean && orgBean.isSaveAs();
        return get(null, saveAs);
    }

    public static CheckBalanceConvertService getConvert(BalanceComputeContext context, Map<String,Object> params) {
        // Mutates the caller's context in place: selfOrg off, deleteData on, and custom parameters
        // replaced by params.
        context.setSelfOrg(false);
        context.setDeleteData(true);
        context.setCustomParams(params);
        return new CheckBalanceConvertService(context);
    }
}
