/*
 * The identity parser: a request using it gets the body text back as a String.
 */
package org.fenberex.dialmyapp.netconnection.responseparsers;

public class StringResponseParser extends AbstractStringResponseParser<String>
{
	@Override
	public String parseResponseText(String responseText)
	{
		return responseText;
	}
}
