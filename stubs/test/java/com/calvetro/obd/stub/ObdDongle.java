package com.calvetro.obd.stub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.calvetro.obd.blue.BluetoothConnectService;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for an OBD dongle (a device, not rebuilt): a Bluetooth LE peripheral played on
 * Robolectric's Bluetooth shadows. It advertises to the app's running scans, accepts the app's GATT
 * connection with the serial service the app looks for, and answers every command written to it
 * from its own values, in 20-byte notifications on the main looper: it echoes the command; "X?"
 * answers the value it holds for X, or ERROR; "X=v" stores v and answers OK; any other command
 * answers OK; every answer ends with the ">" prompt. Its first values are given by its starter.
 */
public class ObdDongle {
    private final String address;
    private final Map<String, String> values;
    private final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final BluetoothDevice device;
    private ShadowBluetoothGatt gatt;
    /**
     * While set, commands are taken but not answered.
     */
    public volatile boolean silent = false;
    private boolean advertising = false;

    public ObdDongle(String name, String address, Map<String, String> values) {
        this.address = address;
        this.values = new HashMap<>(values);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /**
     * From now on, until a connection is taken, every running scan sees the dongle once a second,
     * the first time at once.
     */
    public void advertise() {
        advertising = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!advertising) return;
                ScanResult result = new ScanResult(device, null, -60, SystemClock.elapsedRealtimeNanos());
                for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
                mainHandler.postDelayed(this, 1000);
            }
        });
    }

    /**
     * The link drops, as when the dongle loses power.
     */
    public void drop() {
        mainHandler.post(() -> gatt.notifyDisconnection(address));
    }

    /**
     * Every command received so far, without its "\r".
     */
    public List<String> commands() {
        synchronized (commands) {
            return new ArrayList<>(commands);
        }
    }

    public String value(String key) {
        synchronized (values) {
            return values.get(key);
        }
    }

    private void accept(BluetoothGatt bluetoothGatt) {
        advertising = false;
        gatt = shadowOf(bluetoothGatt);
        BluetoothGattService service = new BluetoothGattService(BluetoothConnectService.SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic serial = new BluetoothGattCharacteristic(BluetoothConnectService.CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(serial);
        gatt.addDiscoverableService(service);
        gatt.allowCharacteristicNotification(serial);
        final BluetoothGattCallback app = gatt.getGattCallback();
        gatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicWrite(g, c, status);
                final String command = new String(gatt.getLatestWrittenBytes(), StandardCharsets.US_ASCII);
                mainHandler.post(() -> answer(g, app, serial, command));
            }
        });
        mainHandler.post(() -> gatt.notifyConnection(address));
    }

    private void answer(BluetoothGatt g, BluetoothGattCallback app, BluetoothGattCharacteristic serial, String command) {
        String cmd = command.trim();
        commands.add(cmd);
        if (silent) return;
        String answer = "OK";
        synchronized (values) {
            if (cmd.endsWith("?")) {
                String held = values.get(cmd.substring(0, cmd.length() - 1));
                answer = held == null ? "ERROR" : held;
            } else if (cmd.contains("=")) {
                values.put(cmd.substring(0, cmd.indexOf('=')), cmd.substring(cmd.indexOf('=') + 1));
            }
        }
        byte[] reply = (command + answer + "\r\r>").getBytes(StandardCharsets.US_ASCII);
        for (int start = 0; start < reply.length; start += 20) {
            byte[] chunk = Arrays.copyOfRange(reply, start, Math.min(reply.length, start + 20));
            serial.setValue(chunk);
            app.onCharacteristicChanged(g, serial, chunk);
        }
    }
}
