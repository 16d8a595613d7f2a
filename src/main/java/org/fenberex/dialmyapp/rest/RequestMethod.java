/*
 * NetConnection sends each constant's name() as the HTTP method string.
 */
package org.fenberex.dialmyapp.rest;

public enum RequestMethod
{
    GET, POST
}
