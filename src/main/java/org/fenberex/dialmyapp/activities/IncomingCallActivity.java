package org.fenberex.dialmyapp.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

import org.fenberex.dialmyapp.app.BaseApplication;

/**
 * Shown for a call from a company phone (extras contact_point, url, profile json): the page at
 * url, titled with the profile's name.
 */
public class IncomingCallActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        BaseApplication.i("IncomingCallActivity for " + intent.getStringExtra("contact_point"));
        try
        {
            setTitle(new JSONObject(intent.getStringExtra("profile json")).optString("name"));
        }
        catch (JSONException e)
        {
            BaseApplication.i("profile json: " + e);
        }
        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(intent.getStringExtra("url"));
    }
}
