package com.ss.union.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapLoader {

    // Decodes the file, halving the size until its longer side fits maxSide (<= 0: full size).
    // Null when the file cannot be decoded.
    public static Bitmap decode(String path, int maxSide) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int side = Math.max(options.outWidth, options.outHeight);
        options.inSampleSize = 1;
        while (maxSide > 0 && side / options.inSampleSize > maxSide) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
