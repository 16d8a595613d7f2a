package org.fenberex.dialmyapp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.net.ConnectivityManager;

import org.fenberex.dialmyapp.app.BaseApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiCompatTest
{
    @Test
    public void outlinesCallTheApisTheyName()
    {
        BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
        assertSame(app.getSystemService(ConnectivityManager.class),
                ApiCompat.getSystemService(app, ConnectivityManager.class));
        assertEquals("[a,b]", ApiCompat.newStringJoiner(",", "[", "]").add("a").add("b").toString());
        assertEquals("f", ApiCompat.newNoSuchFileException("f", null, null).getFile());
        assertEquals("r", ApiCompat.newFileSystemException("f", "o", "r").getReason());
        ClassValue<String> names = new ClassValue<String>()
        {
            @Override
            protected String computeValue(Class<?> type)
            {
                return type.getSimpleName();
            }
        };
        assertEquals("String", ApiCompat.getFromCache(names, String.class));
    }
}
