/*
 * Guides the user through up to six device setup steps (runtime permissions, device admin, app
 * usage access, do not disturb access, battery optimization exemption and accessibility service)
 * and shows each step's state in one shared layout. On each onResume, stepCount is reset and
 * checkAllSteps walks the steps in order, stopping at the first one still pending. Each check
 * increments stepCount only for steps the device supports, so the "step N of totalSteps" label
 * matches the decrements made in onCreate. Tapping a step's button or toggle stores an attempt
 * flag in AppPrefs and opens a system request or settings screen; onResume, onActivityResult or
 * onRequestPermissionsResult then redraw the rows. A step passes once it is granted or once its
 * attempt flag is set, so a declined step is shown in red but does not block later steps. While
 * the fragment is resumed, a runnable on the host activity's handler cycles the lock help images,
 * and a consent dialog is shown until agreement is stored.
 */
package com.welvitor.child.tutorial;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradaria.infra.analytics.AnalyticsEvent;
import com.dradaria.infra.events.AppEventBus;
import com.dradaria.infra.context.ServiceLocator;
import com.dradaria.infra.log.Logger;
import com.dradaria.infra.view.ScreenSize;
import com.welvitor.child.activity.MainActivity;
import com.welvitor.child.permissions.PermissionChecker;
import com.welvitor.child.prefs.AppPrefs;
import com.welvitor.child.service.BatteryOptimizationHelper;
import com.welvitor.child.service.ChildAccessibilityService;
import com.welvitor.child.service.DeviceAdminHelper;
import com.welvitor.child.service.NotificationPolicyHelper;
import com.welvitor.child.service.UsageAccessHelper;
import com.welvitor.kid.R;
import com.welvitor.shared.events.EmptyEvent;
import com.welvitor.shared.fragment.WindowFocusListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The host activity must be a MainActivity. onResume, onPause, the image rotator and the done and
 * registration buttons all cast getActivity() to it.
 */
public class TutorialSetupFragment extends WindowFocusListener implements View.OnClickListener {
	private static final String TAG = "c";

	/**
	 * Kept after inflation so the step checks and showAllDone can look up section containers and
	 * finish controls that have no field of their own.
	 */
	private View rootView;

	// Current step number and the number of steps supported on this device
	private int stepCount = 0;
	/**
	 * Six steps in all. onCreate subtracts one for each optional step the device doesn't support
	 * (app usage, do not disturb, battery). For example, with no app usage or do-not-disturb
	 * support this becomes 4.
	 */
	private int totalSteps = 6;
	/**
	 * Only showPendingStep writes this label, so it always names the first pending step.
	 * showAllDone hides it.
	 */
	private TextView setupStepText;

	/**
	 * Each step uses the same set of views. The layout is the status row shown once the step is
	 * granted or attempted, and it holds the status text, check mark and toggle. The button, and
	 * its line where present, is the call to action shown while the step is pending. The helper is
	 * extra guidance shown only while pending. The permissions step has no line or helper, so null
	 * is passed for both.
	 */
	private View permissionsLayout;
	private View permissionsButton;
	private TextView permissionsStatusText;
	private ImageView permissionsCheck;
	private SwitchCompat permissionsToggle;

	private View adminLayout;
	private View adminButton;
	private View adminLine;
	private TextView adminStatusText;
	private ImageView adminCheck;
	private SwitchCompat adminToggle;
	private View adminHelper;

	private View appUsageLayout;
	private View appUsageButton;
	private View appUsageLine;
	private TextView appUsageStatusText;
	private ImageView appUsageCheck;
	private SwitchCompat appUsageToggle;
	private View appUsageHelper;

	private View doNotDisturbLayout;
	private View doNotDisturbButton;
	private View doNotDisturbLine;
	private TextView doNotDisturbStatusText;
	private ImageView doNotDisturbCheck;
	private SwitchCompat doNotDisturbToggle;
	private View doNotDisturbHelper;

	/**
	 * The battery step has no helper view, so null is passed for it.
	 */
	private View batteryLayout;
	private View batteryButton;
	private View batteryLine;
	private TextView batteryStatusText;
	private ImageView batteryCheck;
	private SwitchCompat batteryToggle;

	private View accessibilityLayout;
	private View accessibilityButton;
	private View accessibilityLine;
	private TextView accessibilityStatusText;
	private ImageView accessibilityCheck;
	private SwitchCompat accessibilityToggle;
	private View accessibilityHelper;

	/**
	 * Lock screen help area whose image imageRotator cycles through while the fragment is resumed.
	 */
	private View lockHelpLayout;
	private ImageView lockHelpImage;
	private TextView lockHelpText;

	/**
	 * Seven drawables shown in order. imageRotator indexes them modulo the length, so index 6
	 * shows locker_help_7 and index 7 wraps back to locker_help_1.
	 */
	private int helpImages[] = {
			R.drawable.locker_help_1, R.drawable.locker_help_2,
			R.drawable.locker_help_3, R.drawable.locker_help_4,
			R.drawable.locker_help_5, R.drawable.locker_help_6,
			R.drawable.locker_help_7
	};
	/**
	 * Reset to 0 on every onResume, so the cycle restarts from the first image.
	 */
	private int helpImageIndex = 0;


	/**
	 * Shows the next help image, then re-posts itself on the activity handler every 3000 ms while
	 * getActivity() is non-null. onPause() removes it from that handler to stop the loop.
	 */
	private Runnable imageRotator = new Runnable() {
		@Override
		public void run() {
			// The image change is posted to the view's own queue, while the loop timing runs on
			// the activity handler. removeCallbacks in onPause stops further rounds but does not
			// withdraw an image change already posted here.
			lockHelpImage.post(new Runnable() {
				@Override
				public void run() {
					lockHelpImage.setImageResource(helpImages[helpImageIndex % helpImages.length]);
					helpImageIndex++;
				}
			});

			// Once the fragment is detached, getActivity() is null and the runnable stops
			// re-posting, which ends the loop even if onPause did not remove it.
			if (getActivity() != null) {
				((MainActivity) getActivity()).getHandler().postDelayed(this, 3000);
			}
		}
	};

	/**
	 * Creates the fragment with an empty arguments bundle; no arguments are read back.
	 */
	public static TutorialSetupFragment newInstance() {
		Bundle args = new Bundle();
		TutorialSetupFragment fragment = new TutorialSetupFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflated without a parent, so layout parameters on the layout's root element are not
		// applied. The returned view is attached by the fragment framework.
		rootView = inflater.inflate(R.layout.tutorial_setup, null);

		setupStepText = rootView.findViewById(R.id.txt_setup_step);

		// Permissions initializations

		permissionsLayout = rootView.findViewById(R.id.service_permissions);
		permissionsButton = rootView.findViewById(R.id.btn_service_permissions);
		permissionsButton.setOnClickListener(this);
		permissionsStatusText = permissionsLayout.findViewById(R.id.txt_service_status);
		permissionsCheck = permissionsLayout.findViewById(R.id.img_checked);
		permissionsToggle = permissionsLayout.findViewById(R.id.btn_service_toggle);
		// isPressed() tells a real tap apart from setChecked(false) in showMissingPermission.
		// Without it, switching the toggle back off in code would fire this listener and launch
		// the request again.
		permissionsToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
				if (!compoundButton.isPressed()) {
					return;
				}
				requestPermissions();
			}
		});

		// Device admin initializations

		adminLayout = rootView.findViewById(R.id.service_device_admin);
		adminHelper = rootView.findViewById(R.id.admin_helper);
		adminLine = rootView.findViewById(R.id.btn_service_admin_line);
		adminButton = rootView.findViewById(R.id.btn_service_admin);
		adminButton.setOnClickListener(this);
		adminStatusText = adminLayout.findViewById(R.id.txt_service_status);
		adminCheck = adminLayout.findViewById(R.id.img_checked);
		adminToggle = adminLayout.findViewById(R.id.btn_service_toggle);
		adminToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
				// Same tap-only guard as the permissions toggle. The other toggles below repeat it
				// for the same reason.
				if (!compoundButton.isPressed()) {
					return;
				}
				requestDeviceAdmin();
			}
		});

		// App usage initializations

		appUsageLayout = rootView.findViewById(R.id.service_app_usage);
		appUsageHelper = rootView.findViewById(R.id.app_usage_helper);
		appUsageLine = rootView.findViewById(R.id.btn_service_app_usage_line);
		appUsageButton = rootView.findViewById(R.id.btn_service_app_usage);
		appUsageButton.setOnClickListener(this);
		appUsageStatusText = appUsageLayout.findViewById(R.id.txt_service_status);
		appUsageCheck = appUsageLayout.findViewById(R.id.img_checked);
		appUsageToggle = appUsageLayout.findViewById(R.id.btn_service_toggle);
		appUsageToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
				if (!compoundButton.isPressed()) {
					return;
				}
				openAppUsageSettings();
			}
		});

		// Do not disturb initializations

		doNotDisturbLayout = rootView.findViewById(R.id.service_do_not_disturb);
		doNotDisturbHelper = rootView.findViewById(R.id.do_not_disturb_helper);
		doNotDisturbLine = rootView.findViewById(R.id.btn_service_do_not_disturb_line);
		doNotDisturbButton = rootView.findViewById(R.id.btn_service_do_not_disturb);
		doNotDisturbButton.setOnClickListener(this);
		doNotDisturbStatusText = doNotDisturbLayout.findViewById(R.id.txt_service_status);
		doNotDisturbCheck = doNotDisturbLayout.findViewById(R.id.img_checked);
		doNotDisturbToggle = doNotDisturbLayout.findViewById(R.id.btn_service_toggle);
		doNotDisturbToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
				if (!compoundButton.isPressed()) {
					return;
				}
				openDoNotDisturbSettings();
			}
		});

		// Battery optimization initializations

		batteryLayout = rootView.findViewById(R.id.battery_optimization);
		batteryLine = rootView.findViewById(R.id.btn_battery_optimization_line);
		batteryButton = rootView.findViewById(R.id.btn_battery_optimization);
		batteryButton.setOnClickListener(this);
		batteryStatusText = batteryLayout.findViewById(R.id.txt_service_status);
		batteryCheck = batteryLayout.findViewById(R.id.img_checked);
		batteryToggle = batteryLayout.findViewById(R.id.btn_service_toggle);
		batteryToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
				if (!compoundButton.isPressed()) {
					return;
				}
				openBatterySettings();
			}
		});

		// Accessibility capabilities initializations

		accessibilityLayout = rootView.findViewById(R.id.service_accessibility);
		accessibilityHelper = rootView.findViewById(R.id.accessibility_helper);
		accessibilityLine = rootView.findViewById(R.id.btn_service_accessibility_line);
		accessibilityButton = rootView.findViewById(R.id.btn_service_accessibility);
		accessibilityButton.setOnClickListener(this);
		accessibilityStatusText = accessibilityLayout.findViewById(R.id.txt_service_status);
		accessibilityCheck = accessibilityLayout.findViewById(R.id.img_checked);
		accessibilityToggle = accessibilityLayout.findViewById(R.id.btn_service_toggle);
		accessibilityToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
				if (!compoundButton.isPressed()) {
					return;
				}
				openAccessibilitySettings();
			}
		});

		// Lock screen help

		lockHelpLayout = rootView.findViewById(R.id.layout_lock_help);
		lockHelpImage = lockHelpLayout.findViewById(R.id.img_lock_help);
		lockHelpText = lockHelpLayout.findViewById(R.id.txt_lock_help);

		// Posted on every view creation, so recreating the view logs the screen event again.
		ServiceLocator.getService(AppEventBus.class).post(new AnalyticsEvent("screen_tutorial_welcome"));

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Checked on every resume. Until agreement is stored, the dialog is built and shown again
		// each time the fragment resumes.
		if (!ServiceLocator.getService(AppPrefs.class).agreedGdpr.get()) {
			showGdprDialog();
		}

		// Restarts the help image cycle from the first drawable. onPause removes the rotator from
		// the same handler.
		helpImageIndex = 0;
		((MainActivity) getActivity()).getHandler().post(imageRotator);

		// Reset is needed because every supported check increments stepCount. Without it, a second
		// resume paused at the admin step would show step 4 instead of step 2.
		stepCount = 0;
		checkAllSteps();
	}

	@Override
	public void onPause() {
		// getActivity() can be null at this point. The rotator must be removed from the same
		// activity handler it was posted to.
		if (getActivity() != null) {
			((MainActivity) getActivity()).getHandler().removeCallbacks(imageRotator);
		}

		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// Runtime permissions request
			case 101 : {
				if (grantResults.length > 0) {
					for (int i = 0; i < grantResults.length; i++) {
						int result = grantResults[i];
					}
				}

				// Fully qualified because a different PermissionChecker class is imported. When
				// contacts access is granted, an EmptyEvent is posted on the app event bus.
				if (com.dradaria.infra.permission.PermissionChecker.hasPermission(ServiceLocator.getContext(), "android.permission.READ_CONTACTS")) {
					ServiceLocator.getService(AppEventBus.class).post(new EmptyEvent());
				}

				// The analytics event lists the permissions still missing. An empty list sends
				// permissions_enabled instead.
				List<String> missingPermissions = ServiceLocator.getService(PermissionChecker.class).getMissingPermissions();
				if (missingPermissions.isEmpty()) {
					ServiceLocator.getService(AppEventBus.class).post(new AnalyticsEvent("permissions_enabled"));
				} else {
					Bundle bundle = new Bundle();
					bundle.putStringArrayList("missing", new ArrayList<>(missingPermissions));
					ServiceLocator.getService(AppEventBus.class).post(new AnalyticsEvent("permissions_not_enabled", bundle));
				}

				// Redraws only the permissions row; the remaining rows are redrawn by
				// checkAllSteps on the next onResume.
				checkPermissionsStep();
				break;
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// Device admin activation request
			case 102 : {
				if (DeviceAdminHelper.isAdminActive(context)) {
					ServiceLocator.getService(AppEventBus.class).post(new AnalyticsEvent("admin_enabled"));
				} else {
					ServiceLocator.getService(AppEventBus.class).post(new AnalyticsEvent("admin_not_enabled"));
				}
			}
		}

		// Runs for every request code, not only 102, so any activity result redraws the admin row.
		checkAdminStep();
	}

	/**
	 * Applies the same support checks as checkAppUsageStep, checkDoNotDisturbStep and
	 * checkBatteryStep. totalSteps therefore equals the number of checks that increment stepCount
	 * on this device.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!UsageAccessHelper.isUsageAccessSupported(context)) {
			totalSteps--;
		}

		if (!NotificationPolicyHelper.isNotificationPolicySupported(context)) {
			totalSteps--;
		}

		if (!BatteryOptimizationHelper.isBatterySaverSupported(context)) {
			totalSteps--;
		}
	}

	/**
	 * Runs the checks in display order, with battery before accessibility, and stops at the first
	 * one that returns false. Later rows keep whatever was last drawn. For example, with
	 * permissions granted and admin never tried, the permissions row shows green, admin shows as
	 * pending, and stepCount ends at 2. showAllDone runs only when every check passes.
	 */
	private void checkAllSteps() {
		if (!checkPermissionsStep()) {
			return;
		}
		if (!checkAdminStep()) {
			return;
		}
		if (!checkAppUsageStep()) {
			return;
		}
		if (!checkDoNotDisturbStep()) {
			return;
		}
		if (!checkBatteryStep()) {
			return;
		}
		if (!checkAccessibilityStep()) {
			return;
		}

		showAllDone();
	}

	// Each step shows its state using showGrantedPermission, showMissingPermission or showPendingStep.
	// Returns false while the step is still pending.
	private boolean checkPermissionsStep() {
		stepCount++;

		List<String> missing = ServiceLocator.getService(PermissionChecker.class).getMissingPermissions();
		if (missing.isEmpty()) {
			showGrantedPermission(permissionsLayout, permissionsButton, null, permissionsStatusText, R.string.permissions_enabled, permissionsToggle, permissionsCheck, null);
			return true;
		}

		// servicePermissions is set when the user taps the permissions button or toggle. Once set,
		// the step passes even with permissions still missing, and the row shows the red disabled
		// text and an unchecked toggle for retrying.
		if (ServiceLocator.getService(AppPrefs.class).servicePermissions.get()) {
			showMissingPermission(permissionsLayout, permissionsButton, null, permissionsStatusText, R.string.permissions_disabled, permissionsToggle, permissionsCheck, null);
			return true;
		}
		showPendingStep(permissionsLayout, permissionsButton, null, permissionsStatusText, null);
		return false;
	}

	private boolean checkAdminStep() {
		stepCount++;

		if (DeviceAdminHelper.isAdminActive(context)) {
			showGrantedPermission(adminLayout, adminButton, adminLine, adminStatusText, R.string.admin_enabled, adminToggle, adminCheck, adminHelper);
			return true;
		}

		// Same attempt-flag rule as the permissions step. serviceAdmin is set in
		// requestDeviceAdmin before activation is requested.
		if (ServiceLocator.getService(AppPrefs.class).serviceAdmin.get()) {
			showMissingPermission(adminLayout, adminButton, adminLine, adminStatusText, R.string.admin_disabled, adminToggle, adminCheck, adminHelper);
			return true;
		}
		showPendingStep(adminLayout, adminButton, adminLine, adminStatusText, adminHelper);
		return false;
	}

	private boolean checkAppUsageStep() {
		// On unsupported devices the whole app usage section is hidden and stepCount is not
		// incremented, which matches the decrement in onCreate.
		if (!UsageAccessHelper.isUsageAccessSupported(context)) {
			rootView.findViewById(R.id.app_usage_layout).setVisibility(View.GONE);
			return true;
		}

		stepCount++;

		if (UsageAccessHelper.hasUsageAccess(context)) {
			showGrantedPermission(appUsageLayout, appUsageButton, appUsageLine, appUsageStatusText,R.string.app_usage_enabled, appUsageToggle, appUsageCheck, appUsageHelper);
			((ImageView)appUsageHelper.findViewById(R.id.img_app_usage)).setImageDrawable(null);
			return true;
		}

		if (ServiceLocator.getService(AppPrefs.class).serviceAppUsage.get()) {
			showMissingPermission(appUsageLayout, appUsageButton, appUsageLine, appUsageStatusText, R.string.app_usage_disabled, appUsageToggle, appUsageCheck, appUsageHelper);
			((ImageView)appUsageHelper.findViewById(R.id.img_app_usage)).setImageDrawable(null);
			return true;
		}

		// The helper image is loaded only in the pending branch and is cleared in the other two
		// branches.
		showPendingStep(appUsageLayout, appUsageButton, appUsageLine, appUsageStatusText, appUsageHelper);
		((ImageView)appUsageHelper.findViewById(R.id.img_app_usage)).setImageResource(R.drawable.usage_help);
		return false;
	}

	private boolean checkDoNotDisturbStep() {
		// Same skip rule as app usage: the section is hidden and the step is not counted.
		if (!NotificationPolicyHelper.isNotificationPolicySupported(context)) {
			rootView.findViewById(R.id.do_not_disturb_layout).setVisibility(View.GONE);
			return true;
		}

		stepCount++;

		if (NotificationPolicyHelper.isNotificationPolicyGranted(context)) {
			showGrantedPermission(doNotDisturbLayout, doNotDisturbButton, doNotDisturbLine, doNotDisturbStatusText, R.string.do_not_disturb_enabled, doNotDisturbToggle, doNotDisturbCheck, doNotDisturbHelper);
			((ImageView)doNotDisturbHelper.findViewById(R.id.img_do_not_disturb)).setImageDrawable(null);
			return true;
		}

		if (ServiceLocator.getService(AppPrefs.class).serviceDoNotDisturb.get()) {
			showMissingPermission(doNotDisturbLayout, doNotDisturbButton, doNotDisturbLine, doNotDisturbStatusText, R.string.do_not_disturb_disabled, doNotDisturbToggle, doNotDisturbCheck, doNotDisturbHelper);
			((ImageView)doNotDisturbHelper.findViewById(R.id.img_do_not_disturb)).setImageDrawable(null);
			return true;
		}

		// As with app usage, the help drawable is set only while the step is pending.
		showPendingStep(doNotDisturbLayout, doNotDisturbButton, doNotDisturbLine, doNotDisturbStatusText, doNotDisturbHelper);
		((ImageView)doNotDisturbHelper.findViewById(R.id.img_do_not_disturb)).setImageResource(R.drawable.do_not_disturb_help);
		return false;
	}

	private boolean checkAccessibilityStep() {
		// The accessibility step has no support check, so it is always counted.
		stepCount++;

		if (ChildAccessibilityService.isServiceEnabled(context)) {
			showGrantedPermission(accessibilityLayout, accessibilityButton, accessibilityLine, accessibilityStatusText,R.string.accessibility_enabled, accessibilityToggle, accessibilityCheck, accessibilityHelper);
			((ImageView)accessibilityHelper.findViewById(R.id.img_accessibility)).setImageDrawable(null);
			return true;
		}

		if (ServiceLocator.getService(AppPrefs.class).serviceAccessibility.get()) {
			showMissingPermission(accessibilityLayout, accessibilityButton, accessibilityLine, accessibilityStatusText, R.string.accessibility_disabled, accessibilityToggle, accessibilityCheck, accessibilityHelper);
			((ImageView)accessibilityHelper.findViewById(R.id.img_accessibility)).setImageDrawable(null);
			return true;
		}

		showPendingStep(accessibilityLayout, accessibilityButton, accessibilityLine, accessibilityStatusText, accessibilityHelper);
		((ImageView)accessibilityHelper.findViewById(R.id.img_accessibility)).setImageResource(R.drawable.capability_help);
		return false;
	}

	private boolean checkBatteryStep() {
		// Unsupported devices hide the battery section and skip the count, matching onCreate.
		if (!BatteryOptimizationHelper.isBatterySaverSupported(context)) {
			rootView.findViewById(R.id.battery_optimization_layout).setVisibility(View.GONE);
			return true;
		}

		stepCount++;

        if (BatteryOptimizationHelper.isIgnoringBatteryOptimizations(context)) {
            showGrantedPermission(batteryLayout, batteryButton, batteryLine, batteryStatusText, R.string.battery_optimization_ignored, batteryToggle, batteryCheck, null);
			return true;
		}

		// serviceBatteryOptimization is set in openBatterySettings, which runs after the
		// explanation dialog is confirmed or cancelled.
		if (ServiceLocator.getService(AppPrefs.class).serviceBatteryOptimization.get()) {
			showMissingPermission(batteryLayout, batteryButton, batteryLine, batteryStatusText, R.string.battery_optimization_not_ignored, batteryToggle, batteryCheck, null);
			return true;
		}

		showPendingStep(batteryLayout, batteryButton, batteryLine, batteryStatusText, null);
		return false;
	}

	// These are the 'supporting' functions
	private void showGrantedPermission(View grantedLayout, View pendingButton, View buttonLine, TextView messageText, int messageId,
									   SwitchCompat toggle, ImageView checked, View helper) {
		// Hides the call to action, its line, the toggle and the helper, then shows the row with
		// the check mark and white status text. A null buttonLine or helper is skipped for steps
		// that lack them.
		pendingButton.setVisibility(View.GONE);
		if (buttonLine != null) {
			buttonLine.setVisibility(View.GONE);
		}
		toggle.setVisibility(View.GONE);
		if (helper != null) {
			helper.setVisibility(View.GONE);
		}

		grantedLayout.setVisibility(View.VISIBLE);
		checked.setVisibility(View.VISIBLE);
		messageText.setVisibility(View.VISIBLE);
		messageText.setText(messageId);
		messageText.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
	}

	private void showMissingPermission(View grantedLayout, View pendingButton, View buttonLine, TextView messageText, int messageId,
									   SwitchCompat toggle, ImageView checked, View helper) {
		// Mirrors showGrantedPermission but swaps the check mark for the toggle and colours the
		// text light red, so the user can retry from the row.
		pendingButton.setVisibility(View.GONE);
		if (buttonLine != null) {
			buttonLine.setVisibility(View.GONE);
		}
		checked.setVisibility(View.GONE);
		if (helper != null) {
			helper.setVisibility(View.GONE);
		}

		grantedLayout.setVisibility(View.VISIBLE);
		toggle.setVisibility(View.VISIBLE);
		messageText.setVisibility(View.VISIBLE);
		// Turns off a toggle the user had switched on. The isPressed guard in each listener keeps
		// this from launching the request again.
		toggle.setChecked(false);
		messageText.setText(messageId);
		messageText.setTextColor(ContextCompat.getColor(getActivity(), R.color.light_red));
	}

	private void showPendingStep(View grantedLayout, View pendingButton, View buttonLine, TextView messageText, View helper) {
		// For example, with all steps supported, permissions granted and admin pending, stepCount
		// is 2 and totalSteps is 6, so device_setup_step is formatted with 2 and 6.
		setupStepText.setText(context.getString(R.string.device_setup_step, stepCount, totalSteps));
		grantedLayout.setVisibility(View.GONE);
		messageText.setVisibility(View.GONE);

		// The status row is hidden and the call to action shown instead, the reverse of the other
		// two display methods.
		pendingButton.setVisibility(View.VISIBLE);
		if (buttonLine != null) {
			buttonLine.setVisibility(View.VISIBLE);
		}
		if (helper != null) {
			helper.setVisibility(View.VISIBLE);
		}
	}

	private void showAllDone() {
		View btnDone = rootView.findViewById(R.id.btn_done);
		// The done and manual registration buttons only get their click listener here, once every
		// step has passed.
		btnDone.setOnClickListener(this);
		btnDone.setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.btn_manual_registration_line).setVisibility(View.VISIBLE);

		// When isObserved is true, the all-done text replaces the manual registration button.
		// Otherwise the button is shown and the text hidden.
		boolean isObserved = ServiceLocator.getService(AppPrefs.class).isObserved.get();

		View btnManualRegistration = rootView.findViewById(R.id.btn_manual_registration);
		btnManualRegistration.setVisibility(isObserved ? View.GONE : View.VISIBLE);
		btnManualRegistration.setOnClickListener(this);

		rootView.findViewById(R.id.txt_all_done).setVisibility(isObserved ? View.VISIBLE : View.GONE);

		setupStepText.setVisibility(View.GONE);

		// Sends an analytics snapshot of the final state, which may include steps that were
		// attempted but not granted.
		Bundle params = new Bundle();
		params.putBoolean("admin_enabled", DeviceAdminHelper.isAdminActive(context));
		params.putBoolean("accessibility_enabled", ChildAccessibilityService.isServiceEnabled(context));
		params.putBoolean("app_usage_available", UsageAccessHelper.isUsageAccessSupported(context));
		params.putBoolean("app_usage_enabled", UsageAccessHelper.hasUsageAccess(context));

		List<String> missing = ServiceLocator.getService(PermissionChecker.class).getMissingPermissions();
		params.putStringArrayList("missing_permissions", new ArrayList<String>(missing));
		ServiceLocator.getService(AppEventBus.class).post(
				new AnalyticsEvent("tutorial_almost_finished", params));
	}

	// Activity launching methods

	private void openAppUsageSettings() {
		// The attempt flag is stored before launching. On return, checkAppUsageStep then treats
		// the step as passed even if access was not given.
		ServiceLocator.getService(AppEventBus.class).post(new AnalyticsEvent("app_usage_button_clicked"));
		ServiceLocator.getService(AppPrefs.class).serviceAppUsage.set(true);
		Intent intent = UsageAccessHelper.usageAccessIntent(getContext());
		// A null intent opens nothing, but the attempt flag stays set.
		if (intent != null) {
			// startActivity throws when no activity handles the intent. The failure is only
			// logged, and the step still counts as attempted.
			try {
				startActivity(intent);
			} catch (Exception e) {
				Logger.logError(TAG, "Failed to open app usage settings screen. Is it Huawei?");
			}
		}
	}

	private void openAccessibilitySettings() {
		ServiceLocator.getService(AppEventBus.class).post(new AnalyticsEvent("accessibility_button_clicked"));
		// The flag is set before launching, as for app usage. A null intent from
		// accessibilitySettingsIntent opens nothing.
		ServiceLocator.getService(AppPrefs.class).serviceAccessibility.set(true);
		Intent intent = ChildAccessibilityService.accessibilitySettingsIntent();
		if (intent != null) {
			startActivity(intent);
		}
	}

	/**
	 * Reached from the battery toggle directly, or from the explanation dialog shown by the
	 * battery button. Launching is left to BatteryOptimizationHelper.
	 */
	private void openBatterySettings() {
		ServiceLocator.getService(AppEventBus.class).post(new AnalyticsEvent("battery_optimization_button_clicked"));
		ServiceLocator.getService(AppPrefs.class).serviceBatteryOptimization.set(true);
		BatteryOptimizationHelper.requestIgnoreBatteryOptimizations(getContext());
	}

	private void openDoNotDisturbSettings() {
		ServiceLocator.getService(AppEventBus.class).post(new AnalyticsEvent("do_not_disturb_button_clicked"));
		// Like the other steps, the attempt flag is stored before the settings screen opens,
		// whether or not an intent is returned.
		ServiceLocator.getService(AppPrefs.class).serviceDoNotDisturb.set(true);
		Intent intent = NotificationPolicyHelper.notificationPolicyIntent(getContext());
		if (intent != null) {
			startActivity(intent);
		}
	}

	private void requestDeviceAdmin() {
		// Sets the attempt flag before requesting activation, so onActivityResult's checkAdminStep
		// passes even when activation is declined.
		ServiceLocator.getService(AppPrefs.class).serviceAdmin.set(true);
		ServiceLocator.getService(AppEventBus.class).post(new AnalyticsEvent("admin_button_clicked"));
		// The result comes back in onActivityResult with request code 102.
		DeviceAdminHelper.requestAdminActivation(getActivity(), context.getString(R.string.device_admin_description), 102);
	}

	/**
	 * Builds a consent dialog that back presses and outside taps cannot dismiss. Only the agree
	 * button stores agreedGdpr and closes it.
	 */
	private void showGdprDialog() {
		LayoutInflater inflater = getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.gdpr_dialog, null);

		final AlertDialog dialog = new AlertDialog.Builder(getContext()).setView(dialogView).setCancelable(false).create();
		View btnAgree = dialogView.findViewById(R.id.btn_agree_gdpr);
		btnAgree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ServiceLocator.getService(AppPrefs.class).agreedGdpr.set(true);
				dialog.cancel();
            }
        });

        // Sized to 80% of the window width and 90% of its height. For example, a 1080 by 1920
        // window gives 864 by 1728 after truncation to int.
        ScreenSize.Size windowSize = ScreenSize.getWindowSize(getActivity());
        dialog.getWindow().setLayout((int)(windowSize.width * 0.8f),
                                    (int)(windowSize.height * 0.9f));

		// Not shown when getActivity() is null or finishing, which avoids showing a dialog on a window that
		// is going away. In that case consent stays unset and the dialog is built again on the
		// next onResume().
		if (getActivity() != null && !getActivity().isFinishing()) {
			dialog.show();
		}
	}

	/**
	 * Sets the attempt flag and requests only the currently missing permissions, using code 101,
	 * which onRequestPermissionsResult handles. When nothing is missing, no request is made and
	 * the flag alone marks the step as attempted.
	 */
	private void requestPermissions() {
		ServiceLocator.getService(AppPrefs.class).servicePermissions.set(true);
		ServiceLocator.getService(AppEventBus.class).post(new AnalyticsEvent("permissions_button_clicked"));

		List<String> missingPermissions = ServiceLocator.getService(PermissionChecker.class).getMissingPermissions();
		if (!missingPermissions.isEmpty()) {
			requestPermissions(missingPermissions.toArray(new String[missingPermissions.size()]),
					101);
		}
	}

	/**
	 * Dispatches by view id. The step buttons call the same methods as their toggles, except
	 * battery, which first shows an explanation dialog.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_service_permissions:
				requestPermissions();
				break;

			case R.id.btn_service_admin:
				requestDeviceAdmin();
				break;

			case R.id.btn_service_app_usage:
				openAppUsageSettings();
				break;

			case R.id.btn_service_do_not_disturb:
				openDoNotDisturbSettings();
				break;

			case R.id.btn_service_accessibility:
				openAccessibilitySettings();
				break;

			case R.id.btn_battery_optimization:
				// Both the OK button and cancelling the dialog (back or outside tap) lead to
				// openBatterySettings, so dismissing the dialog never skips the request.
				AlertDialog dialog = new AlertDialog.Builder(getContext())
						.setMessage(R.string.battery_optimization_dont_worry)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								openBatterySettings();
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								openBatterySettings();
							}
						})
						.create();

				// Same guard as the consent dialog: skip showing when getActivity() is null or finishing.
				if (getActivity() != null && !getActivity().isFinishing()) {
					dialog.show();
				}
				break;

			// btn_done and btn_manual_registration are only wired up in showAllDone, after every
			// step has passed.
			case R.id.btn_done:
				((MainActivity) getActivity()).finishTutorial();
				break;

			case R.id.btn_manual_registration:
				((MainActivity) getActivity()).openRegister();
				break;
		}
	}
}
