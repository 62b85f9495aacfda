package fr.lorlerex.sismer_tools.externalresources.ns_ws_edmerp;

import java.rmi.RemoteException;

/**
 * Every operation returns its whole result as a single String. Transport or SOAP failures arrive
 * as RemoteException.
 */
public interface Edmerp_webserviceSoap extends java.rmi.Remote {

    /*Cette méthode ramene detail du contact par id_contact    */
    public String get_detail(int id_contact) throws RemoteException;

    /*Cette méthode ramene list de tous les contacts  */
    public String get_list() throws RemoteException;

    /*Cette méthode ramene list de tous les co-llecteurs par id_contact    */
    public String get_list_collator(int id_contact) throws RemoteException;

    /*Cette méthode ramene list de tous les contacts , aucun détail */
    public String get_simple_list() throws RemoteException;
}
