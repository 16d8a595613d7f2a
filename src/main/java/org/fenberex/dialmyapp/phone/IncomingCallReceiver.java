package org.fenberex.dialmyapp.phone;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import org.json.JSONObject;
import org.fenberex.dialmyapp.activities.IncomingCallActivity;
import org.fenberex.dialmyapp.app.AppReceiver;
import org.fenberex.dialmyapp.app.ContextWrapperEx;
import org.fenberex.dialmyapp.app.GAManager;
import org.fenberex.dialmyapp.app.ReceivingManager;
import org.fenberex.dialmyapp.company.CompanyPhone;
import org.fenberex.dialmyapp.webview.BuildConfig;

/**
 * Handles ringing calls. It waits until the call is idle or the screen is on, then optionally ends
 * the call and opens IncomingCallActivity.
 */
@SuppressWarnings("deprecation")
public class IncomingCallReceiver extends AbstractCallReceiver
{
	private static final String KEY_HANDLER_ANALYZE_DELAY = "DMA_HANDLER_ANALYZE_DELAY_ICR";
	private static final String KEY_HANDLER_DELAY_IDLE_DELAY = "DMA_HANDLER_DELAY_IDLE_DELAY_ICR";
	private static final int DEFAULT_HANDLER_ANALYZE_DELAY = 50;
	private static final int DEFAULT_HANDLER_DELAY_IDLE_DELAY = 700;

	public IncomingCallReceiver(PhoneManager phoneManager)
	{
		super(phoneManager, "IncomingCallReceiver");
	}

	@Override
	public void onReceive(ReceivingManager receivingManager, AppReceiver appReceiver, Intent intent)
	{
		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		i("onReceive, state=" + state + " phoneNumber=" + intent.getStringExtra("incoming_number") + " phoneNUmber1=" + intent.getStringExtra("android.intent.extra.PHONE_NUMBER"));
		try
		{
			// The stored preference overrides the BuildConfig default. Errors reading it are
			// swallowed and processing continues.
			boolean disabledByRemoteConfig = application.getPreferences().getBoolean("dma_do_not_use_incoming_receiver", BuildConfig.DO_NOT_USE_INCOMING_RECEIVER);
			if(disabledByRemoteConfig)
			{
				i("DO_NOT_USE_INCOMING_RECEIVER == true; stop INCOMING_RECEIVER");
				return;
			}
		}
		catch(Throwable e)
		{
		}
		// Only RINGING reaches the base handling; other states are ignored.
		if (null != state)
		{
			if (TelephonyManager.EXTRA_STATE_RINGING.equals(state))
			{
				// Called only for its warning logs; its result does not stop the launch.
				canLaunchActivity();
				super.onReceive(receivingManager, appReceiver, intent);
			}
		}
	}

	@Override
	protected void callReceiverHandleMessage(Message msg, Handler handler)
	{
		boolean proceeded = true;
		Context context = (Context) msg.obj;
		// what == 0: analyze the call state, what == 1: delayed start after idle
		if (msg.what == 0)
		{
			int callState = telephonyManager.getCallState();
			boolean idle = (callState == TelephonyManager.CALL_STATE_IDLE);
			i("Idle: " + idle);
			// While the call is active and the screen is off, this re-polls every 50 ms
			// (configurable). Once idle or the screen is on, it waits 700 ms (configurable) and
			// then posts what == 1.
			if (idle || ContextWrapperEx.getPowerManager(context).isScreenOn())
			{
				//wait
				Message newMsg = handler.obtainMessage(1, 0, 0, context);
				// The Bundle must be copied onto each new message, or the what == 1 step loses
				// contact_point, url and profile json.
				newMsg.setData(msg.getData());
				handler.sendMessageDelayed(newMsg, application.getPreferences().getInt(KEY_HANDLER_DELAY_IDLE_DELAY, DEFAULT_HANDLER_DELAY_IDLE_DELAY));
				proceeded = false;
			}
			else
			{
				Message newMsg = handler.obtainMessage(0, 0, 0, context);
				newMsg.setData(msg.getData());
				handler.sendMessageDelayed(newMsg, application.getPreferences().getInt(KEY_HANDLER_ANALYZE_DELAY, DEFAULT_HANDLER_ANALYZE_DELAY));
				proceeded = false;
			}
		}

		// Every what == 0 message clears proceeded, so only what == 1 messages get here.
		if (proceeded && msg.what == 1)
		{
			Bundle data = msg.getData();

			String contactPoint = data.getString("contact_point");
			// && binds tighter than ||. The call is ended if the contact point starts with "**",
			// or whenever hangup_call is set. The activity starts even if endCall fails.
			if(contactPoint != null && contactPoint.startsWith("**")
			   || data.getBoolean("hangup_call"))
			{
				i("trying to end call");
				if(phoneManager.endCall())
				{
					notifyAboutDropped(data);
				}
			}
			startActivity(data, context);
		}

	}

	@Override
	protected void startActivity(Bundle data, Context context)
	{
		i("starting IncomingCallActivity");
		Intent intent = prepareStartActivityIntent(data);
		context.startActivity(intent);

	}

	@Override
	protected String getWorkingUrl(CompanyPhone companyPhone)
	{
		return companyPhone.getIncomingUrl();
	}

	@Override
	protected String getPhoneNumber(Intent intent)
	{
		return intent.getStringExtra("incoming_number");
	}

	@Override
	protected int getState()
	{
		return TelephonyManager.CALL_STATE_RINGING;
	}

	@Override
	protected boolean shouldProcessThisState(CompanyPhone companyPhone)
	{
		if(TextUtils.isEmpty(companyPhone.getIncomingUrl()))
			return false;
		// Applies only to phones with an incoming URL that are not set to show after the call
		// finishes.
		return !companyPhone.isShowAfterFinish();//show screen only before call started
	}

	@Override
	protected boolean shouldAbortBroadcast()
	{
		return false;
	}

	/**
	 * Returns false if overlay permission is missing on API 29 and above, or on Xiaomi at exactly
	 * API 28. Otherwise it only logs.
	 */
	private boolean canLaunchActivity()
	{
		boolean res = true;

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P && !Settings.canDrawOverlays(application)){
            w( "\"Draw over other apps\" is NOT granted on Android 10+ " +
                       "-> high likely CAN`T launch a profile from BG");
            res = false;
        }

        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P
                && "xiaomi".equalsIgnoreCase(Build.MANUFACTURER)
                && !Settings.canDrawOverlays(application)) {
            w("\"Draw over other apps\" is NOT granted on Xiaomi Android 9+ " +
                      "-> high likely CAN`T launch a profile from BG");
            res = false;
        }

		return res;
	}

	private void notifyAboutDropped(Bundle data)
	{
		i("notifying about call was dropped");
		String contactPoint = data.getString("contact_point","empty");
		String profileJson = data.getString("profile json", "empty");
		GAManager.sendEventStatic(application, profileJson, "counter", "call dropped [" + contactPoint + "]", "", "");

		// The drop notification is posted only when the activity probably cannot be launched from
		// the background.
		if( !canLaunchActivity() )
		{
			postNotificationAboutDrop(data);
		}
	}

	private void postNotificationAboutDrop(Bundle data)
	{
		try
		{
			// The field is set by checkForceDropNotificationData and never cleared, so a value
			// from an earlier call can still apply.
			if(forceDropNotification == null || forceDropNotification.optBoolean("ignore", false))
			{
				i("\"ForceDropNotification\" is null or it set to be ignored");
				return;
			}
			JSONObject json = new JSONObject();
			json.put("n_title", forceDropNotification.optString("title"));
			json.put("n_text", forceDropNotification.optString("subTitle"));
			Intent intent;
			// An empty Intent means tapping the notification does not open the profile.
			if(forceDropNotification.optBoolean("preventOpenProfile", false) )
			{
				intent = new Intent();
			}
			else
			{
				intent = prepareStartActivityIntent(data);
			}
			phoneUtils.showNotification(intent, json);
		}
		catch (Exception e)
		{
			w("postNotificationAboutDrop err: " + e.getLocalizedMessage());
		}
	}

	private Intent prepareStartActivityIntent(Bundle data)
	{
		i("prepareStartActivityIntent");
		Intent intent = new Intent(application, IncomingCallActivity.class);
		intent.putExtra("contact_point", data.getString("contact_point"));
		intent.putExtra("url", data.getString("url"));
		intent.putExtra("profile json", data.getString("profile json"));
		// NEW_TASK is required to start from a non-activity context. CLEAR_TOP removes activities
		// above an existing instance.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	private JSONObject forceDropNotification = null;

	@Override
	protected void checkBeforeSendingHandlerMessage(CompanyPhone companyPhone,  Context context)
	{
		checkForceDropNotificationData(companyPhone);
	}

	private void checkForceDropNotificationData(CompanyPhone companyPhone)
	{
		i("checkForceDropNotificationData");
		forceDropNotification = null;
		// Phone-level data takes precedence over the company profile's data.
		JSONObject localData = companyPhone.getJSON().optJSONObject("forceDropNotification");
		if(isFdnValid(localData))
		{
			i("Found local \"ForceDropNotification\" data!: " + localData);
			forceDropNotification = localData;
			return;
		}

		JSONObject profile = companyPhone.companyProfile.getJSON();
		JSONObject globalData = profile.optJSONObject("forceDropNotification");
		if(isFdnValid(globalData))
		{
			i("Found global \"ForceDropNotification\" data!: " + globalData);
			forceDropNotification = globalData;
		}
	}

	/**
	 * The object must have a non-empty title and subTitle, the two fields copied into the
	 * notification.
	 */
	private boolean isFdnValid( JSONObject fdn)
	{
		return fdn != null &&
				   fdn.length() != 0 &&
				   !TextUtils.isEmpty(fdn.optString("title")) &&
					 !TextUtils.isEmpty(fdn.optString("subTitle"));
	}
}
