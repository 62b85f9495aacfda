package fr.lorlerex.seadatanet.edmo;

import fr.lorlerex.seadatanet.edmo.model.Organisation;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Keeps the EDMO organisations, keyed by EDMO code.
 * <p>
 * They are read from the local XML file, which is fetched from the web-service URL when it is
 * missing. The URL may be http:, https: or file:. The file looks like:
 *
 * <pre>
 * &lt;organisations&gt;
 * 	&lt;organisation&gt;
 * 		&lt;code&gt;486&lt;/code&gt;
 * 		&lt;name&gt;IFREMER / IDM / SISMER - Scientific Information Systems for the SEA&lt;/name&gt;
 * 		&lt;countryC32&gt;FR&lt;/countryC32&gt;
 * 	&lt;/organisation&gt;
 * &lt;/organisations&gt;
 * </pre>
 *
 * The file is read once, at the first {@link #getOrganizations()} after the URL or the file
 * location was set.
 */
public class EdmoService {

	private static final Logger logger = LogManager.getLogger(EdmoService.class);

	private static EdmoService instance;

	private String webserviceUrl;

	private Path localXmlFileLocation;

	private Map<Integer, Organisation> organizations;

	private EdmoService() {
	}

	/**
	 * The shared instance.
	 */
	public static EdmoService get() {
		if (instance == null) {
			instance = new EdmoService();
		}
		return instance;
	}

	public void setWebserviceUrl(String webserviceUrl) {
		this.webserviceUrl = webserviceUrl;
		this.organizations = null;
	}

	public void setLocalXmlFileLocation(Path localXmlFileLocation) {
		this.localXmlFileLocation = localXmlFileLocation;
		this.organizations = null;
	}

	/**
	 * The organisations keyed by EDMO code, read from the local file, which is first fetched from
	 * the web-service URL if it does not exist.
	 *
	 * @throws IOException when the file can be neither fetched nor read
	 */
	public Map<Integer, Organisation> getOrganizations() throws IOException {
		if (organizations == null) {
			if (localXmlFileLocation == null) {
				throw new IOException("EDMO local file location is not set");
			}
			if (!Files.exists(localXmlFileLocation)) {
				download();
			}
			organizations = read(localXmlFileLocation);
		}
		return organizations;
	}

	/**
	 * Copies the web-service answer into the local file.
	 */
	private void download() throws IOException {
		if (webserviceUrl == null || webserviceUrl.trim().isEmpty()) {
			throw new IOException("EDMO file " + localXmlFileLocation + " is missing and no EDMO web-service URL is set");
		}
		logger.info("EDMO file " + localXmlFileLocation + " not found, fetching it from " + webserviceUrl);
		Path parent = localXmlFileLocation.toAbsolutePath().getParent();
		if (parent != null) {
			Files.createDirectories(parent);
		}
		try (InputStream in = new URL(webserviceUrl.trim()).openStream()) {
			Files.copy(in, localXmlFileLocation, StandardCopyOption.REPLACE_EXISTING);
		}
	}

	private static Map<Integer, Organisation> read(Path file) throws IOException {
		Document document;
		try {
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile());
		} catch (ParserConfigurationException | SAXException e) {
			throw new IOException("Cannot parse EDMO file " + file + ": " + e.getMessage(), e);
		}
		Map<Integer, Organisation> result = new LinkedHashMap<Integer, Organisation>();
		NodeList nodes = document.getElementsByTagName("organisation");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element node = (Element) nodes.item(i);
			String code = text(node, "code");
			try {
				int edmo = Integer.parseInt(code);
				result.put(edmo, new Organisation(text(node, "countryC32")));
			} catch (NumberFormatException e) {
				throw new IOException("Bad EDMO code '" + code + "' in " + file, e);
			}
		}
		logger.debug(result.size() + " EDMO organisations read from " + file);
		return Collections.unmodifiableMap(result);
	}

	/**
	 * The trimmed text of the first child element with this name, or an empty string.
	 */
	private static String text(Element parent, String name) {
		NodeList nodes = parent.getElementsByTagName(name);
		if (nodes.getLength() == 0) {
			return "";
		}
		return nodes.item(0).getTextContent().trim();
	}
}
