import java.io.File;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ConfigFilesUpdater {
	private INIHelper iniHelper;

	public ConfigFilesUpdater(String configINI) {
		iniHelper = new INIHelper(configINI);
	}

	/*
	 * Returns a temporary copy of the XML file in which the text of every element
	 * named by a key of the section is replaced by the key's value, or null when
	 * the file can't be read or parsed.
	 */
	public File ProcessConfigurationFile(File file, String section) {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
			// A section with no keys gives null, and the document is then written out unchanged.
			HashMap<String, String> masks = iniHelper.getKeyValuePairs(section);
			if (masks != null) {
				for (String element : masks.keySet()) {
					// getElementsByTagName matches at any depth, so every element with this name
					// is masked, not only the root's children.
					NodeList nodes = doc.getElementsByTagName(element);
					for (int i = 0; i < nodes.getLength(); i++) {
						// setTextContent drops all child nodes, so an element with nested elements
						// ends up as plain text.
						nodes.item(i).setTextContent(masks.get(element));
					}
				}
			}
			// File.createTempFile needs a prefix of at least three characters, so a file named
			// like "a.x" throws; the catch below then returns null.
			File newFile = File.createTempFile(file.getName(), ".tmp");
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(newFile));
			return newFile;
		} catch (Exception e) {
			BaseOperation.LOGGER.log(Level.SEVERE, "Failed to process configuration file " + file + ". " + e);
		}
		return null;
	}

	/*
	 * Puts each child element of the XML file's root into prop, under the
	 * element's name, with its trimmed text.
	 */
	public static boolean processConfigXMLFile(String xmlPath, Properties prop) {
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(xmlPath)).getDocumentElement();
			NodeList nodes = root.getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				// Skips the whitespace text and comment nodes between elements.
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					// A repeated element name overwrites the earlier entry, so the last one wins.
					prop.put(node.getNodeName(), node.getTextContent().trim());
				}
			}
			return true;
		} catch (Exception e) {
			BaseOperation.LOGGER.log(Level.SEVERE, "Failed to read the XML configuration file " + xmlPath + ". " + e);
		}
		return false;
	}
}
