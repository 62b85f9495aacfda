package fr.lorlerex.sismer_tools.csr;

import java.util.List;

/**
 * One cruise of the CSR code list.
 */
public class Csr {

	/** EDMO code and local identifier: "&lt;edmo&gt;_&lt;localId&gt;" */
	private String name;
	/** the central (BSH) reference */
	private String identifier;
	private String cruisename;
	private String platformname;
	/** C17 code of the platform */
	private String platformcode;
	/** EDMERP project codes */
	private List<String> projects;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getCruisename() {
		return cruisename;
	}

	public void setCruisename(String cruisename) {
		this.cruisename = cruisename;
	}

	public String getPlatformname() {
		return platformname;
	}

	public void setPlatformname(String platformname) {
		this.platformname = platformname;
	}

	public String getPlatformcode() {
		return platformcode;
	}

	public void setPlatformcode(String platformcode) {
		this.platformcode = platformcode;
	}

	public List<String> getProjects() {
		return projects;
	}

	public void setProjects(List<String> projects) {
		this.projects = projects;
	}
}
