/*
 * Drives the setup tutorial shown by MainActivity under Robolectric and checks its step label,
 * rows, buttons and dialogs against faked device state. setUp registers a Recorder on the app's
 * event bus, so every posted object, analytics events included, collects in posted. awaitPosted
 * polls that list for up to five seconds. The tests fake a device that supports the optional steps
 * with SetupHelpersTest.offer, which makes a settings intent resolvable. Progress comes from the
 * AppPrefs flags set before start. After each test the ServiceLocator's static instance is
 * cleared, so the next test gets fresh services, prefs and bus.
 */
package com.welvitor.child;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradaria.infra.analytics.AnalyticsEvent;
import com.dradaria.infra.context.ServiceLocator;
import com.dradaria.infra.events.AppEventBus;
import com.google.common.eventbus.Subscribe;
import com.welvitor.child.activity.MainActivity;
import com.welvitor.child.activity.RegisterActivity;
import com.welvitor.child.prefs.AppPrefs;
import com.welvitor.child.service.DeviceAdminHelper;
import com.welvitor.child.service.SetupHelpersTest;
import com.welvitor.child.tutorial.TutorialSetupFragment;
import com.welvitor.kid.R;
import com.welvitor.shared.events.EmptyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class TutorialSetupTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Fetched when JUnit builds this test's instance, which happens after the previous test
     * cleared the locator, so these prefs are this test's own.
     */
    private final AppPrefs prefs = ServiceLocator.getService(AppPrefs.class);
    /**
     * Synchronized because events may be added while awaitPosted copies the list.
     */
    private final List<Object> posted = Collections.synchronizedList(new ArrayList<>());
    private ActivityController<MainActivity> controller;

    public class Recorder {
        @Subscribe
        public void on(Object event) {
            posted.add(event);
        }
    }

    @Before
    public void setUp() {
        ServiceLocator.getService(AppEventBus.class).register(new Recorder());
        // Robolectric allows every app op by default, so usage access is set to ignored to make
        // the usage step start ungranted.
        SetupHelpersTest.setUsageAccess(android.app.AppOpsManager.MODE_IGNORED);
        // Consent is pre-accepted so its dialog stays away; consentDialogShowsUntilTheUserAgrees
        // clears it itself.
        prefs.agreedGdpr.set(true);
    }

    @After
    public void resetLocator() {
        // Without this, the next test would see this test's prefs, bus and Recorder.
        ReflectionHelpers.setStaticField(ServiceLocator.class, "instance", null);
    }

    private MainActivity start() {
        // setup runs create, start, post-create, resume and visible; idling the main looper then
        // runs work those steps posted.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private void resume() {
        // A pause and resume lets the screen refresh on resume, which the tests use after changing
        // prefs or permissions.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View view(int id) {
        return controller.get().findViewById(id);
    }

    /**
     * Reads the status text inside one setup row, where row is that row's view id.
     */
    private String text(int row) {
        return ((TextView) view(row).findViewById(R.id.txt_service_status)).getText().toString();
    }

    private void offerAllSettings() {
        SetupHelpersTest.offer(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
        SetupHelpersTest.offer(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
        SetupHelpersTest.offer(SetupHelpersTest.batteryRequest());
    }

    /** Waits for the bus to deliver an event of that name (an analytics event's or a class's). */
    private Object awaitPosted(String name) throws Exception {
        // Copies the list before streaming so events added during the search do not disturb it; an
        // analytics event matches by its name, any other object by its simple class name.
        return await(() -> new ArrayList<>(posted).stream().filter(event -> name.equals(event instanceof AnalyticsEvent
                ? ((AnalyticsEvent) event).getName() : event.getClass().getSimpleName())).findFirst().orElse(null));
    }

    private static <T> T await(Callable<T> find) throws Exception {
        // Polls every 10 ms for up to 5000 ms, and a non-null result ends the wait, so find must
        // return null until the thing it seeks exists.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            T found = find.call();
            if (found != null) {
                return found;
            }
        }
        // An AssertionError fails the test just like a failed assert.
        throw new AssertionError("not found in time");
    }

    private String step() {
        return ((TextView) view(R.id.txt_setup_step)).getText().toString();
    }

    @Test
    public void startShowsTheTutorialAndItsStartEventReachesAnalytics() throws Exception {
        MainActivity activity = start();
        // The first fragment is expected to be the tutorial.
        assertTrue(activity.getSupportFragmentManager().getFragments().get(0) instanceof TutorialSetupFragment);
        // LogcatAnalyticsLogger writes each event under the Analytics tag, and an event without
        // params logs its bare name, which is what equals matches.
        await(() -> ShadowLog.getLogsForTag("Analytics").stream()
                .filter(item -> item.msg.equals("screen_tutorial_welcome")).findFirst().orElse(null));
    }

    @Test
    public void stepLabelNamesTheFirstPendingStepAndRowsShowEachState() {
        // Offering all three settings screens makes every optional step available, giving six
        // steps in all.
        offerAllSettings();
        start();
        assertEquals("Step 1 of 6", step());

        // Granting both runtime permissions completes that step, so the label moves on to step 2.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.ACCESS_FINE_LOCATION);
        resume();
        assertEquals("Step 2 of 6", step());
        assertEquals(app.getString(R.string.permissions_enabled), text(R.id.service_permissions));
        assertEquals(View.VISIBLE, view(R.id.service_permissions).findViewById(R.id.img_checked).getVisibility());

        // A true serviceAdmin counts the step as tried even with no admin active: the label moves
        // on while the row still shows disabled with its toggle.
        prefs.serviceAdmin.set(true);
        resume();
        assertEquals("Step 3 of 6", step());
        assertEquals(app.getString(R.string.admin_disabled), text(R.id.service_device_admin));
        assertEquals(View.VISIBLE, view(R.id.service_device_admin).findViewById(R.id.btn_service_toggle).getVisibility());
        // Usage access stays ignored from setUp, so its button still shows.
        assertEquals(View.VISIBLE, view(R.id.btn_service_app_usage).getVisibility());
    }

    @Test
    public void unsupportedOptionalStepIsHiddenAndLowersTheTotal() {
        // Usage access settings is not offered, so that step is hidden and the total drops from 6
        // to 5; with two steps already marked, the first pending step is 3.
        SetupHelpersTest.offer(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
        SetupHelpersTest.offer(SetupHelpersTest.batteryRequest());
        prefs.servicePermissions.set(true);
        prefs.serviceAdmin.set(true);
        start();
        assertEquals("Step 3 of 5", step());
        assertEquals(View.GONE, view(R.id.app_usage_layout).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.btn_service_do_not_disturb).getVisibility());
    }

    @Test
    public void permissionsStepAsksForTheMissingOnesAndPostsTheAnswer() throws Exception {
        MainActivity activity = start();
        // The click marks servicePermissions and asks for both permissions at once; awaitPosted
        // waits for the click's analytics event.
        view(R.id.btn_service_permissions).performClick();
        awaitPosted("permissions_button_clicked");
        assertTrue(prefs.servicePermissions.get());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        String[] asked = {Manifest.permission.READ_CONTACTS, Manifest.permission.ACCESS_FINE_LOCATION};
        assertEquals(Arrays.asList(asked), Arrays.asList(request.requestedPermissions));

        // Only contacts is actually granted, matching the result array, so location is the one
        // reported missing.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        activity.onRequestPermissionsResult(request.requestCode, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // After the result, a plain EmptyEvent is expected on the bus as well as the analytics
        // events.
        assertTrue(awaitPosted("EmptyEvent") instanceof EmptyEvent);
        Bundle params = ((AnalyticsEvent) awaitPosted("permissions_not_enabled")).getParams();
        // The "missing" list holds exactly the denied permission.
        assertEquals(Collections.singletonList(Manifest.permission.ACCESS_FINE_LOCATION), params.getStringArrayList("missing"));

        activity = start(); // an activity takes one permission request at a time
        view(R.id.btn_service_permissions).performClick();
        // The second click asks only for the location permission that is still missing.
        request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(asked[1], request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(asked[1]);
        // 0 is PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
        awaitPosted("permissions_enabled");
    }

    @Test
    public void deviceAdminStepOpensTheAdminScreenAndPostsItsResult() throws Exception {
        MainActivity activity = start();
        view(R.id.btn_service_admin).performClick();
        // The flag is set on click, before any result comes back.
        assertTrue(prefs.serviceAdmin.get());
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The admin screen is started for a result with request code 102.
        assertEquals(102, started.requestCode);
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, started.intent.getAction());

        // A cancelled result while no admin is active yields admin_not_enabled.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        awaitPosted("admin_not_enabled");

        // Once the helper's component is an active admin, an OK result yields admin_enabled and
        // the row's enabled text.
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(app, DeviceAdminHelper.class));
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        awaitPosted("admin_enabled");
        assertEquals(app.getString(R.string.admin_enabled), text(R.id.service_device_admin));
    }

    @Test
    public void settingsStepsOpenTheirScreenAndAreMarkedTried() {
        offerAllSettings();
        MainActivity activity = start();
        view(R.id.btn_service_app_usage).performClick();
        // getNextStartedActivity consumes the intent it returns, so each later check sees only the
        // screen its own click started.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(prefs.serviceAppUsage.get());
        view(R.id.btn_service_do_not_disturb).performClick();
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(prefs.serviceDoNotDisturb.get());
        // Accessibility is not offered here, yet its button still starts the accessibility
        // settings.
        view(R.id.btn_service_accessibility).performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(prefs.serviceAccessibility.get());
    }

    @Test
    public void batteryStepExplainsFirstAndBothAnswersGoOnToTheRequest() {
        offerAllSettings();
        MainActivity activity = start();
        view(R.id.btn_battery_optimization).performClick();
        // The first click only shows an explanation dialog and starts nothing.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Accepting the dialog goes on to the ignore-battery-optimizations request and sets the
        // flag.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(prefs.serviceBatteryOptimization.get());

        view(R.id.btn_battery_optimization).performClick();
        // Cancelling the dialog also leads on to the same request.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void consentDialogShowsUntilTheUserAgrees() {
        // Overrides the consent set in setUp so the dialog appears at start.
        prefs.agreedGdpr.set(false);
        start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_agree_gdpr).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.agreedGdpr.get());
        assertFalse(dialog.isShowing());
        resume();
        // After agreeing, a resume shows no second dialog: only one dialog was ever shown.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void allDoneClosesOrOpensManualRegistrationWhileNotObserved() throws Exception {
        // With permissions, admin and accessibility marked and no optional settings screen
        // offered, every shown step is done, so tutorial_almost_finished is expected.
        prefs.servicePermissions.set(true);
        prefs.serviceAdmin.set(true);
        prefs.serviceAccessibility.set(true);
        MainActivity activity = start();
        awaitPosted("tutorial_almost_finished");
        // While not observed, the step label and the all-done text are both hidden and manual
        // registration is offered.
        assertEquals(View.GONE, view(R.id.txt_setup_step).getVisibility());
        assertEquals(View.GONE, view(R.id.txt_all_done).getVisibility());
        view(R.id.btn_manual_registration).performClick();
        assertEquals(new ComponentName(app, RegisterActivity.class), shadowOf(activity).getNextStartedActivity().getComponent());

        // Once isObserved is true, a resume swaps the registration button for the all-done text,
        // and done finishes the activity.
        prefs.isObserved.set(true);
        resume();
        assertEquals(View.GONE, view(R.id.btn_manual_registration).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.txt_all_done).getVisibility());
        view(R.id.btn_done).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void helpPictureChangesEveryThreeSecondsWhileResumed() {
        start();
        ImageView image = (ImageView) view(R.id.img_lock_help);
        assertEquals(R.drawable.locker_help_1, shadowOf(image.getDrawable()).getCreatedFromResId());
        // Three seconds of main-looper time moves the help picture on by one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(R.drawable.locker_help_2, shadowOf(image.getDrawable()).getCreatedFromResId());

        // While paused, six seconds (two periods) leave the picture unchanged, so the cycling
        // stops on pause.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(R.drawable.locker_help_2, shadowOf(image.getDrawable()).getCreatedFromResId());
    }
}
