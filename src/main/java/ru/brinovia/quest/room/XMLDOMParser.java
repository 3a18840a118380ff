package ru.brinovia.quest.room;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Parses the text of the game data into a DOM document.
 */
public class XMLDOMParser {

	/**
	 * Returns the document, or null if the text cannot be parsed.
	 */
	public Document getDocument(String xml) {

		try {

			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}
}
