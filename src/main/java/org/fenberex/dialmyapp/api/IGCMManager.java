package org.fenberex.dialmyapp.api;

public interface IGCMManager
{
}
