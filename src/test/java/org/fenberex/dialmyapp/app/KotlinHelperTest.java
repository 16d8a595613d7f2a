package org.fenberex.dialmyapp.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.net.ConnectivityManager;

import kotlin.streams.jdk8.StreamsKtExternalSyntheticApiModelOutline0;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.fenberex.dialmyapp.testing.AppTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class KotlinHelperTest
{
    @Test
    public void outlinesCallTheApisTheyName()
    {
        BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
        assertSame(app.getSystemService(ConnectivityManager.class),
                StreamsKtExternalSyntheticApiModelOutline0.getSystemService(app, ConnectivityManager.class));
        assertEquals("[a,b]", StreamsKtExternalSyntheticApiModelOutline0.newStringJoiner(",", "[", "]").add("a").add("b").toString());
        assertEquals("f", StreamsKtExternalSyntheticApiModelOutline0.newNoSuchFileException("f", null, null).getFile());
        assertEquals("r", StreamsKtExternalSyntheticApiModelOutline0.newFileSystemException("f", "o", "r").getReason());
        ClassValue<String> names = new ClassValue<String>()
        {
            @Override
            protected String computeValue(Class<?> type)
            {
                return type.getSimpleName();
            }
        };
        assertEquals("String", StreamsKtExternalSyntheticApiModelOutline0.getFromCache(names, String.class));
    }
}
