package fr.lorlerex.sismer_tools.edmerp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX2 handler which handles the parsing of the local EDMERP XML copy
 * 
 */
public class EdmerpHandler extends DefaultHandler {

	// gestion des balises XML
	private static String id = "Id";
	/**
	 * Element names are compared with qName. Elements with other names are not collected.
	 */
	private static String title = "Title";
	private static String acronym = "Acronym";

	// Table of values
	private final HashMap<Integer, String> _valeurs = new HashMap<>();
	// List of all entities extracted from the file
	private final List<EdmerpEntity> edmerpList = new ArrayList<>();
	// current erpCode
	private Integer intCode;
	// name currently parsed
	private String entityName;
	// acronym currently parsed
	private String entityAcronym;
	
	// row flags
	private boolean intCodeSet = false;
	private boolean entityNameSet = false;
	private boolean entityAcronymSet = false;

	// Buffer de lecture
	private StringBuffer buffer;
	public static ArrayList<String> listeOrigine;
	public static ArrayList<String> listeFiltree;

	/**
	 * List of couples code/label.
	 * 
	 * @return
	 */
	public HashMap<Integer, String> get_valeurs() {
		return _valeurs;
	}

	public List<EdmerpEntity> getEdmerpList() {
		return edmerpList;
	}

	// -------- SAX methods --------
	
	// start an element
	@Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // element id (code)
        if (qName.equals(id)) {
            // A fresh buffer per element keeps text from the previous element out of this value.
            buffer = new StringBuffer();
        // element title (label)
        } else if (qName.equals(title)) {
            buffer = new StringBuffer();
        // element acronym (label)
        } else if (qName.equals(acronym)) {
            buffer = new StringBuffer();
        }
    }

	// end of an element
	@Override
    public void endElement(String uri, String localName, String qName) {
		// Current element is id
        if (qName.equals(id)) {
        	// parseInt throws NumberFormatException if the Id text is empty or has surrounding
        	// whitespace.
        	intCode = Integer.parseInt(buffer.toString());
        	intCodeSet = true;
        // Current element is title
        } else if (qName.equals(title)) {
        	entityName = buffer.toString();
        	entityNameSet = true;
        		// Current element is acronym
        } else if (qName.equals(acronym)) {
        	entityAcronym = buffer.toString();
        	entityAcronymSet = true;
        	}
        // A row is emitted once all three fields have been seen since the last row, in any order.
        // A record missing one field is not emitted on its own. Its other values stay set until
        // the next record overwrites them.
        if (intCodeSet && entityNameSet && entityAcronymSet){
        	edmerpList.add(new EdmerpEntity(intCode, entityName, entityAcronym));
        	intCodeSet = false;
        	entityNameSet = false;
        	entityAcronymSet = false;
        }
        // Cleared after every end tag, so text between the three elements is never collected.
        buffer = null;
    }

	@Override
    public void characters(char[] ch, int start, int length) {
        // SAX may split one element's text over several calls, so the pieces are appended.
        if (this.buffer != null) {
            this.buffer.append(new String(ch, start, length));
        }
    }
}
