package kd.epm.epdm.business.di.ctx;

/**
 * 集成产品
 */
public interface IProduct {
	
}
