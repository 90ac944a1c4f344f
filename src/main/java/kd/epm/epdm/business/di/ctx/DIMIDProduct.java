/*
 * Marker source product with no members; DIMID2NGMappingProperty maps it to DIIntegrationService.
 */
package kd.epm.epdm.business.di.ctx;

class DIMIDProduct implements IProduct {
}
