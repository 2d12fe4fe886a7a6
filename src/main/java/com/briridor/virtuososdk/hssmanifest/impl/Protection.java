/*
 * Holds one protection system's id and header data and turns them back into manifest XML: toString
 * writes a protection element around one header element, whose system-id attribute carries
 * systemId and whose body is the header data.
 */
package com.briridor.virtuososdk.hssmanifest.impl;

/**
 * The Protection element of a Smooth Streaming manifest: the header of one protection system.
 */
public class Protection
{
	private final String systemId;
	private final String data;

	public Protection(String systemId, String data)
	{
		this.systemId = systemId;
		this.data = data;
	}

	public String systemId()
	{
		return systemId;
	}

	public String data()
	{
		return data;
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("<").append(HSSConstants.PROTECTION_ELEMENT_NAME).append(">\n");
		builder.append("<").append(HSSConstants.PROTECTION_HEADER_ELEMENT_NAME).append(" ")
			.append(HSSConstants.PROTECTION_HEADER_SYTEM_ID_PROPERTY_NAME).append("=\"").append(systemId).append("\">");
		// A null header gives an empty body; otherwise outer whitespace is trimmed.
		builder.append(data == null ? "" : data.trim());
		builder.append("</").append(HSSConstants.PROTECTION_HEADER_ELEMENT_NAME).append(">\n");
		builder.append("</").append(HSSConstants.PROTECTION_ELEMENT_NAME).append(">\n");
		return builder.toString();
	}
}
