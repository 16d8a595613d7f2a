package org.fenberex.dialmyapp.company;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.phone.PhoneNumberItem;

/**
 * A company of the configuration's predefined JSON ("companies"): its name, its page url, an
 * optional forceDropNotification and its phones.
 */
public class CompanyProfile
{
    private final JSONObject json;
    private final List<CompanyPhone> phones = new ArrayList<>();

    CompanyProfile(JSONObject json)
    {
        this.json = json;
        JSONArray array = json.optJSONArray("phones");
        for (int i = 0; array != null && i < array.length(); i++)
            phones.add(new CompanyPhone(this, array.optJSONObject(i)));
    }

    public JSONObject getJSON()
    {
        return json;
    }

    public String getName()
    {
        return json.optString("name");
    }

    public String getUrl()
    {
        return json.optString("url");
    }

    /**
     * The companies of the configuration's predefined JSON; none when it does not parse.
     */
    public static List<CompanyProfile> loadAll(BaseApplication application)
    {
        List<CompanyProfile> profiles = new ArrayList<>();
        try
        {
            JSONArray companies = new JSONObject(application.getConfiguration().getPredefinedJsonContent(application))
                    .getJSONArray("companies");
            for (int i = 0; i < companies.length(); i++)
                profiles.add(new CompanyProfile(companies.getJSONObject(i)));
        }
        catch (JSONException e)
        {
            BaseApplication.i("predefined json: " + e);
        }
        return profiles;
    }

    /**
     * The company of that name, or null.
     */
    public static CompanyProfile findByName(BaseApplication application, String name)
    {
        for (CompanyProfile profile : loadAll(application))
            if (profile.getName().equals(name))
                return profile;
        return null;
    }

    /**
     * The company phone with that number, or null; both numbers are compared in the form
     * PhoneNumberItem.getFormattedNumberForSkype gives for the country.
     */
    public static CompanyPhone findPhone(BaseApplication application, String number, String country)
    {
        String formatted = PhoneNumberItem.getFormattedNumberForSkype(number, country);
        for (CompanyProfile profile : loadAll(application))
            for (CompanyPhone phone : profile.phones)
                if (PhoneNumberItem.getFormattedNumberForSkype(phone.getNumber(), country).equals(formatted))
                    return phone;
        return null;
    }
}
