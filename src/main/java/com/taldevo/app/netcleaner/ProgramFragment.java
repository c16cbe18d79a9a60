/*
 * LED page for the PLC program. Eight buttons pass their press state to PlcManager through
 * applyTouchState, and refresh pulls the vessel status from the host to redraw the program LED,
 * the toggle label, and the mode and three depth values.
 */
package com.taldevo.app.netcleaner;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taldevo.app.netcleaner.model.PlcManager;
import com.taldevo.app.netcleaner.model.VesselStatus;

public class ProgramFragment extends LedBlinkFragment {

	@Override
	public void refresh() {
		// Without a host nothing is drawn; with a null status only the shared status views are
		// refreshed.
		if (host != null) {
			VesselStatus status = host.getStatus();
			PlcManager device = host.getDevice();

			refreshStatus(device, rootView);

			if (status != null) {
				updateStatus(status);
			}
		}
	}

	@Override
	protected void applyTouchState(View v, PlcManager device, boolean isTouched) {
		switch (v.getId()) {
			case R.id.bChangeMode:
				device.setChangeModeButton(isTouched);
				break;
			case R.id.bLowIncrease:
				device.setLowIncreaseButton(isTouched);
				break;
			case R.id.bLowDecrease:
				device.setLowDecreaseButton(isTouched);
				break;
			case R.id.bMidIncrease:
				device.setMidIncreaseButton(isTouched);
				break;
			case R.id.bMidDecrease:
				device.setMidDecreaseButton(isTouched);
				break;
			case R.id.bHighIncrease:
				device.setHighIncreaseButton(isTouched);
				break;
			case R.id.bHighDecrease:
				device.setHighDecreaseButton(isTouched);
				break;
			case R.id.bProgram:
				device.setProgramButton(isTouched);
				break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_program, container, false);

		if (rootView != null) {
			// The fragment itself handles touches on the root view, while the eight buttons use
			// the shared touchListener.
			rootView.setOnTouchListener(this);
			rootView.findViewById(R.id.bProgram).setOnTouchListener(touchListener);
			rootView.findViewById(R.id.bChangeMode).setOnTouchListener(touchListener);
			rootView.findViewById(R.id.bLowIncrease).setOnTouchListener(touchListener);
			rootView.findViewById(R.id.bLowDecrease).setOnTouchListener(touchListener);
			rootView.findViewById(R.id.bMidIncrease).setOnTouchListener(touchListener);
			rootView.findViewById(R.id.bMidDecrease).setOnTouchListener(touchListener);
			rootView.findViewById(R.id.bHighIncrease).setOnTouchListener(touchListener);
			rootView.findViewById(R.id.bHighDecrease).setOnTouchListener(touchListener);
		}

		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private void updateStatus(VesselStatus vesselStatus) {
		// Mode switch
		setSelectedById(rootView, R.id.ledProgram, vesselStatus.getBit(VesselStatus.PROGRAM_STATUS));

		setToggleText(rootView, R.id.bProgram,
				R.string.stop_program,
				R.string.run_program,
				vesselStatus.getBit(VesselStatus.PROGRAM_STATUS));

		// Register 1 fills the mode field, and registers 2, 4 and 7 fill the low, mid and high
		// depth fields, each cast to int for display.
		setTextById(rootView, R.id.tvMode, ""+(int) vesselStatus.getRegister((short) 1));

		setTextById(rootView, R.id.tvLowestDepth, ""+(int) vesselStatus.getRegister((short) 2));
		setTextById(rootView, R.id.tvMidDepth, ""+(int) vesselStatus.getRegister((short) 4));
		setTextById(rootView, R.id.tvHighDepth, ""+(int) vesselStatus.getRegister((short) 7));
	}
}
