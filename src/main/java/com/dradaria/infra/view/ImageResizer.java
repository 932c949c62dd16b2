/*
 * Makes a smaller JPEG copy, in the app's files directory, of an image referenced by a content
 * Uri. saveScaledImage reads the image twice: first only its bounds, to choose a sample size and
 * target dimensions, then the pixels, which it subsamples, scales to the target and writes at
 * quality 100. Any failure is logged and returns null; success returns the new file's path.
 */
package com.dradaria.infra.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.dradaria.infra.utils.FileUtils;
import com.dradaria.infra.log.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageResizer {
    private static final String TAG = "a";

    private ImageResizer() {
    }

    public static String saveScaledImage(Context context, Uri sourceImageUri, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(sourceImageUri);
            // Bounds-only decode: this fills outWidth and outHeight without allocating pixels, so
            // the stream is closed and reopened for the real decode.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, options);
        } catch (FileNotFoundException e) {
            Logger.error(TAG, e, "Image file not found");
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ignored) {
            }
        }

        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        // Scales so the shorter side equals size and keeps the aspect ratio. For example,
        // 4000x3000 with size 1000 gives scale 3.0, inSampleSize 3 and a target of 1333x1000.
        // Images already at or below size keep sample 1 and their own dimensions.
        float minSide = Math.min(height, width);
        if (minSide > size) {
            float scale = minSide / size;
            inSampleSize = (int) Math.floor(scale);
            height = Math.round(height / scale);
            width = Math.round(width / scale);
        }

        BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
        // The decoder rounds the sample down to a power of two, so the example decodes at
        // 2000x1500 and createScaledBitmap finishes the resize.
        sampleOptions.inSampleSize = inSampleSize;

        // The resolved path is used only for its file name, which becomes part of the copy's name.
        final String path = FileUtils.getPath(context, sourceImageUri);
        File file = new File(path);
        Bitmap scaledBitmap = null;

        try {
            in = context.getContentResolver().openInputStream(sourceImageUri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, sampleOptions);
            scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        } catch (Exception e) {
            Logger.error(TAG, e, "Image file not found");
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ignored) {
            }
        }

        String smallPicPath = context.getFilesDir() + "/" + System.currentTimeMillis() + "_" + file.getName();
        File smallPicFile = new File(smallPicPath);

        try {
            smallPicFile.createNewFile();
        } catch (IOException e) {
            Logger.error(TAG, e, "Failed to create smaller file");
            return null;
        }

        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(smallPicPath);
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
        } catch (Exception e) {
            Logger.error(TAG, e, "Failed to save smaller file");
            return null;
        } finally {
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException e) {
                Logger.error(TAG, e, "Failed to close smaller file");
            }
        }

        return smallPicPath;
    }
}
