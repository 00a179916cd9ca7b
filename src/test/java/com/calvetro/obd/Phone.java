package com.calvetro.obd;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.calvetro.obd.blue.BluetoothConnectService;
import com.calvetro.obd.stub.ObdDongle;
import com.calvetro.obd.ui.SettingFragment;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/**
 * Test helper: the phone and its user around MainActivity, and a local config server that the
 * obd.baseUrl setting points the app at.
 */
public class Phone {
    /** What the config server answers, by file name; a name it lacks gets 404. */
    public final Map<String, String> served = new ConcurrentHashMap<>();
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    private HttpServer server;

    /**
     * Forgets the app's static state from an earlier test.
     */
    public static void reset() {
        ReflectionHelpers.setStaticField(Controller.class, "controller", null);
        ReflectionHelpers.setStaticField(BluetoothConnectService.class, "status", BluetoothConnectService.Status.UNCONNECT);
        ReflectionHelpers.setStaticField(BluetoothConnectService.class, "bluetoothGatt", null);
        ((java.util.Set<?>) ReflectionHelpers.getStaticField(MainActivity.class, "bluetoothSet")).clear();
    }

    /**
     * Launches MainActivity with nothing left from an earlier test, and waits until its config
     * refresh has asked for the device table and the emulator file.
     */
    public MainActivity start() throws Exception {
        reset();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/app/".length());
            requests.add(name);
            String body = served.get(name);
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.setProperty("obd.baseUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/app/");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitFor(() -> requests.contains("emulator.json"));
        Thread.sleep(200);
        return activity;
    }

    /**
     * The user grants the location permission and turns Bluetooth on when asked.
     */
    public void allowScan() {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent enable = shadow.getNextStartedActivityForResult().intent;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadow.receiveResult(enable, Activity.RESULT_OK, null);
        idle(0);
    }

    /**
     * The fragment the navigation host shows now.
     */
    public Fragment screen() {
        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return host.getChildFragmentManager().findFragmentById(R.id.nav_host_fragment);
    }

    /**
     * Scans with the dongle advertising and presses its connect button, then waits until the
     * settings screen shows.
     */
    public void connect(ObdDongle dongle) throws Exception {
        dongle.advertise();
        allowScan();
        idle(1000);
        ListView list = screen().getView().findViewById(R.id.listView);
        list.getChildAt(0).findViewById(R.id.connect).performClick();
        waitFor(() -> BluetoothConnectService.isConnected() && screen() instanceof SettingFragment);
        idle(1000);
    }

    public void stop() {
        controller.pause().stop().destroy();
        server.stop(0);
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Idles the main looper until the condition holds, for at most 10 s of real time.
     */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (System.nanoTime() < deadline) {
            idle(0);
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }
}
