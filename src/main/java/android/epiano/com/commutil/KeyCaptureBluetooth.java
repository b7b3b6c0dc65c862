/*
 * Finds the piano keyboard over Bluetooth LE by name, holds one GATT connection to it, and turns
 * its events into app broadcasts. A scan matches a keyboard name, stores the address in LastBTMAC
 * and the preferences, and then stops. ConnectBT opens the GATT link. Its callback records the
 * state, turns on notifications for the read characteristic and keeps the write characteristic.
 * Each event becomes a broadcast limited to this package, and onReceive reports connection changes
 * to the engine and passes notification bytes to MusicScore. The callback and the callers of
 * Connected and IsTimeout share mState and mLastMsgTick.
 */
package android.epiano.com.commutil;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

/**
 * The Bluetooth LE piano keyboard: finds it by name, connects to its address, passes its
 * notifications to MusicScore.OnBleMsg and writes commands to it. GATT events are rebroadcast
 * inside the app and handled in onReceive, where MusicScore's receiver hands them.
 */
public class KeyCaptureBluetooth {
	/**
	 * The three action strings are matched only against themselves, and makeGattUpdateIntentFilter
	 * must list the same values or onReceive never sees them.
	 */
	static final String ACTION_GATT_CONNECTED = ".ACTION_GATT_CONNECTED";
	static final String ACTION_GATT_DISCONNECTED = ".ACTION_GATT_DISCONNECTED";
	static final String ACTION_DATA_AVAILABLE = ".ACTION_DATA_AVAILABLE";
	static final String EXTRA_DATA = "data";
	/** Keyboards are recognised by these names. */
	static final String[] KEYBOARD_NAMES = {"月白钢琴", "PW0316"};
	/**
	 * CMD_SLEEP and CMD_WAKEUP differ only in their last byte (0 and 1), and both go out through
	 * WriteBT.
	 */
	static final byte[] CMD_SLEEP = {(byte) 0xA5, 0x01, 0x00};
	static final byte[] CMD_WAKEUP = {(byte) 0xA5, 0x01, 0x01};
	/** A connection that brings no message for this long has timed out. */
	static final long MSG_TIMEOUT_MS = 30000;

	Context mCtx;
	EPianoAndroidJavaAPI ObEPianoAndroidJavaAPI;
	MusicScore mMusicScore;
	BluetoothAdapter mAdapter;
	/**
	 * mGatt and mWriteChar are null while no link is open, and WriteBT checks both before it
	 * writes.
	 */
	BluetoothGatt mGatt = null;
	BluetoothGattCharacteristic mWriteChar = null;
	volatile boolean mScanning = false;
	/**
	 * These fields are volatile because the GATT callback updates them while other code reads
	 * them.
	 */
	volatile int mState = BluetoothProfile.STATE_DISCONNECTED;
	volatile long mLastMsgTick = 0;
	/**
	 * Holds the text NULL until a scan finds a keyboard, and ConnectBT rejects that text because
	 * it fails checkBluetoothAddress.
	 */
	String LastBTMAC = "NULL";

	public KeyCaptureBluetooth(Context ctx, EPianoAndroidJavaAPI api, MusicScore musicScore) {
		mCtx = ctx;
		ObEPianoAndroidJavaAPI = api;
		mMusicScore = musicScore;
		mAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	IntentFilter makeGattUpdateIntentFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_GATT_CONNECTED);
		filter.addAction(ACTION_GATT_DISCONNECTED);
		filter.addAction(ACTION_DATA_AVAILABLE);
		return filter;
	}

	/**
	 * getName can be null for unnamed devices, but equals is called on the constant, so such
	 * devices simply match nothing. The scan stops at the first match.
	 */
	private final ScanCallback mScanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			BluetoothDevice device = result.getDevice();
			String name = device.getName();
			for (String n : KEYBOARD_NAMES) {
				if (n.equals(name)) {
					Log.e("WG", "keyboard found: " + device.getAddress());
					LastBTMAC = device.getAddress();
					saveSharedPreferences(mCtx);
					scanLeDevice(false);
					return;
				}
			}
		}
	};

	void scanLeDevice(boolean enable) {
		// With no adapter, or with Bluetooth off, the scanner is null, so the method returns
		// without changing mScanning.
		BluetoothLeScanner scanner = mAdapter == null ? null : mAdapter.getBluetoothLeScanner();
		if (scanner == null) {
			return;
		}
		if (enable) {
			scanner.startScan(mScanCallback);
		} else {
			scanner.stopScan(mScanCallback);
		}
		// mScanning follows the last request, so Destroy stops a scan only when one is running.
		mScanning = enable;
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// Every reported state is recorded here, so Connected becomes true only from this
			// callback and never from the CONNECTING value that ConnectBT sets.
			mState = newState;
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				// Resetting the tick on connect keeps IsTimeout false for the first 30 seconds,
				// even before any notification arrives.
				mLastMsgTick = System.currentTimeMillis();
				broadcast(ACTION_GATT_CONNECTED, null);
				// Services must be discovered before onServicesDiscovered can look up the read and
				// write characteristics.
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				broadcast(ACTION_GATT_DISCONNECTED, null);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// Every service is searched, and if several hold the write characteristic, the last
			// one found is kept.
			for (BluetoothGattService service : gatt.getServices()) {
				BluetoothGattCharacteristic read = service.getCharacteristic(UUID.fromString(Constant.MY_UUID_BLE_READ));
				if (read != null) {
					gatt.setCharacteristicNotification(read, true);
				}
				BluetoothGattCharacteristic write = service.getCharacteristic(UUID.fromString(Constant.MY_UUID_BLE_WRITE));
				if (write != null) {
					mWriteChar = write;
				}
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Each notification refreshes the timeout tick before its bytes are rebroadcast.
			mLastMsgTick = System.currentTimeMillis();
			broadcast(ACTION_DATA_AVAILABLE, characteristic.getValue());
		}
	};

	void broadcast(String action, byte[] data) {
		Intent intent = new Intent(action);
		intent.setPackage(mCtx.getPackageName());
		if (data != null) {
			intent.putExtra(EXTRA_DATA, data);
		}
		mCtx.sendBroadcast(intent);
	}

	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (ACTION_GATT_CONNECTED.equals(action)) {
			// The engine gets status 4 on connect and status 0 on disconnect.
			ObEPianoAndroidJavaAPI.BLEStatusNotify(4);
		} else if (ACTION_GATT_DISCONNECTED.equals(action)) {
			ObEPianoAndroidJavaAPI.BLEStatusNotify(0);
		} else if (ACTION_DATA_AVAILABLE.equals(action)) {
			byte[] data = intent.getByteArrayExtra(EXTRA_DATA);
			if (data != null) {
				mMusicScore.OnBleMsg(data);
			}
		}
	}

	boolean Connected() {
		return mState == BluetoothProfile.STATE_CONNECTED;
	}

	boolean IsTimeout() {
		// For example, a tick 30001 ms old gives true, and one exactly 30000 ms old gives false.
		return System.currentTimeMillis() - mLastMsgTick > MSG_TIMEOUT_MS;
	}

	/**
	 * connect true starts a connection to mac unless one is already under way; false drops the
	 * connection.
	 */
	void DoConnectButtonClicked(boolean connect, String mac) {
		if (connect) {
			// While the link is CONNECTING or CONNECTED the request is ignored, so repeated clicks
			// do not start a second link.
			if (mState == BluetoothProfile.STATE_DISCONNECTED) {
				ConnectBT(mac);
			}
		} else {
			Disconnect();
		}
	}

	int ConnectBT(String mac) {
		// A malformed address returns 0 and leaves the current link untouched.
		if (mAdapter == null || !BluetoothAdapter.checkBluetoothAddress(mac)) {
			return 0;
		}
		// Any earlier link is closed first, so at most one GATT object is held.
		Disconnect();
		BluetoothDevice device = mAdapter.getRemoteDevice(mac);
		// CONNECTING is set before connectGatt, so further connect requests are ignored until the
		// callback reports a state.
		mState = BluetoothProfile.STATE_CONNECTING;
		mGatt = device.connectGatt(mCtx, false, mGattCallback);
		return mGatt == null ? 0 : 1;
	}

	void Disconnect() {
		if (mGatt != null) {
			mGatt.disconnect();
			// close frees the GATT client. The state below becomes DISCONNECTED right away,
			// without waiting for the callback.
			mGatt.close();
			mGatt = null;
		}
		mWriteChar = null;
		mState = BluetoothProfile.STATE_DISCONNECTED;
	}

	int saveSharedPreferences(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences("preferences", Activity.MODE_PRIVATE).edit();
		editor.putString("LastBTMAC", LastBTMAC);
		// commit writes synchronously and reports success, which becomes 1 or 0.
		return editor.commit() ? 1 : 0;
	}

	/** Writes to the keyboard; 0 when it is not connected. */
	int WriteBT(byte[] data) {
		if (mGatt == null || mWriteChar == null) {
			return 0;
		}
		mWriteChar.setValue(data);
		// writeCharacteristic returns false when the write cannot be started, and that gives 0.
		return mGatt.writeCharacteristic(mWriteChar) ? 1 : 0;
	}

	void BTSleep() {
		WriteBT(CMD_SLEEP);
	}

	void BTWakeup() {
		WriteBT(CMD_WAKEUP);
	}

	String GetBLEMack() {
		return LastBTMAC;
	}

	void Destroy() {
		// A running scan is stopped before the link is dropped.
		if (mScanning) {
			scanLeDevice(false);
		}
		Disconnect();
	}
}
