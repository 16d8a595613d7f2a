package org.fenberex.dialmyapp.api;

public interface ILinkHandler
{
}
