/*
 * Declares a class with no fields or methods, so it adds no behavior.
 */
package kd.epm.epdm.business.ercal;

public class QueryAlgorDbHelper {

}
