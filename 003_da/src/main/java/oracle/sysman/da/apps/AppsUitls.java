/*
 * Builds help text for an application in one of three formats chosen by the outputFormat string:
 * HTML headings, XML elements made by XmlUtils.makeElement with a two-space indent, or plain text
 * for any other value. The full variant covers name, title, description, usage and example, and
 * the short variant covers only name, usage and example.
 */
package oracle.sysman.da.apps;

import oracle.sysman.da.utils.XmlUtils;

public class AppsUitls
{

	public AppsUitls()
	{
	}

	public StringBuilder getFullImplHelp(
			String outputFormat,
			String name,
			String title,
			String description,
			String usage,
			String example
	)
	{
		StringBuilder sb = new StringBuilder();
		// equals is called on the literal, so a null outputFormat falls through to the plain-text
		// branch instead of throwing.
		if("html".equals(outputFormat)){
			sb.append(
				  "\n<H3>Name:</H3> " + name
				+ "\n<H4>Title:</H4>\n<I>  " + title + "</I>"
				+ "\n\n<H4>Description:</H4> \n  " + description
				+ "\n\n<H4>Usage:</H4> \n  " + usage
				+ "\n\n<H4>Example:</H4> \n  " + example + "\n"
			);

		}else if("xml".equals(outputFormat)){
			sb.append(
				  "\n" + XmlUtils.makeElement("name", name, "  ")
				+ "\n" + XmlUtils.makeElement("title", title, "  ")
				+ "\n" + XmlUtils.makeElement("description", description, "  ")
				+ "\n" + XmlUtils.makeElement("usage", usage, "  ")
				+ "\n" + XmlUtils.makeElement("example", example, "  ") + "\n"
			);

		}else{
			// In plain text the title shares the Name line, and usage and example follow their
			// colons with no space or newline between.
			sb.append(
				  "\nName: " + name
				+ "  Title: " + title
				+ "\nDescription:\n  " + description
				+ "\nUsage:" + usage
				+ "\nExample:" + example + "\n"
			);
		}
		return sb;
	}

	public StringBuilder getShortImplHelp(
			String outputFormat,
			String name,
			String usage,
			String example
	)
	{
		StringBuilder sb = new StringBuilder();
		if("html".equals(outputFormat)){
			sb.append(
				  "\n<H3>Name:</H3> " + name
				+ "\n<H4>Usage:</H4>\n<I>  " + usage + "</I>"
				+ "\n\n<H4>Example:</H4> \n  " + example + "\n"
			);

		}else if("xml".equals(outputFormat)){
			sb.append(
				  "\n" + XmlUtils.makeElement("name", name, "  ")
				+ "\n" + XmlUtils.makeElement("usage", usage, "  ")
				+ "\n" + XmlUtils.makeElement("example", example, "  ") + "\n"
			);

		}else{
			// Unlike the other branches, this one starts with a blank line and ends without a
			// trailing newline.
			sb.append(
				  "\n\nName: " + name
				+ "\nUsage: " + usage
				+ "\nExample(s):" + example
			);
		}
		return sb;
	}		
	
	public static void main(String[] argv)
	{
		AppsUitls au = new AppsUitls();
	}

}//class
