package org.fenberex.dialmyapp.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhoneNumberItemTest
{
    private static PhoneNumberItem item(String raw, String region) throws Exception
    {
        PhoneNumberItem item = new PhoneNumberItem();
        item.setRawNumber(raw, region);
        return item;
    }

    @Test
    public void rawNumberIsSplitIntoCallingCodeAndNationalNumber() throws Exception
    {
        PhoneNumberItem item = item("+1 650 253 0000", "US");
        assertEquals("1", item.getCountryCode());
        assertEquals("6502530000", item.getNumber());
        assertTrue(item.isValid());
        assertFalse(item("+1 111", "US").isValid());
    }

    @Test
    public void formatsForDisplayAndUri() throws Exception
    {
        PhoneNumberItem item = item("+1 650 253 0000", "US");
        assertEquals("+1 650-253-0000", item.getFormattedNumber("DE").replace("00 1", "+1"));
        item.setExtension("12");
        assertEquals("tel:+16502530000,12", item.getRawURI());
        item.setType(PhoneNumberItem.TYPE_SKYPE);
        assertEquals("skype:6502530000", item.getRawURI());
    }

    @Test
    public void skypeFormOfIncomingNumbers()
    {
        assertEquals("+16502530000", PhoneNumberItem.getFormattedNumberForSkype("16502530000", "BR"));
        assertEquals("+442079460000", PhoneNumberItem.getFormattedNumberForSkype("020 7946 0000", "GB"));
        assertEquals("", PhoneNumberItem.getFormattedNumberForSkype(null, "GB"));
        assertEquals("abc", PhoneNumberItem.getFormattedNumberForSkype("abc", "GB"));
    }

    @Test
    public void brazilSimpleFormat()
    {
        assertEquals("+551198765432", PhoneNumberItem.getFormattedNumberSimpleFormatBrazil("(011) 9876 5432", "BR", null, true));
        assertEquals("+551198765432", PhoneNumberItem.getFormattedNumberSimpleFormatBrazil("+55551198765432", "BR", null, true));
        assertEquals("+5598765432", PhoneNumberItem.getFormattedNumberSimpleFormatBrazil("(011) 9876 5432", "BR", null, false));
    }

    @Test
    public void dialFormIsE164() throws Exception
    {
        assertEquals("+16502530000", PhoneNumberItem.getFormattedNumberForDial(PhoneNumberUtil.getInstance().parse("650 253 0000", "US")));
    }
}
