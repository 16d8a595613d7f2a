package org.fenberex.dialmyapp.activities;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.company.CompanyProfile;
import org.fenberex.dialmyapp.webview.R;

/**
 * Shows the page of the company profile named by the extra "profile"; an unknown name is told to
 * the user and the activity closes.
 */
public class LoadProfileActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        String name = getIntent().getStringExtra("profile");
        CompanyProfile profile = CompanyProfile.findByName((BaseApplication) getApplication(), name);
        if (profile == null)
        {
            Toast.makeText(this, getString(R.string.dma_unknown_profile, name), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        setTitle(profile.getName());
        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(profile.getUrl());
    }
}
