/*
 * Hosts the cleaner app's single screen. Five paged fragments and a settings fragment share one
 * layout, and only one is shown at a time, while a PlcManager built from a resource device id
 * drives the PLC. onCreate starts the cleaner, keeps the screen on and takes a partial wake lock.
 * onStart restores those if they were released and registers a Wi-Fi receiver. onStop releases
 * them only when the screen is on and the pump is off or the PLC is disabled, and onDestroy
 * releases them unconditionally. Fragments reach the PLC and page navigation through the
 * FragmentHost methods, and every page switch refreshes the Up button, the menu and the visible
 * page.
 */
package com.taldevo.app.netcleaner;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import com.taldevo.app.netcleaner.model.PlcManager;
import com.taldevo.app.netcleaner.model.VesselStatus;

public class HeroActivity extends ToolbarActivity implements FragmentHost {
	/**
	 * Passed to navigateBack. On the start page only BACK_NAVIGATION falls through to the default
	 * back handling, so the toolbar Up button never closes the activity.
	 */
	public static final int BACK_NAVIGATION = 1;
	public static final int UP_NAVIGATION = 2;
	public static final int REQUEST_SEND_LOG = 1001;
	public static final int REQUEST_BATTERY_SETTINGS = 1002;
	// pages
	protected StartFragment startFragment = null;
	/**
	 * Looked up from the layout in initFragments rather than created here; their ids drive every
	 * page comparison below.
	 */
	protected ControlFragment controlFragment = null;
	protected ProgramFragment programFragment = null;
	protected CleanStatsFragment cleanStatsFragment = null;
	protected DebugStatsFragment debugStatsFragment = null;
	// settings
	protected SettingsFragment settingsFragment = null;
	// transitions
	protected boolean slideFromRight = true;
	// wake lock
	protected PowerManager.WakeLock wakeLock = null;
	// menu
	protected Menu optionsMenu = null;
	// cleaner
	protected PlcManager cleaner = null;
	// wifi
	protected WifiStateReceiver wifiReceiver = null;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hero);

		// setup default values once
			PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

		// init activity
		setupToolbar();
		// initFragments must run before anything that compares against the current fragment, and
		// initCleaner must run before startCleaner, which does nothing while cleaner is null.
		initFragments();
		initCleaner();

		// keep display on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// start cleaner
		startCleaner();
		// keep the CPU running
		acquireWakeLock();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.hero, menu);
		// Kept so updateMenu can toggle the forward item later; until this runs, updateMenu does
		// nothing.
		optionsMenu = menu;
		updateMenu();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
		protected void onStart() {
				super.onStart();

				// On API 23 and later the exemption is requested only while the app is still
				// optimized; below that it is requested on every start.
				checkBatteryOptimization();

				// Restores the PLC and the wake lock if onStop released them, so returning to the
				// screen resumes the connection.
				if (!cleaner.isPlcRunning()) {
						startCleaner();
				}

				if (wakeLock == null || !wakeLock.isHeld()) {
						acquireWakeLock();
				}

				registerWifiReceiver();

				// Shows the SSID the cleaner reports, or an empty string without a cleaner, which
				// StartFragment shows with a red icon.
				startFragment.setStatus(getWifiName());
				startFragment.refresh();
		}

	@Override
	protected void onDestroy() {
		stopCleaner();
		releaseWakeLock();
		unregisterWifiReceiver();
		super.onDestroy();
	}

	@Override
		protected void onStop() {

				// The PLC, the wake lock and the receiver are kept while the screen is off, or
				// while the pump runs with the PLC enabled. Only a visible screen with an idle
				// pump or a disabled PLC releases them.
				PowerManager  pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

				// if the screen is on...
				if (pm.isScreenOn()) {
						if (cleaner != null && cleaner.getPlc() != null) {
								// and the pump is off or the PLC is disabled
								if (!cleaner.getPlc().isPumpOn() || !cleaner.isPlcEnabled()) {
										stopCleaner();
										releaseWakeLock();
										unregisterWifiReceiver();
								}
						}
				}

				// call parent
				super.onStop();
		}

	@Override
		protected void onResume() {
				super.onResume();
				// refreshUi runs first, then reconnect sends the user back to the start page if
				// the PLC is not ready and on.
				refreshUi();
				reconnect();
		}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.action_forward:
				// Only LED pages can advance; SettingsFragment is a PreferenceFragment, and
				// updateMenu hides the item there anyway.
				if (currentFragment instanceof LedBlinkFragment) {
					showNextPage((LedBlinkFragment) currentFragment);
				}
				handled = true;
				break;
			case R.id.action_email:
				sendLogs();
				handled = true;
				break;
			case R.id.action_settings:
				showSettings();
				handled = true;
				break;
			case android.R.id.home:
				navigateUp();
				handled = true;
				break;
		}
		// Unrecognised items return false without calling super.
		return handled;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onBackPressed() {
		navigateBack(BACK_NAVIGATION);
	}

	@Override
	public PlcManager getDevice() {
		return cleaner;
	}

	@Override
	public VesselStatus getStatus() {
		return (cleaner != null) ? cleaner.getPlc() : null;
	}

	@Override
	public boolean isConnected() {
		return (cleaner != null) ? cleaner.getPlc().isReadyAndOn() : false;
	}

	@Override
	public boolean isPlcEnabled() {
		return (cleaner != null) ? cleaner.isPlcEnabled() : false;
	}

	@Override
	public String getWifiName() {
		return (cleaner != null) ? cleaner.getWifiSsid() : "";
	}

	@Override
	public void enablePlc() {
		if (cleaner!=null) {
			cleaner.enablePlc();
		}
	}

	@Override
	public void reconnect() {
		// Refreshes the visible page first; if the PLC is not ready and on, it jumps to start
		// unless start is already shown, sliding in whichever direction was last set.
		refreshCurrentFragment();
		if (!isConnected()) {
			if (currentFragment.getId() != startFragment.getId()) {
				showStartFragment();
			}
		}
	}

	@Override
	public void disablePlc() {
		if (cleaner != null) {
			cleaner.disablePlc();
		}
	}

	@Override
	public Context getAppContext() {
		return super.getApplicationContext();
	}

	@Override
	public void showMessage(String message) {
		Snackbar.make(getWindow().getDecorView().getRootView(), message, Snackbar.LENGTH_LONG).show();
	}

	public void setSlideFromRight(boolean slideFromRight) {
		this.slideFromRight = slideFromRight;
	}

	@Override
	public void showPreviousPage(LedBlinkFragment child) {
		// Maps a page to its predecessor and slides in from the left. showNextPage maps to the
		// successor and slides from the right.
		setSlideFromRight(false);

		// The start page and unknown ids have no predecessor and show nothing, but the slide
		// direction is still switched to left.
		if (child.getId() == R.id.fControl) {
			showStartFragment();
		} else if (child.getId() == R.id.fProgram) {
			showControlFragment();
		} else if (child.getId() == R.id.fCleanStats) {
			showProgramFragment();
		} else if (child.getId() == R.id.fDebugStats) {
			showCleanStatsFragment();
		}
	}

	@Override
	public void showNextPage(LedBlinkFragment child) {
		setSlideFromRight(true);

		// The debug stats page has no successor, so nothing is shown from there.
		if (child.getId() == R.id.fStart) {
			showControlFragment();
		} else if (child.getId() == R.id.fControl) {
			showProgramFragment();
		} else if (child.getId() == R.id.fProgram) {
			showCleanStatsFragment();
		} else if (child.getId() == R.id.fCleanStats) {
			showDebugStatsFragment();
		}
	}

	@Override
	public void showAlert(String message, String action) {
		final Snackbar snackbar = Snackbar.make(getWindow().getDecorView().getRootView(),
				message, Snackbar.LENGTH_INDEFINITE);
		// The indefinite length is replaced by 10*1000 ms, so the alert lasts ten seconds unless
		// its action, which only dismisses it, is tapped first.
		snackbar.setDuration(10*1000);
		snackbar.setAction(action, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				snackbar.dismiss();
			}
		});
		snackbar.show();
	}

	@Override
	public void setWifiName(String name) {
		if (startFragment!=null) {
			startFragment.setStatus(name);
		}
	}

	/**
	 * Opens the system prompt to exempt this package from battery optimization; if starting it
	 * throws, a message is shown instead.
	 */
	private void requestBatteryExemption() {
		try {
			Intent intent = new Intent();
			intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
			intent.setData(Uri.parse("package:" + getPackageName()));
			startActivityForResult(intent, REQUEST_BATTERY_SETTINGS);
		} catch (Exception e) {
			showMessage(getString(R.string.settings_ignore_battery_optimization));
		}
	}

	private void acquireWakeLock() {
		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
			// A partial wake lock keeps only the CPU running; the screen stays on through
			// FLAG_KEEP_SCREEN_ON set in onCreate.
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, HeroActivity.class.getSimpleName());
			wakeLock.acquire();
	}

	private void releaseWakeLock() {
		if (wakeLock != null) {
			// Nulling the field lets onStart see that the lock is gone and acquire a new one.
			wakeLock.release();
			wakeLock = null;
		}
	}

	private void startCleaner() {
		if (cleaner != null) {
			cleaner.startPlc();
		}
	}

	private void stopCleaner() {
		if (cleaner != null) {
			cleaner.stopPlc();
		}
	}

	protected void showStartFragment() {
		showFragment(startFragment);
	}

	protected void showControlFragment() {
		showFragment(controlFragment);
	}

	protected void showProgramFragment() {
		showFragment(programFragment);
	}

	protected void showCleanStatsFragment() {
		showFragment(cleanStatsFragment);
	}

	protected void showDebugStatsFragment() {
		showFragment(debugStatsFragment);
	}

	protected void showSettings() {
		setSlideFromRight(true);
		showFragment(settingsFragment);
	}

	/**
	 * The animator pair follows slideFromRight as the last navigation call set it; refreshUi then
	 * updates the Up button, the menu and the LEDs for the new page.
	 */
	protected void showFragment(Fragment fragment) {
		if (slideFromRight) {
			switchFragment(fragment, R.animator.fragment_object_slide_in_right,
					R.animator.fragment_object_slide_out_left);
		} else {
			switchFragment(fragment, R.animator.fragment_object_slide_in,
					R.animator.fragment_object_slide_out);
		}
		refreshUi();
	}

	/**
	 * Steps one page back along the chain; for example, from Program it shows Control sliding in
	 * from the left. Settings, or any other fragment, returns to start. On start, Back leaves
	 * through the default handling and Up does nothing.
	 */
	protected void navigateBack(int backType) {
		setSlideFromRight(false);

		if (currentFragment.getId() == controlFragment.getId()) {
			showStartFragment();
		} else if (currentFragment.getId() == programFragment.getId()) {
			showControlFragment();
		} else if (currentFragment.getId() == cleanStatsFragment.getId()) {
			showProgramFragment();
		} else if (currentFragment.getId() == debugStatsFragment.getId()) {
			showCleanStatsFragment();
		} else if (currentFragment.getId() == startFragment.getId()) {
			// simple back, if main fragment
			if (backType == BACK_NAVIGATION) {
				super.onBackPressed();
			}
		} else {
			showFragment(startFragment);
		}
	}

	protected void navigateUp() {
		navigateBack(UP_NAVIGATION);
	}

	protected void initFragments() {
		startFragment = (StartFragment) getFragmentManager().findFragmentById(R.id.fStart);
		startFragment.setHost(this);
		controlFragment = (ControlFragment) getFragmentManager().findFragmentById(R.id.fControl);
		controlFragment.setHost(this);
		programFragment = (ProgramFragment) getFragmentManager().findFragmentById(R.id.fProgram);
		programFragment.setHost(this);
		cleanStatsFragment = (CleanStatsFragment) getFragmentManager().findFragmentById(R.id.fCleanStats);
		cleanStatsFragment.setHost(this);
		debugStatsFragment = (DebugStatsFragment) getFragmentManager().findFragmentById(R.id.fDebugStats);
		debugStatsFragment.setHost(this);
		settingsFragment = (SettingsFragment) getFragmentManager().findFragmentById(R.id.fSettings);

		// Only the start page is left visible; the transaction commits asynchronously, so the
		// current fragment is set right away rather than after it runs.
		getFragmentManager().beginTransaction()
				.hide(settingsFragment)
				.hide(controlFragment)
				.hide(programFragment)
				.hide(cleanStatsFragment)
				.hide(debugStatsFragment)
				.show(startFragment)
				.commit();
		currentFragment = startFragment;
	}

	protected void initCleaner() {
		// The integer resource is narrowed to a byte, so a value above 127 wraps: 200 becomes -56.
		final int plcDeviceId = getResources().getInteger(R.integer.plc_id);
		cleaner = new PlcManager(this, (byte) plcDeviceId);
	}

	/**
	 * Settings matches no branch and has no refresh, so nothing happens while it is shown.
	 */
	private void refreshCurrentFragment() {
		if (currentFragment.getId() == controlFragment.getId()) {
			controlFragment.refresh();
		} else if (currentFragment.getId() == programFragment.getId()) {
			programFragment.refresh();
		} else if (currentFragment.getId() == cleanStatsFragment.getId()) {
			cleanStatsFragment.refresh();
		} else if (currentFragment.getId() == debugStatsFragment.getId()) {
			debugStatsFragment.refresh();
		} else if (currentFragment.getId() == startFragment.getId()) {
			startFragment.refresh();
		}
	}

	protected void refreshUi() {
		updateHomeButton();
		updateMenu();
		// Only LED pages have LED views to reset.
		if (currentFragment instanceof LedBlinkFragment) {
			LedBlinkFragment blinker = (LedBlinkFragment)currentFragment;
			blinker.resetLedView();
		}
		refreshCurrentFragment();
	}

	protected void updateHomeButton() {
		// The Up arrow shows on every page except start.
		if (currentFragment.getId() == startFragment.getId()) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		} else {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

	}

	protected void updateMenu() {
		if (optionsMenu != null) {
			MenuItem item = optionsMenu.findItem(R.id.action_forward);
			if (item != null) {
				boolean visible = false;
				// Forward shows on pages that have a successor, from start through clean stats,
				// and is hidden and disabled on debug stats and settings.
				if (currentFragment.getId() == startFragment.getId() ||
						currentFragment.getId() == controlFragment.getId() ||
						currentFragment.getId() == programFragment.getId() ||
						currentFragment.getId() == cleanStatsFragment.getId()
						) {
					visible = true;
				}
				item.setVisible(visible);
				item.setEnabled(visible);
			}
		}
	}

	protected void sendLogs() {
		if (cleaner != null) {
			// Nothing is sent when the log is empty; the chooser offers apps that accept
			// text/plain, and a failure is only logged.
			if (cleaner.getLogText().length() > 0) {
				try {
					Intent emailIntent = new Intent(Intent.ACTION_SEND);
					emailIntent.setData(Uri.parse("mailto:"));
					emailIntent.putExtra(Intent.EXTRA_TEXT, cleaner.getLogText());
					emailIntent.setType("text/plain");

					startActivityForResult(Intent.createChooser(emailIntent, "Send Logs"), REQUEST_SEND_LOG);
				} catch (Exception e) {
					Log.e(getClass().getSimpleName(), e.getMessage());
				}
			}
		}
	}

	protected void registerWifiReceiver() {
		// The receiver object is reused until unregisterWifiReceiver nulls it. It is registered on
		// the application context, which is also where it is unregistered.
		if (wifiReceiver == null) {
			wifiReceiver = new WifiStateReceiver(this);
		}
		IntentFilter filter=new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		getApplicationContext().registerReceiver(wifiReceiver, filter);
	}

	protected void unregisterWifiReceiver() {
		if (wifiReceiver != null) {
			getApplicationContext().unregisterReceiver(wifiReceiver);
			wifiReceiver = null;
		}
	}

	protected void checkBatteryOptimization() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);

			if (!powerManager.isIgnoringBatteryOptimizations(this.getPackageName())) {
				requestBatteryExemption();
			}

		} else {
			requestBatteryExemption();
		}

	}

}
