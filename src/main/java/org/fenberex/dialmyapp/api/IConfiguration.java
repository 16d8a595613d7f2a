package org.fenberex.dialmyapp.api;

import android.content.Context;

/**
 * What a build of the app tells the library about itself.
 */
public interface IConfiguration
{
    String getFilesDir(Context context);

    String getPredefinedJsonContent(Context context);

    int getDefaultDrawableId(Context context);

    String getUserAgentStringPrefix(Context context);

    boolean shouldFilterUserPhoneNumber();

    String getPhonePermissionIntentAction();

    void setLinkHandler(ILinkHandler linkHandler);

    ILinkHandler getLinkHandler();

    boolean allowContactPermission();

    boolean canRegisterPush();

    boolean shouldShowHuaweiDialog();

    IGCMManager getGCMManager();

    boolean shouldCreateAccount();

    boolean shouldCreateContacts();

    boolean shouldCreateShortcut();

    boolean shouldDiscoverTelcelPhoneNumberOverWebPage();

    boolean shouldPlayFirstSoundDuringInterception();

    boolean shouldPlaySecondSoundDuringInterception();
}
