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

	protected ObjectAnimator alarmAnimator = null;
	
	/*
	 * Update the toggle texts, LEDs and readings from the status.
	 */
	private void updateControls(VesselStatus status) {
		setToggleText(rootView, R.id.bIgnition, R.string.engine_stop, R.string.ignition, status.isSwitchOn());
		// Bit 0 drives both the Program toggle text and ledProgram.
		setToggleText(rootView, R.id.bProgram, R.string.stop_program, R.string.run_program, status.getBit((short) 0));
		// Status LEDs
		setSelectedById(rootView, R.id.ledIgnition, status.getBit((short) 5006));
		setSelectedById(rootView, R.id.ledStart, status.getBit((short) 5007));
		setSelectedById(rootView, R.id.ledThrottle, status.getBit((short) 5005));
		setSelectedById(rootView, R.id.ledProgram, status.getBit((short) 0));
		setSelectedById(rootView, R.id.ledForward, status.getBit((short) 5001));
		setSelectedById(rootView, R.id.ledReverse, status.getBit((short) 5000));
		setSelectedById(rootView, R.id.ledWinchUp, status.getBit((short) 5002));
		setSelectedById(rootView, R.id.ledWinchDown, status.getBit((short) 5003));
		setSelectedById(rootView, R.id.ledAlarmReset, status.getBit((short) 5008));
		
		setTextById(rootView, R.id.tvCurrentDepth, "" + status.readRegister((short) 3));
		setTextById(rootView, R.id.tvChargePres, "" + status.readRegister((short) 12));
		
		// Alarm display
		if (status.getBit((short) 5008)) {
			showAlarm();
		} else {
			hideAlarm();
		}
	}
	
	/**
	 * Apply the touch state of a control to the device.
	 */
	@Override
	protected void applyTouchState(View control, PlcManager device, boolean state) {
		// Each momentary button maps to its own setOption call. bIgnition is not here because it
		// uses a click listener.
		switch (control.getId()) {
		case R.id.bStart:
			device.setOption61(state);
			break;
		case R.id.bThrottle:
			device.setOption62(state);
			break;
		case R.id.bWinchUp:
			device.setOption63(state);
			break;
		case R.id.bWinchDown:
			device.setOption64(state);
			break;
		case R.id.bForward:
			device.setOption65(state);
			break;
		case R.id.bReverse:
			device.setOption66(state);
			break;
		case R.id.bProgram:
			device.setOption67(state);
			break;
		case R.id.bAlarmReset:
			device.setOption68(state);
			break;
		}
	}
	
	/**
	 * Inflate the layout and add the control listeners.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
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
		// Only the first call builds the animator, so repeated refreshes while the alarm is on do
		// not restart the flash. Each 1000 ms cycle fades the label from 0 to full alpha, then
		// restarts.
		if (alarmAnimator == null) {
			Button alarmButton = (Button)rootView.findViewById(R.id.bAlarmStatus);
			alarmButton.setText(host.getStatus().getAlarmName());
			alarmButton.setVisibility(View.VISIBLE);
			
			alarmAnimator = ObjectAnimator.ofFloat(alarmButton, "alpha", 0f, 1f);
			alarmAnimator.setDuration(1000);
			alarmAnimator.setRepeatCount(ObjectAnimator.INFINITE);
			alarmAnimator.setRepeatMode(ObjectAnimator.RESTART);
			alarmAnimator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationRepeat(Animator animation) {
					// On every repeat, the label text is refreshed, or the flash is stopped once
					// bit 5008 clears.
					if (host != null) {
						VesselStatus status = host.getStatus();
						
						if (status != null) {
							if (!status.getBit((short) 5008)) {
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
		// Nulling the animator lets the next showAlarm build a fresh one. The button is reset even
		// when no alarm was showing.
		if (alarmAnimator != null) {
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
					device.refreshPlcSetting();
					break;
				}
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Stops the endless animation while the fragment is paused; the next refresh with bit 5008
		// set starts it again.
		hideAlarm();
	}
}
