package com.taldevo.app.netcleaner;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.util.Log;

import com.velraria.protocol.message.frame.BaseMessage;
import com.velraria.protocol.message.frame.ControlFrame;
import com.velraria.protocol.message.frame.Frame;
import com.taldevo.app.netcleaner.model.IpAddressStore;
import com.taldevo.app.netcleaner.model.PacketPair;
import com.taldevo.app.netcleaner.model.Payload;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Service that manages the socket connection to the server.
 */
public class ClientSocketService extends Service {

	public static final int STOP = 0;
	public static final int START = 1;
	public static final int REQUEST = 2;
	public static final int SHUTDOWN = 3;
	public static final int REGISTER_CLIENT = 4;

	public static final int INVALID_STATE = -1;
	public static final int CONNECTION_ERROR = -2;
	public static final int BAD_PARM = -3;
	public static final int RUNTIME_ERROR = -4;

	public static final int STOPPED_NOTIFY = 10;
	public static final int STARTED_NOTIFY = 11;
	public static final int RESPONSE_PDU = 12;

	
	public static final String PREF_IP_ADDRESS = "pref_ip_address";

	public static final int MAX_QUEUE_SIZE = 16;
	public static final int LOOP_DELAY = 20; // milliseconds
	
	public static final int CONNECT_TIMEOUT = 2000; // milliseconds
	
	protected ServiceHandler handler = null;
	protected Messenger serviceMessenger = null;
	protected volatile Messenger clientMessenger = null;

	protected int startFlags = 0;
	protected int state = INVALID_STATE;
	
	protected Socket socket = null;
	protected BufferedInputStream inputStream = null;
	protected BufferedOutputStream outputStream = null;
	protected boolean connected = false;
	
	protected Thread readThread = null;

	protected LinkedBlockingQueue<Frame> outgoingQueue = null;
	protected LinkedBlockingQueue<Frame> incomingQueue = null;
	protected Thread sendThread = null;
	
	protected LinkedBlockingQueue<Payload> responseQueue = null;
	protected Thread responseThread = null;
	
	protected boolean testing = false;
	
	protected PowerManager.WakeLock wakeLock = null;
	protected WifiManager.WifiLock wifiLock = null;
	
	/**
	 * Receive messages from client and process the requests.
	 *
	 */
	protected final class ServiceHandler extends Handler {
		public ServiceHandler() {
			super();
		}
		public ServiceHandler(Looper looper) {
			super(looper);
		}
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case STOP:
				stopAll();
				break;
			case START:
				// A START spawns a reader only while none runs; it only connects when no socket is open.
				startReadThread();
				break;
			case REQUEST:
				enqueueOutgoing(msg);
				break;
			case REGISTER_CLIENT:
				registerClient(msg);
				break;
			}
		}
	}
	
	/*
	 * Log only when testing
	 */
	private void logDebug(String tag, String msg) {
		if (testing) {
			Log.w(tag, msg);
		}
	}

	/*
	 * Acquire WakeLock
	 */
	private void acquireWakeLock() {
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, HeroActivity.class.getSimpleName());
		wakeLock.acquire();
	}
	
	/*
	 * Create wifi lock
	 */
	private void acquireWifiLock() {
		WifiManager wm = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		wifiLock = wm.createWifiLock(ClientSocketService.class.getSimpleName());
		wifiLock.acquire();
	}
	
	/*
	 * Release wake lock
	 */
	private void releaseWakeLock() {
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
	}
	
	/*
	 * Release wifi lock
	 */
	private void releaseWifiLock() {
		if (wifiLock != null) {
			wifiLock.release();
			wifiLock = null;
		}
	}
	
	/*
	 * Read testing flag from resources
	 */
	private void readTestingFlag() {
		if (getResources() != null) {
			testing = getResources().getBoolean(R.bool.testing);
		}
	}
	
	/**
	 * Connect to the designated server.
	 */
	private synchronized void connectSocket() {
		
		try {
			logDebug("ClientSocketService", "Connecting to server");
			String ipAddress = IpAddressStore.getInstance(this).loadCurrentIp();
			int port = getResources().getInteger(R.integer.client_port);
			logDebug("ClientSocketService", "Connecting to server -- " + ipAddress + " " + port);
			
			InetAddress addr = InetAddress.getByName(ipAddress);
			
			// Reachability is probed with the 2000 ms timeout before connecting; the Socket
			// constructor itself uses the system connect timeout. If the probe fails, socket stays
			// null and openStreams reports CONNECTION_ERROR.
			if (addr.isReachable(CONNECT_TIMEOUT)) {
				socket = new Socket(addr, port);			
				// Nagle is disabled so each small frame goes out at once instead of waiting to be
				// merged with later writes.
				socket.setTcpNoDelay(true);
			}
			
		} catch (UnknownHostException e) {
			Log.w(HeroActivity.class.getSimpleName(), e.getMessage());
			sendToClient(CONNECTION_ERROR, e.getMessage());
			
		} catch (IOException e) {
			Log.w(HeroActivity.class.getSimpleName(), e.getMessage());
			sendToClient(CONNECTION_ERROR, e.getMessage());
		}
	}
	
	/**
	 * Close the socket connection and clean up.
	 */
	private synchronized void closeSocket() {
		
		// Clearing connected first stops the reader loop. Every step checks for null, so repeated
		// calls are harmless, but each call notifies the client again.
		connected = false;
		
		if (outputStream != null) {
			try {
				outputStream.close();
			} catch (Exception e) {}
		}
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (Exception e) {}
		}
		
		if (socket != null) {
			try {
				socket.close();
			} catch (Exception e) {}
			
			socket = null;
		}
		
		sendToClient(STOPPED_NOTIFY, "");
	}
	
	/**
	 * This thread connects to the designated socket and 
	 * listens for incoming data.  Data read is queued for
	 * the response thread.
	 * 
	 *
	 */
	protected class SocketReaderRunnable implements Runnable {
		
		@Override
		public void run() {
			logDebug("ClientSocketRunnable", "run");
			
			/*
			 * Connect and open the streams only if the socket is not connected.
			 */
			if (!connected && socket == null) {
				// setState(START) runs even when connecting fails; the read loop below still exits
				// at once because connected stays false.
				connectSocket();
				openStreams();
				setState(START);
			}
			
			/*
			 * Start the reading process for the socket.
			 */
			if (connected) {
				sendToClient(STARTED_NOTIFY, "");
			}
			byte[] data = new byte[2048];
			int len = 0;
			
			while (state == START && connected) {
				
				try {
					// One read returns up to 2048 bytes, whatever TCP has delivered, so a Payload
					// holds one read rather than one frame. A return of -1 (end of stream) or 0 is
					// treated as a failure.
					len = inputStream.read(data);
					
					if (len <= 0) {
						throw new Exception("No bytes read");
					}

					Payload pdu = new Payload(data, len);
					responseQueue.add(pdu);
					
					// Zero out the array to avoid false reads the next time
					zeroBytes(data);
					
				} catch (Exception e) {
					logDebug(getClass().getName(), e.getMessage());
					sendToClient(CONNECTION_ERROR, e.getMessage());
					// Close the socket so the thread can start over
					// if need be.
					closeSocket();
				}
			}
			// Make sure the socket is closed for good measure.
			closeSocket();
		}
	}
	
	/**
	 * Create the socket input and output streams.  Set the connected 
	 * flag if successful.
	 */
	protected void openStreams() {
		try {
			if (socket == null) {
				throw new IOException("Unable to connect to socket");
			}
		    inputStream = new BufferedInputStream(socket.getInputStream());
		    outputStream = new BufferedOutputStream(socket.getOutputStream());
		    connected = true;
		    
		} catch (IOException e) {
			Log.w(HeroActivity.class.getSimpleName(), e.getMessage());
			connected = false;
			sendToClient(CONNECTION_ERROR, e.getMessage());
		}
	}
	
	/**
	 * Start the read thread and assign it to read the socket.
	 */
	protected void startReadThread() {
		if (readThread == null || !readThread.isAlive()) {
			readThread = new Thread(new SocketReaderRunnable());
			readThread.start();
		}
	}
	
	/**
	 * Bind method.  Returns the messenger for this service 
	 * binder.
	 */
	@Override @NonNull 
	public IBinder onBind(Intent intent) {
		return serviceMessenger.getBinder();
	}

	/**
	 * Set up the handler and messenger for this service, create the
	 * queues and start the send and response threads.
	 */
	@Override
	public void onCreate() {
		handler = new ServiceHandler();
		serviceMessenger = new Messenger(handler);
		outgoingQueue = new LinkedBlockingQueue<Frame>();
		incomingQueue = new LinkedBlockingQueue<Frame>();
		responseQueue = new LinkedBlockingQueue<Payload>();
		// The threads start while state is INVALID_STATE, which is not STOP, so their loops run
		// from creation.
		startSendThread();
		startResponseThread();
		
		// A partial wake lock keeps the CPU running and the wifi lock keeps the radio up while the
		// service lives; only stopAll, on STOP or at destroy, releases them.
		acquireWakeLock();
		acquireWifiLock();
		readTestingFlag();
	}

	/**
	 * Clean up before destruction.
	 */
	@Override
	public void onDestroy() {
		stopAll();
		
		super.onDestroy();
	}

	/**
	 * Start method.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		logDebug("ClientSocketService", "onStart");
		startFlags = startId;
		// The system will not recreate the service after killing it.
		return START_NOT_STICKY;
	}

	
	/**
	 * Shut down all threads, sockets and anything else and set state to stopped.
	 */
	protected void stopAll() {
		// STOP must be set before the interrupts so the woken threads leave their loops instead of
		// blocking again.
		setState(STOP);
		closeSocket();
		
		interruptSendThread();
		interruptResponseThread();
		
		clearQueues();
		
		releaseWakeLock();
		releaseWifiLock();
	}
	
	/**
	 * Attempt to stop the send thread if appropriate.
	 */
	protected void interruptSendThread() {
		if (sendThread != null) {
			try {
				sendThread.interrupt();
			} catch (Exception e) {
				
			}
		}
	}
	
	/**
	 * Attempt to stop the response thread if appropriate.
	 */
	protected void interruptResponseThread() {
		if (responseThread != null) {
			try {
				responseThread.interrupt();
			} catch (Exception e) {
				
			}
		}
	}

	/**
	 * Clear all the queues.
	 */
	protected void clearQueues() {
		try {
			outgoingQueue.clear();
			incomingQueue.clear();
			responseQueue.clear();
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Set the service state.
	 */
	public synchronized void setState(int state) {
		this.state = state;
	}

	/**
	 * Send data to the client thread when available.
	 */
	protected synchronized void sendToClient(int status, Object data) {
		// Messages are dropped until a client registers through REGISTER_CLIENT.
		if (clientMessenger != null) {
			try {
				Message sendMsg = Message.obtain();
				sendMsg.what = status;
				sendMsg.obj = data;
				clientMessenger.send(sendMsg);
			} catch (Exception e) {
				Log.e(getClass().getName(), "Service client message error", e);
			}
		}
	}
	
	/**
	 * Enqueue the outgoing message if the queue is not full.  Frames 
	 * with command 5 are enqueued regardless of the queue size.
	 */
	protected void enqueueOutgoing(Message msg) {
		// A full queue (16 frames) silently drops new frames, except those with command 5, which
		// are always queued.
		if (msg != null && msg.obj != null) {
			Frame controlFrame = (Frame)msg.obj;
			if (controlFrame.getCommand() == BaseMessage.COMMAND_WRITE_SINGLE_COIL ||
					outgoingQueue.size() < MAX_QUEUE_SIZE) {
				outgoingQueue.add(controlFrame);
			}
		}
	}
	
	/**
	 * Set the bytes to zero.
	 */
	protected void zeroBytes(byte[] byteStr) {
		if (byteStr != null) {
			int len = byteStr.length;
			for (int i = 0; i < len; ++i) {
				byteStr[i] = 0;
			}
		}
	}
	
	/**
	 * Start the send thread.  Response frames are handled in a separate 
	 * thread so that a delay in the response processing will not disturb 
	 * the sending process.
	 */
	protected void startSendThread() {
		
		final Runnable sendRunnable = new Runnable() {

			@Override
			public void run() {
				
				// The loop ends only once state is STOP. stopAll sets STOP before interrupting, so
				// the interrupted take() fails, a RUNTIME_ERROR is reported, and the loop then
				// exits.
				while (state != STOP) {
					try {
						Frame controlFrame = outgoingQueue.take();

						/*
						 * Enqueue the frame for correlation with
						 * the response.
						 */
						enqueueIncoming(controlFrame);
						
						/*
						 * Send the frame
						 */
						writePdu(controlFrame);
						
						/*
						 * Short pause between sends.
						 */
						SleepUtil.sleep(LOOP_DELAY);
						
					} catch (Exception e) {
						sendToClient(RUNTIME_ERROR, "Send message issue: " + e.getMessage());
					}
				}
			}
		};
		sendThread = new Thread(sendRunnable);
		sendThread.start();
	}
	
	/**
	 * Add the client handler to the messenger.
	 */
	protected void registerClient(Message msg) {
		// The client Handler travels as a live object in msg.obj, so the client must be in the
		// same process.
		if (msg.obj != null && msg.obj instanceof Handler) {
			Handler clientHandler = (Handler)msg.obj;
			clientMessenger = new Messenger(clientHandler);
		}
	}
	
	/**
	 * Queue each frame sent for further data correlation.
	 */
	protected void enqueueIncoming(Frame frame) {
		incomingQueue.add(frame);
	}
	
	/**
	 * Handle the responses in a separate thread from the 
	 * send process.
	 */
	protected void startResponseThread() {
		
		final Runnable responseRunnable = new Runnable() {

			@Override
			public void run() {
				
				while (state != STOP) {
					
					try {
						Payload payload = responseQueue.take();
						processResponse(payload.data, payload.length);
						
					} catch (Exception e) {
						sendToClient(RUNTIME_ERROR, "Response pdu issue: " + e.getMessage());
					}
				}
			}
		};
		responseThread = new Thread(responseRunnable);
		responseThread.start();
	}

	/**
	 * Process incoming response frames.  Take control frames and try 
	 * to match them up with requests.  Unmatched requests with command 5
	 * are queued to be sent again.
	 */
	protected synchronized void processResponse(byte[] response, int len) throws Exception {
		// Anything shorter than 8 is rejected; the response thread reports it as RUNTIME_ERROR.
		if (response == null || len < 8) {
			throw new Exception("Null data or less than minimum length " + len);
		}
		try {
			ControlFrame resp = ControlFrame.parseControl(response);
			boolean sameType = false;
			Frame control = null;
			// Takes sent frames oldest first until one has the same type as the response.
			// Non-matching frames are discarded, except command 5 frames, which go back on the
			// outgoing queue to be resent. If nothing matches, no RESPONSE_PDU is sent.
			do {
				if (incomingQueue.size() > 0) {
					control = incomingQueue.take();
					if (control != null) {
						sameType = control.sameType(resp);
						if (!sameType) {
							if (control.getCommand() == BaseMessage.COMMAND_WRITE_SINGLE_COIL) {
								outgoingQueue.add(control);
							}
							control = null;
						}
					}
				}
			} while (!sameType && incomingQueue.size() > 0);
			
			if (control != null) {
				PacketPair pair = new PacketPair(control, resp);
				sendToClient(RESPONSE_PDU, pair);
			}
		} catch (Exception e) {
			sendToClient(RUNTIME_ERROR, e.getMessage());
		}
	}
	
	/**
	 * Get the byte array from the control frame and ship it over the 
	 * output stream.
	 */
	protected synchronized boolean writePdu(Frame controlFrame) {
		boolean success = false;
		if (controlFrame != null && outputStream != null) {
			try {
				outputStream.write(controlFrame.toBytes());
				// Without the flush, the frame would stay in the BufferedOutputStream buffer.
				outputStream.flush();
				
				success = true;
			} catch (Exception e) {
				sendToClient(CONNECTION_ERROR, e.getMessage());
				// A write failure closes the socket, which also ends the reader loop.
				closeSocket();						
			}
		}
		return success;
	}
}
