package cmg.services.trace;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.io.StringReader;

import javax.xml.transform.stream.StreamSource;

/**
 * An XSLT style sheet for ConfigManager.getTrace and ConfigurableNode.getTrace. A plain
 * StreamSource can't be sent in a remote call; this one carries the text of the style sheet.
 */
public class TraceFilter extends StreamSource implements Serializable {

	private static final long serialVersionUID = -3160858934426719531L;

	private final String xslt;

	/**
	 * @param xslt
	 *          the text of the style sheet
	 */
	public TraceFilter(String xslt) {
		super(new StringReader(xslt));
		this.xslt = xslt;
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		setReader(new StringReader(xslt));
	}
}
