/*
 * Shows the host's vessel cleaning statistics and lets the user run or stop the cleaning program
 * and reset all counters on the PLC. Each refresh pulls the current VesselStatus and PlcManager
 * from host, updates the shared status views, then fills the program toggle, LED and text fields.
 * The program button passes its touch state to the PLC. The reset button opens a password dialog
 * whose confirmation pulses the PLC's reset-all flag.
 */
package com.taldevo.app.netcleaner;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import com.taldevo.app.netcleaner.model.PlcManager;
import com.taldevo.app.netcleaner.model.VesselStatus;

public class CleanStatsFragment extends LedBlinkFragment implements View.OnClickListener {
	/**
	 * The toggle label and the LED are driven by the same PROGRAM_STATUS bit, so they always
	 * agree; the text fields take the status object's preformatted strings.
	 */
	private void showStats(VesselStatus vs) {
		setToggleText(rootView, R.id.bProgram, R.string.stop_program, R.string.run_program, vs.getBit(VesselStatus.PROGRAM_STATUS));
		setSelectedById(rootView, R.id.ledProgram, vs.getBit(VesselStatus.PROGRAM_STATUS));	
		setTextById(rootView, R.id.tvDate, vs.getDateText());
		setTextById(rootView, R.id.tvTimeHours, vs.getTimeHoursText());
		setTextById(rootView, R.id.tvNetCleaned, vs.getNetCleanedText());
		setTextById(rootView, R.id.tvNetCovered, vs.getNetCoveredText());
		setTextById(rootView, R.id.tvTotalHours, vs.getTotalHoursText());
	}

	/**
	 * Only the program button reaches the PLC; its touched state goes straight to
	 * setProgramButton, and touches on any other view are ignored.
	 */
	@Override
	protected void applyTouchState(View v, PlcManager plcman, boolean touched) {
		int id = v.getId();
		
		switch (id) {
		case (R.id.bProgram):
			plcman.setProgramButton(touched);
			break;
			
		default:
			break;
		}		
	}
	
	/**
	 * Pulses the reset-all flag: set, hold about 100 ms, clear. An interrupted sleep is swallowed
	 * and the flag is still cleared. The sleep runs on the caller's thread, which for the dialog's
	 * OK handler is the UI thread.
	 */
	protected void resetProgram(PlcManager plcman) {
		plcman.setResetAllValues(true);
		
		try {
			Thread.sleep(100);
		} catch (Exception e) {}
		
		plcman.setResetAllValues(false);
	}

	/**
	 * Does nothing until a host is attached. The shared status area is refreshed even when there
	 * is no VesselStatus yet; only the statistics wait for one.
	 */
	@Override
	public void refresh() {
		if (host != null) {
			VesselStatus vs = host.getStatus();
			PlcManager pm = host.getDevice();
			
			refreshStatus(pm, rootView);
			
			if (vs != null) {
				showStats(vs);
			}
		}		
	}

	/**
	 * If the password layout cannot be inflated, no dialog is shown and nothing happens.
	 */
	protected synchronized void showResetDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		builder.setTitle(R.string.reset_all_values);
		builder.setIcon(android.R.drawable.ic_notification_clear_all);
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		
		View dlg = inflater.inflate(R.layout.password_dialog, null);
		
		if (dlg != null) {
			final EditText password = (EditText)dlg.findViewById(R.id.etPassword);

			builder.setView(dlg);
			
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// The dialog closes first, so a wrong password simply closes it with no
					// message.
					dialog.dismiss();
					
					String passwordString = password.getText().toString();
					
					// The reset runs only when the typed text exactly matches the
					// reset_all_values_permission string and a host with a non-null device is
					// still present.
					if (getString(R.string.reset_all_values_permission).equals(passwordString) && host != null) {
						PlcManager plcman = host.getDevice();
						
						if (plcman != null) {
							resetProgram(plcman);
						}
					}										
				}
			});
			
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			
			AlertDialog dialog = builder.create();
			dialog.show();
		}					
	}
	
	@Override
	public void onClick(View v) {
		// Only the reset button is registered for clicks here; the program button is wired to the
		// touch listener instead.
		switch (v.getId()) {
		case R.id.bResetAllValues:
			showResetDialog();
			
			break;
		}
	}	
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_clean_stats, container, false);
        
        // rootView is kept for showStats and refresh. The program button gets touchListener and
        // reset gets this fragment's onClick, while touches on the root view itself also go to
        // this fragment.
        if (rootView != null) {
        	rootView.setOnTouchListener(this);
        	rootView.findViewById(R.id.bProgram).setOnTouchListener(touchListener);
        	rootView.findViewById(R.id.bResetAllValues).setOnClickListener(this);
        }
        
        return rootView;
    }	  
    
 	@Override
	public void onPause() {
		super.onPause();
	}
}
