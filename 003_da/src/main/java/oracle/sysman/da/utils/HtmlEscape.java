package oracle.sysman.da.utils;

/**
 * Escapes text for an HTML page.
 */
public class HtmlEscape {

	/**
	 * Makes tags and entities in the text show as text (&amp; &lt; &gt; &quot;).
	 */
	public static String escapeTags(String text) {
		if (text == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * A command's output as HTML: the text escaped, in a preformatted block,
	 * keeping the &lt;strong&gt; marks the web UI puts on SUMMARY: and OUTPUT:.
	 */
	public static String escapeOutput(String output) {
		String escaped = escapeTags(output)
			.replace("&lt;strong&gt;", "<strong>")
			.replace("&lt;/strong&gt;", "</strong>");
		return "<pre class=\"da-output\">" + escaped + "</pre>";
	}
}
