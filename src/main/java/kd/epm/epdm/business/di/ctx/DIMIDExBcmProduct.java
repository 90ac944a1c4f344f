/*
 * Marker source product with no members; DIMID2NGMappingProperty maps it to
 * DIExBcmIntegrationService.
 */
package kd.epm.epdm.business.di.ctx;

class DIMIDExBcmProduct implements IProduct {
}
