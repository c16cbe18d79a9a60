/*
 * Debug screen that mirrors VesselStatus onto the program toggle, three proxy LEDs and the travel,
 * winch, throttle, thrust boost and alarm LEDs each time refresh runs. Only bProgram is wired to
 * the inherited touchListener, and applyTouchState passes its press state to setProgramButton.
 */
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
		// The toggle text and the program LED both follow PROGRAM_STATUS.
		setToggleText(rootView, R.id.bProgram, R.string.stop_program, R.string.run_program, status.getBit(VesselStatus.PROGRAM_STATUS));
		setSelectedById(rootView, R.id.ledProgram, status.getBit(VesselStatus.PROGRAM_STATUS));
		// Proxy switches
		setSelectedById(rootView, R.id.ledTravelProxy, status.getBit(VesselStatus.TRAVEL_PROXY));
		setSelectedById(rootView, R.id.ledWinchProxy, status.getBit(VesselStatus.WINCH_PROXY));
		setSelectedById(rootView, R.id.ledRopeTensionProxy, status.getBit(VesselStatus.ROPE_TENSION_PROXY));
		// Status LEDs
		setSelectedById(rootView, R.id.ledForwardTravel, status.getBit(VesselStatus.FORWARD_STATUS));
		setSelectedById(rootView, R.id.ledReverseTravel, status.getBit(VesselStatus.REVERSE_STATUS));
		setSelectedById(rootView, R.id.ledWinchUp, status.getBit(VesselStatus.WINCH_UP_STATUS));
		setSelectedById(rootView, R.id.ledWinchDown, status.getBit(VesselStatus.WINCH_DOWN_STATUS));
		setSelectedById(rootView, R.id.ledThrottle, status.getBit(VesselStatus.THROTTLE_STATUS));
		setSelectedById(rootView, R.id.ledThrustBoost, status.getBit(VesselStatus.THRUST_BOOST_STATUS));
		setSelectedById(rootView, R.id.ledAlarm, status.getBit(VesselStatus.ALARM_STATUS));
	}

	/**
	 * Apply the touch state of a control to the device.
	 */
	@Override
	protected void applyTouchState(View control, PlcManager device, boolean state) {
		// Only bProgram is handled; any other control id leads to no device call.
		switch (control.getId()) {
		case R.id.bProgram:
			device.setProgramButton(state);
			break;
		}
	}
	
	@Override
	public void refresh() {

		if (host != null) {
			VesselStatus status = host.getStatus();
			
			// Unlike the control screen's refresh this one is not synchronized; refreshStatus runs
			// even when status is null.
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
			
			// Only the program button gets touch handling; the LEDs get no listeners here.
			rootView.findViewById(R.id.bProgram).setOnTouchListener(touchListener);
		}
		return rootView;
	}
	
	@Override
	public void onPause() {
		// Adds nothing to the superclass pause, since this screen runs no alarm animation to stop.
		super.onPause();
	}
}
