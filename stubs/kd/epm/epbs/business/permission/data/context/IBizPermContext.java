// Stand-in for the EPBS business data permission context: a permission context with the handler that applies it.
package kd.epm.epbs.business.permission.data.context;

public interface IBizPermContext extends IPermContext {

    IBizPermHandler getBizHandler();
}
