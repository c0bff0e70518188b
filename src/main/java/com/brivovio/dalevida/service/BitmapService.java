/*
 * Downloads an image from a URL and re-encodes it as PNG bytes, and decodes such bytes back into a
 * Bitmap. Any failure while downloading, decoding or compressing yields an empty array.
 */
package com.brivovio.dalevida.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

public class BitmapService {
    private static final BitmapService INSTANCE = new BitmapService();
    public static BitmapService get() { return INSTANCE; }


    public byte[] getImageStream(String url) {
        byte[] imageBytes;
        try {
            InputStream in = (new URL(url)).openStream();
            // decodeStream returns null for data that is not an image; compress then throws and
            // the empty array is returned.
            Bitmap image = BitmapFactory.decodeStream(in);
            in.close();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.PNG, 100, stream);
            imageBytes = stream.toByteArray();
        } catch (Exception e) {
            imageBytes = new byte[0];
        }
        return imageBytes;
    }

    public Bitmap getImage(byte[] stream) {
        // For an empty array, decodeByteArray returns null.
        return BitmapFactory.decodeByteArray(stream, 0, stream.length);
    }
}
