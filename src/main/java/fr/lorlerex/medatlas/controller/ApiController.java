/*
 * Converts one input file in a single call: print opens it in strict mode, takes every CDI id it
 * contains, writes them all to one output file in the configured format, and closes the file
 * again.
 */
package fr.lorlerex.medatlas.controller;

import fr.lorlerex.medatlas.exceptions.MedatlasReaderException;
import fr.lorlerex.medatlas.input.MedatlasInputFileManager;
import fr.lorlerex.sismer_tools.seadatanet.Format;

import java.io.File;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ApiController {
	/** logger */
	private static final Logger logger = LogManager.getLogger(ApiController.class);
	
	private MedatlasInputFileManager conv;
	private String originatorSoftwareName = "";
	private String originatorSoftwareVersion = "";
	/**
	 * Format passed to every print call; nothing here changes it from MEDATLAS_SDN.
	 */
	Format outputFormat = Format.MEDATLAS_SDN;
	String edmo = "0";
	
	public ApiController(String originatorSoftwareName, String originatorSoftwareVersion) {
		super();
		this.originatorSoftwareName = originatorSoftwareName;
		this.originatorSoftwareVersion = originatorSoftwareVersion;
	}
	
	public void print(File inputFile, String outputFileAbsolutePath, String outputLocalCdiId) throws MedatlasReaderException {
		try {
			conv = new MedatlasInputFileManager(inputFile.getAbsolutePath(), true);
			List<String> cdiIdList = conv.getInputFileCdiIdList();
			// The null argument is the units translation file name, which only the CF point writer
			// takes.
			conv.print(cdiIdList, outputFileAbsolutePath, originatorSoftwareName, originatorSoftwareVersion, null, outputFormat);
		} catch (Exception e) {
			// Every failure, writer errors included, reaches the caller as
			// MedatlasReaderException.
			throw new MedatlasReaderException(e);
		} finally {
			if (conv != null) {
				conv.close();
			}
		}
	}
}
