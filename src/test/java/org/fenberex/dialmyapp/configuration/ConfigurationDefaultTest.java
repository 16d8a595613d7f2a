package org.fenberex.dialmyapp.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.fenberex.dialmyapp.api.IConfiguration;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationDefaultTest
{
    @Test
    public void appConfigurationReadsAssetsAndCreatesFilesDir() throws Exception
    {
        BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
        IConfiguration configuration = app.getConfiguration();
        JSONObject predefined = new JSONObject(configuration.getPredefinedJsonContent(app));
        assertTrue(predefined.getJSONArray("companies").length() > 0);
        File files = new File(configuration.getFilesDir(app));
        assertTrue(files.isDirectory());
        assertEquals("DialMyApp", files.getName());
        assertEquals("org.fenberex.dialmyapp.webview", configuration.getUserAgentStringPrefix(app));
    }
}
