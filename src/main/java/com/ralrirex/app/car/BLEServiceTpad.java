/*
 * Android Service that holds one BLE GATT connection to a device and turns app commands into short
 * byte frames for it. initialize obtains the adapter, connect closes any earlier client and opens
 * a new one with BleGattCallback, and discoverServices picks the notify and write characteristics
 * out of the discovered services by UUID, enables notifications, broadcasts
 * ACTION_GATT_SERVICES_DISCOVERED and sends control packet 5. Commands go out in one of two ways:
 * by replacing the static sendPacket and sendStep and reposting sendRunnable on sendHandler, or by
 * setting writeCharacteristic's value and posting ReadyCheckRunnable. Much state is static and
 * shared with other classes: the connection state, both characteristics, the send buffer and the
 * "car" SharedPreferences, which onCreate must assign before any static save or get helper is
 * called.
 */
package com.ralrirex.app.car;

import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class BLEServiceTpad extends Service {
    static final String logTag = BLEServiceTpad.class.getSimpleName();

    /**
     * Assigned only in onCreate; every static save and get helper below dereferences these, so
     * they need the service to have been created first.
     */
    private static SharedPreferences prefs = null;
    private static SharedPreferences.Editor prefsEditor = null;

    private static final Class[] stopForegroundSignature = new Class[] {Boolean.TYPE};
    private static final Class[] startForegroundSignature =
        new Class[] {Integer.TYPE, Notification.class};
    private static final Class[] setForegroundSignature = new Class[] {Boolean.TYPE};
    public static String lastError;

    public static String LIMIT_SPEED = "LIMIT_SPEED";
    public static String VOLTAGE_TYPE = "VOLTAGE_TYPE";
    public static String VOLTAGE_TYPE_INIT = "VOLTAGE_TYPE_INIT";
    public static String SPORT_MODE = "SPORT_MODE";
    public static String TAIL_COLOR = "TAIL_COLOR";
    public static String OPERATION_BAR = "OPERATION_BAR";
    public static String ADULT_CHILD_MODE = "ADULT_CHILD_MODE";
    public static String ANGLE_SET = "ANGLE_SET";
    public static String LOCATION = "LOCATION";

    public static String remote_name;
    public static String btAddrKey="BT_ADDR";
    /**
     * Loaded in onCreate from the BT_ADDR preference; an empty string there leaves autoConnect
     * false.
     */
    public static String preAddr;
    public static boolean autoConnect = false;
    /**
     * While MainActivity is open, an unexpected drop reconnects; a manual disconnect clears it.
     */
    public static boolean autoConnectMain = false;
    /**
     * Written by initialize with whether an adapter was obtained; if the BluetoothManager lookup
     * fails, initialize returns before assigning it, so it keeps its earlier value.
     */
    public static boolean is_bt_vaild = false;
    private Location location;

    private static String fwVersionKey="fw_version";

    private Object[] boolArgs = new Object[1];
    private Object[] intBoolArgs = new Object[2];

    private Object[] boolArgsAlt = new Object[1];

    /**
     * Reset by each discoverServices call, which appends one list per discovered service.
     */
    private ArrayList serviceCharacteristicLists;
    /**
     * Static so the static send paths and other classes can reach them; discoverServices assigns
     * them only on a UUID match, so a value found on an earlier connection stays if a later device
     * has no matching characteristic.
     */
    public static BluetoothGattCharacteristic writeCharacteristic = null;
    public static BluetoothGattCharacteristic notifyCharacteristic = null;

    private boolean busyFlag = false;

    /**
     * Gates sendDirection and sendCtlPktOnce: each sets it and then drops, rather than queues, any
     * call made while it is still true; volatile so a change from another thread is seen at once.
     */
    static volatile boolean writeBusy = false;
    public static boolean mBleReady = false;

    /**
     * Read by sendCtlPkt(byte, byte) and setLight to refuse work while disconnected; connect sets
     * it to STATE_CONNECTING.
     */
    public static int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;

    private final String nameKey = "NAME";
    private final String uuidKey = "UUID";

    private BluetoothDevice remoteDevice = null;

    BluetoothAdapter bluetoothAdapter;
    public static String remote_addr;
    BluetoothGatt bluetoothGatt;

    /**
     * Static copy of the handle connect() opens, reachable without a reference to the service.
     */
    static public BluetoothGatt activeGatt;
    
    /**
     * One callback instance, bound to this service, reused for every connectGatt call in connect.
     */
    private final BluetoothGattCallback gattCallback = new BleGattCallback(this);

    private final IBinder binder = new LocalBinder();
    
    public static final UUID heartRateUuid = UUID.fromString(BleUuids.HEART_RATE_MEASUREMENT);
    private BluetoothManager bluetoothManager;

    /**
     * Shared send state: each send method replaces sendPacket, sets sendStep, then cancels and
     * reposts sendRunnable with no delay, so a new command replaces a pending one instead of
     * queueing behind it. The no-argument Handler is created when the class loads, so it binds to
     * the Looper of the thread that first loads it.
     */
    static int sendStep = 0;
    static Handler sendHandler = new Handler();
    static byte[] sendPacket = new byte[2];
    static Runnable sendRunnable = new SendRunnable();
    
    
    private boolean responseBuffer_unused = false;
    private byte[] responseBuffer = new byte[2];

    /**
     * Per-instance handler for the ready checks; onDestroy clears everything posted to it.
     */
    private Handler delayHandler = new Handler();
    
    /**
     * Posts a new ReadyCheckRunnable 5 ms later on each call; earlier posts are not cancelled, so
     * rapid calls leave several pending.
     */
    private void scheduleDelayedCheck() {
        ReadyCheckRunnable readyRunnable =
            new ReadyCheckRunnable(this);
            
            delayHandler.postDelayed(readyRunnable, 5l);
    }
    
    
    
    
    /**
     * Enabling takes two steps: setCharacteristicNotification only changes local routing, and
     * writing ENABLE_NOTIFICATION_VALUE to the client characteristic configuration descriptor
     * tells the peripheral to send. The characteristic must carry that descriptor, since
     * getDescriptor returns null otherwise. Returns quietly when the adapter or GATT is null.
     */
    private void enableNotification(
        BluetoothGattCharacteristic gattCharacteristic) {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.w(logTag, "BluetoothAdapter not initialized");
            return;
        }
        bluetoothGatt.setCharacteristicNotification(gattCharacteristic,
            true);

        BluetoothGattDescriptor descriptor =
            gattCharacteristic
                .getDescriptor(UUID.fromString(BleUuids.CLIENT_CHARACTERISTIC_CONFIG));
        descriptor
            .setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        bluetoothGatt.writeDescriptor(descriptor);
    }

    // Broadcasts the given action with the characteristic's value as extra data
    static void broadcastUpdate(BLEServiceTpad service, String action,
        BluetoothGattCharacteristic characteristic) {
        Intent intent = new Intent(action);
        if (heartRateUuid.equals(characteristic.getUuid())) {
            int format;
            // Heart-rate measurement flags: bit 0 of byte 0 picks the value width, read from
            // offset 1. Example: flags 0x01 reads a UINT16 from bytes 1 and 2; flags 0x00 reads a
            // UINT8 from byte 1.
            if ((characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0) & 1) != 0) {
                format = BluetoothGattCharacteristic.FORMAT_UINT16;
                Log.d(logTag, "Heart rate format UINT16.");
            } else {
                format = BluetoothGattCharacteristic.FORMAT_UINT8;
                Log.d(logTag, "Heart rate format UINT8.");
            }
            int heartRate = characteristic.getIntValue(format, 1);
            Log.d(logTag, String.format("Received heart rate: %d", heartRate));
            intent.putExtra("com.example.bluetooth.le.EXTRA_DATA", String.valueOf(heartRate));
        } else {
            // Any other characteristic sends its raw bytes as EXTRA_ORIG_DATA; a null or empty
            // value still sends the intent, just with no extra.
            byte[] data = characteristic.getValue();
            if (data != null && data.length > 0) {
                StringBuilder stringBuilder = new StringBuilder(data.length);
                for (byte byteChar : data) {
                    stringBuilder.append(String.format("%02X ", byteChar));
                    Log.i(logTag, "***broadcastUpdate: byteChar = " + byteChar);
                }
                intent.putExtra("com.example.bluetooth.le.EXTRA_ORIG_DATA", data);
            }
        }
        service.sendBroadcast(intent);
    }
    
    
    /**
     * Caches the BluetoothManager across calls but fetches the adapter every time; connect depends
     * on this having set bluetoothAdapter and returns false otherwise.
     */
    public final boolean initialize() {
        boolean btOK = true;
        if (this.bluetoothManager == null) {
            this.bluetoothManager = 
                (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
            if (this.bluetoothManager == null) {
                Log.e(logTag, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        this.bluetoothAdapter = this.bluetoothManager.getAdapter();
        if (this.bluetoothAdapter == null) {
            Log.e(logTag, "Unable to obtain a BluetoothAdapter.");
            btOK = false;
        }
        is_bt_vaild = btOK;
        return btOK;
    }
    
    /**
     * Only disconnects; bluetoothGatt is kept and is closed and replaced on the next connect().
     */
    public final void disconnect() {
        if (this.bluetoothAdapter == null || this.bluetoothGatt == null) {
            Log.w(logTag, "BluetoothAdapter not initialized");
            return;
        }
        this.bluetoothGatt.disconnect();
    }

    /**
     * Nulling the field after close makes disconnect and enableNotification return early until
     * connect opens a new client; a second call returns at once.
     */
    public final void close() {
        if (this.bluetoothGatt == null) {
            return;
        }
        this.bluetoothGatt.close();
        this.bluetoothGatt = null;
    }

    public final void setLocation(Location location) {
        this.location = location;
    }
    
    
    
    /**
     * Reads the services already known to bluetoothGatt through getServices and doesn't start
     * discovery itself. With no GATT it does nothing at all: no broadcast and no packet.
     */
    public final void discoverServices() {
        List serviceList = null;

        if (this.bluetoothGatt == null) {
            serviceList = null;
        } else {
            serviceList = this.bluetoothGatt.getServices();
        }
        if (serviceList != null) {
            ArrayList serviceData = new ArrayList();
            ArrayList characteristics = new ArrayList();
            this.serviceCharacteristicLists = new ArrayList();
            Iterator serviceIterator = serviceList.iterator();
            while (serviceIterator.hasNext()) {
                HashMap currentServiceData = new HashMap();
                BluetoothGattService service = (BluetoothGattService) serviceIterator.next();
                String serviceUuid = service.getUuid().toString();
                // Service entries are keyed by the literals "NAME" and "UUID", the same strings as
                // nameKey and uuidKey used for characteristics.
                currentServiceData.put("NAME", BleUuids.lookup(serviceUuid, "unknown_service"));
                currentServiceData.put("UUID", serviceUuid);
                serviceData.add(currentServiceData);
                Log.d(logTag, "Service uuid:" + serviceUuid);

                ArrayList serviceCharacteristicList = new ArrayList();
                List characteristicList =
                    service.getCharacteristics();
                ArrayList characteristicListData = new ArrayList();
                Iterator characteristicIterator =
                    characteristicList.iterator();
                while (characteristicIterator.hasNext()) {
                    HashMap currentCharData = new HashMap();
                    BluetoothGattCharacteristic gattCharacteristic = (BluetoothGattCharacteristic) characteristicIterator.next();

                    String characteristicUuid =
                        gattCharacteristic.getUuid().toString();
                    currentCharData.put(nameKey, BleUuids
                        .lookup(characteristicUuid, "unknown_characteristic"));
                    currentCharData.put(uuidKey, characteristicUuid);
                    

                    Log.d(logTag, "--- characteristic: "+gattCharacteristic.getUuid().toString());
                    // UUIDs are compared as lower-cased strings. Two notify/write pairs are
                    // recognised; if a device exposes more than one match for a role, the last one
                    // in service order wins, and each notify match gets a descriptor write.
                    if(gattCharacteristic.getUuid().toString().toLowerCase(Locale.US).equals("0000ffa3-0000-1000-8000-00805f9b34fb".toLowerCase(Locale.US))){
                        Log.d(logTag, "--- find the notify characteristic ffa3");
                        this.enableNotification(gattCharacteristic);
                        notifyCharacteristic = gattCharacteristic;
                    }
                    else if(gattCharacteristic.getUuid().toString().toLowerCase(Locale.US).equals("0000ffb2-0000-1000-8000-00805f9b34fb".toLowerCase(Locale.US))){
                        Log.d(logTag, "--- find the write characteristic ffb2");
                        writeCharacteristic = gattCharacteristic;
                    }
                    else if(gattCharacteristic.getUuid().toString().toLowerCase(Locale.US).equals("15005991-b131-3396-014c-664c9867d917".toLowerCase(Locale.US))){
                        Log.d(logTag, "--- find the notify characteristic 15005991");
                        this.enableNotification(gattCharacteristic);
                        notifyCharacteristic = gattCharacteristic;
                    }
                    else if(gattCharacteristic.getUuid().toString().toLowerCase(Locale.US).equals("6eb675ab-8bd1-1b9a-7444-621e52ec6423".toLowerCase(Locale.US))){
                        Log.d(logTag, "--- find the write characteristic 6eb675ab");
                        writeCharacteristic = gattCharacteristic;
                    }
                    
                    serviceCharacteristicList.add(currentCharData);
                }
                this.serviceCharacteristicLists.add(characteristicListData);
                characteristics.add(serviceCharacteristicList);
            }

            
            // The broadcast goes out first; the single-byte sendCtlPkt then used has no
            // connection-state check.
            broadcastAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
            sendCtlPkt((byte)5);
            return;
        }
    }

    
    
    /**
     * Returns true once an attempt has started, not once connected; the outcome arrives on
     * gattCallback. The earlier client is closed first so only one is open, and connectGatt's
     * autoConnect argument of false asks for a direct, one-shot attempt rather than a background
     * one.
     */
    public final boolean connect(String address) {
        if (this.bluetoothAdapter == null || address == null) {
            Log.w(logTag,
                "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        this.remoteDevice = this.bluetoothAdapter.getRemoteDevice(address);
        if (this.remoteDevice == null) {
            Log.w(logTag, "Device not found.  Unable to connect.");
            return false;
        }

        close();
        this.bluetoothGatt = remoteDevice.connectGatt(this, false, gattCallback);
        activeGatt = this.bluetoothGatt;
        Log.d(logTag, "Trying to create a new connection.");
        remote_addr = address;
        // getName can return null, for example when the name isn't cached yet, so remote_name may
        // be null.
        remote_name = this.remoteDevice.getName();
        // STATE_CONNECTING is set when the attempt starts, before any callback confirms the link.
        mConnectionState = BluetoothProfile.STATE_CONNECTING;
        

        
        return true;
    }
    

    
    /**
     * Unlike sendCtlPkt, this doesn't check mConnectionState.
     */
    public static void sendStopCommand() {
        sendPacket = new byte[1];
        sendPacket[0] = (byte)0x8a;
        sendStep = 0;
        sendHandler.removeCallbacks(sendRunnable);
        sendHandler.postDelayed(sendRunnable, 0);
    }

    /**
     * Ignored while disconnected. Any other state, including STATE_CONNECTING, is accepted.
     */
    public static void sendCtlPkt(byte cmd, byte value) {
        if (mConnectionState == BluetoothProfile.STATE_DISCONNECTED) {
            Log.d(logTag, "!!!@@@ attion, current state is disconn, can't sendCtlPkt");
            return;
        }
        
        
        // A new array is built on every call, so a packet already handed to sendRunnable is
        // replaced rather than changed in place.
        sendPacket = new byte[2];
        sendPacket[0] = cmd;
        sendPacket[1] = value;

        sendStep = 0;
        
        sendHandler.removeCallbacks(sendRunnable);
        sendHandler.postDelayed(sendRunnable, 0);
    }

    /**
     * Like the two-byte form but with no disconnected check. Command 0x60 starts at sendStep 6,
     * every other command at 0: sendCtlPkt((byte)0x60) leaves sendPacket {0x60} and sendStep 6.
     */
    public static void sendCtlPkt(byte cmd) {
        sendPacket = new byte[1];
        sendPacket[0] = cmd;
        if (0x60 == cmd) {
            sendStep = 6;
        } 
        else{
            sendStep = 0;
        }
        sendHandler.removeCallbacks(sendRunnable);
        sendHandler.postDelayed(sendRunnable, 0);
    }
    
    
    /**
     * Sets a single command byte as the characteristic's value and schedules the ready check; no
     * GATT write is issued here, there is no writeBusy or connection check, and nothing happens
     * when writeCharacteristic is null.
     */
    public final void setGyrosope() {
        byte[] send = new byte[1];
        send[0] = (byte)0x47;
        if (writeCharacteristic != null) {
            writeCharacteristic.setValue(send);
            scheduleDelayedCheck();
        }
    }

    public final void setBalanceEnsure() {
        byte[] send = new byte[1];
        send[0] = (byte)0x48;
        if (writeCharacteristic != null) {
            writeCharacteristic.setValue(send);
            scheduleDelayedCheck();
        }
    }

    /**
     * Packs the frame 0x01, y, x, each int cut to its low 8 bits: y=300 becomes 44 and x=-1
     * becomes 0xFF. The frame is dropped, not queued, while writeCharacteristic is null or
     * writeBusy is set.
     */
    public final void sendDirection(int y, int x) {
        byte[] send = new byte[3];
        send[0] = 0x01;
        send[1] = (byte)y;
        send[2] = (byte)x;
        
        if (writeCharacteristic == null) {
            Log.d(logTag, "!!!@@@ attion: "+writeCharacteristic);
            return;
        }
        if(writeBusy == true) {
            Log.d(logTag, "!!!@@@ ble doesn't ready 222");
            return;
        }
        writeBusy = true;
        writeCharacteristic.setValue(send);
        scheduleDelayedCheck();
        return;
    }

    /**
     * Same gating as sendDirection with a two-byte frame; it bypasses sendHandler, so it neither
     * cancels nor replaces a pending sendRunnable.
     */
    public final void sendCtlPktOnce(byte cmd, byte value) {
        byte[] send = new byte[2];
        send[0] = cmd;
        send[1] = value;
        if (writeCharacteristic == null) {
            Log.d(logTag, "!!!@@@ attion: "+writeCharacteristic);
            return;
        }
        if(writeBusy == true) {
            Log.d(logTag, "!!!@@@ ble doesn't ready 222");
            return;
        }
        writeBusy = true;
        writeCharacteristic.setValue(send);
        scheduleDelayedCheck();
        return;
    }
    
    /**
     * Skipped while disconnected, unlike setGyrosope and setBalanceEnsure.
     */
    public final void setLight(byte value) {
        if (mConnectionState == BluetoothProfile.STATE_DISCONNECTED) {
            Log.d(logTag, "!!!@@@ attion, current state is disconn, can't setLight");
            return;
        }
        byte[] send = new byte[2];
        send[0] = 0x4A;
        send[1] = value;
        if (writeCharacteristic != null) {
            writeCharacteristic.setValue(send);
            scheduleDelayedCheck();
        }
        return;
    }
    
    /**
     * Stores under the key exactly as given, without the firmware prefix the helpers below add;
     * commit writes synchronously.
     */
    public static void saveRawString(String key, String value) {
        prefsEditor.putString(key, value);
        prefsEditor.commit();
    }
    
    public static void saveVoltageInfo(String key, int value) {
        // Keys are prefixed with the stored firmware version: with version 12, LIMIT_SPEED becomes
        // "12LIMIT_SPEED", so values saved under one version are not found after saveFWInfo
        // changes it; with no version saved the prefix is "0".
        String keyStr = getFWInfo() + key;
        prefsEditor.putInt(keyStr, value);
        prefsEditor.commit();
        Log.d(logTag, "saveCarInfo: " + keyStr + " value:" + value);
    }
    
    public static void saveCarInfo(String key, String value) {
        String keyStr = getFWInfo() + key;
        prefsEditor.putString(keyStr, value);
        prefsEditor.commit();
        Log.d(logTag, "saveCarInfo: " + keyStr + " value:" + value);
    }
    
    public static void saveCarInfo(String key, boolean value) {
        String keyStr = getFWInfo() + key;
        prefsEditor.putBoolean(keyStr, value);
        prefsEditor.commit();
        Log.d(logTag, "saveCarInfo: " + keyStr + " value:" + value);
    }
    
    /**
     * Returns "" when the key is absent; the int and boolean getters return their default.
     */
    public static String getCarInfo(String key) {
        String keyStr = getFWInfo() + key;
        String value = prefs.getString(keyStr, "");
        Log.d(logTag, "getCarInfo key:" + keyStr + " value:" + value);
        return value;
    }

    /**
     * Uses the same firmware-prefixed key as saveVoltageInfo and returns defValue when that key is
     * absent.
     */
    public static int getVoltageInfo(String key, int defValue) {
        String keyStr = getFWInfo() + key;
        int value = prefs.getInt(keyStr, defValue);
        Log.d(logTag, "getCarInfo key:" + keyStr + " value:" + value);
        return value;
    }

    public static boolean getCarInfo(String key, boolean defValue) {
        String keyStr = getFWInfo() + key;
        boolean value = prefs.getBoolean(keyStr, defValue);
        Log.d(logTag, "getCarInfo key:" + keyStr + " value:" + value);
        return value;
    }

    /**
     * Stored without a prefix; changing it moves every prefixed save and get helper onto a
     * different set of keys.
     */
    public static void saveFWInfo(int version) {
        prefsEditor.putInt(fwVersionKey, version);
        prefsEditor.commit();
    }

    public static int getFWInfo() {
        // 0 when no version has been saved.
        return prefs.getInt(fwVersionKey, 0);
    }

    /**
     * Cancels only pending sendRunnable posts on sendHandler; delayHandler is left alone.
     */
    public static void removeCallbacks() {
        Log.d(logTag, "!!!removeCallback sendRunnable_s");
        sendHandler.removeCallbacks(sendRunnable);
    }
    
    
    /**
     * The intent carries the action only, with no extras.
     */
    final void broadcastAction(String action) {
        sendBroadcast(new Intent(action));
    }
    
    /**
     * Lets a client bound in the same process reach the service object directly through
     * getService.
     */
    public class LocalBinder extends Binder {
        public BLEServiceTpad getService() {
            return BLEServiceTpad.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The base Service returns false, so onRebind is not requested for later binds.
        return super.onUnbind(intent);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // The prefs fields must be set before anything else, since the static helpers and the
        // BT_ADDR read below use them.
        prefs = this.getSharedPreferences("car", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        BleUtil.context = getApplicationContext();
        
        preAddr = prefs.getString(btAddrKey, "");
        // A non-empty saved address only raises autoConnect; no connection is started here.
        if(!preAddr.equals("")){
            autoConnect = true;
        }
        Log.d(logTag, "onCreate preAddr: "+preAddr
            +" autoConnect: "+autoConnect);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the GATT client and cancels pending posts on both handlers so none runs after the
        // service is gone; sendHandler is static, so its cancel clears the class-wide queue.
        close();
        removeCallbacks();
        delayHandler.removeCallbacksAndMessages(null);
        Log.d(logTag, "onDestroy");
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.e(logTag, " onStartCommand");
        // START_STICKY asks the system to recreate the service after killing it, calling
        // onStartCommand with a null intent when no start is pending.
        return Service.START_STICKY;
    }
}
