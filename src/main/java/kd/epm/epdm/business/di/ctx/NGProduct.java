/*
 * Empty marker product registered under NG; factories detect it with instanceof.
 */
package kd.epm.epdm.business.di.ctx;

class NGProduct implements IProduct {

}
