/*
 * Turns a phone-state broadcast into a main-thread message for a subclass. Subclasses supply how
 * the number is read from the intent, which company phones they accept, a check run before
 * sending, the URL and whether to abort the broadcast. The base class looks the number up against
 * the SIM country, packs the phone's data into a Bundle and queues it on a main-looper handler.
 * callReceiverHandleMessage later receives that Bundle and can post further messages through the
 * handler it is given.
 */
package org.fenberex.dialmyapp.phone;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Locale;

import org.fenberex.dialmyapp.app.AppReceiver;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.ReceivingManager;
import org.fenberex.dialmyapp.company.CompanyPhone;
import org.fenberex.dialmyapp.company.CompanyProfile;

/**
 * Base of the call receivers: for a phone-state intent it finds the company phone of the call's
 * number and, when the receiver wants that phone, posts message 0 with the call's data to its
 * handler, whose messages go to callReceiverHandleMessage.
 */
public abstract class AbstractCallReceiver
{
	protected final BaseApplication application;
	protected final TelephonyManager telephonyManager;
	protected final PhoneManager phoneManager;
	protected final PhoneUtils phoneUtils;
	private final String name;
	/**
	 * Bound to the main looper, so callReceiverHandleMessage runs on the main thread whatever
	 * thread onReceive ran on; it is passed this handler so it can post more messages.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			callReceiverHandleMessage(msg, this);
		}
	};

	public AbstractCallReceiver(PhoneManager phoneManager, String name)
	{
		this.phoneManager = phoneManager;
		this.name = name;
		// Read from phoneManager first, because the next two lines need it for the system service
		// and for PhoneUtils.
		application = phoneManager.application;
		telephonyManager = application.getSystemService(TelephonyManager.class);
		phoneUtils = new PhoneUtils(application);
	}

	/**
	 * The data bundle holds contact_point (the phone's number), url (getWorkingUrl), profile json
	 * (the company profile) and hangup_call (the phone's hangup flag).
	 */
	public void onReceive(ReceivingManager receivingManager, AppReceiver appReceiver, Intent intent)
	{
		String number = getPhoneNumber(intent);
		// Locale.ROOT keeps the upper-casing independent of the device language, so "br" becomes
		// "BR" on every device.
		String country = telephonyManager.getSimCountryIso().toUpperCase(Locale.ROOT);
		CompanyPhone companyPhone = CompanyProfile.findPhone(application, number, country);
		// When the number matches no company phone, or the subclass declines it, no message is
		// sent and the broadcast is left alone.
		if (companyPhone == null || !shouldProcessThisState(companyPhone))
		{
			i("nothing to show for " + number);
			return;
		}
		// Runs before the Bundle is built and before the message is queued.
		checkBeforeSendingHandlerMessage(companyPhone, application);
		Bundle data = new Bundle();
		data.putString("contact_point", companyPhone.getNumber());
		data.putString("url", getWorkingUrl(companyPhone));
		data.putString("profile json", companyPhone.companyProfile.getJSON().toString());
		data.putBoolean("hangup_call", companyPhone.isHangup());
		i("call state " + getState() + " from company phone " + companyPhone.getNumber());
		// Sets what=0, arg1=arg2=0 and obj=the application; the message is handled only after
		// onReceive has returned.
		Message msg = handler.obtainMessage(0, 0, 0, application);
		msg.setData(data);
		handler.sendMessage(msg);
		// The abort comes after the message is queued, so the handler still gets the message.
		if (shouldAbortBroadcast())
			appReceiver.abortBroadcast();
	}

	protected abstract void callReceiverHandleMessage(Message msg, Handler handler);

	protected abstract void startActivity(Bundle data, Context context);

	protected abstract String getWorkingUrl(CompanyPhone companyPhone);

	protected abstract String getPhoneNumber(Intent intent);

	/**
	 * The TelephonyManager call state this receiver handles.
	 */
	protected abstract int getState();

	protected abstract boolean shouldProcessThisState(CompanyPhone companyPhone);

	protected abstract boolean shouldAbortBroadcast();

	protected abstract void checkBeforeSendingHandlerMessage(CompanyPhone companyPhone, Context context);

	protected void i(String message)
	{
		Log.i(BaseApplication.TAG, name + ": " + message);
	}

	protected void w(String message)
	{
		Log.w(BaseApplication.TAG, name + ": " + message);
	}
}
