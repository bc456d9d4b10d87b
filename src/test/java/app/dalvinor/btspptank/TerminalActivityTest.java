/*
 * Drives TerminalActivity and DeviceList under Robolectric, with the shadow adapter enabled and
 * one bonded device named "Tank". Library work happens on background threads, so each check first
 * runs the main looper through idleUntil until the posted callback has updated the screen. The
 * helpers connect, feed and sent play the tank's side: connect picks the tank in DeviceList, feed
 * writes bytes the app will read, and sent returns what the app has written since the last call.
 */
package app.dalvinor.btspptank;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import android.app.Activity;
import android.bluetooth.*;
import android.content.Intent;
import android.os.Looper;
import android.widget.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import app.dalvinor.bluetotohspp.library.BluetoothSPP;
import app.dalvinor.bluetotohspp.library.DeviceList;

// The tank is Robolectric's shadow socket: its feeder is what the tank sends, its sink what the app wrote.
@RunWith(RobolectricTestRunner.class)
public class TerminalActivityTest {
	final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	final BluetoothDevice tank = adapter.getRemoteDevice("00:11:22:33:44:55");
	final int listId = app.dalvinor.bluetotohspp.library.R.id.list_devices;
	ActivityController<TerminalActivity> controller;
	TerminalActivity activity;
	BluetoothSocket link;

	@Before
	public void bluetoothOn() {
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setBondedDevices(Collections.singleton(tank));
		shadowOf(tank).setName("Tank");
		controller = Robolectric.buildActivity(TerminalActivity.class);
		activity = controller.get();
	}

	// Runs the main looper until what a background thread reported shows.
	static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// Gives up after 500 rounds of 10 ms, about five seconds, and returns silently; the
		// assertions that follow then report the failure.
		for(int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	// Menu Connect, then the tank is tapped in DeviceList.
	void connect() throws Exception {
		shadowOf(activity).clickMenuItem(R.id.menu_device_connect);
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		// Built with the activity's own request intent, as the real launch would be; row 0 is the
		// tank, the only bonded device.
		Activity list = Robolectric.buildActivity(DeviceList.class, request.intent).setup().get();
		((ListView) list.findViewById(listId)).performItemClick(null, 0, 0);
		shadowOf(activity).receiveResult(request.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		idleUntil(() -> !status().endsWith("Not connect"));
		// Takes the tank's shadow socket, which feed and sent then use as the tank's end.
		link = tank.createRfcommSocketToServiceRecord(null);
	}

	void feed(String lines) throws Exception {
		String before = text(R.id.textRead);
		shadowOf(link).getInputStreamFeeder().write(lines.getBytes());
		// Waits until the received text shows in the log.
		idleUntil(() -> !text(R.id.textRead).equals(before));
	}

	String sent() throws Exception {
		InputStream sink = shadowOf(link).getOutputStreamSink();
		// Reads everything available, so each call consumes the output; calling it with no use of
		// the result discards earlier commands.
		byte[] b = new byte[sink.available()];
		sink.read(b);
		return new String(b);
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	String status() {
		return text(R.id.textStatus);
	}

	void click(int id) {
		activity.findViewById(id).performClick();
	}

	SeekBar bar(int id) {
		return (SeekBar) activity.findViewById(id);
	}

	void assertDisconnected() throws Exception {
		idleUntil(() -> status().endsWith("Not connect"));
		// disconnect() listens again, so the service is expected in STATE_LISTEN rather than
		// STATE_NONE.
		assertEquals(BluetoothSPP.STATE_LISTEN, activity.bt.getServiceState());
		assertNotNull(activity.menu.findItem(R.id.menu_device_connect));
		assertEquals("", text(R.id.textRead));
	}

	@Test
	public void startListensAndOffersConnect() {
		controller.setup();
		assertEquals(BluetoothSPP.STATE_LISTEN, activity.bt.getServiceState());
		assertNotNull(activity.menu.findItem(R.id.menu_device_connect));
		assertEquals("Status : Not connect", status());
		assertTrue(activity.findViewById(R.id.btnSend).hasOnClickListeners());
	}

	@Test
	public void noBluetoothFinishes() {
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		controller.create();
		assertEquals("Bluetooth is not available", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void bluetoothOffAsksToEnable() {
		shadowOf(adapter).setEnabled(false);
		controller.setup();
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
		assertEquals(385, request.requestCode);
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertEquals(BluetoothSPP.STATE_LISTEN, activity.bt.getServiceState());
		assertTrue(activity.findViewById(R.id.btnHalt).hasOnClickListeners());

		// Still has Bluetooth off, so this second activity also asks to enable it, and answering
		// with RESULT_CANCELED is expected to finish it.
		TerminalActivity refused = Robolectric.buildActivity(TerminalActivity.class).setup().get();
		shadowOf(refused).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		assertEquals("Bluetooth was not enabled.", ShadowToast.getTextOfLatestToast());
		assertTrue(refused.isFinishing());
	}

	@Test
	public void connectThroughDeviceListDisconnectByMenuThenFailToConnect() throws Exception {
		controller.setup();
		((TextView) activity.findViewById(R.id.textRead)).setText("old");
		connect();
		assertEquals("Status : Connected to Tank", status());
		assertNotNull(activity.menu.findItem(R.id.menu_disconnect));
		// The "old" text written before connecting is expected to be cleared once the link opens.
		assertEquals("", text(R.id.textRead));

		shadowOf(activity).clickMenuItem(R.id.menu_disconnect);
		assertDisconnected();
		connect(); // the shadow socket is closed now, so its connect fails
		assertEquals("Status : Connection failed", status());
		assertEquals(BluetoothSPP.STATE_LISTEN, activity.bt.getServiceState());
	}

	@Test
	public void deviceListShowsPairedAndFoundDevices() {
		BluetoothDevice found = adapter.getRemoteDevice("66:77:88:99:AA:BB");
		ActivityController<DeviceList> picker = Robolectric.buildActivity(DeviceList.class).setup();
		DeviceList list = picker.get();
		ListView rows = (ListView) list.findViewById(listId);
		assertEquals("Tank\n00:11:22:33:44:55", rows.getAdapter().getItem(0));
		list.findViewById(app.dalvinor.bluetotohspp.library.R.id.button_scan).performClick();
		assertTrue(adapter.isDiscovering());
		for(int i = 0; i < 2; i++)
			list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, rows.getAdapter().getCount());
		rows.performItemClick(null, 1, 1);
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		assertEquals("66:77:88:99:AA:BB", shadowOf(list).getResultIntent().getStringExtra(BluetoothSPP.EXTRA_DEVICE_ADDRESS));
		picker.destroy();
		assertFalse(adapter.isDiscovering());

		DeviceList back = Robolectric.buildActivity(DeviceList.class).setup().get();
		back.onBackPressed();
		// Going back without a tap leaves the default RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
	}

	@Test
	public void sendWritesTextWithCrLf() throws Exception {
		controller.setup();
		connect();
		((TextView) activity.findViewById(R.id.etMessage)).setText("hello");
		click(R.id.btnSend);
		assertEquals("hello\r\n", sent());
		assertEquals("", text(R.id.etMessage));
		click(R.id.btnSend);
		// The field was cleared after the first send, so the second press writes nothing.
		assertEquals("", sent());
	}

	@Test
	public void commandButtonsSendAndHaltRecentres() throws Exception {
		controller.setup();
		connect();
		bar(R.id.throttleLeft).setProgress(70);
		click(R.id.btnHello);
		click(R.id.btnRun);
		click(R.id.btnAIMode);
		click(R.id.btnHalt);
		// The "Hello" button sends STATUS, and Halt sends HALT and then moves the left bar back to
		// 50, which sends L50.
		assertEquals("L70\r\nSTATUS\r\nRUN\r\nAIMODE\r\nHALT\r\nL50\r\n", sent());
		assertTrue(text(R.id.textRead).endsWith("Request STATUS\nRequest RUN\nRequest AIMODE\nRequest HALT\nRequest L50\n"));
	}

	@Test
	public void barsDriveUnlessInAiMode() throws Exception {
		controller.setup();
		connect();
		bar(R.id.throttleLeft).setProgress(80);
		bar(R.id.throttleRight).setProgress(20);
		bar(R.id.servoControl).setProgress(10);
		assertEquals("L80\r\nR20\r\nS10\r\n", sent());
		assertEquals("Request L80\nRequest R20\nRequest S10\n", text(R.id.textRead));
		click(R.id.btnAIMode);
		sent();
		bar(R.id.throttleLeft).setProgress(60);
		// In AI mode, moving a bar sends nothing.
		assertEquals("", sent());
		// Ending a touch on a bar is expected to leave AI mode, so the next move is sent again.
		shadowOf(bar(R.id.throttleLeft)).getOnSeekBarChangeListener().onStopTrackingTouch(null);
		bar(R.id.throttleLeft).setProgress(65);
		assertEquals("L65\r\n", sent());
	}

	@Test
	public void receivedLinesAreLoggedAndMirrorThrottlesInAiMode() throws Exception {
		controller.setup();
		connect();
		String old = "0123456789".repeat(150);
		((TextView) activity.findViewById(R.id.textRead)).setText(old);
		feed("ready\r\n");
		// The old text is 1500 characters, and the expectation is that only its last 1024 are
		// kept: the first 1500 - 1024 = 476 are dropped before "ready\n" is appended.
		assertEquals(old.substring(1500 - 1024) + "ready\n", text(R.id.textRead));

		click(R.id.btnAIMode);
		sent();
		feed("L: 30 R: 70\n");
		// In AI mode, "L: 30 R: 70" is expected to set the bars to 30 and 70 without sending them
		// back.
		assertEquals(30, bar(R.id.throttleLeft).getProgress());
		assertEquals(70, bar(R.id.throttleRight).getProgress());
		assertEquals("", sent());
	}

	@Test
	public void incomingLinkIsReportedUntilTheTankDropsIt() throws Exception {
		controller.setup();
		Field server = BluetoothSPP.class.getDeclaredField("server");
		server.setAccessible(true);
		// Reads the private server field by reflection so the shadow server can hand an incoming
		// link to the accept thread.
		link = shadowOf((BluetoothServerSocket) server.get(activity.bt)).deviceConnected(tank);
		idleUntil(() -> !status().endsWith("Not connect"));
		assertEquals("Status : Connected to Tank", status());
		feed("hello\n");
		// Closing the feeder ends the app's input stream, so its read loop stops and the link
		// disconnects.
		shadowOf(link).getInputStreamFeeder().close();
		assertDisconnected();
	}

	@Test
	public void quitStopsTheService() throws Exception {
		controller.setup();
		connect();
		controller.pause().stop().destroy();
		// Destroying the activity is expected to stop the service, leaving STATE_NONE rather than
		// STATE_LISTEN.
		assertEquals(BluetoothSPP.STATE_NONE, activity.bt.getServiceState());
	}
}
