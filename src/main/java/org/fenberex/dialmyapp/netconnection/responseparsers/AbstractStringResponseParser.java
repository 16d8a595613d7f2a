/*
 * NetConnection calls parseResponseText only on 2xx bodies, and a thrown JSONException makes its
 * result code -1.
 */
package org.fenberex.dialmyapp.netconnection.responseparsers;

import org.json.JSONException;

/**
 * Turns a response body read as text into the value a request wants.
 */
public abstract class AbstractStringResponseParser<T>
{
	public abstract T parseResponseText(String responseText) throws JSONException;
}
