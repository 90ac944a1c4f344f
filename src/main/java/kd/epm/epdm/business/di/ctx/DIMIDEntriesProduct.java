/*
 * Marker source product with no members; DIMID2NGMappingProperty maps it to
 * DIEntriesIntegrationService.
 */
package kd.epm.epdm.business.di.ctx;

class DIMIDEntriesProduct implements IProduct {
}
