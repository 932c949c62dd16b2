/*
 * Builds MainActivity through Robolectric's full lifecycle with native graphics and saves a PNG of
 * its window, plus one of the latest dialog if that dialog is showing. Both pictures go under
 * target, relative to the working directory. Logcat is echoed to standard output so the app's logs
 * print next to the picture paths. The test asserts nothing; its output is the pictures.
 */
package com.welvitor.child;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.welvitor.child.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app as Android would and writes pictures of its windows: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws IOException {
        // Echoes captured log lines to the console while the app starts.
        ShadowLog.stream = System.out;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs work posted to the main thread during startup before anything is drawn.
        ShadowLooper.idleMainLooper();
        save(activity.getWindow().getDecorView(), "target/start-activity.png");
        // Null when no dialog was ever created.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            save(dialog.getWindow().getDecorView(), "target/start-dialog.png");
        }
    }

    private static void save(View view, String path) throws IOException {
        // createBitmap rejects a zero width or height, so the view must already be laid out;
        // ARGB_8888 keeps transparency.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // FileOutputStream fails if the target directory does not exist.
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + new File(path).getAbsolutePath());
    }
}
