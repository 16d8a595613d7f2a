/*
 * Describes one request for NetConnection. The method and URI are fixed at construction; the body
 * and the parser are optional and set afterwards. A null body sends no payload and no
 * Content-Type, and a null parser leaves a 2xx body as raw text.
 */
package org.fenberex.dialmyapp.rest;

import java.net.URI;

import org.fenberex.dialmyapp.netconnection.responseparsers.AbstractStringResponseParser;

public class NetRequestData
{
    private final RequestMethod method;
    private final URI uri;
    private AbstractStringResponseParser<?> parser;
    private String body;

    public NetRequestData(RequestMethod method, URI uri)
    {
        this.method = method;
        this.uri = uri;
    }

    public RequestMethod getMethod()
    {
        return method;
    }

    public URI getUri()
    {
        return uri;
    }

    public AbstractStringResponseParser<?> getParser()
    {
        return parser;
    }

    public void setParser(AbstractStringResponseParser<?> parser)
    {
        this.parser = parser;
    }

    public String getBody()
    {
        return body;
    }

    public void setBody(String body)
    {
        this.body = body;
    }
}
