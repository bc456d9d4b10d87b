/*
 * Shows devices as "name\naddress" rows and returns a tapped row's address as the Activity result.
 * onCreate lists the bonded devices first and registers a receiver that adds each device a scan
 * finds; the Scan button starts that scan. A tap cancels discovery, returns RESULT_OK with the
 * address under EXTRA_DEVICE_ADDRESS and finishes, while onDestroy cancels discovery and
 * unregisters the receiver.
 */
package app.dalvinor.bluetotohspp.library;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

// Lists the paired devices and those that a scan finds; the tapped one's address is the result.
public class DeviceList extends Activity {
	private BluetoothAdapter adapter;
	private ArrayAdapter<String> devices;

	/**
	 * Runs on the main thread and is registered only between onCreate and onDestroy.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			add((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);
		adapter = BluetoothAdapter.getDefaultAdapter();
		devices = new ArrayAdapter<String>(this, R.layout.device_name);
		ListView list = (ListView) findViewById(R.id.list_devices);
		list.setAdapter(devices);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				adapter.cancelDiscovery();
				// Each row ends with the device's 17-character address.
				String row = devices.getItem(position);
				Intent intent = new Intent();
				// Example: "Tank\n00:11:22:33:44:55" has 22 characters, so substring(5) yields
				// "00:11:22:33:44:55".
				intent.putExtra(BluetoothSPP.EXTRA_DEVICE_ADDRESS, row.substring(row.length() - 17));
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
		// Bonded devices are added before any scan results, so they fill the first rows.
		for(BluetoothDevice device : adapter.getBondedDevices())
			add(device);
		registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		findViewById(R.id.button_scan).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				adapter.startDiscovery();
			}
		});
	}

	private void add(BluetoothDevice device) {
		String row = device.getName() + "\n" + device.getAddress();
		// getPosition compares with equals, so a device found twice adds no second row.
		if(devices.getPosition(row) < 0) devices.add(row);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Also stops a scan that is still running when the list closes without a tap.
		adapter.cancelDiscovery();
		unregisterReceiver(receiver);
	}
}
