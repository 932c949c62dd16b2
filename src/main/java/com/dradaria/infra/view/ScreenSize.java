package com.dradaria.infra.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

public class ScreenSize {
    /**
     * Calculates app window size.
     *
     * @param activity Activity instance.
     * @return Size of the visible app window.
     */
    public static ScreenSize.Size getWindowSize(Activity activity) {
        // The visible frame leaves out the status bar and anything covering the window, such as
        // the soft keyboard.
        Rect visibleRect = new Rect();
        Window window = activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(visibleRect);
        int statusBarHeight = visibleRect.top;
        int contentViewTop =
                window.findViewById(Window.ID_ANDROID_CONTENT).getTop();

        ScreenSize.Size size = new ScreenSize.Size();
        // Returns only the visible area, not the full display, so the height shrinks while the
        // keyboard is open.
        size.width = visibleRect.width();
        size.height = visibleRect.height();
        return size;
    }

    /**
     * Screen size text.
     *
     * @param context Context instance.
     * @return Screen size.
     */
    public static String getScreenSizeText(Context context) {
        ScreenSize.Size displaySize = getDisplaySize(context);

        // Produces width then height, for example "1080x1920".
        return displaySize.width + "x" + displaySize.height;
    }

    /**
     * Calculates display size.
     *
     * @param context Context instance.
     * @return Screen display size.
     */
    public static ScreenSize.Size getDisplaySize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point point = new Point();
        // getSize can leave out system decoration such as the navigation bar, so it may be smaller
        // than the physical panel.
        display.getSize(point);

        ScreenSize.Size size = new ScreenSize.Size();
        size.width = point.x;
        size.height = point.y;

        return size;
    }

    /**
     * Mutable holder of pixel dimensions.
     */
    public static class Size {
        public int width;
        public int height;
    }

}
