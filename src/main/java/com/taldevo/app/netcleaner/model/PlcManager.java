/*
 * Drives a polling loop that talks to a device through a bound socket service and mirrors the
 * results into a VesselStatus. bindService starts the chain: once the service connects, the reply
 * handler is registered and START is sent, and the service's notifications then set serviceState.
 * That state chooses both the poll delay and what each tick does; in the started state a tick
 * sends the VesselStatus's next command. Each response is fed back to the VesselStatus before the
 * alarm tone and vibration are refreshed. A capped in-memory log records sent frames, request and
 * response pairs, and errors.
 */
package com.taldevo.app.netcleaner.model;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import com.velraria.protocol.message.frame.ControlFrame;
import com.velraria.protocol.message.frame.Frame;
import com.taldevo.app.netcleaner.ClientSocketService;
import com.taldevo.app.netcleaner.FragmentHost;
import com.taldevo.app.netcleaner.R;

import java.util.Iterator;
import java.util.LinkedList;

public class PlcManager implements DeviceBase.MessageListener {
    protected static final int MAX_LOG_LINES = 700;

    public static final int LONG_TONE_MS = 5000;
    public static final int RECONNECT_LIMIT = 5;
    public static final long VIBRATE_SHORT_MS = 70;
    public static final long VIBRATE_MEDIUM_MS = 100;
    public static final long VIBRATE_LONG_MS = 200;
    public static final long PLC_INTERVAL_SLOW_MS = 4000;
    public static final long PLC_INTERVAL_IDLE_MS = 4000;
    /**
     * Poll delay while the service reports STARTED_NOTIFY or any state getPlcInterval does not
     * list; the listed error and stopped states use PLC_INTERVAL_IDLE_MS.
     */
    public static final int PLC_INTERVAL_FAST_MS = 100;
    protected Handler handler;
    protected Runnable plcRunnable;
    /**
     * Set by schedulePlc and cleared by cancelPlc; the poll runnable checks it before each tick,
     * so clearing it ends the loop after at most one more run.
     */
    protected boolean plcRunning;
    protected ToneGenerator toneLong;
    protected ToneGenerator toneShort;
    protected Messenger messenger;
    protected FragmentHost host;
    protected boolean bound;
    /**
     * Last notification code from the service, or -3 after a failed send to it; it selects both
     * the poll delay and the tick action.
     */
    protected int serviceState;
    /**
     * Set when a command goes out with the pump on and cleared by onSocketError, so the disconnect
     * alarm fires once until commands flow again.
     */
    protected boolean plcActive;
    protected boolean plcEnabled;
    protected VesselStatus plc;
    protected boolean testing;
    protected boolean logEnabled;
    protected LinkedList<String> logLines;
    protected WifiManager wifiManager;
    /**
     * Counted by tickReconnect and reset to zero each time it reaches RECONNECT_LIMIT.
     */
    protected int reconnectCount;

    /**
     * Order matters: setHost must run before initWifiManager and loadTestingFlag, which read the
     * host's context. The no-argument Handler binds to the constructing thread's Looper, so the
     * manager must be built on a thread that has one.
     */
    public PlcManager(FragmentHost host, byte deviceType) {
        messenger = null;
        bound = false;
        handler = null;
        plcRunnable = null;
        plcRunning = false;
        serviceState = ClientSocketService.INVALID_STATE;
        plcActive = false;
        plcEnabled = false;
        this.host = null;
        plc = null;
        wifiManager = null;
        reconnectCount = 0;
        testing = false;
        logEnabled = true;
        logLines = new LinkedList<String>();
        toneShort = null;
        toneLong = null;
        plc = new VesselStatus(deviceType);
        plc.setListener(this);
        setHost(host);
        handler = new Handler();
        initPlcRunnable();
        initWifiManager();
        loadTestingFlag();
    }

    /**
     * Reads a boolean resource that gates logWarning; with it false, warnings are not written to
     * logcat.
     */
    private void loadTestingFlag() {
        Resources res = host.getAppContext().getResources();
        testing = res.getBoolean(R.bool.testing);
    }

    private void logWarning(String tag, String msg) {
        if (testing) {
            Log.w(tag, msg);
        }
    }

    /**
     * Keeps at most 700 lines by dropping the oldest.
     */
    private void appendLog(String msg) {
        if (logEnabled) {
            logLines.add(msg);
            if (logLines.size() > MAX_LOG_LINES) {
                logLines.remove(0);
            }
        }
    }

    /**
     * One tick in the started state. With the pump on, a cycle at step 0 first resends every
     * visible channel as off, then the current command is sent and the step advanced; plcActive is
     * set so a later socket error raises the disconnect alarm, and any long tone is silenced. With
     * the pump off the step is reset and nextCommand is sent without advancing.
     */
    protected void activatePlc() {
        if (plc.isPumpOn()) {
            if (plc.getStep() == VesselStatus.STEP_0) {
                replayPendingRequests();
            }
            Frame cmd = plc.nextCommand();
            sendRequest(cmd);
            plc.advanceStep();
            plcActive = true;
            stopLongTone();
        } else {
            plc.resetStep();
            sendRequest(plc.nextCommand());
        }
    }

    /**
     * Every fifth call sends channel 3025 as set and restarts the count: calls one to four raise
     * reconnectCount to 4, and the fifth reaches 5, resets it to 0 and calls setRawFlag(true).
     */
    protected void tickReconnect() {
        reconnectCount++;
        if (reconnectCount >= RECONNECT_LIMIT) {
            reconnectCount = 0;
            setRawFlag(true);
        }
    }

    /**
     * Used when a message to the service throws. State -3 makes the next tick unbind and rebind
     * the service, and slows polling to the idle delay.
     */
    protected void handleConnectionError() {
        logWarning(getClass().getSimpleName(), "onErrorServiceConnection ");
        setServiceState(-3);
        updateAlarm();
        appendLog("onErrorServiceConnection");
    }

    protected void initWifiManager() {
        Context context = host.getAppContext().getApplicationContext();
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * serviceState is assigned first because isServiceStarted reads it; the VesselStatus is
     * enabled only when the pump is on and the new state is STARTED_NOTIFY, which sendIfConnected
     * relies on. Each call, even with an unchanged state, restarts the command cycle at its first
     * step and clears the text.
     */
    protected void setServiceState(int newState) {
        serviceState = newState;
        boolean connected = plc.isPumpOn() && isServiceStarted();
        plc.setEnabled(connected);
        plc.resetStep();
        plc.clearText();
    }

    protected void createShortTone() {
        toneShort = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
    }

    /**
     * Starts only when no short tone exists, so repeated alarm updates while the alarm is on do
     * not restart the beep.
     */
    protected void startShortTone() {
        try {
            if (toneShort == null) {
                createShortTone();
                toneShort.startTone(ToneGenerator.TONE_SUP_ERROR);
            }
        } catch (Exception e) {
        }
    }

    /**
     * On an exception the field is still cleared, so startShortTone can create a new generator.
     */
    protected void stopShortTone() {
        try {
            if (toneShort != null) {
                toneShort.stopTone();
                toneShort.release();
                toneShort = null;
            }
        } catch (Exception e) {
            toneShort = null;
        }
    }

    protected void createLongTone() {
        toneLong = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
    }

    /**
     * As with the short tone, an existing generator is not restarted; since the 5000 ms tone ends
     * without clearing toneLong, it plays again only after stopLongTone has run, for example from
     * a pump-on tick. A failure while creating or starting releases the generator.
     */
    protected void startLongTone() {
        try {
            if (toneLong == null) {
                createLongTone();
                toneLong.startTone(ToneGenerator.TONE_SUP_ERROR, LONG_TONE_MS);
            }
        } catch (Exception e) {
            stopLongTone();
        }
    }

    /**
     * The finally block clears toneLong even when stopping or releasing throws, so the next
     * startLongTone creates a fresh generator.
     */
    protected void stopLongTone() {
        try {
            if (toneLong != null) {
                toneLong.stopTone();
                toneLong.release();
            }
        } catch (Exception e) {
        } finally {
            toneLong = null;
        }
    }

    /**
     * Runs host.reconnect on every call. While the alarm is on it beeps and vibrates 100 ms;
     * otherwise it silences the short tone.
     */
    protected void updateAlarm() {
        if (this.host != null) {
            this.host.reconnect();
            if (this.plc.isAlarmOn()) {
                startShortTone();
                vibrate(VIBRATE_MEDIUM_MS);
                return;
            }
            stopShortTone();
        }
    }

    /**
     * API 26 and later take a one-shot VibrationEffect at default amplitude; older versions use
     * the millisecond overload.
     */
    protected void vibrate(long milliseconds) {
        Context context = host.getAppContext();
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
        } else vibrator.vibrate(milliseconds);
    }

    /**
     * Sends only in the STARTED_NOTIFY state and drops a null packet; it does not depend on the
     * VesselStatus enabled flag, so polling commands go out whether or not the pump is on.
     */
    public synchronized void sendRequest(Frame packet) {
        if (isServiceStarted() && packet != null) {
            sendMessage(ClientSocketService.REQUEST, packet);
        }
    }

    /**
     * Used for button presses: sends only while the VesselStatus enabled flag is on, which
     * setServiceState sets from the pump and service state, so presses with the pump off or the
     * service not started are dropped.
     */
    public synchronized void sendIfConnected(Frame packet) {
        if (plc.isEnabled()) {
            sendMessage(ClientSocketService.REQUEST, packet);
        }
    }

    /**
     * Only complete pairs are logged, as one line joining both descriptions.
     */
    protected void logRequestResponse(Frame packet, ControlFrame response) {
        if (packet != null && response != null) {
            appendLog(packet.describe() + " -- " + response.describe());
        }
    }

    protected synchronized void handleResponse(PacketPair message) {
        Frame packet = message.request;
        ControlFrame response = message.response;
        // Responses that are null, or extended, are ignored and leave the device
        // state and alarm untouched.
        if (response != null && !response.getExtended()) {
            // The alarm is refreshed after the VesselStatus has taken in the response, so it
            // reflects the updated state.
            plc.onResponse(packet, response);
            updateAlarm();
            logRequestResponse(packet, response);
        }
    }

    /**
     * Receives the service's replies on the Looper of the thread that built this object, once
     * registerReplyHandler has handed it over. Connection, stop and start notifications store
     * their own code as serviceState, so the next tick acts on it; unknown codes are ignored.
     */
    private final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ClientSocketService.RUNTIME_ERROR:
                    if (msg.obj != null) {
                        String logText = (String) msg.obj;
                        PlcManager.this.appendLog(logText);
                    }
                    break;
                case ClientSocketService.CONNECTION_ERROR:
                    // Stores CONNECTION_ERROR as the state, so the next tick asks for a reconnect
                    // through handleSocketError at the idle delay.
                    PlcManager.this.setServiceState(msg.what);
                    PlcManager.this.onSocketError((String) msg.obj);
                    PlcManager.this.logWarning(getClass().getSimpleName(), "ClientSocketService.SOCKET_ERROR ");
                    break;
                case ClientSocketService.STOPPED_NOTIFY:
                    PlcManager.this.logWarning(getClass().getSimpleName(), "ClientSocketService.STOPPED ");
                    PlcManager.this.setServiceState(msg.what);
                    PlcManager.this.updateAlarm();
                    break;
                case ClientSocketService.STARTED_NOTIFY:
                    PlcManager.this.logWarning(getClass().getSimpleName(), "ClientSocketService.STARTED ");
                    PlcManager.this.setServiceState(msg.what);
                    PlcManager.this.updateAlarm();
                    break;
                case ClientSocketService.RESPONSE_PDU:
                    if (msg.obj != null && (msg.obj instanceof PacketPair)) {
                        PlcManager.this.handleResponse((PacketPair) msg.obj);
                    }
                    break;
            }
        }
    };

    public void setHost(FragmentHost host) {
        this.host = host;
    }

    @Override
    public void onMessage(String message) {
        IpAddressStore store = IpAddressStore.getInstance(this.host.getAppContext());
        store.addAddress(store.loadCurrentIp(), message);
    }

    public void setPlcPair(short channel, short value) {
        plc.setRegister(channel, value);
    }

    public void setPlcFlag(short channel, boolean value) {
        plc.setBit(channel, value);
    }

    public boolean isPlcEnabled() {
        return plcEnabled;
    }

    public void setPlcEnabled(boolean enabled) {
        plcEnabled = enabled;
    }

    public boolean getPlcFlag(short channel) {
        return plc.getBit(channel);
    }

    public int getPlcValue(short channel) {
        return plc.getRegister(channel);
    }

    /**
     * The long alarm, 5000 ms vibration and disconnect message appear only if a command had been
     * sent since the last error and polling is enabled. Afterwards polling is disabled, so the
     * loop stops until enablePlc runs again.
     */
    protected synchronized void onSocketError(String errorMessage) {
        logWarning(getClass().getSimpleName(), "onErrorSocketConnection ");
        // The alarm refresh, with its host reconnect call, runs on every socket error, before the
        // checks below.
        updateAlarm();
        if (plcActive) {
            if (isPlcEnabled()) {
                startLongTone();
                vibrate(5000L);

                Context ctx = host.getAppContext();

                String message = ctx.getString(R.string.plc_disconnected);
                String action = ctx.getString(R.string.ok);

                host.showAlert(message, action);
            }
            plcActive = false;
            setPlcEnabled(false);
        }
        appendLog("onErrorSocketConnection " + errorMessage);
    }

    /**
     * Negative channels are ignored. The local channel state is recorded even when the command is
     * dropped because the VesselStatus is disabled.
     */
    public void setPlcOption(short channel, boolean enabled) {
        if (channel >= 0) {
            sendIfConnected(plc.newBitCommand(channel, enabled));
            plc.setChannelEnabled(channel, enabled);
        }
    }

    /**
     * Goes through sendRequest, so it needs only the started service state, not the pump.
     */
    public void setRawFlag(boolean enabled) {
        sendRequest(plc.newBitCommand((short) 3025, enabled));
    }

    /**
     * A network id of -1 means Wi-Fi is on but not associated with a network, which returns false.
     */
    public boolean isWifiConnected() {
        boolean ok = false;
        if ((wifiManager != null) && (wifiManager.isWifiEnabled())) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if ((wifiInfo != null) && (wifiInfo.getNetworkId() != -1)) {
                ok = true;
            }
        }
        return ok;
    }

    /**
     * Returns the SSID only once the supplicant state is COMPLETED; otherwise, or with Wi-Fi off,
     * it returns an empty string.
     */
    public String getWifiSsid() {
        String ssid = "";
        if ((wifiManager != null) && (wifiManager.isWifiEnabled())) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo.getSupplicantState() == SupplicantState.COMPLETED) {
                ssid = wifiInfo.getSSID();
                if (ssid == null) {
                    ssid = "";
                }
            }
        }
        return ssid;
    }

    public void connectToServer() {
        logWarning(getClass().getSimpleName(), "connectToServer");
        sendMessage(ClientSocketService.START, null);
    }

    public void disconnectFromServer() {
        logWarning(getClass().getSimpleName(), "disconnectFromServer");
        sendMessage(ClientSocketService.STOP, null);
    }

    /**
     * Each line is followed by a newline; an empty log gives an empty string.
     */
    public String getLogText() {
        StringBuffer buffer = new StringBuffer();
        Iterator<String> iterator = logLines.iterator();
        while (iterator.hasNext()) {
            String line = iterator.next();
            buffer.append(line);
            buffer.append("\n");
        }
        return buffer.toString();
    }

    /**
     * Does nothing until onServiceConnected has set bound. The handler itself is the payload of
     * the REGISTER_CLIENT message, and a failure is treated like any failed send.
     */
    public void registerReplyHandler() {
        if (bound) {
            try {
                Message message = Message.obtain();
                message.what = ClientSocketService.REGISTER_CLIENT;
                message.obj = messageHandler;
                messenger.send(message);
            } catch (Exception e) {
                Log.e(getClass().getName(), e.getMessage(), e);
                handleConnectionError();
            }
        }
    }

    /**
     * Dropped silently while not bound. A frame is logged only after the send succeeded; a send
     * that throws sets state -3 through handleConnectionError instead.
     */
    public void sendMessage(int what, Frame packet) {
        if (bound) {
            try {
                Message msg = Message.obtain();
                msg.what = what;
                if (packet != null) {
                    msg.obj = packet;
                }
                messenger.send(msg);
                if (packet != null) {
                    appendLog(packet.describe());
                }
            } catch (Exception e) {
                Log.e(getClass().getName(), e.getMessage(), e);
                handleConnectionError();
            }
        }
    }

    /**
     * Runs at step 0 of a pump-on cycle: every visible channel is sent as off and recorded locally
     * as disabled.
     */
    protected void replayPendingRequests() {
        Iterator<ChannelState> iterator = plc.listVisible().iterator();
        while (iterator.hasNext()) {
            ChannelState plcData = iterator.next();
            setPlcOption(plcData.channel, false);
        }
    }

    protected boolean isServiceStarted() {
        return serviceState == ClientSocketService.STARTED_NOTIFY;
    }

    /**
     * Sends the inverse of the ignition status bit to the ignition button channel; for example,
     * status true sends false.
     */
    public void toggleIgnition() {
        boolean state = getPlcFlag(VesselStatus.IGNITION_STATUS);
        sendIfConnected(plc.newBitCommand(VesselStatus.IGNITION_BUTTON, !state));
    }

    public void setChangeModeButton(boolean enabled) {
        sendIfConnected(plc.newBitCommand(VesselStatus.CHANGE_MODE_BUTTON, enabled));
    }

    public void setLowIncreaseButton(boolean enabled) {
        sendIfConnected(plc.newBitCommand(VesselStatus.LOW_INCREASE_BUTTON, enabled));
    }

    public void setLowDecreaseButton(boolean enabled) {
        sendIfConnected(plc.newBitCommand(VesselStatus.LOW_DECREASE_BUTTON, enabled));
    }

    public void setMidIncreaseButton(boolean enabled) {
        sendIfConnected(plc.newBitCommand(VesselStatus.MID_INCREASE_BUTTON, enabled));
    }

    public void setMidDecreaseButton(boolean enabled) {
        sendIfConnected(plc.newBitCommand(VesselStatus.MID_DECREASE_BUTTON, enabled));
    }

    public void setHighIncreaseButton(boolean enabled) {
        sendIfConnected(plc.newBitCommand(VesselStatus.HIGH_INCREASE_BUTTON, enabled));
    }

    public void setHighDecreaseButton(boolean enabled) {
        sendIfConnected(plc.newBitCommand(VesselStatus.HIGH_DECREASE_BUTTON, enabled));
    }

    /**
     * Channel 10 is sent like the other button bits, through sendIfConnected.
     */
    public void setResetAllValues(boolean enabled) {
        sendIfConnected(plc.newBitCommand((short) 10, enabled));
    }

    /**
     * Buttons 61 to 67 go through setPlcOption, so the local channel state is recorded as well.
     * The other buttons only send.
     */
    public void setStartButton(boolean enabled) {
        setPlcOption(VesselStatus.START_BUTTON, enabled);
    }

    public void setThrottleButton(boolean enabled) {
        setPlcOption(VesselStatus.THROTTLE_BUTTON, enabled);
    }

    public void setWinchUpButton(boolean enabled) {
        setPlcOption(VesselStatus.WINCH_UP_BUTTON, enabled);
    }

    public void setWinchDownButton(boolean enabled) {
        setPlcOption(VesselStatus.WINCH_DOWN_BUTTON, enabled);
    }

    public void setForwardButton(boolean enabled) {
        setPlcOption(VesselStatus.FORWARD_BUTTON, enabled);
    }

    public void setReverseButton(boolean enabled) {
        setPlcOption(VesselStatus.REVERSE_BUTTON, enabled);
    }

    public void setProgramButton(boolean enabled) {
        setPlcOption(VesselStatus.PROGRAM_BUTTON, enabled);
    }

    public void setAlarmResetButton(boolean enabled) {
        sendIfConnected(plc.newBitCommand(VesselStatus.ALARM_RESET_BUTTON, enabled));
    }

    public void bindService() {
        logWarning(getClass().getSimpleName(), " bindService " + host);
        if (host != null) {
            Context context = host.getAppContext();
            if (context != null) {
                Intent intentService = new Intent(context, ClientSocketService.class);
                // bound becomes true only later, in onServiceConnected.
                context.bindService(intentService, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * bound is cleared even when no context is available to unbind with, so later sends are
     * dropped until the service connects again.
     */
    public void unbindService() {
        logWarning(getClass().getSimpleName(), "unbindService");
        if (bound) {
            if (host != null) {
                Context context = host.getAppContext();
                if (context != null) {
                    context.unbindService(serviceConnection);
                }
            }
            bound = false;
        }
    }

    public VesselStatus getPlc() {
        return plc;
    }

    /**
     * The delay is read before dispatching, so when a tick changes the state, the wait before the
     * next tick still uses the old state's delay. The loop reposts itself only while plcRunning
     * and plcEnabled are both set.
     */
    protected void initPlcRunnable() {
        plcRunnable = new Runnable() {
            @Override
            public void run() {
                if (plcRunning && isPlcEnabled()) {
                    long interval = getPlcInterval();
                    dispatchPlcState();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    /**
     * Runs the first tick at once, with zero delay; later ticks are posted by the runnable itself.
     */
    protected void schedulePlc() {
        if (handler != null) {
            plcRunning = true;
            handler.postDelayed(plcRunnable, 0);
        }
    }

    public boolean isPlcRunning() {
        return plcRunning;
    }

    /**
     * Only clears the flag; a tick already posted still runs, finds it cleared and stops without
     * dispatching.
     */
    protected void cancelPlc() {
        plcRunning = false;
    }

    /**
     * STARTED_NOTIFY polls every 100 ms; -3, CONNECTION_ERROR, INVALID_STATE and STOPPED_NOTIFY
     * every 4000 ms; any other code falls back to 100 ms.
     */
    protected long getPlcInterval() {
        switch (serviceState) {
            case ClientSocketService.STARTED_NOTIFY:
                return PLC_INTERVAL_FAST_MS;
            case -3:
                return PLC_INTERVAL_IDLE_MS;
            case ClientSocketService.CONNECTION_ERROR:
                return PLC_INTERVAL_IDLE_MS;
            case ClientSocketService.INVALID_STATE:
                return PLC_INTERVAL_IDLE_MS;
            case ClientSocketService.STOPPED_NOTIFY:
                return PLC_INTERVAL_IDLE_MS;
            default:
                return PLC_INTERVAL_FAST_MS;
        }
    }

    /**
     * A manager still in its initial INVALID_STATE therefore binds the service on its first tick
     * after startPlc, and a stopped or failed connection is retried on each idle tick.
     */
    protected void dispatchPlcState() {
        switch (serviceState) {
            case ClientSocketService.STARTED_NOTIFY:
                activatePlc();
                break;
            case -3:
                handleServiceError();
                break;
            case ClientSocketService.CONNECTION_ERROR:
                handleSocketError();
                break;
            case ClientSocketService.INVALID_STATE:
                handleServiceError();
                break;
            case ClientSocketService.STOPPED_NOTIFY:
                handleSocketError();
                break;
        }
    }

    /**
     * Has no effect unless setPlcEnabled(true) ran first; enablePlc does both.
     */
    public void startPlc() {
        logWarning(getClass().getSimpleName(), "startPLC");
        if (isPlcEnabled()) {
            schedulePlc();
        }
    }

    /**
     * Leaves plcEnabled as it was, so startPlc can restart the loop. STOP is sent before unbinding
     * because sendMessage needs bound.
     */
    public void stopPlc() {
        logWarning(getClass().getSimpleName(), "stopPLC");
        stopShortTone();
        stopLongTone();
        cancelPlc();
        if (bound) {
            disconnectFromServer();
            unbindService();
        }
    }

    public void enablePlc() {
        setPlcEnabled(true);
        startPlc();
    }

    public void disablePlc() {
        setPlcEnabled(false);
        stopPlc();
    }

    /**
     * Binding completes asynchronously; onServiceConnected then registers the handler and sends
     * START.
     */
    protected void handleServiceError() {
        logWarning(getClass().getSimpleName(), " handleServiceError");
        unbindService();
        bindService();
    }

    /**
     * When bound, sends START only while polling is enabled; when not bound, falls back to a full
     * rebind.
     */
    protected void handleSocketError() {
        logWarning(getClass().getSimpleName(), " handleSocketError");
        if (bound) {
            if (isPlcEnabled()) {
                connectToServer();
            }
        } else {
            handleServiceError();
        }
    }

    /**
     * messenger is set before bound, and both before registerReplyHandler and connectToServer,
     * since those send only while bound. onServiceDisconnected leaves serviceState untouched, so
     * ticks keep acting on the last state while sends are dropped.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            messenger = new Messenger(binder);
            bound = true;
            logWarning("PLCMgr", "service connected");
            registerReplyHandler();
            connectToServer();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            messenger = null;
            bound = false;
            logWarning("PLCMgr", "service disconnected");
        }
    };
}
