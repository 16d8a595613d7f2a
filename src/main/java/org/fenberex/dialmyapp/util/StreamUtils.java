package org.fenberex.dialmyapp.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.fenberex.dialmyapp.app.BaseApplication;

public class StreamUtils
{
    private static final String ASSET_PREFIX = "asset:///";

    /**
     * Reads the stream to its end as UTF-8 and closes it; null for a null stream or a read error.
     */
    public static String getStreamContents(InputStream stream)
    {
        if (stream == null)
            return null;
        // The try-with-resources closes the caller's stream on success and on error alike.
        try (InputStream in = stream)
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // All bytes are gathered before decoding, so a UTF-8 character split across two reads
            // still decodes whole.
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
            return out.toString(StandardCharsets.UTF_8.name());
        }
        catch (IOException e)
        {
            BaseApplication.i("getStreamContents failed: " + e);
            return null;
        }
    }

    /**
     * Opens an "asset:///path" from the app's assets; null when it is missing.
     */
    public static InputStream openAsset(Context context, String path)
    {
        String name = path.startsWith(ASSET_PREFIX) ? path.substring(ASSET_PREFIX.length()) : path;
        try
        {
            return context.getAssets().open(name);
        }
        catch (IOException e)
        {
            BaseApplication.i("openAsset failed: " + e);
            return null;
        }
    }
}
