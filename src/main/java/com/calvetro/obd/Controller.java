/*
 * Holds the app-wide state shared by the activity and its screens: the table of known devices, the
 * setting groups and items for the active device, the scan status, the connection time and the
 * theme colours. getDevice matches an advertised Bluetooth name against the device table, and
 * isCalvetroDevice, getDeviceFullName and updateLastDevice all build on it. loadDevice reads the
 * JSON file named by Config.getLastDevice, rebuilds the setting groups from its "ui" array and
 * overrides the colours from its "theme" object. MainActivity fills the device map and calls
 * loadDevice from a worker thread, while screens read the same fields from the main thread.
 */
package com.calvetro.obd;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import com.calvetro.obd.bean.BluetoothObject;
import com.calvetro.obd.bean.Config;
import com.calvetro.obd.bean.Device;
import com.calvetro.obd.bean.SettingGroup;
import com.calvetro.obd.bean.SettingItem;
import com.calvetro.obd.utils.FileUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Controller {
    private static final String TAG = Controller.class.getName();

    private boolean loaded = false;
    private int selectedGroupPos = 0;

    private Context context;
    /**
     * The single instance, created lazily by getController; it keeps whichever context it was
     * first given.
     */
    private static Controller controller;
    /**
     * MainActivity sets this to 0 when a scan starts and to 1 when a scan stops, fails or cannot
     * run.
     */
    private int scanStatus = 0;
    private long connectedTime = 0;
    /**
     * Theme colours are packed ARGB ints with a fully opaque alpha byte, used until loadDevice
     * finds a matching key under "theme".
     */
    int titleBg = 0xff9CCDEE;
    int tabBg = 0xffCCCCCC;
    int boxTitle = 0xff051C3C;
    int boxTitleBg = 0xff9CCDEF;
    int boxBg = 0xff051C3C;
    int windowBg = 0xff303030;

    /**
     * Keyed by the device id from the devices file; a later entry with the same id replaces the
     * earlier one.
     */
    private Map<String,Device>deviceLinkMap = new HashMap<>();
    private List<BluetoothObject>bluetoothList = new ArrayList<>();
    private List<SettingGroup>settingGroupList = new ArrayList<>();
    private Controller(Context context){
        this.context = context;
    }
    /**
     * Later calls return the existing instance and ignore their context argument, which is why
     * MainActivity passes the application context rather than the activity.
     */
    public static synchronized Controller getController(Context context){
        if(controller == null){
            controller = new Controller(context);
        }
        return controller;
    }
    public List<BluetoothObject> getBluetoothList() {
        return bluetoothList;
    }

    public List<SettingGroup> getSettingGroupList() {
        return settingGroupList;
    }

    public void setSettingGroupList(List<SettingGroup> settingGroupList) {
        this.settingGroupList = settingGroupList;
    }

    /**
     * Matches the group name exactly and returns the group's own list, so callers can change it in
     * place; an unknown name gets a new empty list that is not stored.
     */
    public List<SettingItem>getSettingItemList(String groupName){
        for (SettingGroup group : settingGroupList){
            if (group.getName().equals(groupName)){
                return group.getList();
            }
        }
        return new ArrayList<>();
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public Map<String, Device> getDeviceLinkMap() {
        return deviceLinkMap;
    }

    /**
     * An empty or null name returns false before getDevice runs, which keeps a null name away from
     * the contains() call there.
     */
    public boolean isCalvetroDevice(String curName) {
        if(TextUtils.isEmpty(curName)){
            return false;
        }
        Device device = getDevice(curName);
        if (device != null){
            return true;
        }
         return false;
    }

    public String getDeviceFullName(String name){
        String fullName = name;
        Device device = getDevice(name);
        if (device != null){
            fullName = device.getName();
        }
        return fullName;
    }


    /**
     * Stores the matched device's link so the next loadDevice reads that device's config; with no
     * match it falls back to the bundled emulator config that MainActivity copies into app
     * storage.
     */
    public void updateLastDevice(String name){
        Device device = getDevice(name);
        if(device!= null){
            Config.setLastDevice(context,device.getLink());
        }else{
            Config.setLastDevice(context,"emulator.json");
        }
    }

    /**
     * An exact id match wins. Otherwise, a name "ABC-X1-02" with an id "X1" in the map matches
     * through contains. HashMap iteration order is not fixed, so when several ids are contained in
     * the name, any of them may be returned.
     */
    public Device getDevice(String name){
        Device device = deviceLinkMap.get(name);
        if (device != null){
            return device;
        }
        // Fall back to the first known id contained in the name
        for (String key : deviceLinkMap.keySet()) {
            if (name.contains(key)){
                return deviceLinkMap.get(key);
            }
        }
        return null;
    }


    /**
     * Exceptions are caught and printed only, so callers never see a failure; a file that does not
     * exist leaves the groups and colours unchanged.
     */
    public void loadDevice(){
        try{
            String link = Config.getLastDevice(context);
            if(FileUtils.isExistMyFile(context,link)){
                String json = FileUtils.getMyFile(context,link);
                JSONObject root = new JSONObject(json);
                JSONArray jsonArray = root.optJSONArray("ui");
                // The clear happens only after the root JSON has parsed, so a malformed file keeps
                // the old groups; an error part-way through the loop leaves the groups added so
                // far.
                settingGroupList.clear();
                for (int i=0;jsonArray != null && i<jsonArray.length();i++){
                    JSONObject group = jsonArray.getJSONObject(i);
                    SettingGroup settingGroup = new SettingGroup();
                    String groupName = group.optString("group");
                    settingGroup.setName(groupName);
                    JSONArray array = group.optJSONArray("parameters");
                    for (int j=0;array != null && j<array.length();j++){
                        JSONObject item = array.getJSONObject(j);
                        SettingItem settingItem = new SettingItem();
                        settingItem.setGroup(groupName);
                        settingItem.parseJson(item);
                        settingGroup.getList().add(settingItem);
                    }
                    settingGroupList.add(settingGroup);
                }

                JSONObject theme = root.optJSONObject("theme");
                if (theme !=null){
                    if(theme.has("title_bg")){
                        // The theme value is six hex digits without '#': "9CCDEE" becomes
                        // "#ff9CCDEE", which parses to 0xff9CCDEE. A value of any other form makes
                        // parseColor throw, and that ends the load, leaving the remaining colours
                        // at their previous values.
                        titleBg = Color.parseColor("#ff"+theme.getString("title_bg"));
                    }
                    if(theme.has("tab_bg")){
                        tabBg = Color.parseColor("#ff"+theme.getString("tab_bg"));
                    }
                    if(theme.has("box_title")){
                        boxTitle = Color.parseColor("#ff"+theme.getString("box_title"));
                    }
                    if(theme.has("box_title_bg")){
                        boxTitleBg = Color.parseColor("#ff"+theme.getString("box_title_bg"));
                    }
                    if(theme.has("box_bg")){
                        boxBg = Color.parseColor("#ff"+theme.getString("box_bg"));
                    }
                    if(theme.has("window_bg")){
                        windowBg = Color.parseColor("#ff"+theme.getString("window_bg"));
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public int getSelectedGroupPos() {
        return selectedGroupPos;
    }

    public void setSelectedGroupPos(int selectedGroupPos) {
        this.selectedGroupPos = selectedGroupPos;
    }

    /**
     * Expects selectedGroupPos to be a valid index into the current group list; an empty list or
     * an index past its end throws.
     */
    public boolean isSelectedGroup(String groupName){
        if (settingGroupList.get(selectedGroupPos).getName().equals(groupName)){
            return true;
        }else{
            return false;
        }
    }

    public int getScanStatus() {
        return scanStatus;
    }

    public void setScanStatus(int scanStatus) {
        this.scanStatus = scanStatus;
    }

    public long getConnectedTime() {
        return connectedTime;
    }

    public void setConnectedTime(long connectedTime) {
        this.connectedTime = connectedTime;
    }

    public int getTitleBg() {
        return titleBg;
    }

    public void setTitleBg(int titleBg) {
        this.titleBg = titleBg;
    }

    public int getTabBg() {
        return tabBg;
    }

    public void setTabBg(int tabBg) {
        this.tabBg = tabBg;
    }

    public int getBoxTitle() {
        return boxTitle;
    }

    public void setBoxTitle(int boxTitle) {
        this.boxTitle = boxTitle;
    }

    public int getBoxTitleBg() {
        return boxTitleBg;
    }

    public void setBoxTitleBg(int boxTitleBg) {
        this.boxTitleBg = boxTitleBg;
    }

    public int getWindowBg() {
        return windowBg;
    }

    public void setWindowBg(int windowBg) {
        this.windowBg = windowBg;
    }

    public int getBoxBg() {
        return boxBg;
    }

    public void setBoxBg(int boxBg) {
        this.boxBg = boxBg;
    }
}
