/*
 * Holds process-wide settings: one lazily created instance loads every key of the ParseElements
 * resource bundle into a map of ParseElement objects once, and keeps a locale that callers set
 * separately.
 */
package fr.lorlerex.medatlas.config;

import fr.lorlerex.medatlas.model.ParseElement;
import fr.lorlerex.medatlas.utils.Global;

import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Properties implements Global {
	/** logger */
	private static final Logger logger = LogManager.getLogger(Properties.class);
	
	private static Properties instance;
	
	/**
	 * Stays null until setLocale is called.
	 */
	private Locale locale;
	
	private HashMap<String, ParseElement> parseElements = new HashMap<String, ParseElement>();
	
	/** Resource bundle */
	private static final String BUNDLE_PARSE = "fr.lorlerex.medatlas.config.ParseElements";
	
	/**
	 * If the bundle cannot be found, the error is only logged and the map stays empty, so
	 * getParseElement then returns null for every key.
	 */
	private Properties() {
		ResourceBundle bundle;
		try {
			bundle = ResourceBundle.getBundle(BUNDLE_PARSE);
			for (String key : bundle.keySet()) {
				parseElements.put(key, new ParseElement(key, bundle.getString(key)));
			}
		} catch (MissingResourceException e) {
			e.printStackTrace();
			logger.error(e.getMessage(), e);
		}
	}
	
	public static Properties getInstance() {
		if(null == instance) {
			instance = new Properties();
		}
		return instance;
	}
	
	public ParseElement getParseElement(String key) {
		return parseElements.get(key);
	}
	
	public void setLocale(Locale lang) {
		locale = lang;
	}
	
	public Locale getLocale() {
		return locale;
	}
	
}
