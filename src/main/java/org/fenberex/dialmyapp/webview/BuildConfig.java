package org.fenberex.dialmyapp.webview;

/**
 * Build switches of this flavour, written by hand: every switch is off.
 */
public final class BuildConfig
{
    public static final boolean SHOULD_FILTER_USER_PHONE = false;
    public static final boolean DO_NOT_USE_INCOMING_RECEIVER = false;
    public static final boolean SIMPLE_BRAZIL_PHONE_FORMAT = false;
    public static final boolean SIMPLE_MEXICO_PHONE_FORMAT = false;
}
