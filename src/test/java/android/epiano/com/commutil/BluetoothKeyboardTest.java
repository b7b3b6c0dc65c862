/*
 * Robolectric test that takes the score screen's Bluetooth keyboard through its whole cycle
 * against a local Server. With the adapter enabled and a course screen open, it follows scanning,
 * rejection of a wrongly named device, saving of the matching device's MAC and the GATT
 * connection. It then checks service discovery, a notified key message reaching the engine, sleep
 * and wake commands written to the device and forgetting the device from the openbt button. Every
 * stage waits on KeyCaptureBluetooth fields that change asynchronously, and destroying the screen
 * must close the GATT.
 */
package android.epiano.com.commutil;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.widget.Button;

import com.braneria.staffmaster.Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;
import java.util.concurrent.Callable;

import cloud.fenrelia.android.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Bluetooth keyboard: scanned for, saved, connected, heard, commanded and forgotten. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothKeyboardTest {

    /**
     * Polls up to 300 times, each time running Screens.idleFor(10) and sleeping 10 ms of real
     * time, so both looper tasks and background threads can progress. The final assert fails the
     * test if the condition never became true.
     */
    static void waitUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300 && !done.call(); i++) {
            Screens.idleFor(10);
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    @Test
    public void keyboardIsFoundSavedConnectedHeardCommandedAndForgotten() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        try (Server server = new Server()) {
            Screens s = OCCallTest.open(server, "course", OCCallTest.COURSE);
            s.controller.windowFocusChanged(true);
            MusicScore ms = s.ms;
            KeyCaptureBluetooth cap = ms.BtCap;

            waitUntil(() -> cap.mScanning);
            // Once scanning has begun, the engine has been told status 1 through BLEStatusNotify.
            assertTrue(s.engine.calls.contains("BLEStatusNotify(1)"));
            // This is the callback the screen registered with the shadow LE scanner, used to feed
            // scan results by hand.
            ScanCallback scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
            BluetoothDevice other = adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF");
            shadowOf(other).setName("耳机");
            // A device with any other name is ignored, so the saved MAC stays "NULL".
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(other, null, -40, 0));
            assertEquals("NULL", ms.readSharedPreferences_BTMAC(ms));
            BluetoothDevice keyboard = adapter.getRemoteDevice("11:22:33:44:55:66");
            shadowOf(keyboard).setName("PW0316");
            // The device named PW0316 is accepted: its address is saved and scanning stops.
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(keyboard, null, -50, 0));
            assertEquals("11:22:33:44:55:66", ms.readSharedPreferences_BTMAC(ms));
            assertFalse(cap.mScanning);

            waitUntil(() -> cap.mGatt != null);
            assertTrue(s.engine.calls.contains("BLEStatusNotify(2)"));
            BluetoothGatt gatt = cap.mGatt;
            // The service and both characteristics are made discoverable before the connection is
            // notified, so the screen's discovery finds the read characteristic by
            // Constant.MY_UUID_BLE_READ and the write characteristic by
            // Constant.MY_UUID_BLE_WRITE.
            BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic read = new BluetoothGattCharacteristic(UUID.fromString(Constant.MY_UUID_BLE_READ), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(UUID.fromString(Constant.MY_UUID_BLE_WRITE), BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
            service.addCharacteristic(read);
            service.addCharacteristic(write);
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).notifyConnection(keyboard.getAddress());
            // The openbt label changing to 在线 marks the connected state; mWriteChar is set
            // separately after discovery, so it is awaited too.
            waitUntil(() -> "在线".equals(((Button) ms.findViewById(R.id.openbt)).getText().toString()));
            assertTrue(cap.Connected());
            waitUntil(() -> cap.mWriteChar != null);

            // A three-byte notification on the read characteristic reaches the engine as
            // OnBLEMsg(3), with the byte count, and leaves user play data behind.
            read.setValue(new byte[]{(byte) 0x90, 60, 100});
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, read);
            OCCallTest.waitFor(s.engine, "OnBLEMsg(3)");
            assertTrue(s.engine.GetUserPlayData().length > 0);

            // btsleep toggles: the first click writes CMD_SLEEP and the second CMD_WAKEUP, each
            // checked as the latest bytes written to the GATT.
            ms.findViewById(R.id.btsleep).performClick();
            assertArrayEquals(KeyCaptureBluetooth.CMD_SLEEP, shadowOf(gatt).getLatestWrittenBytes());
            ms.findViewById(R.id.btsleep).performClick();
            assertArrayEquals(KeyCaptureBluetooth.CMD_WAKEUP, shadowOf(gatt).getLatestWrittenBytes());

            // Clicking openbt while connected forgets the device: the saved MAC goes back to
            // "NULL" and scanning starts again.
            ms.findViewById(R.id.openbt).performClick();
            assertEquals("NULL", ms.readSharedPreferences_BTMAC(ms));
            waitUntil(() -> cap.mScanning);
            // The full pause, stop and destroy sequence must close the GATT opened for the
            // keyboard.
            s.controller.pause().stop().destroy();
            assertTrue(shadowOf(gatt).isClosed());
        }
    }
}
