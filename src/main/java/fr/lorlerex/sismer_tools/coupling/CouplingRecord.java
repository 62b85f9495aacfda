/*
 * Holds one coupling entry: a local CDI identifier, a modus number, a Format and a path, plus a
 * timestamp. toString renders them on one line using the format's coupling form.
 */
package fr.lorlerex.sismer_tools.coupling;

import fr.lorlerex.sismer_tools.seadatanet.Format;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;

public class CouplingRecord {

	private String local_cdi_id;
	private int modus;
	private Format format;
	private String path;
	private Timestamp date;

	public CouplingRecord(String local_cdi_id, int modus, Format format, String path) {
		// When no date is given, the record is stamped with the current system time at
		// construction.
		this(local_cdi_id, modus, format, path, new Timestamp(System.currentTimeMillis()));
	}

	public CouplingRecord(String local_cdi_id, int modus, Format format, String path, Timestamp date) {
		this.local_cdi_id = local_cdi_id;
		this.modus = modus;
		this.format = format;
		this.path = path;
		this.date = date;
	}

	public String getLocal_cdi_id() {
		return local_cdi_id;
	}

	public void setLocal_cdi_id(String local_cdi_id) {
		this.local_cdi_id = local_cdi_id;
	}

	public int getModus() {
		return modus;
	}

	public void setModus(int modus) {
		this.modus = modus;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public Format getFormat() {

		return format;
	}

	public void setFormat(Format format) {
		this.format = format;
	}

	public Timestamp getDate() {
		return date;
	}

	public void setDate(Timestamp date) {
		this.date = date;
	}

	@Override
	public String toString() {
		// The pattern puts the month first and uses a 24-hour clock. Both format and date must be
		// non-null here, or the call throws NullPointerException.
		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
		return "[" + local_cdi_id + "]" + format.toCouplingFormat() + " modus" + modus + " " + path + " ( "
				+ sdf.format(date) + ")";
	}

}
