/*
 * Exercises the ifrog activity and UartService under Robolectric, with shadowed Bluetooth objects
 * and a simulated main looper. Each test records what the code reports into heard through App,
 * which acts as scan listener, service connection and broadcast receiver at once, and then
 * compares that list in order. idle and change drive time and connection state, so callbacks and
 * broadcasts arrive only when a test lets the looper run.
 */
package com.sellavo.ifroglab_bt_lib;

import static android.bluetooth.BluetoothProfile.*;
import static com.sellavo.ifroglab_bt_lib.UartService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.*;
import android.content.*;
import android.os.*;
import java.time.Duration;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class IfrogTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own activity, adapter,
     * board and empty heard list.
     */
    ifrog activity = Robolectric.buildActivity(ifrog.class).setup().get();
    BluetoothAdapter adapter = activity.InitCheckBT(activity.getSystemService(BluetoothManager.class));
    BluetoothDevice board = adapter.getRemoteDevice("00:11:22:33:44:55");
    byte[] bytes = {1};
    List<Object> heard = new ArrayList<>();

    class App extends BroadcastReceiver implements ifrog.ifrogCallBack, ServiceConnection {
        public void BTSearchFindDevice(BluetoothDevice device, int rssi, byte[] record) {
            heard.add(List.of(device, rssi, record));
        }
        public void BTSearchFindDevicestatus(boolean status) {
            heard.add(status);
        }
        /**
         * Connecting here to board is what creates the GATT handle the UART test later fetches.
         */
        public void onServiceConnected(ComponentName name, IBinder service) {
            ((UartService.LocalBinder) service).getService().connect(board.getAddress());
        }
        public void onServiceDisconnected(ComponentName name) {}
        /**
         * Data broadcasts are recorded as their byte array and all others as their action, so one
         * mixed list can be compared.
         */
        public void onReceive(Context context, Intent intent) {
            heard.add(intent.hasExtra(EXTRA_DATA) ? intent.getByteArrayExtra(EXTRA_DATA) : intent.getAction());
        }
    }

    /**
     * Advances the main looper's clock by millis and runs what falls due; idle(0) runs only tasks
     * already pending, such as queued broadcasts.
     */
    void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    void change(int state) {
        shadowOf(board).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, state);
        idle(0);
    }

    @Test
    public void getInfoGivesVersion() {
        assertEquals("version:1.0", activity.getInfo());
    }

    @Test
    public void timedScanTellsTheListener() throws Exception {
        activity.setTheListener(new App());
        assertTrue(activity.scanLeDevice(true, 5000));
        // The scan result arrives on another thread; heard still holds only the start status after
        // join, so the report reaches the listener through the main looper.
        var binder = new Thread(() -> shadowOf(adapter).getSingleLeScanCallback().onLeScan(board, -40, bytes));
        binder.start();
        binder.join();
        assertEquals(List.of(true), heard);
        // Passing the 5000 ms timeout must stop the scan and drop its callback.
        idle(5000);
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        assertFalse(activity.scanLeDevice(false, 5000));
        // With the listener cleared, the 100 ms scan must add nothing to heard.
        activity.setTheListener(null);
        activity.scanLeDevice(true, 100);
        idle(100);
        assertEquals(List.of(true, List.of(board, -40, bytes), false, false), heard);
    }

    @Test
    public void searchStartAndStopTheLeScan() {
        activity.BTSearchStart();
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
        activity.BTSearchStop();
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void uartConnectsWritesReceivesAndDisconnects() {
        // Makes bindService hand back the binder of a real, set-up UartService.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, UartService.class), Robolectric.setupService(UartService.class).onBind(null));
        var app = new App();
        activity.BTService_init(app, app);
        // Running the looper delivers onServiceConnected, which connects to board.
        idle(0);
        // Before discovery the UART service is unknown, so this write yields only
        // DEVICE_DOES_NOT_SUPPORT_UART, the first entry expected in heard.
        activity.writeRXCharacteristic(bytes);
        var uart = new BluetoothGattService(RX_SERVICE_UUID, 0);
        var tx = new BluetoothGattCharacteristic(TX_CHAR_UUID, 0, 0);
        tx.addDescriptor(new BluetoothGattDescriptor(CCCD, 0));
        uart.addCharacteristic(tx);
        uart.addCharacteristic(new BluetoothGattCharacteristic(RX_CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        var gatt = shadowOf(board).getBluetoothGatts().get(0);
        // Discovery after the connection reports this service, so the service finds TX and RX.
        shadowOf(gatt).addDiscoverableService(uart);
        change(STATE_CONNECTED);
        activity.writeRXCharacteristic(bytes);
        assertArrayEquals(bytes, shadowOf(gatt).getLatestWrittenBytes());
        // The service reads the bytes from tx itself, so they are set before the notification is
        // simulated.
        tx.setValue(bytes);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, tx, bytes);
        change(STATE_DISCONNECTED);
        activity.service_onDestroy();
        assertTrue(shadowOf(activity.getApplication()).getBoundServiceConnections().isEmpty());
        // After unbinding, a further connection change must add nothing to heard.
        change(STATE_CONNECTED);
        assertEquals(List.of(DEVICE_DOES_NOT_SUPPORT_UART, ACTION_GATT_CONNECTED, ACTION_GATT_SERVICES_DISCOVERED, bytes,
                ACTION_GATT_DISCONNECTED), heard);
    }
}
