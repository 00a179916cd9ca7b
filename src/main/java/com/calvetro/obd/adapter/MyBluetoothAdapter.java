/*
 * Lists Bluetooth devices and gives each row one button that connects to or disconnects from that
 * device through BluetoothConnectService's static state. Rows are recycled through a ViewHolder
 * kept as the view's tag. The button label comes from comparing the row's address with the
 * service's stored address while it reports connected. A click stops any running service first
 * where needed, then records the chosen device with Controller before starting the service for it.
 */
package com.calvetro.obd.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.calvetro.obd.Controller;
import com.calvetro.obd.R;
import com.calvetro.obd.bean.BluetoothObject;
import com.calvetro.obd.blue.BluetoothConnectService;

import java.util.List;

//蓝牙适配器
public class MyBluetoothAdapter extends BaseAdapter {

    Context context;
    List<BluetoothObject> list;

    class ViewHolder {
        TextView name, address;
        Button connect;
    }

    public MyBluetoothAdapter(Context context, List<BluetoothObject> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final ViewHolder holder;
        final BluetoothObject bluetooth=list.get(position);
        // A new row is inflated and its holder stored as the tag only when no recycled view is
        // passed in; otherwise the stored holder is reused.
        if (view == null) {
            holder = new ViewHolder();
            view = View.inflate(context, R.layout.item_bluetooth_adapter, null);
            holder.name = view.findViewById(R.id.name);
            holder.connect = view.findViewById(R.id.connect);
            holder.address = view.findViewById(R.id.address);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        holder.name.setText(bluetooth.getFullName());
        holder.address.setText(bluetooth.getAddress());
        // Disconnect shows only when the addresses match and the service reports connected; a
        // matching address while disconnected still shows connect.
        if(bluetooth.getAddress().equals(BluetoothConnectService.address)&&BluetoothConnectService.isConnect()){
            holder.connect.setText(R.string.disconnect);
        }else{
            holder.connect.setText(R.string.connect);
        }
        holder.connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Three cases: connected to this device stops the service; connected to another
                // stops it and then starts this one; not connected starts this one. Only the
                // clicked button is relabelled, so other rows change label when getView next runs
                // for them.
                if(BluetoothConnectService.isConnect()){
                    if(bluetooth.getAddress().equals(BluetoothConnectService.address)){
                        BluetoothConnectService.stopService(context);
                        ((Button)view).setText(R.string.connect);
                    }else{
                        BluetoothConnectService.stopService(context);
                        ((Button)view).setText(R.string.disconnect);

                        // The device name is handed to the controller and its device reloaded
                        // before startService is called.
                        Controller.getController(context).updateLastDevice(bluetooth.getName());
                        Controller.getController(context).loadDevice();

                        BluetoothConnectService.startService(context, bluetooth.getName(), bluetooth.getAddress());
                    }
                }else{
                    ((Button)view).setText(R.string.disconnect);

                    Controller.getController(context).updateLastDevice(bluetooth.getName());
                    Controller.getController(context).loadDevice();

                    BluetoothConnectService.startService(context, bluetooth.getName(), bluetooth.getAddress());
                }
            }
        });
        return view;
    }
}
