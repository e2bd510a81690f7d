/*
 * Supplies a domain's id and name, its router, gateway and redirect base addresses, and a region
 * description.
 */
package galbetia.matrix.service;

public interface Configuration {
    long getDomainId();
    String getDomainName();

    String getRouterAddress();
    String getGatewayAddress();
    String getRedirectAddress();

    String getRegionDes();
}
