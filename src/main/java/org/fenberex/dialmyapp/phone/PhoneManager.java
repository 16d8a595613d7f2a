/*
 * Owns the app's call handling: constructing it registers an IncomingCallReceiver with the
 * ReceivingManager, and endCall hangs up through the telecom service.
 */
package org.fenberex.dialmyapp.phone;

import android.os.Build;
import android.telecom.TelecomManager;
import android.util.Log;

import org.fenberex.dialmyapp.app.BaseApplication;

/**
 * The app's phone side: registers the call receivers with the app's ReceivingManager and ends
 * calls.
 */
public class PhoneManager
{
	final BaseApplication application;

	public PhoneManager(BaseApplication application)
	{
		this.application = application;
		// Each construction registers one more receiver.
		application.getReceivingManager().register(new IncomingCallReceiver(this));
	}

	/**
	 * Ends the current call through the telecom service (API 28 and up, needs ANSWER_PHONE_CALLS);
	 * true when it was ended.
	 */
	@SuppressWarnings("deprecation")
	public boolean endCall()
	{
		// Below API 28 no attempt is made and the call stays up.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
			return false;
		try
		{
			return application.getSystemService(TelecomManager.class).endCall();
		}
		catch (SecurityException e)
		{
			Log.w(BaseApplication.TAG, "endCall: " + e);
			return false;
		}
	}
}
