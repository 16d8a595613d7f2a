package org.fenberex.dialmyapp.configuration;

import android.content.Context;

import java.io.File;

import org.fenberex.dialmyapp.api.IConfiguration;
import org.fenberex.dialmyapp.api.IGCMManager;
import org.fenberex.dialmyapp.api.ILinkHandler;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.util.StreamUtils;
import org.fenberex.dialmyapp.webview.BuildConfig;
import org.fenberex.dialmyapp.webview.R;

/**
 * Fixed answers for IConfiguration: push registration, the Huawei dialog and contact permission
 * are off, while account, contacts and shortcut creation are on.
 */
public class ConfigurationDefault implements IConfiguration
{
    private static final String FILES_DIR_SUBDIR = "DialMyApp";
    private static final String PREDEFINED_JSON_PATH = "asset:///lib/predefined.json";
    /**
     * Stays null until setLinkHandler is called, so getLinkHandler can return null.
     */
    private ILinkHandler linkHandler = null;

    @Override
    public String getFilesDir(Context context)
    {
        // The "DialMyApp" subdirectory under the app's private files dir is created on demand. The
        // mkdirs result is ignored, so the path is returned even if creation failed.
        File dir = new File(context.getFilesDir(), FILES_DIR_SUBDIR);
        if(!dir.exists())
            dir.mkdirs();
        return dir.getAbsolutePath();
    }

    @Override
    public String getPredefinedJsonContent(Context context)
    {
        return StreamUtils.getStreamContents(StreamUtils.openAsset(context, PREDEFINED_JSON_PATH));
    }

    @Override
    public int getDefaultDrawableId(Context context)
    {
        return R.drawable.dma_ic_launcher_lucy;
    }

    @Override
    public String getUserAgentStringPrefix(Context context)
    {
        return BaseApplication.getPackageForNetwork(context);
    }

    @Override
    public boolean shouldFilterUserPhoneNumber()
    {
        return BuildConfig.SHOULD_FILTER_USER_PHONE;
    }
    
    @Override
    public String getPhonePermissionIntentAction()
    {
        return "";
    }

    @Override
    public void setLinkHandler(ILinkHandler linkHandler)
    {
        this.linkHandler = linkHandler;
    }

    @Override
    public ILinkHandler getLinkHandler()
    {
        return linkHandler;
    }

    @Override
    public boolean allowContactPermission()
    {
        return false;
    }

    @Override
    public boolean canRegisterPush()
    {
        return false;
    }

    @Override
    public boolean shouldShowHuaweiDialog()
    {
        return false;
    }

    @Override
    public IGCMManager getGCMManager()
    {
        // No GCM manager here; this matches canRegisterPush returning false.
        return null;
    }

    @Override
    public boolean shouldCreateAccount()
    {
        return true;
    }

    @Override
    public boolean shouldCreateContacts()
    {
        return true;
    }

    @Override
    public boolean shouldCreateShortcut()
    {
        return true;
    }

    @Override
    public boolean shouldDiscoverTelcelPhoneNumberOverWebPage()
    {
        return false;
    }

    @Override
    public boolean shouldPlayFirstSoundDuringInterception()
    {
        return false;
    }

    @Override
    public boolean shouldPlaySecondSoundDuringInterception()
    {
        return true;
    }
}
