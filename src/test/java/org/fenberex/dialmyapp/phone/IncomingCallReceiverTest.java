package org.fenberex.dialmyapp.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.time.Duration;
import java.util.List;

import org.fenberex.dialmyapp.activities.IncomingCallActivity;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTelecomManager;

/**
 * Incoming calls as Android delivers them: a PHONE_STATE broadcast to the manifest's receiver.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = IncomingCallReceiverTest.EndingTelecomManager.class)
public class IncomingCallReceiverTest
{
    /** The telecom service ending the call, as it does with ANSWER_PHONE_CALLS granted. */
    @Implements(TelecomManager.class)
    public static class EndingTelecomManager extends ShadowTelecomManager
    {
        boolean ended;

        @Implementation
        @Override
        public boolean endCall()
        {
            ended = true;
            return true;
        }
    }

    private final BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();

    private Intent ring(String state, String number, int seconds)
    {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra("incoming_number", number));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        return shadowOf(app).getNextStartedActivity();
    }

    private boolean callEnded()
    {
        return ((EndingTelecomManager) Shadow.extract(app.getSystemService(TelecomManager.class))).ended;
    }

    private List<Notification> notifications()
    {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void companyCallOpensIncomingCallActivity()
    {
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("us");
        Intent started = ring(TelephonyManager.EXTRA_STATE_RINGING, "(650) 253-0000", 1);
        assertEquals(IncomingCallActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("+16502530000", started.getStringExtra("contact_point"));
        assertTrue(started.getStringExtra("profile json").contains("Demo Bank"));
        assertFalse(callEnded());

        IncomingCallActivity activity = Robolectric.buildActivity(IncomingCallActivity.class, started).setup().get();
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://bank.example.com/incoming", shadowOf(web).getLastLoadedUrl());
        assertEquals("Demo Bank", activity.getTitle().toString());
    }

    @Test
    public void hangupPhoneEndsCallAndPostsProfileDropNotification()
    {
        Intent started = ring(TelephonyManager.EXTRA_STATE_RINGING, "+16502530001", 1);
        assertTrue(callEnded());
        assertEquals("https://bank.example.com/callback", started.getStringExtra("url"));
        assertEquals("Demo Bank called", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void otherNumberOtherStateOrDisabledStartNothing()
    {
        assertNull(ring(TelephonyManager.EXTRA_STATE_RINGING, "+15551234567", 1));
        assertNull(ring(TelephonyManager.EXTRA_STATE_IDLE, "+16502530000", 1));
        app.getPreferences().putBoolean("dma_do_not_use_incoming_receiver", true);
        assertNull(ring(TelephonyManager.EXTRA_STATE_RINGING, "+16502530000", 1));
    }

    @Test
    public void showAfterFinishPhoneStartsNothing()
    {
        assertNull(ring(TelephonyManager.EXTRA_STATE_RINGING, "+442079460000", 1));
    }

    @Test
    public void phoneDropNotificationSetToIgnoreWinsOverProfiles()
    {
        assertTrue(ring(TelephonyManager.EXTRA_STATE_RINGING, "+16502530002", 1) != null && callEnded());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void noDropNotificationWhenOverlayIsGranted()
    {
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(ring(TelephonyManager.EXTRA_STATE_RINGING, "+16502530001", 1) != null && callEnded());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void waitsWhileTheCallRingsWithTheScreenOff()
    {
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        assertNull(ring(TelephonyManager.EXTRA_STATE_RINGING, "+16502530000", 5));
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("+16502530000", shadowOf(app).getNextStartedActivity().getStringExtra("contact_point"));
    }
}
