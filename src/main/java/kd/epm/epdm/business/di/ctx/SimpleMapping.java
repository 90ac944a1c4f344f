/*
 * Strategy for code 5 that relies entirely on the interface's default methods.
 */
package kd.epm.epdm.business.di.ctx;

class SimpleMapping implements DimMappingTypeStrategy {
}
