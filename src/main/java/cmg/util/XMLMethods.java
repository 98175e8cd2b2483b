package cmg.util;

/**
 * Writing of XML text.
 */
public class XMLMethods {

	private XMLMethods() {
	}

	/**
	 * Appends the text with the characters &amp; &lt; &gt; &quot; and &apos; replaced by their entities.
	 * @param out where the text goes
	 * @param text the text; null appends nothing
	 */
	public static void escape(StringBuffer out, String text) {
		if (text == null) {
			return;
		}
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				out.append("&amp;");
				break;
			case '<':
				out.append("&lt;");
				break;
			case '>':
				out.append("&gt;");
				break;
			case '"':
				out.append("&quot;");
				break;
			case '\'':
				out.append("&apos;");
				break;
			default:
				out.append(c);
			}
		}
	}
}
