/*
 * Lists the Bluetooth devices already paired with the default adapter and returns the tapped one.
 * Each row is a running number, the device name and its address. On tap, the last 17 characters of
 * the row are returned under EXTRA_SELECT_DEVICE with RESULT_OK. A Bluetooth address written as
 * six hex pairs joined by colons is 17 characters long.
 */
package com.ixronix.rsbtcon;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Set;

public class DeviceListActivity extends Activity
{
	/**
	 * The key under which the caller reads the chosen address.
	 */
	public static String EXTRA_SELECT_DEVICE = "select_device";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        
        // Leaving without a tap reports RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);

        setContentView(R.layout.activity_device_list);
        
        //ペアリング済みデバイスをリスト表示
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
        		this, android.R.layout.simple_list_item_1);
        BluetoothAdapter BTAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> devices = BTAdapter.getBondedDevices();
        // The numbering starts at 1 and is for display only; it is not returned.
        int i = 1;
        for ( BluetoothDevice device : devices) {
        	adapter.add(String.valueOf(i++) + " " +
													device.getName() + " " +
													device.getAddress()
			);
        }
        ListView listView = (ListView) findViewById(R.id.listview);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
	            ListView listView = (ListView)parent;
	            String item = (String)listView.getItemAtPosition(position);
	            Intent intent = new Intent();
	            // The address ends each row, so cutting the tail avoids parsing device names that
	            // may contain spaces.
	            intent.putExtra(EXTRA_SELECT_DEVICE, item.substring(item.length()-17));
	            setResult(Activity.RESULT_OK, intent);
	            finish();
			}
		});
    }
}
