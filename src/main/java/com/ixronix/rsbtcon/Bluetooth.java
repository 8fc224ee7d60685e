/*
 * Drives servos over a Bluetooth serial link and keeps the button table that says which packet
 * each on-screen button sends. Setup reads the button table, then picks a bonded device and starts
 * a ClientThread to connect; on success it hands the socket to a ConnectedThread, which posts code
 * 1 to mHandler, and the handler then switches the servo on. Connection failure and link loss post
 * codes 2 and 3, which mHandler turns into dialogs on the parent activity. Every packet shares one
 * layout: two fixed header bytes, the servo id, a flag byte, a command code, a data length, a
 * count, the data, and an XOR checksum last. send, init_servo, ServoTest and ServoChange all write
 * through mConnection, so they need a live link.
 */
package com.ixronix.rsbtcon;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class Bluetooth {
	private static final String TAG = "RXBTCon";
	/**
	 * Set by CheckServiceProcess when a matching service is found, and read by StopServiceProcess,
	 * so the check must run first.
	 */
	String mServicePackege;
	private RSBTCon mParent;
	/**
	 * Two ints per button: a packed word (command in bits 0-3, servo id in bits 4-7, relative flag
	 * at bit 8) and the value it carries.
	 */
	protected int[] mButtonData = null;
	protected int mDefaultButton;

	/**
	 * Service record UUID passed to createRfcommSocketToServiceRecord for every connection.
	 */
	UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * Holds the address of the bonded device to use when more than one is paired.
	 */
	String file_name = "device.txt";

	ClientThread clientThread = null;
	ConnectedThread mConnection = null;
	BluetoothAdapter mAdapter = null;
	
	public String button_name = "button.txt";
	// Default button table: pairs of (flags | servo id << 4 | command, value)
	int init_button[] = { 0, 0, 0x00000012, 1, 0x00000111, 100, 0x00000113, 10, 0x00000011, -1500,
			0x00000011, 0, 0x00000011, 1500, 0x00000011, -1500, 0x00000111, -100, 0x00000113, -10,
			0x00000011, -1200, 0x00000011, -900, 0x00000011, -600, 0x00000011, -300,
			0x00000011, 0, 0x00000011, 300, 0x00000011, 600, 0x00000011, 900, 0x00000011, 1200,
			0x00000013, 100, 0x00000013, 75, 0x00000013, 50};
	
	
	
	/**
	 * The context must be the RSBTCon activity because of the cast. The button table is loaded
	 * before any connection so that send has data once the link is up.
	 */
	public Bluetooth(Context context) {
		mParent = (RSBTCon)context;
	    mButtonData = new int[RSBTCon.botton_count*2];
		mDefaultButton = GetButtonData(mButtonData);
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		if(mAdapter.isEnabled()) InitBluetooth(false);
		else mParent.mDialog.show("Bluetoothの使用を許可されていません。許可しますか?", 2, true);
	}

	/**
	 * Each int is stored as four big-endian bytes, and the one byte after them is the default
	 * button index. If the file does not exist, the defaults are copied and 5 is returned. If
	 * another read error occurs, -1 is returned.
	 */
	public int GetButtonData(int button[]) {
		int ret = -1;
		try {
			FileInputStream in = mParent.openFileInput(button_name);
			byte[] readBytes = new byte[in.available()];
			in.read(readBytes);
			for (int i = 0; i < button.length; i++)
				button[i] = ((readBytes[i * 4] << 24) & 0xff000000)
						| ((readBytes[i * 4 + 1] << 16) & 0x00ff0000)
						| ((readBytes[i * 4 + 2] << 8) & 0x0000ff00)
						| (readBytes[i * 4 + 3] & 0x000000ff);
			ret = readBytes[button.length * 4];
			in.close();
		} catch (FileNotFoundException e) {
			for (int i = 0; i < button.length; i++) {
				button[i] = init_button[i];
				ret = 5;
			}
		} catch (IOException e) {
			;
		}
		return ret;
	}

	/**
	 * With action true, the adapter is switched off and on first. This blocks the calling thread
	 * for at least 8 s plus 1 s polls until each state change is seen. Threads are cancelled
	 * before the adapter is disabled so their sockets close first.
	 */
	protected void InitBluetooth(boolean action) {
		String target_device = "";
		if (action) {
			// Marks the link as down before the sockets close, so ConnectedThread does not report
			// the resulting read error as a lost connection.
			mParent.mEnable = false;
			mParent.mScreen.invalidate();
			boolean bt_enable = mAdapter.isEnabled();
			if (bt_enable) {
				if (clientThread != null)
					clientThread.cancel();
				if (mConnection != null)
					mConnection.cancel();
				mAdapter.disable();
				try {
					Thread.sleep(8000);
				} catch (InterruptedException e) {
					;
				}
				while (mAdapter.isEnabled()) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						;
					}
				}
			}
			mAdapter.enable();
			while (!mAdapter.isEnabled()) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					;
				}
			}
		}
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> bd = mAdapter.getBondedDevices();
		int length = bd.size();
		// One bonded device is used directly. With several, only the one whose address matches the
		// saved text, ignoring case, is connected. If the saved address matches none, no thread
		// starts and no message is posted.
		if (length != 0) {
			if (length > 1) {
				target_device = GetSelectDevice();
				if (target_device.equals("")) {
					mParent.mDialog.show("本アプリケーションの接続設定でデバイスを選択してください", 0, false);
					return;
				}
			}
			for (BluetoothDevice device : bd) {
				if ((length == 1)
						|| target_device.equalsIgnoreCase(device.getAddress())) {
					Toast.makeText(mParent,
							device.getName() + "を認識しました", Toast.LENGTH_SHORT).show();
					clientThread = new ClientThread(device);
					clientThread.start();
				}
			}
			// Runs after the connect attempt has started, so the warning dialog appears while
			// ClientThread is still connecting.
			if (CheckServiceProcess()) {
				mParent.mDialog
						.show("Bluetooth共有プロセスが立ち上がっています\n"
								+ "このプロセスが立ち上がっているとBluetoothデバイスと接続できない事があります\n"
								+ "Bluetooth共有プロセスを終了しますか\n"
								+ "はいを答えると携帯の設定メニュに遷移しますので強制停止をクリックしてください"
								+ "携帯の戻るボタンで本アプリケーションに戻ります", 3, false);
			}
		} else {
			mParent.mDialog.show("Bluetoothデバイスが見つかりません。"
					+ "携帯の設定メニュー等でペアリングを行ってください", 0, true);
		}
	}

	/**
	 * The torque-off packet is written while the socket is still open, then both threads are
	 * closed and cleared.
	 */
	protected void ReleaseBluetooth() {
		if (mConnection != null) {
			init_servo(false);
			mConnection.cancel();
			mConnection = null;
		}
		if (clientThread != null) {
			clientThread.cancel();
			clientThread = null;
		}
	}

	private boolean CheckServiceProcess() {
		ActivityManager am = (ActivityManager) mParent
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Looks at no more than 100 running services. A service matches when its short class name
		// ends with the target name, ignoring case.
		List<ActivityManager.RunningServiceInfo> list = am.getRunningServices(100);
		if (list != null) {
			for (ActivityManager.RunningServiceInfo srvInfo : list) {
				String name = srvInfo.service.getShortClassName();
				if (name.length() >= "BluetoothPbapService".length()) {
					if (name.substring(
							name.length() - "BluetoothPbapService".length())
							.equalsIgnoreCase("BluetoothPbapService")) {
						mServicePackege = srvInfo.service.getPackageName();
						return true;
					}
				}
			}
		}
		return false;
	}

	protected void StopServiceProcess() {
		Intent i = new Intent(
				"android.settings.APPLICATION_DETAILS_SETTINGS", Uri
						.parse("package:" + mServicePackege));
		mParent.startActivity(i);
	}

	/**
	 * Returns an empty string when no address has been saved, which InitBluetooth treats as no
	 * selection.
	 */
	private String GetSelectDevice() {
		String device = "";
		try {
			FileInputStream in = mParent.openFileInput(file_name);
			byte[] readBytes = new byte[in.available()];
			in.read(readBytes);
			device = new String(readBytes);
			in.close();
		} catch (FileNotFoundException e) {
			;
		} catch (IOException e) {
			;
		}
		return device;
	}

	/**
	 * Returns false if the address could not be written.
	 */
	protected boolean SetSelectDevice(String device) {
		try {
			FileOutputStream out = mParent.openFileOutput(file_name,
					RSBTCon.file_mode);
			out.write(device.getBytes());
			out.close();
			return true;
		} catch (FileNotFoundException e) {
			;
		} catch (IOException e) {
			;
		}
		return false;
	}

	private class ClientThread extends Thread {
		private final BluetoothSocket mmSocket;

		public ClientThread(BluetoothDevice device) {
			BluetoothSocket tmp = null;
			try {
				tmp = device.createRfcommSocketToServiceRecord(MY_UUID);
			} catch (IOException e) {
				;
			}
			mmSocket = tmp;
		}

		/**
		 * Discovery is cancelled because connect blocks until it succeeds or fails. A failure
		 * closes the socket and posts code 2 instead of going on to the connected state.
		 */
		public void run() {
			mAdapter.cancelDiscovery();
			try {
				mmSocket.connect();
			} catch (IOException connectException) {
				try {
					mmSocket.close();
					Message msg = new Message();
					msg.obj = 2;
					mHandler.sendMessage(msg);
				} catch (IOException closeException) {
					;
				}
				return;
			}
			manageConnectedSocket(mmSocket);
		}

		public void cancel() {
			try {
				mmSocket.close();
			} catch (IOException e) {
				;
			}
		}
	}

	/**
	 * mConnection is assigned before start, so by the time code 1 reaches mHandler, init_servo can
	 * write through it.
	 */
	public void manageConnectedSocket(BluetoothSocket socket) {
		mConnection = new ConnectedThread(socket);
		mConnection.start();
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final InputStream mmInStream;
		private final OutputStream mmOutStream;

		public ConnectedThread(BluetoothSocket socket) {
			mmSocket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;

			try {
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			} catch (IOException e) {
				;
			}
			mmInStream = tmpIn;
			mmOutStream = tmpOut;
		}

		/**
		 * Message 1 marks the link as up. Incoming data is read and dropped, and the loop only
		 * ends on a read error or the end of the stream.
		 */
		public void run() {
			Message msg = new Message();
			msg.obj = 1;
			mHandler.sendMessage(msg);
			byte[] buffer = new byte[1024];
			while (true) {
				try {
					if (mmInStream.read(buffer) < 0)
						throw new IOException("end of stream");
				} catch (IOException e) {
					// Code 3 is posted only while the parent still shows the link as up, so a
					// reset started by InitBluetooth does not raise the disconnect dialog.
					if (mParent.mEnable) {
						msg = new Message();
						msg.obj = 3;
						mHandler.sendMessage(msg);
					}
					break;
				}
			}
		}

		/**
		 * Write errors are swallowed, so a lost link shows up only through the read loop in run.
		 */
		public void write(byte[] bytes) {
			try {
				mmOutStream.write(bytes);
			} catch (IOException e) {
				;
			}
		}

		public void cancel() {
			try {
				mmSocket.close();
			} catch (IOException e) {
				;
			}
		}
	}

	/**
	 * Per-servo state kept on the phone, indexed by id - 1, used when buttons send relative
	 * changes.
	 */
	private int mTorqueMode[] = new int[16];
	private int mMaxTorque[] = { 100, 100, 100, 100, 100, 100, 100, 100, 100,
			100, 100, 100, 100, 100, 100, 100 };
	private int mPosition[] = new int[16];

	/**
	 * Command 1 builds a 10-byte packet with a two-byte position, clamped to ±1500. Command 3
	 * sends a one-byte maximum torque, clamped to 0..100. Any other command sends a torque mode,
	 * where a relative value wraps past 1 to 0 and below 0 to 1, so +1 toggles it. Example: a
	 * relative -300 from 0 gives position -300, sent low byte first as 0xD4, 0xFE.
	 */
	protected void send(int index) {
		int command = mButtonData[index * 2] & 0x0f;
		int id = (mButtonData[index * 2] & 0xf0) >> 4;
		boolean relative = (mButtonData[index * 2] & 0x0100) != 0;
		byte[] command_data;
		int p = 0;
		if (command == 1) {
			command_data = new byte[10];
		} else {
			command_data = new byte[9];
		}
		command_data[p++] = (byte)0xfa;
		command_data[p++] = (byte)0xaf;
		command_data[p++] = (byte)id;
		command_data[p++] = 0;
		// Bytes 4 and 5, the command code and data length, are filled in per command below.
		p++;
		p++;
		command_data[p++] = 1;
		if (command == 1) {
			command_data[4] = 30;
			command_data[5] = 2;
			if (relative) {
				mPosition[id - 1] += mButtonData[index * 2 + 1];
				if (mPosition[id - 1] > 1500)
					mPosition[id - 1] = 1500;
				else if (mPosition[id - 1] < -1500)
					mPosition[id - 1] = -1500;
			} else {
				mPosition[id - 1] = mButtonData[index * 2 + 1];
			}
			command_data[p++] = (byte) (mPosition[id - 1] & 0xff);
			command_data[p++] = (byte) ((mPosition[id - 1] & 0xff00) >> 8);
			Log.d("position=", String.valueOf(mPosition[id - 1]));
		} else if (command == 3) {
			command_data[4] = 35;
			if (relative) {
				mMaxTorque[id - 1] += mButtonData[index * 2 + 1];
				if (mMaxTorque[id - 1] > 100)
					mMaxTorque[id - 1] = 100;
				else if (mMaxTorque[id - 1] < 0)
					mMaxTorque[id - 1] = 0;
			} else {
				mMaxTorque[id - 1] = mButtonData[index * 2 + 1];
			}
			command_data[5] = 1;
			command_data[p++] = (byte) mMaxTorque[id - 1];
		} else {
			command_data[4] = 36;
			if (relative) {
				mTorqueMode[id - 1] += mButtonData[index * 2 + 1];
				if (mTorqueMode[id - 1] > 1)
					mTorqueMode[id - 1] = 0;
				else if (mTorqueMode[id - 1] < 0)
					mTorqueMode[id - 1] = 1;
			} else {
				mTorqueMode[id - 1] = mButtonData[index * 2 + 1];
			}
			command_data[5] = 1;
			command_data[p++] = (byte) mTorqueMode[id - 1];
		}
		calc_checksum(command_data);
		mConnection.write(command_data);
	}

	/**
	 * Always addresses servo 1. Off sends only code 36 with 0. On sends code 36 with 1, then code
	 * 35 with 100, then code 30 with position 0.
	 */
	protected void init_servo(boolean on) {
		byte[] command_data = new byte[9];
		int p = 0;
		command_data[p++] = (byte)0xfa;
		command_data[p++] = (byte)0xaf;
		command_data[p++] = 1;
		p++;
		command_data[p++] = 36;
		command_data[p++] = 1;
		command_data[p++] = 1;
		command_data[p++] = 1;
		p++;
		if (on)
			command_data[command_data.length - 2] = 1;
		else
			command_data[command_data.length - 2] = 0;
		calc_checksum(command_data);
		mConnection.write(command_data);
		if (on) {
			command_data = new byte[9];
			p = 0;
			command_data[p++] = (byte)0xfa;
			command_data[p++] = (byte)0xaf;
			command_data[p++] = 1;
			p++;
			command_data[p++] = 35;
			command_data[p++] = 1;
			command_data[p++] = 1;
			command_data[p++] = 100;
			p++;
			calc_checksum(command_data);
			mConnection.write(command_data);
			command_data = new byte[10];
			p = 0;
			command_data[p++] = (byte)0xfa;
			command_data[p++] = (byte)0xaf;
			command_data[p++] = 1;
			p++;
			command_data[p++] = 30;
			command_data[p++] = 2;
			command_data[p++] = 1;
			p += 2;
			p++;
			calc_checksum(command_data);
			mConnection.write(command_data);
		}
	}

	/**
	 * XORs every byte from the id through the last data byte, skipping the two header bytes, and
	 * stores the result in the final byte. It must run after all other bytes are set.
	 */
	private void calc_checksum(byte[] data) {
		int i;
		int check_sum = 0;
		for (i = 2; i < data.length - 1; i++)
			check_sum ^= data[i];
		data[data.length - 1] = (byte) check_sum;
	}

	/**
	 * Sends position bytes 0x84, 0x03 (900 when read low byte first) to the servo with the given
	 * id. It then blocks for 1 s and resends the same packet with position 0.
	 */
	protected void ServoTest(int index) {
		int p = 0;
		byte[] command_data = new byte[10];
		command_data[p++] = (byte)0xfa;
		command_data[p++] = (byte)0xaf;
		command_data[p++] = 1;
		p++;
		command_data[p++] = 30;
		command_data[p++] = 2;
		command_data[p++] = 1;
		p += 2;
		p++;
		// Rewinds to the id byte, so the id 1 written above is replaced by index.
		p = 2;
		command_data[p++] = (byte) index;
		p += 4;
		command_data[p++] = (byte) 0x84;
		command_data[p++] = 3;
		p++;
		calc_checksum(command_data);
		mConnection.write(command_data);
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			;
		}
		p = 7;
		command_data[p++] = 0;
		command_data[p++] = 0;
		calc_checksum(command_data);
		mConnection.write(command_data);
	}

	/**
	 * A new_id of -1 selects an 8-byte packet with flag 0x10 instead of the code 4 packet that
	 * carries new_id. Either way, the first packet is sent to old_id.
	 */
	protected void ServoChange(int old_id, int new_id) {
		int p;
		byte[] command_data;
		if (new_id == -1) {
			command_data = new byte[8];
			p = 0;
			command_data[p++] = (byte)0xfa;
			command_data[p++] = (byte)0xaf;
			command_data[p++] = 1;
			command_data[p++] = 0x10;
			command_data[p++] = (byte) 0xff;
			command_data[p++] = (byte) 0xff;
			p++;
			command_data[p++] = 1 + 1 + 15;
		} else {
			command_data = new byte[9];
			p = 0;
			command_data[p++] = (byte)0xfa;
			command_data[p++] = (byte)0xaf;
			command_data[p++] = 1;
			p++;
			command_data[p++] = 4;
			command_data[p++] = 1;
			command_data[p++] = 1;
			command_data[p++] = 2;
			p++;
			// Overwrites the 2 written above, so the data byte is new_id.
			command_data[p - 2] = (byte) new_id;
		}
		p = 2;
		command_data[p++] = (byte) old_id;
		calc_checksum(command_data);
		mConnection.write(command_data);
		command_data = new byte[8];
		p = 0;
		command_data[p++] = (byte)0xfa;
		command_data[p++] = (byte)0xaf;
		command_data[p++] = 1;
		command_data[p++] = 0x40;
		command_data[p++] = (byte) 0xff;
		p += 2;
		command_data[p++] = (byte)0xbe;
		// The second packet goes to the servo's id after the change: new_id, or 1 when new_id is
		// -1.
		if (new_id == -1)
			command_data[2] = 1;
		else
			command_data[2] = (byte) new_id;
		calc_checksum(command_data);
		mConnection.write(command_data);
	}

	/**
	 * The no-argument Handler runs its messages on the looper of the thread that constructs this
	 * object. Codes arrive as boxed Integers in msg.obj, so equals compares them by value.
	 */
	final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.obj.equals(1)) {
				mParent.mEnable = true;
				mParent.mScreen.invalidate();
				// Runs only after the link is up, because init_servo writes through mConnection.
				init_servo(true);
			} else if (msg.obj.equals(2)) {
				mParent.mDialog
						.show("Bluetoothデバイスとの接続ができません\n"
								+ "Bluetoothデバイスに電源が入っている事を確認してください\n"
								+ "本アプリケーションを終了しますか", 2, false);
			} else if (msg.obj.equals(3)) {
				mParent.mDialog
						.show("Bluetoothデバイスが切断されました\n"
								+ "Bluetoothデバイスに電源が入っている事を確認してください\n"
								+ "本アプリケーションを終了しますか", 2, false);
				mParent.mEnable = false;
				mParent.mScreen.invalidate();
			}
		}
	};
}
