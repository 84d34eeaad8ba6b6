/*
 * Copies a raw resource's stream into memory 4096 bytes at a time and decodes everything at the
 * end as UTF-8, so a multi-byte character split across two reads still decodes whole.
 */
package com.sybelia.sailwearlibrary;

import android.content.res.Resources;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads a raw resource as UTF-8 text.
 */
public final class RawResourceReader {

    private RawResourceReader() {
    }

    public static String readRawResource(Resources resources, int rawId) {
        // The try-with-resources block closes the stream on every path, and an IOException while
        // reading returns null rather than partial text.
        try (InputStream in = resources.openRawResource(rawId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }
}
