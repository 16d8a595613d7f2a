package org.fenberex.dialmyapp.netconnection.responseparsers;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;

public class JsonResponseParser extends AbstractStringResponseParser<JSONObject>
{
	@Override
	public JSONObject parseResponseText(String responseText) throws JSONException
	{
        // A null or empty body gives an empty JSONObject. Non-empty malformed text still throws
        // JSONException.
        if (TextUtils.isEmpty(responseText))
        {
            BaseApplication.i("responseText is empty");
            return new JSONObject();
        }
        else
            return new JSONObject(responseText);
	}
}
