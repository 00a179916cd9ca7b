/*
 * Keeps one GATT connection in static fields guarded by the class monitor, so only one gatt is
 * held at a time. startService records the application context and address, marks CONNECTING and
 * opens the GATT; the callback discovers services, turns on notifications for the serial
 * characteristic and only then marks CONNECTED. sendData depends on that order: it remembers the
 * item name, clears the reply buffer and writes. Each callback first checks that its gatt is still
 * the current one, so events from a closed connection are dropped.
 */
package com.calvetro.obd.blue;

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
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The Bluetooth LE link to one dongle, all static. Commands are written to the dongle's serial
 * characteristic; its answers come back as notifications and are gathered up to the ">" prompt,
 * then broadcast as ACTION_BLUETOOTH_RESPONSE_RESULT with the text before the prompt ("data") and
 * the name passed to the sendData that asked ("itemName"). Every status change is broadcast as
 * ACTION_BLUETOOTH_STATUS_CHANGLE.
 */
public class BluetoothConnectService {
    private static final String TAG = BluetoothConnectService.class.getName();

    public static final String ACTION_BLUETOOTH_STATUS_CHANGLE = "com.calvetro.obd.ACTION_BLUETOOTH_STATUS_CHANGLE";
    public static final String ACTION_BLUETOOTH_RESPONSE_RESULT = "com.calvetro.obd.ACTION_BLUETOOTH_RESPONSE_RESULT";
    /**
     * The dongle must offer this service with this characteristic; without them
     * onServicesDiscovered disconnects.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    /**
     * The standard Client Characteristic Configuration descriptor; the peer only sends
     * notifications once this holds the notify value, not merely after the local
     * setCharacteristicNotification.
     */
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public enum Status {
        UNCONNECT, CONNECTING, CONNECTED
    }

    /**
     * The address given to the last startService.
     */
    public static String address;
    /**
     * The application context, so broadcasts hold no activity; null before the first startService,
     * and setStatus then broadcasts nothing.
     */
    private static Context context;
    /**
     * Volatile because the getters read these without the lock, while the GATT callbacks write
     * them on a binder thread.
     */
    private static volatile Status status = Status.UNCONNECT;
    private static volatile boolean sending = false;
    /**
     * Only one command is tracked: a later sendData overwrites this, so an answer that arrives
     * after it is labelled with the later name.
     */
    private static String itemName;
    private static BluetoothGatt bluetoothGatt;
    private static BluetoothGattCharacteristic characteristic;
    /**
     * Gathers notification fragments until a prompt; any text after the prompt stays here as the
     * start of the next answer.
     */
    private static final StringBuilder response = new StringBuilder();

    public static synchronized void startService(Context context, String name, String address) {
        BluetoothConnectService.context = context.getApplicationContext();
        BluetoothConnectService.address = address;
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        Log.d(TAG, "startService " + name + " " + address);
        setStatus(Status.CONNECTING);
        // autoConnect false asks for a direct connection; callbacks compare their gatt with this
        // field, so a gatt replaced here is ignored from then on.
        bluetoothGatt = device.connectGatt(BluetoothConnectService.context, false, gattCallback);
    }

    public static synchronized void stopService(Context context) {
        // The field is cleared before disconnect so the STATE_DISCONNECTED callback for this gatt
        // fails its identity check and neither closes it twice nor broadcasts again.
        BluetoothGatt gatt = bluetoothGatt;
        bluetoothGatt = null;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
        setStatus(Status.UNCONNECT);
    }

    /**
     * Nothing is written unless the link is connected.
     */
    public static synchronized void sendData(Context context, String itemName, byte[] data) {
        // characteristic is set together with CONNECTED and nulled on leaving it, so this check
        // also keeps it non-null below.
        if (status != Status.CONNECTED || bluetoothGatt == null) {
            return;
        }
        BluetoothConnectService.itemName = itemName;
        sending = true;
        // Leftover partial text is dropped so the next prompt closes this command's answer.
        response.setLength(0);
        characteristic.setValue(data);
        // A write that is not queued gets no answer, so sending is reset rather than left true.
        if (!bluetoothGatt.writeCharacteristic(characteristic)) {
            sending = false;
        }
    }

    public static Status getConnectStatus() {
        return status;
    }

    /**
     * True from startService until the link is closed or dropped.
     */
    public static boolean isConnect() {
        return status != Status.UNCONNECT;
    }

    public static boolean isConnected() {
        return status == Status.CONNECTED;
    }

    /**
     * True from a write until its answer is complete.
     */
    public static boolean isSending() {
        return sending;
    }

    private static void setStatus(Status newStatus) {
        if (status == newStatus) return;
        status = newStatus;
        // Leaving CONNECTED abandons any answer in progress and blocks sendData until the next
        // discovery.
        if (newStatus != Status.CONNECTED) {
            characteristic = null;
            sending = false;
        }
        Log.d(TAG, "status " + newStatus);
        if (context != null) {
            context.sendBroadcast(new Intent(ACTION_BLUETOOTH_STATUS_CHANGLE));
        }
    }

    private static final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int gattStatus, int newState) {
            synchronized (BluetoothConnectService.class) {
                if (gatt != bluetoothGatt) return;
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // Status stays CONNECTING until discovery finds the characteristic.
                    gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    bluetoothGatt = null;
                    gatt.close();
                    setStatus(Status.UNCONNECT);
                }
            }
        }

        /**
         * Connected once notifications are on for the dongle's serial characteristic; a dongle
         * without it is disconnected.
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int gattStatus) {
            synchronized (BluetoothConnectService.class) {
                if (gatt != bluetoothGatt) return;
                BluetoothGattService service = gatt.getService(SERVICE_UUID);
                BluetoothGattCharacteristic found = service == null ? null : service.getCharacteristic(CHARACTERISTIC_UUID);
                if (found == null || !gatt.setCharacteristicNotification(found, true)) {
                    // stopService locks the same monitor; Java monitors are reentrant, so calling
                    // it while holding the lock does not block.
                    stopService(context);
                    return;
                }
                BluetoothGattDescriptor descriptor = found.getDescriptor(CLIENT_CONFIG_UUID);
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(descriptor);
                }
                characteristic = found;
                setStatus(Status.CONNECTED);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic changed) {
            String text = new String(changed.getValue(), StandardCharsets.US_ASCII);
            String data;
            String name;
            synchronized (BluetoothConnectService.class) {
                if (gatt != bluetoothGatt) return;
                response.append(text);
                // Only the first prompt is handled per call. Fragments "IDLE?\r9" then "00\r\n>"
                // build "IDLE?\r900\r\n>"; the prompt is at index 11, data becomes "IDLE?\r900"
                // after trim and the buffer empties.
                int prompt = response.indexOf(">");
                if (prompt < 0) return;
                data = response.substring(0, prompt).trim();
                response.delete(0, prompt + 1);
                name = itemName;
                sending = false;
            }
            // The broadcast is built from values copied under the lock and sent after the lock is
            // released.
            Intent intent = new Intent(ACTION_BLUETOOTH_RESPONSE_RESULT);
            intent.putExtra("data", data);
            intent.putExtra("itemName", name);
            context.sendBroadcast(intent);
        }
    };
}
