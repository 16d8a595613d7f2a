package org.fenberex.dialmyapp.netconnection.responseparsers;

import static org.junit.Assert.assertEquals;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonResponseParserTest
{
    @Test
    public void emptyTextGivesEmptyObjectAndJsonIsParsed() throws Exception
    {
        assertEquals(0, new JsonResponseParser().parseResponseText("").length());
        assertEquals(0, new JsonResponseParser().parseResponseText(null).length());
        assertEquals(2, new JsonResponseParser().parseResponseText("{\"a\":2}").getInt("a"));
    }

    @Test(expected = JSONException.class)
    public void malformedTextThrows() throws Exception
    {
        new JsonResponseParser().parseResponseText("{not json");
    }
}
