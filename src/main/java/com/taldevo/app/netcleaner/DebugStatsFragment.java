package com.taldevo.app.netcleaner;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taldevo.app.netcleaner.model.PlcManager;
import com.taldevo.app.netcleaner.model.VesselStatus;

/**
 * Shows the program toggle and the debug status LEDs.
 *
 */
public class DebugStatsFragment extends LedBlinkFragment {

	/*
	 * Update the program toggle and the status LEDs.
	 */
	private void updateStats(VesselStatus status) {
		// Only the program toggle writes to the device; every other view here only displays bits.
		setToggleText(rootView, R.id.bProgram, R.string.stop_program, R.string.run_program, status.getBit((short) 0));
		setSelectedById(rootView, R.id.ledProgram, status.getBit((short) 0));
		// Proxy switches
		setSelectedById(rootView, R.id.ledTravelProxy, status.getBit((short) 4005));
		setSelectedById(rootView, R.id.ledWinchProxy, status.getBit((short) 4006));
		setSelectedById(rootView, R.id.ledRopeTensionProxy, status.getBit((short) 4007));
		// Status LEDs
		setSelectedById(rootView, R.id.ledForwardTravel, status.getBit((short) 5001));
		setSelectedById(rootView, R.id.ledReverseTravel, status.getBit((short) 5000));
		setSelectedById(rootView, R.id.ledWinchUp, status.getBit((short) 5002));
		setSelectedById(rootView, R.id.ledWinchDown, status.getBit((short) 5003));
		setSelectedById(rootView, R.id.ledThrottle, status.getBit((short) 5005));
		setSelectedById(rootView, R.id.ledThrustBoost, status.getBit((short) 5004));
		setSelectedById(rootView, R.id.ledAlarm, status.getBit((short) 5008));
	}

	/**
	 * Apply the touch state of a control to the device.
	 */
	@Override
	protected void applyTouchState(View control, PlcManager device, boolean state) {
		switch (control.getId()) {
		case R.id.bProgram:
			device.setOption67(state);
			break;
		}
	}
	
	@Override
	public void refresh() {

		if (host != null) {
			VesselStatus status = host.getStatus();
			
			// The device status is refreshed even when no vessel status is available yet.
			refreshStatus(host.getDevice(), rootView);
			
			if (status != null) {
				updateStats(status);
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_debug_stats, container, false);
		
		if (rootView != null) {
			rootView.setOnTouchListener(this);
			
			rootView.findViewById(R.id.bProgram).setOnTouchListener(touchListener);
		}
		return rootView;
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
}
