/*
 * Hosts the scan and setting screens and drives device discovery and configuration. On creation it
 * copies the bundled device table and emulator config into app storage if they are missing and
 * fills the Controller's device map. A worker thread then loads the last device's UI, downloads a
 * fresh device table and each device's config, and reloads the UI. The Bluetooth LE path runs
 * permission check, adapter enable and a 15-second scan; results whose names match the device
 * table go into the Controller's list. A timeout stops the scan, retrying after 2 seconds while
 * nothing was found. A single OnScanEventListener is told about scan start, finish and new
 * matches, and a receiver active between onResume and onPause moves between screens as the
 * connection service reports its status.
 */
package com.calvetro.obd;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.calvetro.obd.bean.BluetoothObject;
import com.calvetro.obd.bean.Device;
import com.calvetro.obd.blue.BluetoothConnectService;
import com.calvetro.obd.utils.FileUtils;
import com.calvetro.obd.utils.OkHttpHelper;
import com.calvetro.obd.utils.StringUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements BottomNavigationView.OnNavigationItemSelectedListener {
    private final static String TAG = MainActivity.class.getName();

    private final static int BLUETOOTHCODE = 1;
    private final static int MY_PERMISSIONS_REQUEST_ACCESS_COARSE = 2;

    private final String deviceFile ="devices.json";
    private final String emulatorFile = "emulator.json";
    /**
     * The base address can be replaced through the obd.baseUrl system property; both the device
     * table name and each device's link are appended to it.
     */
    private final String baseUrl= System.getProperty("obd.baseUrl", "https://obd-config.example/app/");
    private BluetoothManager bluetoothManager =null;
    private BluetoothAdapter blueAdapter =null;
    private BluetoothLeScanner bluetoothLeScanner = null;
    private boolean isScan = false;
    /**
     * Static, so it outlives this activity instance; it holds the addresses already judged by
     * dealResult and is emptied only by restartSearch and onDestroy.
     */
    private static Set bluetoothSet = new HashSet();
    private Context context;
    private BottomNavigationView navView;
    private NavController navController;
    private Handler handler;
    /**
     * Posted 15 seconds after each scan start, this is the scan timeout. It marks the scan
     * finished and stops it, then either schedules a new scan or reports the finish.
     */
    private Runnable scanRunnable = new Runnable() {
        public void run() {
            try{
                isScan = false;
                controller.setScanStatus(1);
                bluetoothLeScanner.stopScan(myScanCallback);
                if (controller.getBluetoothList().size() == 0){
                    // While nothing has matched, this keeps cycling 15 seconds of scanning and 2
                    // seconds of pause. The retry is its own Runnable, so
                    // removeCallbacks(scanRunnable) does not cancel it; only
                    // removeCallbacksAndMessages in onDestroy does.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scanLeDevice(true);
                        }
                    },2000);
                }else{
                    if(onScanEventListener != null){
                        onScanEventListener.onScanFinish();
                    }
                }

            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    private Controller controller;
    MyScanCallback myScanCallback = new MyScanCallback();



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_main);
        handler = new Handler(getMainLooper());
        controller = Controller.getController(getApplicationContext());
        initData();
        navView = findViewById(R.id.nav_view);
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(
                R.id.navigation_scan, R.id.navigation_setting)
                .build();
        navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
        NavigationUI.setupWithNavController(navView, navController);
        navView.setOnNavigationItemSelectedListener(this);
        // initData has already filled the device map on the main thread, so scan results can be
        // matched before the background download in loadingData finishes.
        loadingData();
        initBluetooth();
        if (hasPermissions()){
            openBluetooth();
        }
        checkTestTime();
    }

    /**
     * Returns false whenever coarse location is not yet granted, so onCreate does not open
     * Bluetooth. When the system says a rationale is due, the scan is marked finished and a dialog
     * leads to the app's settings. Otherwise the system request is made and the flow continues in
     * onRequestPermissionsResult. Below API 23 the permission comes with install, so this returns
     * true.
     */
    private boolean hasPermissions(){
        if(Build.VERSION.SDK_INT >= 23){
            int locationPermission = ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION);
            if(locationPermission != PackageManager.PERMISSION_GRANTED){
                if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)){
                    controller.setScanStatus(1);
                    if(onScanEventListener != null){
                        onScanEventListener.onScanFinish();
                    }
                    showPermissionDialog();
                }else{
                    Log.d(TAG,"requestPermissions");
                    requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},MY_PERMISSIONS_REQUEST_ACCESS_COARSE);
                }
                return false;
            }else{
                return true;
            }
        }

        return true;
    }

    /**
     * Only runs above JELLY_BEAN_MR2. The manager and adapter are fetched once and kept, while the
     * scanner is fetched again on every call.
     */
    public void initBluetooth(){
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2){
            if (bluetoothManager ==null){
                bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            }
            if (bluetoothManager != null){
                if (blueAdapter == null){
                    blueAdapter = bluetoothManager.getAdapter();
                }
                if (blueAdapter != null){
                    bluetoothLeScanner = blueAdapter.getBluetoothLeScanner();
                }
            }
        }
    }

    /**
     * When Bluetooth is off, the system enable dialog is shown and scanning resumes in
     * onActivityResult. With no adapter at all, nothing happens.
     */
    public void openBluetooth(){
        if (blueAdapter != null){
            if (!blueAdapter.isEnabled()){
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent,BLUETOOTHCODE);
            }else{//已打开
                scanLeDevice(true);//开始搜索
            }
        }
    }

    /**
     * Any pending timeout is removed before a new one is posted, so repeated starts never stack
     * timeouts. Android returns a null scanner while Bluetooth is off, so a start fetches it again
     * and, while there is still none, asks for Bluetooth instead.
     */
    public void scanLeDevice(boolean enable) {
        isScan = enable;
        Log.d(TAG,"scanLeDevice "+enable);
        if (enable) {
            initBluetooth();
            if (bluetoothLeScanner == null) {
                openBluetooth();
                return;
            }
            controller.setScanStatus(0);
            handler.removeCallbacks(scanRunnable);
            // The scan runs for 15,000 ms (1000 * 15) before scanRunnable stops it.
            handler.postDelayed(scanRunnable,1000 * 15);
            bluetoothLeScanner.startScan(myScanCallback);
            if(onScanEventListener != null){
                onScanEventListener.onScanStart();
            }
        } else {
            handler.removeCallbacks(scanRunnable);
            // Stopping assumes a scanner was obtained earlier; unlike the start branch, it does
            // not fetch one.
            bluetoothLeScanner.stopScan(myScanCallback);
        }
    }

    /**
     * Each address is judged only once. It is added to the set even when its name does not match
     * the device table, so a later result from that address is ignored until the set is cleared. A
     * null name is rejected by isCalvetroDevice.
     */
    private void dealResult(ScanResult result) {
        Log.d(TAG,result.toString());
        if (bluetoothSet.add(result.getDevice().getAddress())) {
            BluetoothObject bluetooth = new BluetoothObject();
            bluetooth.setAddress(result.getDevice().getAddress());
            bluetooth.setName(result.getDevice().getName());
            bluetooth.setStatus(result.getDevice().getBondState());
            bluetooth.setType(result.getDevice().getType());
            bluetooth.setDescribeContents(result.getDevice().describeContents());
            bluetooth.setRssi(result.getRssi());
            // Only devices found in the Controller's device table reach the list, and only these
            // trigger onDataChange; the stored full name is the table's name for that device.
            if (controller.isCalvetroDevice(bluetooth.getName())){
                bluetooth.setFullName(controller.getDeviceFullName(bluetooth.getName()));
                controller.getBluetoothList().add(bluetooth);
                if(onScanEventListener != null){
                    onScanEventListener.onDataChange();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();

        filter.addAction(BluetoothConnectService.ACTION_BLUETOOTH_RESPONSE_RESULT);
        filter.addAction(BluetoothConnectService.ACTION_BLUETOOTH_STATUS_CHANGLE);
        // The receiver only listens while the activity is in the foreground, so status changes
        // broadcast while it is paused are not seen here.
        this.registerReceiver(receiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            try {
                if(BluetoothConnectService.ACTION_BLUETOOTH_STATUS_CHANGLE.equals(action)){
                    // On connect, the connection time is recorded, the setting screen opens and,
                    // one second later, "ATE1" with a carriage return is sent through the service.
                    // On loss of the connection, a toast is shown and the scan screen returns.
                    if(BluetoothConnectService.getConnectStatus() == BluetoothConnectService.Status.CONNECTED){
                        controller.setConnectedTime(System.currentTimeMillis());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                BluetoothConnectService.sendData(context,"ATE1",StringUtils.getBytes("ATE1\r"));
                            }
                        },1000);
                        navController.navigate(R.id.navigation_setting);
                    }else if(BluetoothConnectService.getConnectStatus() == BluetoothConnectService.Status.UNCONNECT){
                        toast(context.getString(R.string.connect_dropped));
                        navController.navigate(R.id.navigation_scan);
                    }

                }
            }catch (Exception e){
                e.printStackTrace();
            }

        }
    };

    @Override
    protected void onDestroy() {
        // The pending timeout, rescans and the scan are stopped first so that no callback runs
        // after the activity is gone. The static set and the shared list are cleared so the next
        // instance starts empty.
        handler.removeCallbacksAndMessages(null);
        if (bluetoothLeScanner != null) {
            bluetoothLeScanner.stopScan(myScanCallback);
        }
        BluetoothConnectService.stopService(getApplicationContext());
        bluetoothSet.clear();
        controller.getBluetoothList().clear();
        super.onDestroy();
    }

    /**
     * The bundled raw files are copied only when no file of that name exists, so downloaded
     * versions written by loadingData are kept across launches.
     */
    private void initData(){
        if(!FileUtils.isExistMyFile(context,deviceFile)){
            String str = FileUtils.getRawData(context,R.raw.devices);
            if(!TextUtils.isEmpty(str)){
                FileUtils.saveMyFile(context,deviceFile,str);
            }
        }
        if(!FileUtils.isExistMyFile(context,emulatorFile)){
            String str = FileUtils.getRawData(context,R.raw.emulator);
            if(!TextUtils.isEmpty(str)){
                FileUtils.saveMyFile(context,emulatorFile,str);
            }
        }
        String json = FileUtils.getMyFile(context,deviceFile);
        try{
            JSONObject jsonObject = new JSONObject(json);
            JSONArray jsonArray = jsonObject.optJSONArray("devices");
            controller.getDeviceLinkMap().clear();
            // If the file has no "devices" array, optJSONArray gives null and this loop throws
            // inside the try, leaving the device map empty.
            for (int i=0;i<jsonArray.length();i++){
                JSONObject item = jsonArray.getJSONObject(i);
                Device device = new Device();
                device.parseJson(item);
                controller.getDeviceLinkMap().put(device.getId(),device);
            }
        }catch (Exception e){
            Log.d(TAG,e.getMessage());
        }
    }

    /**
     * Runs on its own thread because the downloads block. The toast helper and the listener
     * callbacks are the only parts meant for the UI thread.
     */
    private void loadingData(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Loading the stored UI first gives the screens content before any network reply
                // arrives.
                controller.loadDevice();
                Log.d(TAG,"loadingData "+baseUrl +deviceFile);
                String https = OkHttpHelper.getData(baseUrl +deviceFile);
                Log.d(TAG,"https "+https);
                // A reply is saved only if it is non-empty and passes StringUtils.isJson;
                // otherwise the stored copy is parsed again, so processData always gets the best
                // local version.
                if(!TextUtils.isEmpty(https) && StringUtils.isJson(https)){
                    FileUtils.saveMyFile(context,deviceFile,https);
                }else{
                    https = FileUtils.getMyFile(context,deviceFile);
                }
                processData(https);
            }
        }).start();
    }

    /**
     * Rebuilds the device map, downloads each device's config in turn on the calling thread, then
     * reloads the UI.
     */
    private void processData(String json){
        try{
            JSONObject jsonObject = new JSONObject(json);
            JSONArray jsonArray = jsonObject.optJSONArray("devices");
            controller.getDeviceLinkMap().clear();
            for (int i=0;i<jsonArray.length();i++){
                JSONObject item = jsonArray.getJSONObject(i);
                Device device = new Device();
                device.parseJson(item);
                controller.getDeviceLinkMap().put(device.getId(),device);
            }
            for (int i=0;i<jsonArray.length();i++){
                JSONObject item = jsonArray.getJSONObject(i);
                // An entry without "link" makes getString throw, which skips the remaining
                // downloads and the final reload.
                loadDeviceConfig(item.getString("link"));
            }
            // While a device is connected the setting groups are left as they are, so the open
            // setting screen is not rebuilt under the session; they refresh on the next load.
            if(!BluetoothConnectService.isConnect()){
                controller.loadDevice();
            }
        }catch (Exception e){
            Log.d(TAG,e.getMessage());
        }
    }

    private void loadDeviceConfig(String link){
        Log.d(TAG,"loadDeviceConfig "+baseUrl+link);
        String https = OkHttpHelper.getData(baseUrl+link);
        Log.d(TAG,"https "+https);
        // A failed or non-JSON download leaves the cached config for that link untouched.
        if(!TextUtils.isEmpty(https) && StringUtils.isJson(https)){
            FileUtils.saveMyFile(context,link,https);
        }
    }



    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.navigation_scan:
                navController.navigate(R.id.navigation_scan);
                break;
            case R.id.navigation_setting:
                // Always returns true, so the tapped item shows as selected. When not connected,
                // the delayed navigation then moves back to the scan screen after 100 ms.
                if(BluetoothConnectService.isConnected()){
                    navController.navigate(R.id.navigation_setting);
                }else{
                    toast(context.getString(R.string.not_connected));
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            navController.navigate(R.id.navigation_scan);
                        }
                    },100);

                }
                break;
        }
        return true;
    }



    /**
     * Posts to the UI thread, so the worker thread and the scan callbacks can call it.
     */
    void toast(final String info){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context,info,Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case BLUETOOTHCODE:
                if (resultCode == RESULT_OK) {
                    // The scanner is fetched again because it was null while Bluetooth was off. A
                    // result of RESULT_OK with the adapter still disabled ends here without
                    // scanning.
                    initBluetooth();
                    if (!blueAdapter.isEnabled()) return;
                    scanLeDevice(true);//表示打开的
                }
                break;
            case MY_PERMISSIONS_REQUEST_ACCESS_COARSE:
                if (resultCode == RESULT_OK) {
                    initBluetooth();
                    openBluetooth();
                }else{
                    controller.setScanStatus(1);
                    if(onScanEventListener != null){
                        onScanEventListener.onScanFinish();
                    }
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == MY_PERMISSIONS_REQUEST_ACCESS_COARSE){
            // An empty result array, such as one from a cancelled request, counts as a denial and
            // marks the scan finished.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                //用户已经同意该权限
                initBluetooth();
                openBluetooth();
            }else{
                controller.setScanStatus(1);
                if(onScanEventListener != null){
                    onScanEventListener.onScanFinish();
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getRepeatCount() == 0) {
            // Back pops the fragment back stack when it has entries and only finishes the activity
            // when it is empty; a key repeat from holding the button is passed to the superclass.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager()
                        .findFragmentById(R.id.container);
                getSupportFragmentManager().popBackStack();
            } else {
                finish();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void showPermissionDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Tip");
        builder.setMessage(context.getString(R.string.no_permission));
        builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // Opens this app's details page in the system settings, where the denied location
                // permission can be turned on.
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                context.startActivity(intent);
            }
        });
        builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
               dialogInterface.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Batch and single results both go through dealResult, so its address set removes repeats
     * across the two paths.
     */
    private class MyScanCallback extends ScanCallback {
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            for (ScanResult result : results) {
                dealResult(result);
            }
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            dealResult(result);
        }

        /**
         * A failure cancels the pending timeout before stopping, so scanRunnable does not run for
         * this scan and no automatic retry follows; the error code is appended to the toast text.
         */
        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            isScan = false;
            controller.setScanStatus(1);
            handler.removeCallbacks(scanRunnable);
            bluetoothLeScanner.stopScan(myScanCallback);
            toast(context.getString(R.string.scan_failed)+errorCode);
            if(onScanEventListener != null){
                onScanEventListener.onScanFinish();
            }
        }
    }
    /**
     * Clearing the address set lets devices seen before be judged again. The new scan starts after
     * 2 seconds, and that delayed start is not cancelled by removing scanRunnable.
     */
    public void restartSearch(){
        handler.removeCallbacks(scanRunnable);
        isScan = false;
        controller.setScanStatus(1);
        if (bluetoothLeScanner != null) {
            bluetoothLeScanner.stopScan(myScanCallback);
        }
        controller.getBluetoothList().clear();
        bluetoothSet.clear();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scanLeDevice(true);
            }
        },2000);
    }

    private void checkTestTime(){
    }

    /**
     * Only one listener is held; each call replaces the previous one, and null stops the
     * notifications.
     */
    OnScanEventListener onScanEventListener = null;
    public void setOnScanEventListener(OnScanEventListener onScanEventListener) {
        this.onScanEventListener = onScanEventListener;
    }

    public interface OnScanEventListener{
        void onScanStart();
        void onScanFinish();
        void onDataChange();
    }


}
