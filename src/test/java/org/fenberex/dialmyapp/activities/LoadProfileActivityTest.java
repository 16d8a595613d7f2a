/*
 * Opens LoadProfileActivity with a "profile" extra and checks both outcomes: a known name loads
 * that profile's page into a WebView that is the first child of the content view, and an unknown
 * name finishes the activity and shows a toast naming the profile.
 */
package org.fenberex.dialmyapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoadProfileActivityTest
{
    private static LoadProfileActivity open(String name)
    {
        // setup() takes the activity through create, start and resume before the test looks at it.
        return Robolectric.buildActivity(LoadProfileActivity.class, new Intent().putExtra("profile", name)).setup().get();
    }

    @Test
    public void showsAKnownProfilesPageAndClosesOnAnUnknownName()
    {
        LoadProfileActivity known = open("Demo Taxi");
        // Expects the WebView to be the first child of android.R.id.content.
        WebView web = (WebView) ((ViewGroup) known.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://taxi.example.com/profile", shadowOf(web).getLastLoadedUrl());

        LoadProfileActivity unknown = open("Nobody");
        assertTrue(unknown.isFinishing());
        assertEquals("Unknown profile: Nobody", ShadowToast.getTextOfLatestToast());
    }
}
