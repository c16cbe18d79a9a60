/*
 * Mirrors the current VesselStatus onto the control screen each time refresh runs: toggle labels,
 * status LEDs, two register readouts and a flashing alarm button. The eight momentary buttons
 * share the inherited touchListener, and applyTouchState maps each of them to its PlcManager
 * setter, while ignition is a click that toggles. The alarm animator is state shared by refresh,
 * its own repeat callback and onPause; it exists only while the alarm is shown, so showAlarm
 * builds it once and hideAlarm cancels and discards it.
 */
package com.taldevo.app.netcleaner;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.taldevo.app.netcleaner.model.PlcManager;
import com.taldevo.app.netcleaner.model.VesselStatus;

public class ControlFragment extends LedBlinkFragment implements View.OnClickListener {

	/**
	 * Non-null only while the alarm is flashing; showAlarm checks it so that repeated refreshes
	 * with the alarm bit set do not start a second animation.
	 */
	protected ObjectAnimator alarmAnimator = null;
	
	/*
	 * Update the toggle texts, LEDs and readings from the status.
	 */
	private void updateControls(VesselStatus status) {
		// The ignition toggle follows isIgnitionOn, while the program toggle and the program LED
		// both read PROGRAM_STATUS.
		setToggleText(rootView, R.id.bIgnition, R.string.engine_stop, R.string.ignition, status.isIgnitionOn());
		setToggleText(rootView, R.id.bProgram, R.string.stop_program, R.string.run_program, status.getBit(VesselStatus.PROGRAM_STATUS));
		// Status LEDs
		setSelectedById(rootView, R.id.ledIgnition, status.getBit(VesselStatus.IGNITION_STATUS));
		setSelectedById(rootView, R.id.ledStart, status.getBit(VesselStatus.START_STATUS));
		setSelectedById(rootView, R.id.ledThrottle, status.getBit(VesselStatus.THROTTLE_STATUS));
		setSelectedById(rootView, R.id.ledProgram, status.getBit(VesselStatus.PROGRAM_STATUS));
		setSelectedById(rootView, R.id.ledForward, status.getBit(VesselStatus.FORWARD_STATUS));
		setSelectedById(rootView, R.id.ledReverse, status.getBit(VesselStatus.REVERSE_STATUS));
		setSelectedById(rootView, R.id.ledWinchUp, status.getBit(VesselStatus.WINCH_UP_STATUS));
		setSelectedById(rootView, R.id.ledWinchDown, status.getBit(VesselStatus.WINCH_DOWN_STATUS));
		setSelectedById(rootView, R.id.ledAlarmReset, status.getBit(VesselStatus.ALARM_STATUS));
		
		// Registers 3 and 12 are shown as raw values; the empty-string prefix turns the result
		// into text.
		setTextById(rootView, R.id.tvCurrentDepth, "" + status.readRegister((short) 3));
		setTextById(rootView, R.id.tvChargePres, "" + status.readRegister((short) 12));
		
		// Alarm display
		if (status.getBit(VesselStatus.ALARM_STATUS)) {
			// Reached on every refresh while the alarm bit is set; showAlarm does nothing if the
			// animator already runs.
			showAlarm();
		} else {
			// Runs on every refresh without an alarm, so the button is cleared and hidden even if
			// it was never shown.
			hideAlarm();
		}
	}
	
	/**
	 * Apply the touch state of a control to the device.
	 */
	@Override
	protected void applyTouchState(View control, PlcManager device, boolean state) {
		// Each momentary button maps to its own PlcManager setter. bIgnition is not here because it
		// uses a click listener.
		switch (control.getId()) {
		case R.id.bStart:
			device.setStartButton(state);
			break;
		case R.id.bThrottle:
			device.setThrottleButton(state);
			break;
		case R.id.bWinchUp:
			device.setWinchUpButton(state);
			break;
		case R.id.bWinchDown:
			device.setWinchDownButton(state);
			break;
		case R.id.bForward:
			device.setForwardButton(state);
			break;
		case R.id.bReverse:
			device.setReverseButton(state);
			break;
		case R.id.bProgram:
			device.setProgramButton(state);
			break;
		case R.id.bAlarmReset:
			device.setAlarmResetButton(state);
			break;
		}
	}
	
	/**
	 * Inflate the layout and add the control listeners.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The fragment itself listens for touches on the root view, and only bIgnition gets a
		// click listener.
		rootView = inflater.inflate(R.layout.fragment_control, container, false);
		if (rootView != null) {
			rootView.setOnTouchListener(this);
			
			// Control touch listeners
			rootView.findViewById(R.id.bIgnition).setOnClickListener(this);
			rootView.findViewById(R.id.bStart).setOnTouchListener(touchListener);
			rootView.findViewById(R.id.bThrottle).setOnTouchListener(touchListener);
			rootView.findViewById(R.id.bProgram).setOnTouchListener(touchListener);
			rootView.findViewById(R.id.bForward).setOnTouchListener(touchListener);
			rootView.findViewById(R.id.bReverse).setOnTouchListener(touchListener);
			rootView.findViewById(R.id.bWinchUp).setOnTouchListener(touchListener);
			rootView.findViewById(R.id.bWinchDown).setOnTouchListener(touchListener);
			rootView.findViewById(R.id.bAlarmReset).setOnTouchListener(touchListener);
		}
		return rootView;
	}
	
	@Override
	public synchronized void refresh() {

		// Without a host nothing is updated; refreshStatus still runs when the status is null, and
		// only the control update is skipped.
		if (host != null) {
			VesselStatus status = host.getStatus();
			
			refreshStatus(host.getDevice(), rootView);
			
			if (status != null) {
				updateControls(status);
			}
		}
	}
	
	/**
	 * Show the alarm label and flash it so the user knows 
	 * an alarm has been triggered. 
	 */
	protected void showAlarm() {
		if (alarmAnimator == null) {
			Button alarmButton = (Button)rootView.findViewById(R.id.bAlarmStatus);
			// Only refresh reaches this, after it has checked that host and its status are
			// non-null.
			alarmButton.setText(host.getStatus().getAlarmName());
			alarmButton.setVisibility(View.VISIBLE);
			
			// Alpha fades from 0 to 1 over 1000 ms and restarts forever, so onAnimationRepeat
			// fires about once a second.
			alarmAnimator = ObjectAnimator.ofFloat(alarmButton, "alpha", 0f, 1f);
			alarmAnimator.setDuration(1000);
			alarmAnimator.setRepeatCount(ObjectAnimator.INFINITE);
			alarmAnimator.setRepeatMode(ObjectAnimator.RESTART);
			alarmAnimator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationRepeat(Animator animation) {
					if (host != null) {
						VesselStatus status = host.getStatus();
						
						if (status != null) {
							// Rechecking the bit on each cycle stops the flashing when the alarm
							// clears between refreshes and picks up a changed alarm name.
							if (!status.getBit(VesselStatus.ALARM_STATUS)) {
								hideAlarm();
							} else {
								((Button)rootView.findViewById(R.id.bAlarmStatus)).setText(status.getAlarmName());
							}
						}					
					}
				}
			});
			alarmAnimator.start();
		}
	}
	
	/**
	 * Hide the alarm button and stop the flashing.
	 */
	protected void hideAlarm() {
		if (alarmAnimator != null) {
			// Nulling the field lets the next showAlarm build a fresh animator with the current
			// alarm name.
			alarmAnimator.cancel();
			alarmAnimator = null;
		}
		Button alarmButton = (Button)rootView.findViewById(R.id.bAlarmStatus);
		alarmButton.setText("");
		alarmButton.setVisibility(View.INVISIBLE);
	}
	
	/*
	 * Handle the ignition button click.
	 */
	@Override
	public void onClick(View control) {
		if (host != null) {
			PlcManager device = host.getDevice();
			if (device != null) {
				switch (control.getId()) {
				case R.id.bIgnition:
					// Ignition flips on each click instead of following press and release like the
					// momentary buttons.
					device.toggleIgnition();
					break;
				}
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Stops the flashing while the fragment is paused; the next refresh that sees the alarm
		// bit starts it again.
		hideAlarm();
	}
}
