/*
 * Declares the JAX-RPC service view that hands out Edmerp_webserviceSoap proxies, either for the
 * default SOAP address or for a given URL.
 */
package fr.lorlerex.sismer_tools.externalresources.ns_ws_edmerp;

public interface Edmerp_webservice extends javax.xml.rpc.Service {

    public String getedmerp_webserviceSoapAddress();

    public Edmerp_webserviceSoap getedmerp_webserviceSoap() throws javax.xml.rpc.ServiceException;

    public Edmerp_webserviceSoap getedmerp_webserviceSoap(java.net.URL portAddress) throws javax.xml.rpc.ServiceException;
}
