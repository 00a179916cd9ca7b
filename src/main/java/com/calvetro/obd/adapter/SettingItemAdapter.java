/*
 * Renders SettingItem rows whose layout and controls depend on each item's type string, and turns
 * user edits into command strings sent over Bluetooth. A command is the item's set template,
 * formatted with the new value where needed, plus "\r", and is sent only while
 * BluetoothConnectService reports connected; otherwise a toast shows and the item is left
 * unchanged. After a sent edit the item is marked unsynced, the list is refreshed and
 * OnSettingItemListener.onSettingItem gets the position. Number rows also step their value locally
 * during a press with moves, with no command sent, using the fields startRecord, currentPos and
 * moveEvent, which every row shares.
 */
package com.calvetro.obd.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.calvetro.obd.Controller;
import com.calvetro.obd.R;
import com.calvetro.obd.bean.SettingItem;
import com.calvetro.obd.blue.BluetoothConnectService;
import com.calvetro.obd.utils.StringUtils;

import java.util.List;

public class SettingItemAdapter extends BaseAdapter {
    Context context;
    List<SettingItem> list;
    /**
     * Called by every edit handler without a null check, so it must be set through
     * setOnSettingItemListener before the user can touch a row.
     */
    OnSettingItemListener onSettingItemListener;//NOPMD

    private Controller controller;
    Handler handler;

    public void setOnSettingItemListener(OnSettingItemListener onSettingItemListener) {
        this.onSettingItemListener = onSettingItemListener;
    }

    //长按事件
    private boolean startRecord = false;
    //记录按住
    private int currentPos = -1;
    //事件产生次
    private int moveEvent = 0;

    /**
     * The controller is fetched once here; getView reads the row colours from it on every render.
     */
    public SettingItemAdapter(Context context, List<SettingItem> list) {
        this.context = context;
        this.list = list;
        controller = Controller.getController(context);
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public int getCount() {
        // A null list gives zero rows.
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
        // The recycled view is ignored and a fresh layout is inflated on every call, so a row
        // built for one type is never reused for another type's layout. The tag set below is never
        // read back.
        final SettingItem bean = list.get(position);
        final ViewHolder holder = new ViewHolder();
        // Layout by type: "int" and "float" get value, unit, minus and plus; "bool" gets two
        // buttons; "enum" and "string" get a value text; "cmd" gets one button; any other type
        // falls back to the string layout.
        switch (bean.getType()) {
            case "int":
            case "float":
                view = View.inflate(context, R.layout.item_number, null);
                holder.valueTextView = view.findViewById(R.id.valueTextView);
                holder.unitTextView = view.findViewById(R.id.unitTextView);
                holder.minusButton = view.findViewById(R.id.minusButton);
                holder.plusButton = view.findViewById(R.id.plusButton);
                break;
            case "bool":
                view = View.inflate(context, R.layout.item_bool, null);
                holder.negativeButton = view.findViewById(R.id.negativeButton);
                holder.positiveButton = view.findViewById(R.id.positiveButton);
                break;
            case "enum":
                view = View.inflate(context, R.layout.item_enum, null);
                holder.valueTextView = view.findViewById(R.id.valueTextView);
                break;
            case "string":
                view = View.inflate(context, R.layout.item_string, null);
                holder.valueTextView = view.findViewById(R.id.valueTextView);
                break;
            case "cmd":
                view = View.inflate(context, R.layout.item_cmd, null);
                holder.positiveButton = view.findViewById(R.id.positiveButton);
                break;
            default:
                view = View.inflate(context, R.layout.item_string, null);
                holder.valueTextView = view.findViewById(R.id.valueTextView);
                break;
        }
        //公用
        holder.boxLayout = view.findViewById(R.id.boxLayout);
        // Each of the layouts above must contain these ids, as the views are used below without
        // null checks.
        holder.boxTitleLayout = view.findViewById(R.id.boxTitleLayout);
        holder.titleTextView = view.findViewById(R.id.titleTextView);
        holder.selectCheckBox = view.findViewById(R.id.selectCheckBox);
        view.setTag(holder);
        holder.titleTextView.setText(bean.getName());
        // The checkbox mirrors isSync; every edit clears that flag, so an edited row shows
        // unchecked after the refresh.
        holder.selectCheckBox.setChecked(bean.isSync());//NOPMD
        holder.boxTitleLayout.setBackgroundColor(controller.getBoxTitleBg());
        holder.boxLayout.setBackgroundColor(controller.getBoxBg());
        holder.titleTextView.setTextColor(controller.getBoxTitle());
        switch (bean.getType()) {
            case "int":
            case "float":
                holder.unitTextView.setText(bean.getUnit());
                holder.valueTextView.setText(bean.getValue());
                numberListener(holder, position);
                valueListener(holder, position);
                // With no set template no command can be built, so the steppers are hidden and the
                // value cannot be tapped.
                if (TextUtils.isEmpty(bean.getSet())) {
                    holder.plusButton.setVisibility(View.INVISIBLE);
                    holder.minusButton.setVisibility(View.INVISIBLE);
                    holder.valueTextView.setClickable(false);
                }
                break;
            case "bool":
                boolListener(holder, position);
                holder.negativeButton.setText(bean.getTexts(0));
                holder.positiveButton.setText(bean.getTexts(1));
                // Value "0" selects the negative button and "1" the positive one; any other value,
                // such as an empty one, selects neither.
                if ("0".equals(bean.getValue())) {
                    holder.positiveButton.setSelected(false);//NOPMD
                    holder.negativeButton.setSelected(true);
                } else if ("1".equals(bean.getValue())) {
                    holder.positiveButton.setSelected(true);
                    holder.negativeButton.setSelected(false);//NOPMD
                } else {
                    holder.positiveButton.setSelected(false);//NOPMD
                    holder.negativeButton.setSelected(false);//NOPMD
                }
                break;
            case "enum":
                // Enum rows show the label mapped from the stored value, not the raw value.
                holder.valueTextView.setText(bean.getText(bean.getValue()));
                valueListener(holder, position);
                break;
            case "string":
                holder.valueTextView.setText(bean.getValue());
                valueListener(holder, position);
                break;
            case "cmd":
                // The button takes the first entry of getTexts(), so a cmd item needs at least one
                // text.
                holder.positiveButton.setText(bean.getTexts()[0]);
                cmdListener(holder, position);
                break;
            default:
                holder.valueTextView.setText(bean.getValue());
                valueListener(holder, position);
                break;
        }
        return view;
    }

    void toast(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns whether the command went out, and callers change the item only on true, so a failed
     * send keeps the old value on screen.
     */
    private boolean sendData(SettingItem bean, String cmd) {
        if (BluetoothConnectService.isConnected()) {
            BluetoothConnectService.sendData(context, bean.getName(), StringUtils.getBytes(cmd));
            return true;
        } else {
            toast(context.getString(R.string.not_connected));
            return false;
        }
    }

    //发送指令
    private void cmdListener(final ViewHolder holder, final int pos) {
        holder.positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The set template is sent as is, with no value formatted into it. Unlike sendData
                // callers, the sync flag is cleared and the listener notified before the bytes are
                // sent.
                final SettingItem bean = list.get(pos);
                if (BluetoothConnectService.isConnected()) {
                    bean.setSync(false);
                    notifyDataSetChanged();
                    onSettingItemListener.onSettingItem(pos);
                    BluetoothConnectService.sendData(context,
                            bean.getName(),
                            StringUtils.getBytes(bean.getSet() + "\r"));
                } else {
                    toast(context.getString(R.string.not_connected));
                }
            }
        });
    }

    //数字或弹框修改
    private void valueListener(final ViewHolder holder, final int pos) {
        // The item is captured here at bind time, whereas the other handlers read list.get(pos)
        // again when clicked.
        final SettingItem bean = list.get(pos);
        holder.valueTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Enum rows choose from a list; every other type gets a free-text dialog.
                if (bean.getType().equals("enum")) {  //枚举显示
                    selectDialog(pos);
                } else {
                    inputDialog(pos);
                }
            }
        });
        //数值不可点
        if (TextUtils.isEmpty(bean.getSet())) {
            // This repeats the empty-template test so that enum and string rows, which have no
            // steppers, also become untappable.
            holder.valueTextView.setClickable(false);
        } else {
            holder.valueTextView.setClickable(true);
        }
    }

    //加减修改
    private void numberListener(final ViewHolder viewHolder, final int pos) {
        // A single tap steps once and sends at once; the held-press stepping below changes the
        // value locally only.
        viewHolder.plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("OnTouchListener", "plusButton");
                SettingItem bean = list.get(pos);
                if (bean.getType().equals("int")) {
                    // The int path steps by 1 and checks only the upper bound. Example: 5 becomes
                    // 6 if isRangeMax(6) holds; otherwise a toast shows, 5 is kept and nothing is
                    // sent.
                    int value = StringUtils.parseInt(bean.getValue());
                    int next = value + 1;
                    if (bean.isRangeMax(next)) {
                        value = next;
                    } else {
                        toast(context.getString(R.string.max_value));
                        return;
                    }
                    // The stepped value goes through convert before it is formatted into the
                    // template; the stored value stays unconverted.
                    String cmd = String.format(bean.getSet(), bean.convert(value)) + "\r";
                    // If not connected, sendData has already shown a toast and the value on screen
                    // stays unchanged.
                    if (sendData(bean, cmd)) {
                        bean.setValue(String.valueOf(value));
                        bean.setSync(false);
                        notifyDataSetChanged();
                        onSettingItemListener.onSettingItem(pos);
                    }
                } else {
                    // Float rows step by 0.1F, checked with isRange in both directions, and store
                    // the result with String.valueOf, so each step re-parses the last stored
                    // string. Example: "1.0" becomes "1.1" if isRange(1.1F) holds.
                    float value = StringUtils.parseFloat(bean.getValue());
                    float next = value + 0.1F;
                    if (bean.isRange(next)) {
                        value = next;
                    } else {
                        toast(context.getString(R.string.max_value));
                        return;
                    }
                    String cmd = String.format(bean.getSet(), bean.convert(value)) + "\r";
                    if (sendData(bean, cmd)) {
                        bean.setValue(String.valueOf(value));
                        bean.setSync(false);
                        notifyDataSetChanged();
                        onSettingItemListener.onSettingItem(pos);
                    }
                }
            }
        });
        viewHolder.minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("OnTouchListener", "minusButton");
                SettingItem bean = list.get(pos);
                // Mirror of the plus path: int steps down by 1 and checks only isRangeMin, showing
                // the min_value toast when it fails.
                if (bean.getType().equals("int")) {
                    int value = StringUtils.parseInt(bean.getValue());
                    int next = value - 1;
                    if (bean.isRangeMin(next)) {
                        value = next;
                    } else {
                        toast(context.getString(R.string.min_value));
                        return;
                    }
                    String cmd = String.format(bean.getSet(), bean.convert(value)) + "\r";
                    if (sendData(bean, cmd)) {
                        bean.setValue(String.valueOf(value));
                        bean.setSync(false);
                        notifyDataSetChanged();
                        onSettingItemListener.onSettingItem(pos);
                    }
                } else {
                    // Float steps down by 0.1F and is checked with isRange, the same test the plus
                    // path uses.
                    float value = StringUtils.parseFloat(bean.getValue());
                    float next = value - 0.1F;
                    if (bean.isRange(next)) {
                        value = next;
                    } else {
                        toast(context.getString(R.string.min_value));
                        return;
                    }
                    String cmd = String.format(bean.getSet(), bean.convert(value)) + "\r";
                    if (sendData(bean, cmd)) {
                        bean.setValue(String.valueOf(value));
                        bean.setSync(false);
                        notifyDataSetChanged();
                        onSettingItemListener.onSettingItem(pos);
                    }
                }
            }
        });
        // Returns false for every action, so the button keeps its own touch handling and its click
        // listener. Stepping is driven by move events, not a timer: after ACTION_DOWN resets
        // moveEvent, the third move and each one after it call onSettingStart and addEvent.
        // Example: five moves step the value three times.
        viewHolder.plusButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("OnTouchListener", "ACTION " + event.getAction());
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE://移动
                        ++moveEvent;
                        if (moveEvent > 2) {
                            startRecord = true;
                            onSettingItemListener.onSettingStart();
                            addEvent(viewHolder);
                        }
                        return false;
                    case MotionEvent.ACTION_UP:   //松开
                    case MotionEvent.ACTION_CANCEL:
                        // Up or cancel after stepping resets currentPos and tells the listener the
                        // press ended; the stepped value was stored locally and no command was
                        // sent for it.
                        if (startRecord) {
                            //不检查是否为同一个按钮
                            currentPos = -1;
                            startRecord = false;
                            onSettingItemListener.onSettingEnd();
                        }
                        return false;
                    case MotionEvent.ACTION_DOWN:// 按下
                        // Down resets the counters and records this row's position, which addEvent
                        // reads through currentPos.
                        startRecord = false;
                        moveEvent = 0;
                        currentPos = pos;
                        return false;
                    default:
                        break;
                }
                return false;
            }
        });
        // Same move counting as the plus button, calling minusEvent instead.
        viewHolder.minusButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("OnTouchListener", "ACTION " + event.getAction());
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE://移动
                        ++moveEvent;
                        if (moveEvent > 2) {
                            startRecord = true;
                            onSettingItemListener.onSettingStart();
                            minusEvent(viewHolder);
                        }
                        return false;
                    case MotionEvent.ACTION_UP:   //松开
                    case MotionEvent.ACTION_CANCEL:
                        if (startRecord) {
                            //不检查是否为同一个按钮
                            currentPos = -1;
                            startRecord = false;
                            onSettingItemListener.onSettingEnd();
                        }
                        return false;
                    case MotionEvent.ACTION_DOWN:// 按下
                        startRecord = false;
                        moveEvent = 0;
                        currentPos = pos;
                        return false;
                    default:
                        break;
                }
                return false;
            }
        });
    }

    //选择控件
    private void boolListener(final ViewHolder holder, final int pos) {
        // Positive stores "1" and sends getBoolCmd(true); negative stores "0" and sends
        // getBoolCmd(false). In both, the value and sync flag change before the send.
        holder.positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final SettingItem bean = list.get(pos);
                if (BluetoothConnectService.isConnected()) {
                    bean.setSync(false);
                    bean.setValue("1");
                    notifyDataSetChanged();
                    onSettingItemListener.onSettingItem(pos);
                    BluetoothConnectService.sendData(context, bean.getName(),
                            StringUtils.getBytes(bean.getBoolCmd(true) + "\r"));
                } else {
                    toast(context.getString(R.string.not_connected));
                }
            }
        });
        holder.negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final SettingItem bean = list.get(pos);
                if (BluetoothConnectService.isConnected()) {
                    bean.setSync(false);
                    bean.setValue("0");
                    notifyDataSetChanged();
                    onSettingItemListener.onSettingItem(pos);
                    BluetoothConnectService.sendData(context,
                            bean.getName(),
                            StringUtils.getBytes(bean.getBoolCmd(false) + "\r"));
                } else {
                    toast(context.getString(R.string.not_connected));
                }
            }
        });
    }

    //弹框输入修改
    public void inputDialog(final int pos) {
        // The keyboard matches the type: signed integer for int, signed decimal for float, plain
        // text otherwise. The field starts with the current value.
        final SettingItem data = list.get(pos);
        final EditText et = new EditText(context);
        if (data.getType().equals("int")) { //整数
            et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        } else if (data.getType().equals("float")) {  //小数
            et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        } else { //文本
            et.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        et.setText(data.getValue());
        new AlertDialog.Builder(context).setTitle(data.getName())
                .setView(et)
                .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String value = et.getText().toString().trim();
                        // Empty input is ignored. Int and float are checked and converted; any
                        // other type is sent as typed, as a string.
                        if (!TextUtils.isEmpty(value)) {
                            if (data.getType().equals("int")) {
                                int intValue = StringUtils.parseInt(value);
                                // Typed ints are checked with isRange, not the one-sided tests the
                                // steppers use, and rejected input only shows out_of_range.
                                if (data.isRange(intValue)) {
                                    String cmd = String.format(data.getSet(), data.convert(intValue)) + "\r";
                                    if (sendData(data, cmd)) {
                                        data.setValue(String.valueOf(intValue));
                                        data.setSync(false);
                                        notifyDataSetChanged();
                                        onSettingItemListener.onSettingItem(pos);
                                    }
                                } else {
                                    toast(context.getString(R.string.out_of_range));
                                }
                            } else if (!data.getType().equals("float")) {
                                String cmd = String.format(data.getSet(), value) + "\r";
                                if (sendData(data, cmd)) {
                                    data.setValue(value);
                                    data.setSync(false);
                                    notifyDataSetChanged();
                                    onSettingItemListener.onSettingItem(pos);
                                }
                            } else {
                                // Like the int path, a float value goes through convert for the
                                // command while the parsed value is what gets stored.
                                float floatValue = StringUtils.parseFloat(value);
                                if (data.isRange(floatValue)) {
                                    String cmd = String.format(data.getSet(), data.convert(floatValue)) + "\r";
                                    if (sendData(data, cmd)) {
                                        data.setValue(String.valueOf(floatValue));
                                        data.setSync(false);
                                        notifyDataSetChanged();
                                        onSettingItemListener.onSettingItem(pos);
                                    }
                                } else {
                                    toast(context.getString(R.string.out_of_range));
                                }
                            }
                        }
                    }
                }).setNegativeButton(context.getString(R.string.cancel), null)
                .show();
    }

    //enum选择
    public void selectDialog(final int pos) {
        // The tapped label's index picks the matching entry of getValues(), so texts and values
        // must line up in order and length. Example: tapping the second label sends
        // getValues()[1].
        final SettingItem data = list.get(pos);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(data.getName());
        builder.setItems(data.getTexts(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String value = data.getValues()[which];//NOPMD
                // The chosen value is formatted into the template as is, without convert.
                String cmd = String.format(data.getSet(), value) + "\r";
                if (sendData(data, cmd)) {
                    data.setValue(value);
                    data.setSync(false);
                    notifyDataSetChanged();
                    onSettingItemListener.onSettingItem(pos);
                }
            }
        });
        builder.show();
    }

    /**
     * Only the fields for the row's layout are filled; the rest stay null, which is why getView
     * branches on the type again before using them.
     */
    class ViewHolder {
        //公用部分
        View boxLayout, boxTitleLayout;//NOPMD
        TextView titleTextView, valueTextView;//NOPMD
        CheckBox selectCheckBox;
        //向上向下箭头
        ImageButton minusButton, plusButton;
        //布尔
        Button negativeButton, positiveButton;
        //单位
        TextView unitTextView;
    }

    //产生加相关事件
    private void addEvent(ViewHolder holder) {
        // Acts only during a press with stepping and a recorded row. It steps the item at
        // currentPos and writes the text straight to the holder without notifyDataSetChanged or
        // sending. A step past isRangeMax for int, or outside isRange for float, is silently
        // dropped with no toast.
        if (startRecord) {
            //按时记录
            if (currentPos >= 0) {
                SettingItem bean = list.get(currentPos);
                if (bean.getType().equals("int")) {
                    int value = StringUtils.parseInt(bean.getValue());
                    ++value;
                    if (bean.isRangeMax(value)) {
                        bean.setValue(String.valueOf(value));
                        bean.setSync(false);
                        holder.valueTextView.setText(bean.getValue());
                    }
                } else {
                    float value = StringUtils.parseFloat(bean.getValue());
                    value += 0.1F;
                    if (bean.isRange(value)) {
                        bean.setValue(String.valueOf(value));
                        bean.setSync(false);
                        holder.valueTextView.setText(bean.getValue());
                    }
                }
            }
        }
    }

    //产生减相关事件
    private void minusEvent(ViewHolder holder) {
        // Mirror of addEvent: int steps down by 1 checked with isRangeMin, float by 0.1F checked
        // with isRange, and out-of-range steps are dropped.
        if (startRecord) {
            //按时记录
            if (currentPos >= 0) {
                SettingItem bean = list.get(currentPos);
                if (bean.getType().equals("int")) {
                    int value = StringUtils.parseInt(bean.getValue());
                    --value;
                    if (bean.isRangeMin(value)) {
                        bean.setValue(String.valueOf(value));
                        bean.setSync(false);
                        holder.valueTextView.setText(bean.getValue());
                    }
                } else {
                    float value = StringUtils.parseFloat(bean.getValue());
                    value -= 0.1F;
                    if (bean.isRange(value)) {
                        bean.setValue(String.valueOf(value));
                        bean.setSync(false);
                        holder.valueTextView.setText(bean.getValue());
                    }
                }
            }
        }
    }

    /**
     * onSettingItem follows each sent edit with the row position; onSettingStart fires on every
     * qualifying move, not once; onSettingEnd fires once when a press with stepping ends.
     */
    public interface OnSettingItemListener {
        void onSettingItem(int pos); //设置项已修改

        void onSettingStart();  //长按开始

        void onSettingEnd();  //长按停止
    }
}
