package org.fenberex.dialmyapp.company;

import org.json.JSONObject;

/**
 * A phone of a company profile: its number, the url shown on an incoming call, whether that is
 * shown only after the call finishes, whether the call is hung up, and an optional
 * forceDropNotification.
 */
public class CompanyPhone
{
    public final CompanyProfile companyProfile;
    private final JSONObject json;

    CompanyPhone(CompanyProfile companyProfile, JSONObject json)
    {
        this.companyProfile = companyProfile;
        this.json = json;
    }

    public JSONObject getJSON()
    {
        return json;
    }

    public String getNumber()
    {
        return json.optString("number");
    }

    public String getIncomingUrl()
    {
        return json.optString("incomingUrl");
    }

    public boolean isShowAfterFinish()
    {
        return json.optBoolean("showAfterFinish");
    }

    public boolean isHangup()
    {
        return json.optBoolean("hangup");
    }
}
