/*
 * Shows one group's setting items in a list and keeps their values in step with the connected
 * Bluetooth device. It sends each item's query or set command and parses the broadcast replies. A
 * Timer task ticks every 500 ms and starts a sync pass through readySync once four things hold:
 * the fragment is resumed, its group is selected, no setting is in progress and the link is more
 * than two seconds old. startSync then walks the items one at a time, and each step advances
 * either from the reply receiver or from a 5-second timeout. The flags isSync, isSetting and
 * isReading and the index currentPos are shared by the timer thread, the main-thread receiver and
 * the adapter's setting callbacks.
 */
package com.calvetro.obd.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.calvetro.obd.Controller;
import com.calvetro.obd.R;
import com.calvetro.obd.adapter.SettingItemAdapter;
import com.calvetro.obd.bean.SettingItem;
import com.calvetro.obd.blue.BluetoothConnectService;
import com.calvetro.obd.utils.StringUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the adapter's setting callbacks so that a user edit pauses syncing and the edited
 * item's reply is tracked instead.
 */
public class GroupFragment extends Fragment implements View.OnClickListener, SettingItemAdapter.OnSettingItemListener {


    private static final String TAG = GroupFragment.class.getName();
    private View groupLayout;
    private Handler handler;
    private List<SettingItem> settingItems;
    private ListView listView;
    private SettingItemAdapter adapter;
    private Controller controller;
    private String group;
    private int value = 0;
    private boolean isResume = false;
    /**
     * Index of the item whose reply is awaited. It is -1 before any command and equals the item
     * count once a pass has run past the end, which is why the receiver bounds-checks it.
     */
    private int currentPos = -1;
    /**
     * True while a sync pass is running; the timer won't start another pass until it is cleared.
     */
    private boolean isSync = false;
    /**
     * True from the start of a user edit until its reply arrives, its 2-second timeout fires or
     * onSettingEnd runs; while it is set, no pass runs.
     */
    private boolean isSetting = false;
    private boolean isReading = false;
    /**
     * Timer ticks to skip before a pass may start. onSettingItem sets it to 6, which at 500 ms per
     * tick holds syncing back for about 3 seconds.
     */
    private int cycleTime = 0;
    /**
     * Posted 5 seconds after each command in a pass; if no matching reply removes it first, the
     * pass moves on to the next item.
     */
    Runnable timeout = new Runnable() {
        @Override
        public void run() {
            if (isSync) startSync(currentPos + 1);
        }
    };
    /**
     * Acts only while the fragment is resumed and its group is selected, so fragments for other
     * groups ignore replies that are not meant for them.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isAdded()) return;
            if (isResume && controller.isSelectedGroup(group)) {
                final String action = intent.getAction();
                try {

                    if (BluetoothConnectService.ACTION_BLUETOOTH_STATUS_CHANGLE.equals(action)) {

                        BluetoothConnectService.getConnectStatus();
                    }
                    if (BluetoothConnectService.ACTION_BLUETOOTH_RESPONSE_RESULT.equals(action)) {

                        String data = intent.getStringExtra("data");
                        String name = intent.getStringExtra("itemName");

                        // currentPos can be -1 or one past the end, so out-of-range replies are
                        // dropped here.
                        if (currentPos < 0 || currentPos >= settingItems.size()) return;
                        Log.d(TAG, "onReceive " + name + " " + data);
                        // Read and sync replies are parsed only when no setting is pending.
                        // isReading is cleared before the name check, so even a mismatched reply
                        // ends a single read.
                        if ((isReading || isSync) && !isSetting) {
                            isReading = false;
                            SettingItem settingItem = settingItems.get(currentPos);
                            // A reply tagged with another item's name is dropped. The timeout
                            // stays, so the pass goes on if the current item never answers.
                            if (!settingItem.getName().equals(name)) {
                                Log.d(TAG, "item not equ " + settingItem.getName());
                                return;
                            }
                            handler.removeCallbacks(timeout);
                            // ERROR still marks the item synced, so a later pass won't ask again
                            // unless the interval is positive; a bool item also falls back to its
                            // default value.
                            if (data.contains("ERROR")) {
                                switch (settingItem.getType()) {
                                    case "bool":
                                        settingItem.resetDefalut();
                                        break;
                                    default:
                                        break;
                                }
                                settingItem.setSync(true);
                                adapter.notifyDataSetChanged();

                            } else if (data.contains("OK")) {
                                settingItem.setSync(true);
                                adapter.notifyDataSetChanged();
                            } else {
                                // A value reply counts only if it contains the item's query
                                // command. Otherwise it is logged and the item stays unsynced, so
                                // the next pass queries it again.
                                if (!TextUtils.isEmpty(settingItem.getGet()) && data.contains(settingItem.getGet())) {

                                    // Strip the echoed command and line breaks to get the raw value
                                    if (data.contains("=")) {
                                        // Example: query "Q" and reply "Q=12 \r". Splitting on =
                                        // keeps "12 \r", splitting on \r keeps "12 " because split
                                        // drops trailing empty strings, and removing spaces leaves
                                        // "12". Only the text between the first and second =
                                        // survives.
                                        String[] split = data.split("=");
                                        data = split[1];
                                    }
                                    if (data.contains("\r\n")) {
                                        String[] split = data.split("\r\n");
                                        data = split[split.length - 1];
                                    }
                                    if (data.contains("\r")) {
                                        String[] split = data.split("\r");
                                        data = split[split.length - 1];
                                    }
                                    data = data.replace(" ", "");
                                    Log.d(TAG, "result " + data);
                                    if (!TextUtils.isEmpty(data)) {
                                        // int values go through the item's convert and are
                                        // formatted with its get_ack pattern. float values are
                                        // converted and formatted by formatNumber with 6 as its
                                        // second argument. bool formats the raw parsed integer
                                        // with get_ack, without convert.
                                        switch (settingItem.getType()) {
                                            case "string":
                                            case "enum":
                                                settingItem.setValue(data);
                                                break;
                                            case "int":
                                                settingItem.setValue(String.format(settingItem.getGet_ack(), settingItem.convert(StringUtils.parseIntResult(data))));
                                                break;
                                            case "float":
                                                settingItem.setValue(StringUtils.formatNumber(settingItem.convert(StringUtils.parseFloat(data)), 6));
                                                break;
                                            case "bool":
                                                settingItem.setValue(String.format(settingItem.getGet_ack(), StringUtils.parseIntResult(data)));
                                                break;
                                            default:
                                                break;
                                        }
                                        settingItem.setSync(true);
                                        adapter.notifyDataSetChanged();
                                    }
                                } else {
                                    Log.d(TAG, "cmd not equ " + settingItem.getGet());
                                }
                            }
                            // Advances once a reply for the current item was handled, whatever its
                            // outcome; the timeout was removed above, so it won't skip a second
                            // item.
                            if (isSync) startSync(currentPos + 1);
                        }
                        if (isSetting) {
                            // A setting reply is checked against the edited item. A match cancels
                            // the 2-second setting timeout, and anything other than OK shows the
                            // failure toast.
                            if (settingItems.get(currentPos).isSettingResult(data)) {
                                isSetting = false;
                                handler.removeCallbacks(setTimeout);
                                if (data.contains("OK")) {
                                    settingItems.get(currentPos).setSync(true);
                                    adapter.notifyDataSetChanged();
                                } else {
                                    toast(getContext().getString(R.string.set_failure));
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception while handling a reply ends the current pass, and the timer
                    // starts a fresh pass on a later tick.
                    e.printStackTrace();
                    isSync = false;
                }


            }
        }
    };

    /**
     * Puts the group key in the arguments; onCreate reads it back from there, so the fragment must
     * be created through this method.
     */
    public static GroupFragment newInstance(String group) {
        GroupFragment fragment = new GroupFragment();
        Bundle args = new Bundle();
        args.putString("group", group);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bound to the main looper, so timeouts posted from the Timer thread still run on the UI
        // thread, as the receiver does.
        handler = new Handler(Looper.getMainLooper());
        group = getArguments().getString("group");

        controller = Controller.getController(getContext());
        settingItems = controller.getSettingItemList(group);
        adapter = new SettingItemAdapter(getContext(), settingItems);
        adapter.setOnSettingItemListener(this);
        // The Timer first fires 500 ms after creation and then every 500 ms until onDestroy
        // cancels it.
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new MyTask(), 500, 500);
        }

    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_group, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        listView = view.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        groupLayout = view.findViewById(R.id.groupLayout);
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.d(TAG, "onHiddenChanged " + group);
        if (!hidden) {
            if (!isSync) {
                BluetoothConnectService.isSending();
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        isResume = true;
        // The receiver is registered only between onResume and onPause, matching isResume. Replies
        // that arrive while paused are lost, and a pending timeout then finds isResume false and
        // ends the pass.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothConnectService.ACTION_BLUETOOTH_RESPONSE_RESULT);
        filter.addAction(BluetoothConnectService.ACTION_BLUETOOTH_STATUS_CHANGLE);
        getActivity().registerReceiver(receiver, filter);
        groupLayout.setBackgroundColor(controller.getWindowBg());
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(receiver);
        isResume = false;
    }

    /**
     * Runs on the Timer thread. It sets isSync first so the timer won't start a second pass
     * meanwhile. A link younger than 2 seconds delays the first command by 2000 ms, and that
     * delayed start is dropped if isSync was cleared in between. Without a connection, or with
     * another group selected, the flag is cleared again.
     */
    private void readySync() {
        isSync = true;
        if (BluetoothConnectService.isConnected() && controller.isSelectedGroup(group)) {
            if (System.currentTimeMillis() - controller.getConnectedTime() > 1000 * 2) {
                startSync(0);
            } else {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isSync) startSync(0);
                    }
                }, 2000);
            }
        } else {
            isSync = false;
        }

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    Timer timer = null;

    /**
     * Checks run in order. First comes the cycleTime countdown. Next are the conditions that
     * cancel any pass: paused, group not selected, or a setting in progress. Last are the
     * conditions that only wait: a pass running, a single read pending, the service busy, or a
     * link under 2 seconds old.
     */
    public class MyTask extends TimerTask {

        @Override
        public void run() {
            if (!isAdded()) return;
            if (cycleTime > 0) {
                cycleTime--;
                return;
            }
            if (!isResume) {
                isSync = false;
                return;
            }
            if (!controller.isSelectedGroup(group)) {
                isSync = false;
                return;
            }
            if (isSetting) {
                isSync = false;
                return;
            }
            if (isSync) return;
            if (isReading) return;
            if (BluetoothConnectService.isSending()) return;
            if (System.currentTimeMillis() - controller.getConnectedTime() < 1000 * 2) {
                return;
            }
            readySync();
        }
    }

    /**
     * Builds the carriage-return-terminated command that writes the item's current value. bool
     * sends the true command only for the value "1", and cmd sends the set string as is. int and
     * float parse the value, pass it through convert and fill the set pattern, and an unknown type
     * yields an empty string. A non-numeric int or float value throws NumberFormatException.
     */
    private String getSetCmd(SettingItem item) {
        String cmd = "";
        switch (item.getType()) {
            case "bool":
                if ("1".equals(item.getValue())) {
                    cmd = item.getBoolCmd(true) + "\r";
                } else cmd = item.getBoolCmd(false) + "\r";
                break;
            case "cmd":
                cmd = item.getSet() + "\r";
                break;
            case "int":
                int value = Integer.parseInt(item.getValue());
                cmd = String.format(item.getSet(), item.convert(value)) + "\r";
                break;
            case "float":
                float floatValue = Float.parseFloat(item.getValue());
                cmd = String.format(item.getSet(), item.convert(floatValue)) + "\r";
                break;
            case "string":
            case "enum":
                cmd = String.format(item.getSet(), item.getValue()) + "\r";
                break;
        }
        return cmd;
    }

    /**
     * Sends the command for one item and returns; the pass continues from the receiver or the
     * timeout. Synced items with an interval of 0 or less are skipped, so only items with a
     * positive interval are queried on every pass. A pass ends when a setting starts, the fragment
     * pauses, the link drops or the index passes the last item.
     */
    private void startSync(int position) {
        if (position == 0) Log.d(TAG, group + " sync start");
        if (isSetting) {
            isSync = false;
            Log.d(TAG, group + " sync end by setting");
            return;
        }
        cycleTime = 0;
        currentPos = position;
        if (!isResume || position >= settingItems.size() || !BluetoothConnectService.isConnected()) {
            isSync = false;
            Log.d(TAG, group + " sync end");
            return;
        } else {
            SettingItem item = settingItems.get(position);
            if (item.isSync() && item.getInterval() <= 0) {
                startSync(position + 1);
                return;
            }
            // Items without a query command are written with their current value instead of read,
            // except plain cmd items, which are skipped.
            if (TextUtils.isEmpty(item.getGet())) {
                if (item.getType().equals("cmd")) {
                    startSync(position + 1);
                    return;
                }
                String cmd = getSetCmd(item);
                BluetoothConnectService.sendData(getContext(), item.getName(), StringUtils.getBytes(cmd));
                handler.postDelayed(timeout, 5000);
            } else {
                String cmd = item.getGet() + "\r";
                BluetoothConnectService.sendData(getContext(), item.getName(), StringUtils.getBytes(cmd));
                handler.postDelayed(timeout, 5000);
            }
        }
    }

    /**
     * Queries a single unsynced item outside a pass. isReading keeps the timer from starting a
     * pass until the reply arrives, and an item that is synced or has no query sends nothing.
     */
    private void startRead(int position) {
        currentPos = position;
        if (!isResume || position >= settingItems.size() || !BluetoothConnectService.isConnected()) {
            isReading = false;
            return;
        } else {
            SettingItem item = settingItems.get(position);
            if (item.isSync() || TextUtils.isEmpty(item.getGet())) {
                isReading = false;
                return;
            }
            String cmd = item.getGet() + "\r";
            isReading = true;
            BluetoothConnectService.sendData(getContext(), item.getName(), StringUtils.getBytes(cmd));
        }
    }


    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Stops any pass as soon as the user begins editing; the timer won't start another pass until
     * isSetting clears.
     */
    @Override
    public void onSettingStart() {
        isSetting = true;
        isSync = false;
    }


    @Override
    public void onSettingEnd() {
        isSetting = false;
    }

    /**
     * Makes the edited item current so the receiver matches its setting reply. It then holds
     * syncing back for six timer ticks and arms the 2-second failure timeout.
     */
    @Override
    public void onSettingItem(int position) {
        cycleTime = 0;
        isSetting = true;
        cycleTime = 600 / 100;
        currentPos = position;
        isSync = false;
        handler.postDelayed(setTimeout, 2000);
    }

    /**
     * Reports failure if no matching setting reply cleared isSetting within 2 seconds; the isAdded
     * check skips the toast once the fragment is detached.
     */
    Runnable setTimeout = new Runnable() {
        @Override
        public void run() {
            if (isSetting && isAdded()) {
                isSetting = false;
                toast(getContext().getString(R.string.set_failure));
            }
        }
    };

    /**
     * Shows a long toast through runOnUiThread, so it works whichever thread calls it.
     */
    void toast(final String info) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(),
                        info, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onDestroy() {
        // Stops further ticks after destruction; runnables already posted on the handler are not
        // removed here.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        super.onDestroy();
    }
}
