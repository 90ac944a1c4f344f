/*
 * Marker source product with no members; DIMID2NGMappingProperty maps it to
 * DIExIntegrationService.
 */
package kd.epm.epdm.business.di.ctx;

class DIMIDExProduct implements IProduct {
}
