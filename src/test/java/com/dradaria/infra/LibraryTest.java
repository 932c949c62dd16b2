/*
 * Robolectric tests for the shared library: service locator, event bus, analytics fan-out,
 * scheduler, speech, permissions, image resizing, screen size, typeface views and device
 * utilities. Tests use the Robolectric application and read effects back through shadows.
 * Asynchronous checks wait on blocking queues with timeouts. ServiceLocator keeps a static
 * instance, so it is cleared after each test.
 */
package com.dradaria.infra;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;

import com.dradaria.infra.analytics.AnalyticsEvent;
import com.dradaria.infra.analytics.AnalyticsLogger;
import com.dradaria.infra.analytics.AnalyticsManager;
import com.dradaria.infra.context.ServiceLocator;
import com.dradaria.infra.device.DeviceUtils;
import com.dradaria.infra.events.AppEventBus;
import com.dradaria.infra.location.FetchAddressJob;
import com.dradaria.infra.permission.PermissionChecker;
import com.dradaria.infra.scheduler.TaskScheduler;
import com.dradaria.infra.speech.TtsSpeaker;
import com.dradaria.infra.view.ImageResizer;
import com.dradaria.infra.view.ScreenSize;
import com.dradaria.infra.view.TypeFaceButton;
import com.dradaria.infra.view.TypeFaceTextView;
import com.dradaria.infra.view.TypefaceCache;
import com.google.common.eventbus.Subscribe;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @After
    public void resetLocator() {
        // Without this reset, services from one test would stay registered, and a later test
        // registering the same class would throw.
        ReflectionHelpers.setStaticField(ServiceLocator.class, "instance", null);
    }

    @Test
    public void serviceLocatorFindsByRegisteredClassOrItsInterfaceAndRefusesASecondOfOneClass() {
        AppEventBus bus = new AppEventBus();
        ServiceLocator.register(bus);
        // A lambda has no named class, so finding it under Runnable shows lookup by interface.
        Runnable task = () -> { };
        ServiceLocator.register(task);
        ServiceLocator.setContext(context);
        assertSame(bus, ServiceLocator.getService(AppEventBus.class));
        assertSame(task, ServiceLocator.getService(Runnable.class));
        // Object is a supertype of both services, yet lookup gives null. Matching is therefore by
        // the registered class or its interfaces, not by any supertype.
        assertNull(ServiceLocator.getService(Object.class));
        assertSame(context, ServiceLocator.getContext());
        // Resolved through the context set just above; "OK" is the framework's ok string in
        // Robolectric's default English locale.
        assertEquals("OK", ServiceLocator.getString(android.R.string.ok));
        try {
            // Refused although it is a different object, because an AppEventBus is already
            // registered.
            ServiceLocator.register(new AppEventBus());
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    public static class StringHandler {
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();

        @Subscribe
        public void on(String event) {
            received.add(event);
        }
    }

    @Test
    public void eventBusDeliversToRegisteredHandlerUntilUnregistered() throws InterruptedException {
        AppEventBus bus = new AppEventBus();
        StringHandler handler = new StringHandler();
        bus.register(handler);
        bus.post("first");
        // Waits up to five seconds, so the check holds whether the bus delivers on the posting
        // thread or on another one.
        assertEquals("first", handler.received.poll(5, TimeUnit.SECONDS));

        bus.unregister(handler);
        bus.post("second");
        // Can only show that nothing arrived within 300 ms after unregistering.
        assertNull(handler.received.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void analyticsEventsOnTheBusReachEveryLoggerPastOneThatThrows() throws Exception {
        ServiceLocator.register(new AppEventBus());
        BlockingQueue<String> logged = new LinkedBlockingQueue<>();
        // Throws on every event, to show that one failing logger doesn't keep the event from the
        // next.
        AnalyticsLogger failing = new AnalyticsLogger() {
            public String getName() {
                return "failing";
            }

            public void logEvent(String name, Bundle bundle) {
                throw new IllegalStateException();
            }
        };
        AnalyticsLogger working = new AnalyticsLogger() {
            public String getName() {
                return "working";
            }

            public void logEvent(String name, Bundle bundle) {
                logged.add(name);
            }
        };
        // The instance isn't kept: the manager subscribes to the locator's bus when it is built,
        // which is why the bus was registered first.
        new AnalyticsManager(context, Arrays.asList(failing, working));
        ServiceLocator.getService(AppEventBus.class).post(new AnalyticsEvent("opened"));

        assertEquals("opened", logged.poll(5, TimeUnit.SECONDS));
        // The failure is logged under tag "c", and the message names the logger by its getName.
        assertEquals("Failed to log analytics for failing", ShadowLog.getLogsForTag("c").get(0).msg);
    }

    @Test
    public void taskSchedulerRunsTheTaskAfterItsDelay() throws Exception {
        // The start time is taken before scheduling, so the check below is only a lower bound on
        // the delay.
        long start = System.nanoTime();
        BlockingQueue<Long> ranAt = new LinkedBlockingQueue<>();
        new TaskScheduler().schedule(() -> ranAt.add(System.nanoTime()), 200, TimeUnit.MILLISECONDS);
        Long at = ranAt.poll(5, TimeUnit.SECONDS);
        // The 200 ms delay is 200,000,000 ns, compared against nanoTime differences.
        assertTrue(at - start >= TimeUnit.MILLISECONDS.toNanos(200));
    }

    @Test
    public void ttsSpeakerSaysTheText() {
        new TtsSpeaker(context).say("time for bed");
        // ShadowTextToSpeech records the last instance created and its last spoken text, so no
        // real engine is needed.
        assertEquals("time for bed", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }

    @Test
    public void permissionCheckerSeesGrants() {
        // Robolectric starts with no runtime permissions granted, so the check is false until the
        // shadow grants one.
        assertFalse(PermissionChecker.hasPermission(context, Manifest.permission.READ_CONTACTS));
        shadowOf(context).grantPermissions(Manifest.permission.READ_CONTACTS);
        assertTrue(PermissionChecker.hasPermission(context, Manifest.permission.READ_CONTACTS));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imageResizerWritesAJpegWhoseShorterSideIsTheSize() throws Exception {
        File source = new File(context.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(source)) {
            // A 640x480 source, written as PNG.
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // Size 100 applies to the shorter side: 480 becomes 100, and the width becomes 640 * 100 /
        // 480 = 133.3, read back as 133.
        String path = ImageResizer.saveScaledImage(context, Uri.fromFile(source), 100);

        // The output lives under filesDir and keeps the source name after an underscore. The path
        // is the failure message.
        assertTrue(path, path.startsWith(context.getFilesDir().getPath()) && path.endsWith("_photo.png"));
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // inJustDecodeBounds reads only the header, giving the type and size without decoding the
        // pixels.
        BitmapFactory.decodeStream(new FileInputStream(path), null, options);
        // Saved as JPEG although the file name still ends in .png.
        assertEquals("image/jpeg", options.outMimeType);
        assertEquals(133, options.outWidth);
        assertEquals(100, options.outHeight);

        // A missing source gives null rather than an exception.
        assertNull(ImageResizer.saveScaledImage(context, Uri.fromFile(new File("/no/such.png")), 100));
    }

    @Test
    public void screenSizeOfDisplayAndWindow() {
        ScreenSize.Size display = ScreenSize.getDisplaySize(context);
        assertEquals(context.getResources().getDisplayMetrics().widthPixels, display.width);
        assertEquals(display.width + "x" + display.height, ScreenSize.getScreenSizeText(context));
        Activity activity = Robolectric.setupActivity(Activity.class);
        ScreenSize.Size window = ScreenSize.getWindowSize(activity);
        assertEquals(display.width, window.width);
        // The window may be shorter than the display, for example where system bars take space, so
        // only bounds are checked.
        assertTrue(window.height > 0 && window.height <= display.height);
    }

    @Test
    public void typefaceAttributeChoosesTheCachedTypeface() {
        // Seeds the static cache by reflection, so that id 3 maps to MONOSPACE without loading any
        // font asset.
        Map<Integer, Typeface> cached = ReflectionHelpers.getStaticField(TypefaceCache.class, "typefaces");
        cached.put(3, Typeface.MONOSPACE);
        assertSame(Typeface.MONOSPACE, new TypeFaceTextView(context, typeface("3")).getTypeface());
        assertSame(Typeface.MONOSPACE, new TypeFaceButton(context, typeface("3")).getTypeface());
        // An id with no seeded entry gives the same typeface as the cache's id 0.
        assertSame(TypefaceCache.getTypeface(context, 0), new TypeFaceTextView(context, typeface("4")).getTypeface());
    }

    private static AttributeSet typeface(String id) {
        // The library's own attribute, with the id given as a string.
        return Robolectric.buildAttributeSet().addAttribute(R.attr.typeface, id).build();
    }

    @Test
    public void deviceUtils() {
        // FetchAddressJob serves only as a declared component whose enabled state can be switched.
        DeviceUtils.disableComponent(context, FetchAddressJob.class);
        assertFalse(DeviceUtils.isComponentEnabled(context, FetchAddressJob.class));
        DeviceUtils.enableComponent(context, FetchAddressJob.class);
        assertTrue(DeviceUtils.isComponentEnabled(context, FetchAddressJob.class));

        assertTrue(DeviceUtils.isNetworkConnected(context));
        // Clearing the active network info makes the device read as offline.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(DeviceUtils.isNetworkConnected(context));

        // Seeds ANDROID_ID so that getAndroidId must return it unchanged.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        assertEquals("a1b2", DeviceUtils.getAndroidId(context));

        InputMethodManager keyboard = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Toggled twice: the second call must hide the keyboard that the first one showed.
        DeviceUtils.toggleKeyboard(context);
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        DeviceUtils.toggleKeyboard(context);
        assertFalse(shadowOf(keyboard).isSoftInputVisible());

        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The screen is reported off before wakeScreen, which then has to hold a wake lock.
        shadowOf(power).setIsInteractive(false);
        assertFalse(DeviceUtils.isScreenOn(context));
        DeviceUtils.wakeScreen(context);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
