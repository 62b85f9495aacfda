package fr.lorlerex.medatlas.model;

/**
 * One "Data Type=" line of the cruise header: C77 code, number of stations and QC done (Y/N).
 */
public class DataType {

	private String code;

	private int nb;

	private boolean qc;

	public DataType(String code, int nb, boolean qc) {
		this.code = code;
		this.nb = nb;
		this.qc = qc;
	}

	public String getCode() {
		return code;
	}

	public int getNb() {
		return nb;
	}

	public boolean getQC() {
		return qc;
	}
}
