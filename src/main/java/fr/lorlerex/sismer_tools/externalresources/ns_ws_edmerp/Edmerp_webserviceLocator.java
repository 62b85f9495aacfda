package fr.lorlerex.sismer_tools.externalresources.ns_ws_edmerp;

/**
 * Serves one SOAP port. The endpoint address and the port name are per-instance state that is read
 * each time a stub is created.
 */
public class Edmerp_webserviceLocator extends org.apache.axis.client.Service implements Edmerp_webservice {

    public Edmerp_webserviceLocator() {
    }


    public Edmerp_webserviceLocator(org.apache.axis.EngineConfiguration config) {
        super(config);
    }

    public Edmerp_webserviceLocator(String wsdlLoc, javax.xml.namespace.QName sName) throws javax.xml.rpc.ServiceException {
        super(wsdlLoc, sName);
    }

    // Use to get a proxy class for edmerp_webserviceSoap
    private String edmerp_webserviceSoap_address = "https://edmerp.seadatanet.org/ws_edmerp/edmerp.asmx";

    public String getedmerp_webserviceSoapAddress() {
        return edmerp_webserviceSoap_address;
    }

    // The WSDD service name defaults to the port name.
    private String edmerp_webserviceSoapWSDDServiceName = "EdmerpSoap";

    public String getedmerp_webserviceSoapWSDDServiceName() {
        return edmerp_webserviceSoapWSDDServiceName;
    }

    public void setedmerp_webserviceSoapWSDDServiceName(String name) {
        edmerp_webserviceSoapWSDDServiceName = name;
    }

    public Edmerp_webserviceSoap getedmerp_webserviceSoap() throws javax.xml.rpc.ServiceException {
        java.net.URL endpoint;
        try {
            // The address is parsed on every call, so a later setter change affects only stubs
            // created after it. A malformed address surfaces as ServiceException.
            endpoint = new java.net.URL(edmerp_webserviceSoap_address);
        } catch (java.net.MalformedURLException e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
        return getedmerp_webserviceSoap(endpoint);
    }

    public Edmerp_webserviceSoap getedmerp_webserviceSoap(java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
        try {
            // If building the stub raises AxisFault, the method returns null instead of throwing,
            // so callers must check the result.
            Edmerp_webserviceSoapStub _stub = new Edmerp_webserviceSoapStub(portAddress, this);
            _stub.setPortName(getedmerp_webserviceSoapWSDDServiceName());
            return _stub;
        } catch (org.apache.axis.AxisFault e) {
            return null;
        }
    }

    public void setedmerp_webserviceSoapEndpointAddress(String address) {
        edmerp_webserviceSoap_address = address;
    }

    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public java.rmi.Remote getPort(Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
        try {
            // Subinterfaces of Edmerp_webserviceSoap also match. A null class makes
            // isAssignableFrom throw NullPointerException, which the catch below wraps.
            if (Edmerp_webserviceSoap.class.isAssignableFrom(serviceEndpointInterface)) {
                Edmerp_webserviceSoapStub _stub = new Edmerp_webserviceSoapStub(new java.net.URL(edmerp_webserviceSoap_address), this);
                _stub.setPortName(getedmerp_webserviceSoapWSDDServiceName());
                return _stub;
            }
        } catch (Throwable t) {
            // Any failure, including a malformed address, reaches the caller as a
            // ServiceException.
            throw new javax.xml.rpc.ServiceException(t);
        }
        throw new javax.xml.rpc.ServiceException("There is no stub implementation for the interface:  " + (serviceEndpointInterface == null ? "null" : serviceEndpointInterface.getName()));
    }

    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public java.rmi.Remote getPort(javax.xml.namespace.QName portName, Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
        if (portName == null) {
            return getPort(serviceEndpointInterface);
        }
        // Only the local part is compared; the namespace of the QName is ignored.
        String inputPortName = portName.getLocalPart();
        if ("edmerp_webserviceSoap".equals(inputPortName)) {
            return getedmerp_webserviceSoap();
        } else {
            // Any other name gets the default stub, relabelled with the QName that was passed in.
            java.rmi.Remote _stub = getPort(serviceEndpointInterface);
            ((org.apache.axis.client.Stub) _stub).setPortName(portName);
            return _stub;
        }
    }

    public javax.xml.namespace.QName getServiceName() {
        return new javax.xml.namespace.QName("https://edmerp.seadatanet.org/webservices/edmerp/", "Edmerp");
    }

    /**
     * Created lazily on the first getPorts call, with no synchronisation.
     */
    private java.util.HashSet ports = null;

    public java.util.Iterator getPorts() {
        if (ports == null) {
            ports = new java.util.HashSet();
            ports.add(new javax.xml.namespace.QName("https://edmerp.seadatanet.org/webservices/edmerp/", "EdmerpSoap"));
        }
        return ports.iterator();
    }

    /**
     * Set the endpoint address for the specified port name.
     */
    public void setEndpointAddress(String portName, String address) throws javax.xml.rpc.ServiceException {

        // The local name "edmerp_webserviceSoap" and the port name "EdmerpSoap" that getPorts
        // reports are accepted; every other name throws.
        if ("edmerp_webserviceSoap".equals(portName) || "EdmerpSoap".equals(portName)) {
            setedmerp_webserviceSoapEndpointAddress(address);
        } else { // Unknown Port Name
            throw new javax.xml.rpc.ServiceException(" Cannot set Endpoint Address for Unknown Port" + portName);
        }
    }

    /**
     * Set the endpoint address for the specified port name.
     */
    public void setEndpointAddress(javax.xml.namespace.QName portName, String address) throws javax.xml.rpc.ServiceException {
        // A null QName throws NullPointerException here, before any port name check.
        setEndpointAddress(portName.getLocalPart(), address);
    }

}
