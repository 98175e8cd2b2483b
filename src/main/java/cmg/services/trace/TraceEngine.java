package cmg.services.trace;

import cmg.logging.handlers.TraceHandler;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.XMLConstants;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Reads the trace of a configuration from what the TraceHandler kept.
 */
public class TraceEngine {

	private TraceEngine() {
	}

	/**
	 * @param configurationName
	 *          the configuration
	 * @param xsltFilter
	 *          an XSLT style sheet applied to the trace document, or null for the whole document
	 * @return the trace: a document with root element "root" holding one TransactionLog element
	 *         per kept transaction, oldest first, or the output of the filter
	 * @throws IllegalArgumentException
	 *           if the filter is not a valid style sheet or fails
	 */
	public static Trace getTrace(String configurationName, StreamSource xsltFilter) {
		StringBuilder document = new StringBuilder(
				"<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n<root>\n");
		for (String record : TraceHandler.getTraces(configurationName)) {
			document.append(record);
		}
		document.append("</root>\n");
		if (xsltFilter == null) {
			return new Trace(document.toString());
		}
		try {
			TransformerFactory factory = TransformerFactory.newInstance();
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			Transformer transformer = factory.newTransformer(xsltFilter);
			StringWriter result = new StringWriter();
			transformer.transform(new StreamSource(new StringReader(document.toString())),
					new StreamResult(result));
			return new Trace(result.toString());
		} catch (TransformerException e) {
			throw new IllegalArgumentException("Trace filter failed: " + e.getMessage(), e);
		}
	}
}
