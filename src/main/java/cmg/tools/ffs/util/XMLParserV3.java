package cmg.tools.ffs.util;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class XMLParserV3 {

	public static Document documentFromString(String xml, boolean namespaceAware) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(namespaceAware);
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	/**
	 * The string value of the XPath: "" when nothing matches, "true" or "false" for a boolean
	 * expression.
	 */
	public static String getSingleValue(Document doc, String xpath) throws XPathExpressionException {
		return XPathFactory.newInstance().newXPath().evaluate(xpath, doc);
	}
}
