/*
 * Shows the Bluetooth devices collected by the Controller and switches between three views: a
 * progress panel, the device list and a retry button. MainActivity runs the scan and calls back
 * through OnScanEventListener, which this fragment registers in each onResume. showData picks the
 * first view from the list size and the controller's scan status. A receiver registered from
 * onCreate to onDestroy redraws the list when the connection status changes. Swipe-to-refresh
 * restarts the search only while no device is connected.
 */
package com.calvetro.obd.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.calvetro.obd.Controller;
import com.calvetro.obd.MainActivity;
import com.calvetro.obd.R;
import com.calvetro.obd.adapter.MyBluetoothAdapter;
import com.calvetro.obd.blue.BluetoothConnectService;

public class ScanFragment extends Fragment implements View.OnClickListener, MainActivity.OnScanEventListener, SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = ScanFragment.class.getSimpleName();
    private ListView listView;
    private MyBluetoothAdapter adapter;
    private Controller controller;
    private Button againButton;
    private Context context;
    private LinearLayout progressLayout;
    private Handler handler = new Handler();
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Only status changes are handled; response broadcasts also match the filter but are ignored.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isAdded()) return;
            final String action = intent.getAction();
            try {

                if (BluetoothConnectService.ACTION_BLUETOOTH_STATUS_CHANGLE.equals(action)) {

                    adapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        controller = Controller.getController(getContext());
        adapter = new MyBluetoothAdapter(getContext(), Controller.getController(getContext()).getBluetoothList());
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothConnectService.ACTION_BLUETOOTH_RESPONSE_RESULT);
        filter.addAction(BluetoothConnectService.ACTION_BLUETOOTH_STATUS_CHANGLE);
        // Registered in onCreate and unregistered in onDestroy, so list rows refresh even while
        // the fragment is paused.
        getActivity().registerReceiver(receiver, filter);
        Log.d(TAG, "onCreate");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scan, container, false);
        initView(view);
        showData();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).setOnScanEventListener(this);
        ColorDrawable colorDrawable = new ColorDrawable(0xff9CCDEE);
        ((MainActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(colorDrawable);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        getActivity().unregisterReceiver(receiver);
        super.onDestroy();
    }

    private void initView(View view) {
        listView = view.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        againButton = view.findViewById(R.id.againButton);
        progressLayout = view.findViewById(R.id.progressLayout);
        againButton.setOnClickListener(this);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);

    }

    /**
     * A non-empty list is shown at once. With an empty list, scan status 0 shows the progress
     * panel, 1 shows the retry button, and any other value leaves those two as laid out.
     */
    private void showData() {
        if (controller.getBluetoothList().size() > 0) {
            againButton.setVisibility(View.GONE);
            progressLayout.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        } else {
            listView.setVisibility(View.GONE);
            if (controller.getScanStatus() == 0) {
                againButton.setVisibility(View.GONE);
                progressLayout.setVisibility(View.VISIBLE);
            } else if (controller.getScanStatus() == 1) {
                againButton.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Skips when the fragment is detached, since there is no activity to post the toast to.
     */
    void toast(final String info) {
        if (!isAdded()) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(),
                        info, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Starts a new scan and shows the progress panel at once, without waiting for
            // onScanStart.
            case R.id.againButton:
                ((MainActivity) getActivity()).scanLeDevice(true);
                progressLayout.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                againButton.setVisibility(View.GONE);

                break;

        }

    }

    @Override
    public void onScanStart() {
        if (!isAdded()) return;
        progressLayout.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        againButton.setVisibility(View.GONE);


    }

    /**
     * Switches to the list once the first device appears. An empty list leaves the current panel
     * in place, but the adapter is notified either way.
     */
    @Override
    public void onDataChange() {
        if (!isAdded()) return;
        if (controller.getBluetoothList().size() > 0) {
            progressLayout.setVisibility(View.GONE);
            againButton.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
        adapter.notifyDataSetChanged();
    }


    /**
     * Shows the retry button only when the scan found nothing; otherwise the list stays visible.
     */
    @Override
    public void onScanFinish() {
        if (!isAdded()) return;
        if (controller.getBluetoothList().size() == 0) {
            progressLayout.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            againButton.setVisibility(View.VISIBLE);
        }

    }

    /**
     * The swipe spinner is cleared at once because the progress panel shows the search instead.
     * While a device is connected, the refresh is refused with a tip toast.
     */
    @Override
    public void onRefresh() {
        swipeRefreshLayout.setRefreshing(false);
        if (BluetoothConnectService.isConnect()) {
            toast(context.getString(R.string.disconnect_tip));
            return;
        }
        ((MainActivity) getActivity()).restartSearch();
        listView.setVisibility(View.GONE);
        againButton.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
    }
}
