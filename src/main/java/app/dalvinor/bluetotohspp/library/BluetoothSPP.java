/*
 * Keeps one RFCOMM link at a time. listen() opens a server socket with a thread blocked in
 * accept(), and connect() dials a picked device on its own thread; either path hands the socket to
 * connected(), which closes the server, marks the service connected and then reads that link on
 * the same worker thread until it ends, after which disconnect() closes the link and listens
 * again. The fields state, server, socket and out are shared between caller and worker threads and
 * are guarded by this object's monitor. Both listeners must be set before a link can open, because
 * the posted callbacks call them directly.
 */
package app.dalvinor.bluetotohspp.library;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

// A serial (SPP) link over RFCOMM: listens for an incoming link, opens an outgoing one, sends text
// and hands each received line to the listener. Every callback runs on the main thread.
public class BluetoothSPP {
	/**
	 * Receives one line without its "\r" and "\n" bytes, both as raw bytes and decoded with the
	 * platform default charset.
	 */
	public interface OnDataReceivedListener {
		void onDataReceived(byte[] data, String message);
	}

	/**
	 * onDeviceConnected fires for incoming and outgoing links alike. onDeviceDisconnected fires
	 * only when disconnect() ends an open link, and onDeviceConnectionFailed only when an outgoing
	 * connect throws.
	 */
	public interface BluetoothConnectionListener {
		void onDeviceConnected(String name, String address);
		void onDeviceDisconnected();
		void onDeviceConnectionFailed();
	}

	// Service states: none, listening, connecting, connected
	public static final int STATE_NONE = 0, STATE_LISTEN = 1, STATE_CONNECTING = 2, STATE_CONNECTED = 3;
	// The key under which DeviceList returns the picked device's address
	public static final String EXTRA_DEVICE_ADDRESS = "device_address";
	/**
	 * startService and setDeviceTarget choose between these two UUIDs: true selects UUID_ANDROID,
	 * false selects UUID_OTHER.
	 */
	private static final UUID UUID_ANDROID = UUID.fromString("24cbe4f0-8bfd-48f0-8666-d27b1b093330");
	private static final UUID UUID_OTHER = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * getDefaultAdapter returns null on hardware without Bluetooth, and every method except
	 * isBluetoothAvailable assumes that it did not.
	 */
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	/**
	 * Posts every callback to the main looper, which runs them in the order they were posted.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnDataReceivedListener dataListener;
	private BluetoothConnectionListener connectionListener;
	private boolean serviceAvailable;
	private int state = STATE_NONE;
	/**
	 * Used both to register the server and to dial out, so listen and connect always use the same
	 * target.
	 */
	private UUID uuid = UUID_ANDROID;
	private BluetoothServerSocket server;
	private BluetoothSocket socket;
	/**
	 * Set by connected() and written by send(), which writes only while the state is
	 * STATE_CONNECTED.
	 */
	private OutputStream out;

	public BluetoothSPP(Context context) {
	}

	public boolean isBluetoothAvailable() {
		return adapter != null;
	}

	public boolean isBluetoothEnabled() {
		return adapter.isEnabled();
	}

	public void setupService() {
		serviceAvailable = true;
	}

	public boolean isServiceAvailable() {
		return serviceAvailable;
	}

	/**
	 * Synchronized so that callers see the state that worker threads wrote.
	 */
	public synchronized int getServiceState() {
		return state;
	}

	public void setOnDataReceivedListener(OnDataReceivedListener listener) {
		dataListener = listener;
	}

	public void setBluetoothConnectionListener(BluetoothConnectionListener listener) {
		connectionListener = listener;
	}

	public synchronized void startService(boolean android) {
		uuid = android ? UUID_ANDROID : UUID_OTHER;
		listen();
	}

	/**
	 * When idle, only records the target for a later start. Otherwise the server has to be
	 * registered again under the new UUID, so the service is stopped and restarted.
	 */
	public synchronized void setDeviceTarget(boolean android) {
		if(state == STATE_NONE) {
			uuid = android ? UUID_ANDROID : UUID_OTHER;
		} else {
			stopService();
			startService(android);
		}
	}

	// Waits for an incoming link unless one is already awaited.
	private synchronized void listen() {
		// The state is set even when a server already exists, so that disconnect() moves from
		// STATE_CONNECTED back to STATE_LISTEN.
		state = STATE_LISTEN;
		// A server can still be open, for example after an outgoing attempt fails, and a second
		// server socket and accept thread would be redundant.
		if(server != null) return;
		try {
			server = adapter.listenUsingRfcommWithServiceRecord("BluetoothSPP", uuid);
		} catch (IOException e) {
			return;
		}
		// Copied to a local so the thread accepts on this socket even after the field is cleared.
		final BluetoothServerSocket s = server;
		new Thread() {
			public void run() {
				try {
					// Blocks until a peer connects or until stopService or connected() closes the
					// server, which throws and ends the thread.
					BluetoothSocket link = s.accept();
					// The accept thread becomes this link's reader and stays inside connected()
					// until the link ends.
					connected(link, link.getRemoteDevice());
				} catch (IOException e) {
					// the service stopped listening
				}
			}
		}.start();
	}

	public synchronized void connect(Intent data) {
		final BluetoothDevice device = adapter.getRemoteDevice(data.getStringExtra(EXTRA_DEVICE_ADDRESS));
		// Read under the lock, so the dial uses the target that was current when connect was
		// called.
		final UUID target = uuid;
		// The server stays open during the dial, so an incoming link can still arrive first.
		state = STATE_CONNECTING;
		new Thread() {
			public void run() {
				try {
					BluetoothSocket link = device.createRfcommSocketToServiceRecord(target);
					link.connect();
					connected(link, device);
				} catch (IOException e) {
					synchronized (BluetoothSPP.this) {
						// Reverts only if nothing changed meanwhile: after stopService the state
						// stays STATE_NONE, and after an incoming link it stays STATE_CONNECTED.
						if(state == STATE_CONNECTING) state = STATE_LISTEN;
					}
					handler.post(new Runnable() {
						public void run() {
							connectionListener.onDeviceConnectionFailed();
						}
					});
				}
			}
		}.start();
	}

	// Holds the open link and reads it line by line until it ends.
	private void connected(BluetoothSocket link, final BluetoothDevice device) throws IOException {
		InputStream in = link.getInputStream();
		synchronized (this) {
			out = link.getOutputStream();
			// Closing the server ends any accept thread and refuses further peers. Clearing it
			// lets a later listen() open a new one.
			close(server);
			server = null;
			// Marks this link as the current one, which the check after the read loop relies on.
			socket = link;
			state = STATE_CONNECTED;
		}
		handler.post(new Runnable() {
			public void run() {
				connectionListener.onDeviceConnected(device.getName(), device.getAddress());
			}
		});
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		try {
			// Reads a byte at a time until end of stream (-1) or an exception. For example, "L:
			// 30\r\n" buffers the five bytes of "L: 30", drops '\r' and delivers them at '\n'. A
			// lone "\n" delivers an empty line, and bytes left after the last newline are dropped.
			for(int b; (b = in.read()) != -1; ) {
				if(b == '\n') {
					// toByteArray returns a new array, so resetting the buffer cannot change what
					// the posted runnable delivers.
					final byte[] bytes = line.toByteArray();
					line.reset();
					handler.post(new Runnable() {
						public void run() {
							dataListener.onDataReceived(bytes, new String(bytes));
						}
					});
				} else if(b != '\r') {
					line.write(b);
				}
			}
		} catch (IOException e) {
			// the link is lost
		}
		synchronized (this) {
			// Only the reader of the current link disconnects. If stopService or disconnect
			// already cleared the socket, or a newer link replaced it, no second callback fires.
			if(socket == link) disconnect();
		}
	}

	public synchronized void send(String data, boolean crlf) {
		// Text sent while not connected is dropped silently.
		if(state != STATE_CONNECTED) return;
		try {
			// Encodes with the platform default charset; with crlf, "hello" is written as
			// "hello\r\n".
			out.write((crlf ? data + "\r\n" : data).getBytes());
		} catch (IOException e) {
			// a lost link is reported by its reader
		}
	}

	// Ends the open link and listens again.
	public synchronized void disconnect() {
		// Returns when there is no link, so a repeated call reports the disconnect only once.
		if(socket == null) return;
		// Closing the socket makes the reader's read throw; its check then finds socket null and
		// does not disconnect again.
		close(socket);
		socket = null;
		// connected() cleared the server, so listen() opens a new one and sets STATE_LISTEN.
		listen();
		handler.post(new Runnable() {
			public void run() {
				connectionListener.onDeviceDisconnected();
			}
		});
	}

	/**
	 * Unlike disconnect, reports nothing to the listener and does not listen again. The closes
	 * make the accept and reader threads exit.
	 */
	public synchronized void stopService() {
		state = STATE_NONE;
		close(server);
		close(socket);
		server = null;
		socket = null;
	}

	/**
	 * Ignores null and swallows close errors, so it can be called on fields that may be unset.
	 */
	private static void close(Closeable c) {
		try {
			if(c != null) c.close();
		} catch (IOException e) {
		}
	}
}
