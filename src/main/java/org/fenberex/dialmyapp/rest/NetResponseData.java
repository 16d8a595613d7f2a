/*
 * An immutable result, built in the shown code only by NetConnection; getBody is the raw String or
 * whatever the request's parser returned.
 */
package org.fenberex.dialmyapp.rest;

/**
 * The answer to one request: its HTTP code (-1 when none came) and the parsed body of a 2xx answer.
 */
public class NetResponseData
{
    private final int code;
    private final Object body;

    public NetResponseData(int code, Object body)
    {
        this.code = code;
        this.body = body;
    }

    public int getCode()
    {
        return code;
    }

    public Object getBody()
    {
        return body;
    }
}
