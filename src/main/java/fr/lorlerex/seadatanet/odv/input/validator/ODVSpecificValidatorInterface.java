package fr.lorlerex.seadatanet.odv.input.validator;

import fr.lorlerex.seadatanet.odv.input.OdvUnsupportedFormatException;
import fr.lorlerex.seadatanet.odv.output.OdvException;
import fr.lorlerex.sismer_tools.SismerToolsException;
import fr.lorlerex.sismer_tools.seadatanet.SDNXLinkException;

import sdn.vocabulary.interfaces.VocabularyException;

/**
 * interface to implement for specific validations to SeaDataNet specification
 */
public interface ODVSpecificValidatorInterface {

	// ---------------------------------------------------------------------------
	void validate(int startDataPosition) throws OdvException, VocabularyException, SismerToolsException, SDNXLinkException,
			OdvUnsupportedFormatException;

}
