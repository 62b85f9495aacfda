/*
 * Declares the record-type and getEdmo_code accessors, plus a record-type key and two format
 * identifiers.
 */
package fr.lorlerex.mgd;

public interface IMGDManager {
	public static String RECORD_TYPE_KEY = "record type";
	public static String MGD77V81_FORMAT = "MGDV81NS01";
	public static String MGD77V98_FORMAT = "MGDV98NS01";

	public int getRecordType();

	public int getEdmo_code();

}
