package org.fenberex.dialmyapp.phone;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import java.io.Serializable;

import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.webview.BuildConfig;

/**
 * Serializable number entry of type tel or skype. The fixed serialVersionUID ties stored instances
 * to this field layout.
 */
public class PhoneNumberItem implements Serializable
{

	public static String TYPE_SKYPE = "skype";
	public static String TYPE_TEL = "tel";

	private static final long serialVersionUID = 4539359941794843700L;

	private String label;
	private String countryCode;
	private String number;
	private String extension;
	private String id;
	private String type;
    private boolean ownAndroidPhoneNumber;
    private String userId;

	public void setLabel(String label)
	{
		this.label = label;
	}

	public String getLabel()
	{
		return label;
	}

	public void setNumber(String number)
	{
		this.number = number;
	}

	public String getNumber()
	{
		return number;
	}

	public void setExtension(String extension)
	{
		this.extension = extension;
	}

	public String getExtension()
	{
		return extension;
	}

	public void setCountryCode(String code)
	{
		this.countryCode = code;
	}

	public String getCountryCode()
	{
		return countryCode;
	}

	public boolean isSkypeNumber()
	{
		return TYPE_SKYPE.equals(type);
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getId()
	{
		return id;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getType()
	{
		return type;
	}


	/**
	 * region is the region to parse from. The countryCode field receives the numeric calling
	 * code, e.g. "+1 650 253 0000" gives "1" and "6502530000". Throws NumberParseException on
	 * unparseable input.
	 */
	public void setRawNumber(String num, String region) throws Exception
	{

		PhoneNumberUtil util = PhoneNumberUtil.getInstance();
		PhoneNumber pnum = util.parse(num, region);

		this.countryCode = String.valueOf(pnum.getCountryCode());
		this.number = String.valueOf(pnum.getNationalNumber());
		this.type = TYPE_TEL;
	}

	public boolean isValid() throws Exception
	{
		PhoneNumberUtil util = PhoneNumberUtil.getInstance();
		// The leading "+" makes the number parse as international.
		return util.isValidNumber(util.parse(String.format("+%s%s", countryCode, number), countryCode));
	}

	public String getEntityServerPath()
	{
		return "contactPoint/";
	}

	/**
	 * The countryCode field is the calling code, and region is the region to format from. Any
	 * failure falls back to the raw number.
	 */
	public String getFormattedNumber(String region)
	{
		Log.e(BaseApplication.TAG, "ret: ");
		String ret;
		if (isSkypeNumber())
		{
			ret = getNumber();
		}
		else
		{
			try
			{
				PhoneNumberUtil util = PhoneNumberUtil.getInstance();
				PhoneNumber pnum = new PhoneNumber();

				pnum.setCountryCode(Integer.parseInt(this.countryCode));
				if (extension != null && ! "".equals(extension))
					pnum.setExtension(extension);
				pnum.setNationalNumber(Long.parseLong(number));

				ret = util.formatOutOfCountryCallingNumber(pnum, region);

			}
			catch (Exception e)
			{
				Log.e(BaseApplication.TAG, "NewPhoneNumber: " + e.getMessage() , e);
				ret = getNumber();
			}
		}

		return ret;
	}

	/**
	 * Example: code "1", number "6502530000", extension "12" gives "tel:+16502530000,12". On
	 * failure it gives "tel:" plus the raw number.
	 */
	public String getRawURI()
	{
		Log.e(BaseApplication.TAG, "ret: ");
		String ret = "";
		if (isSkypeNumber())
		{
			ret = "skype:" + getNumber();
		}
		else
		{
			try
			{
				PhoneNumberUtil util = PhoneNumberUtil.getInstance();
				PhoneNumber pnum = new PhoneNumber();

				pnum.setCountryCode(Integer.parseInt(this.countryCode));
				if (extension != null && ! "".equals(extension))
					pnum.setExtension(extension);
				pnum.setNationalNumber(Long.parseLong(number));

				pnum.getRawInput();
				ret = util.format(pnum,  PhoneNumberFormat.E164);

				ret = "tel:" + ret;

				if (pnum.hasExtension())
					ret += "," + pnum.getExtension();

			}
			catch (Exception e)
			{
				Log.e(BaseApplication.TAG, "NewPhoneNumber: " + e.getMessage() , e);
				ret = "tel:" + getNumber();
			}
		}

		return ret;
	}

	public static String getFormattedNumberForSkype(String number, String country)
	{
		return getFormattedNumberForSkype(number,country,null);
	}

	/**
	 * Order of checks: a null number returns "". The Brazil simple format applies if its flag is
	 * set and the region is BR. The Mexico flag adds +52 for any region unless "+" is present.
	 * Otherwise libphonenumber is used.
	 */
	public static String getFormattedNumberForSkype(String number, String country,Context context)
	{
		BaseApplication.i("start utils.parse " + number);
		if (null == number)
			return "";
		if (BuildConfig.SIMPLE_BRAZIL_PHONE_FORMAT && "BR".equalsIgnoreCase(country))
		{
			return getFormattedNumberSimpleFormatBrazil(number, country, context, true);
		}
		else if (BuildConfig.SIMPLE_MEXICO_PHONE_FORMAT)
		{
			if(!number.startsWith("+"))
			{
				number = "+52" + number;
				BaseApplication.i("end utils.parse added mexico code manually " + number);
				return number;
			}
			else
			{
				BaseApplication.i("end utils.parse don't change number" + number);
				return number;
			}
		}
		// A parse failure returns the number as received.
		try
		{
			PhoneNumberUtil util = PhoneNumberUtil.getInstance();
			PhoneNumber pnum = null;

			BaseApplication.i("start utils.parse");
			boolean isAlmostValidNumber = false;
			// If the digits plus "+" already form a valid number, "+" is just prefixed, e.g.
			// "16502530000" gives "+16502530000" regardless of region.
			if (!number.startsWith("+"))
			{
				try
				{
					isAlmostValidNumber = util.isValidNumber( util.parse("+"+number, "") );
				}
				catch (NumberParseException nx)
				{
					BaseApplication.i("isAlmostValidNumber err: " + nx.getLocalizedMessage());
				}
			}

			if (isAlmostValidNumber)
			{
				number = "+" + number;
				BaseApplication.i("end utils.parse: adding \"+\"");
			}
			else
			{
				pnum = util.parse(number, country);
				BaseApplication.i("end utils.parse");
				number = util.format(pnum, PhoneNumberFormat.E164);
			}
		}
		catch (NumberParseException nx)
		{
		}
		catch (Throwable ex)
		{
			Log.e(BaseApplication.TAG, "NewPhoneNumber: " + ex.getMessage(), ex);
		}
		BaseApplication.i("end utils.parse" + number);
		return number;
	}

	/**
	 * Example: "(011) 9876 5432" becomes "+55(011) 9876 5432", then "+5501198765432" after
	 * stripping, then "+551198765432" once the leading 0 is dropped.
	 */
	public static String getFormattedNumberSimpleFormatBrazil(String number, String country, Context context, boolean isForSkype)
	{
		String simpleFormattedPhoneNumber = "";
		if(!number.startsWith("+"))
		{
			number = "+55" + number;
		}
		simpleFormattedPhoneNumber = number.replaceAll("\\(|\\)|\\s", "");
		if(simpleFormattedPhoneNumber.startsWith("+550"))
		{
			simpleFormattedPhoneNumber = "+55" + simpleFormattedPhoneNumber.substring(4);
		}
		String networkPortion = PhoneNumberUtils.extractNetworkPortion(simpleFormattedPhoneNumber);
		String postDialPortion = PhoneNumberUtils.extractPostDialPortion(simpleFormattedPhoneNumber);
		BaseApplication.i("networkPortion="+networkPortion + " restPortion="+postDialPortion);
		// A length of 15 or more means a doubled prefix, e.g. "+55551198765432" gives
		// "+551198765432".
		if(networkPortion.length() >= 15)
		{
			simpleFormattedPhoneNumber = "+55" +  networkPortion.substring(simpleFormattedPhoneNumber.startsWith("+550")? 6 : 5) + postDialPortion;
		}
		// Applies only when a context is given; the two-argument overload passes null. The stored
		// DMA_PHONE_LAC is inserted after "+55", e.g. "+5598765432" with "11" gives
		// "+551198765432".
		if(context != null && networkPortion.length() <= 12)
		{
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			String oldLac = preferences.getString("DMA_PHONE_LAC", "");
			simpleFormattedPhoneNumber = "+55" + oldLac + networkPortion.substring(networkPortion.startsWith("+550")? 4 : 3) + postDialPortion;
		}

		// The non-Skype form drops the two digits after "+55": "+551198765432" gives
		// "+5598765432".
		if(!isForSkype && simpleFormattedPhoneNumber.length() > 12)
		{
			simpleFormattedPhoneNumber = "+55" + simpleFormattedPhoneNumber.substring(5);
		}
		String ret = "";
		// This exact result maps to "".
		if(!"+55nullnull".equalsIgnoreCase(simpleFormattedPhoneNumber))
		{
			ret = simpleFormattedPhoneNumber;
		}
		BaseApplication.i("end utils.parse added brazil code manually " + ret);

		return ret;
	}

	/**
	 * Returns E.164, or "" if formatting throws.
	 */
	public static String getFormattedNumberForDial(PhoneNumber phoneNumber)
	{
		String ret = "";
		try
		{
			PhoneNumberUtil util = PhoneNumberUtil.getInstance();
			ret = util.format(phoneNumber, PhoneNumberFormat.E164);
		}
		catch (Exception e)
		{
			Log.e(BaseApplication.TAG, "NewPhoneNumber" + e.getMessage(), e);
		}

		return ret;
	}

    public void setUserId(String userId)
    {
        this.userId = userId;
    }

    public String getUserId()
    {
        return userId;
    }

    public boolean isOwnAndroidPhoneNumber()
    {
        return ownAndroidPhoneNumber;
    }

    public void setOwnAndroidPhoneNumber(boolean ownAndroidPhoneNumber)
    {
        this.ownAndroidPhoneNumber = ownAndroidPhoneNumber;
    }
}
