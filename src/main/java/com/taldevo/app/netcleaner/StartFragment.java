/*
 * Connection page that shows the Wi-Fi SSID with a green or red icon, a connect button whose label
 * follows the PLC's enabled and connected states, and a message line. Clicking the button toggles
 * the PLC through the host and redraws the page. refresh also runs a RefreshTask whose background
 * step does nothing and whose completion invalidates the root view on the UI thread.
 * applyTouchState is empty, so no touch state is sent to the device.
 */
package com.taldevo.app.netcleaner;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldevo.app.netcleaner.model.PlcManager;

public class StartFragment extends LedBlinkFragment implements View.OnClickListener {
	protected Button connectButton = null;
	protected TextView connectMessage = null;
	protected TextView ssidText = null;
	protected ImageView wifiIcon = null;

	@Override
	protected void applyTouchState(View v, PlcManager device, boolean isTouched) {}

	@Override
	public void refresh() {
		if (host != null) {
			PlcManager device = host.getDevice();
			refreshStatus(device, rootView);
			updateButtons();
			new RefreshTask().execute();
		}
	}

	/**
	 * Needs the views created in onCreateView. Enabled and connected shows Disconnect; enabled and
	 * not connected shows Connecting with the Wi-Fi link message; disabled and connected shows
	 * Disconnecting; disabled and not connected shows Connect.
	 */
	protected void updateButtons() {
		boolean isVisible = false;
		int labelRes = R.string.ensure_connection;
		// The button is hidden only when no host is set.
		int state = View.VISIBLE;

		if (host != null) {
			isVisible = true;
			if (host.isPlcEnabled()) {
				if (host.isConnected()) {
					connectButton.setText(R.string.disconnect);
				} else {
					labelRes = R.string.ensure_wifi_link;
					connectButton.setText(R.string.connecting);
				}
			} else {
				if (host.isConnected()) {
					connectButton.setText(R.string.disconnecting);
				} else {
					// allow to connect
					connectButton.setText(R.string.connect);
				}
			}
		}
		// With no host the button is hidden and the default connection message is shown.
		connectButton.setVisibility((isVisible) ? state : View.INVISIBLE);
		connectMessage.setText(labelRes);
	}

	@Override
	public void onClick(View view) {
		if (view != null && view.getId() == R.id.bConnect && host != null) {
			// Acts as a toggle: an enabled PLC is disabled, and otherwise enabled.
			if (host.isPlcEnabled()) {
				host.disablePlc();
			} else {
				host.enablePlc();
			}
			// Redraws right away, so the label changes to Connecting or Disconnecting as soon as
			// the toggle happens.
			refresh();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_start, container, false);

		if (rootView != null) {
			rootView.setOnTouchListener(this);
		}

		// The Wi-Fi LED starts deselected.
		rootView.findViewById(R.id.ledWifi).setSelected(false);
		ssidText = (TextView) rootView.findViewById(R.id.tvSSID);
		connectMessage = (TextView)rootView.findViewById(R.id.tvConnectMessage);
		wifiIcon = (ImageView)rootView.findViewById(R.id.ivWifi);
		connectButton = (Button) rootView.findViewById(R.id.bConnect);
		connectButton.setOnClickListener(this);

		updateButtons();

		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Called from the host's onStart and setWifiName; needs a non-null text, and needs
	 * onCreateView to have set ssidText and wifiIcon.
	 */
	public void setStatus(String text) {
		setStatusText(text);
		// A non-empty SSID tints the icon green, and an empty one red.
		if (!text.isEmpty()) {
			wifiIcon.setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN);
		} else {
			wifiIcon.setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setStatusText(String text) {
		ssidText.setText(text);
	}

	class RefreshTask extends AsyncTask<Void, Void, Void> {

		protected Void runInBackground(Void... params) {
			return null;
		}

		protected void refreshView(Void aVoid) {
			super.onPostExecute(aVoid);
			if (rootView!=null) {
				rootView.invalidate();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			return runInBackground(params);
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			refreshView(aVoid);
		}
	}
}
