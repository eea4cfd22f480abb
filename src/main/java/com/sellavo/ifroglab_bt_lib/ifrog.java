/*
 * Wraps Bluetooth LE scanning and a binding to UartService for an activity. BTService_init stores
 * the caller's ServiceConnection and BroadcastReceiver, then binds the service and registers the
 * receiver for the UART and GATT broadcast actions. The inner connection keeps the bound service
 * for writeRXCharacteristic and forwards connect and disconnect events to the caller's connection.
 * The scan methods use the adapter stored by InitCheckBT. Scan results and scan-state changes go
 * to the listener set with setTheListener.
 */
package com.sellavo.ifroglab_bt_lib;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

public class ifrog extends Activity{

    private BluetoothAdapter mBluetoothAdapter;


    public String getInfo()
    {
        return "version:1.0";
    }

    private ServiceConnection mAppServiceConnection;
    private BroadcastReceiver mUARTStatusChangeReceiver;
    private UartService mService;

    /**
     * Passed to bindService in place of the caller's connection so that mService is captured from
     * the local binder before the caller's onServiceConnected runs.
     */
    private final ServiceConnection mUartServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = ((UartService.LocalBinder) service).getService();
            mAppServiceConnection.onServiceConnected(name, service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the caller is notified here, and mService keeps its last value.
            mAppServiceConnection.onServiceDisconnected(name);
        }
    };

    /**
     * Reads mUARTStatusChangeReceiver, so it must be set first, as BTService_init does.
     * RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from within the app.
     */
    public void service_init()
    {
        Intent bindIntent = new Intent(this, UartService.class);
        bindService(bindIntent, mUartServiceConnection, Context.BIND_AUTO_CREATE);
        registerReceiver(mUARTStatusChangeReceiver, makeGattUpdateIntentFilter(), RECEIVER_NOT_EXPORTED);
    }

    /**
     * Undoes both registrations made by service_init, so call it only after that method has run.
     */
    public void service_onDestroy()
    {
        unbindService(mUartServiceConnection);
        unregisterReceiver(mUARTStatusChangeReceiver);
    }
    public void writeRXCharacteristic(byte[] value)
    {
        // mService is null until onServiceConnected has fired, so call this only after the
        // connection reports success.
        mService.writeRXCharacteristic(value);
    }

    public  void f1()
    {

    }

    /**
     * Stores the adapter that every scan method uses; call this before BTSearchStart, BTSearchStop
     * or scanLeDevice.
     */
    public BluetoothAdapter InitCheckBT(BluetoothManager mBluetoothManager )
    {
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        return mBluetoothAdapter;
    }

    private  BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                    // Posts each result to the UI thread, so BTSearchFindDevice always runs there.
                    // The listener is null-checked when the post runs, not when the result
                    // arrives.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mifrogCallBack != null) {
                                mifrogCallBack.BTSearchFindDevice(device, rssi, scanRecord);
                            }
                        }
                    });
                }
            };
    public boolean mScanning;
    public void BTSearchStart() {
        mBluetoothAdapter.startLeScan(mLeScanCallback);
    }

    public void BTSearchStop()
    {
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
    }



    private static final long SCAN_PERIOD = 10000;

    private Handler mHandler = new Handler();

    /**
     * For scanLeDevice(true, 5000), the method queues a stop for 5000 ms later, starts the scan,
     * reports true and returns true. When the stop runs it reports false. With enable false, the
     * scan stops at once and false is reported and returned.
     */
    public boolean scanLeDevice(final boolean enable, long i_SCAN_PERIOD) {
        if (enable) {
                // Clears an earlier queued stop, so a repeated start restarts the timer instead of
                // ending the new scan early.
                mHandler.removeCallbacksAndMessages(null);
                // stop the scan automatically after i_SCAN_PERIOD ms
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mScanning = false;
                        mBluetoothAdapter.stopLeScan(mLeScanCallback);
                        if (mifrogCallBack != null)
                        {
                            mifrogCallBack.BTSearchFindDevicestatus(mScanning);
                        }
                    }
                }, i_SCAN_PERIOD);


            mScanning = true;
            mBluetoothAdapter.startLeScan(mLeScanCallback);



        } else {
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }


        // Reports the new state on both branches, right after the start or the stop.
        if (mifrogCallBack != null)
        {
            mifrogCallBack.BTSearchFindDevicestatus(mScanning);
        }

        return mScanning;
    }






    /**
     * The registered receiver gets only intents whose action matches one of these strings.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART");
        return intentFilter;
    }

    /**
     * 綁定 UartService
     */
    public void BTService_init(ServiceConnection mServiceConnection, BroadcastReceiver UARTStatusChangeReceiver) {
        // Both values must be stored before service_init, which registers the receiver and binds
        // with the connection that forwards to mAppServiceConnection.
        mAppServiceConnection = mServiceConnection;
        mUARTStatusChangeReceiver = UARTStatusChangeReceiver;
        service_init();
    }

    //FOR CALL Back FUNCTION
    public  ifrogCallBack mifrogCallBack;



//*************************************************************************************
//*******************************    Set Call Back FUNCTION     ********************************
//*************************************************************************************
    public void setTheListener(ifrogCallBack listen) {
        // A null listener is allowed, because every call site checks for null first.
        mifrogCallBack = listen;
    }
//*************************************************************************************
//*******************************    Call Back Interface SETTING     ********************************
//*************************************************************************************
    public interface ifrogCallBack {
        /**
         * Called once per scan result, with the device's signal strength and raw advertising
         * record.
         */
        public void BTSearchFindDevice(BluetoothDevice device, int rssi, byte[] record);
        /**
         * Receives true when a scan starts and false when it stops, whether the stop is manual or
         * timed.
         */
        public void BTSearchFindDevicestatus(boolean status);
    }





}
