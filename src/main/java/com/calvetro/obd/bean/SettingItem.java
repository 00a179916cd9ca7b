package com.calvetro.obd.bean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One entry of a device file's "parameters": how a setting is shown (type, texts, unit, range)
 * and the commands that read it (get, answered in the get_ack format) and write it (set, a format
 * string). value holds what is shown and sync whether it matches the dongle.
 */
public class SettingItem {
    private String group;
    private String name;
    private String type;
    private String get;
    private String set;
    private String get_ack;
    private String unit;
    private String[] texts;
    private String[] values;
    /**
     * A bound that the file does not give is null and does not limit.
     */
    private Float min;
    private Float max;
    private String defaultValue;
    private int interval;
    private String value;
    private boolean sync = false;

    public void parseJson(JSONObject json) {
        name = json.optString("name");
        type = json.optString("type");
        get = json.optString("get");
        set = json.optString("set");
        get_ack = json.optString("get_ack", "%d");
        unit = json.optString("unit");
        texts = toArray(json.optJSONArray("texts"));
        values = toArray(json.optJSONArray("values"));
        min = json.has("min") ? (float) json.optDouble("min") : null;
        max = json.has("max") ? (float) json.optDouble("max") : null;
        defaultValue = json.optString("default");
        interval = json.optInt("interval");
        value = defaultValue;
    }

    private static String[] toArray(JSONArray array) {
        String[] strings = new String[array == null ? 0 : array.length()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = array.optString(i);
        }
        return strings;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getGet() {
        return get;
    }

    public String getSet() {
        return set;
    }

    public String getGet_ack() {
        return get_ack;
    }

    public String getUnit() {
        return unit;
    }

    public String[] getTexts() {
        return texts;
    }

    /**
     * Bool items label their negative button with text 0 and the positive one with text 1.
     */
    public String getTexts(int index) {
        return index < texts.length ? texts[index] : "";
    }

    public String[] getValues() {
        return values;
    }

    /**
     * The text at the index of value in values, or value itself when values lacks it.
     */
    public String getText(String value) {
        for (int i = 0; i < values.length && i < texts.length; i++) {
            if (values[i].equals(value)) {
                return texts[i];
            }
        }
        return value;
    }

    public String getBoolCmd(boolean on) {
        return String.format(set, on ? 1 : 0);
    }

    public boolean isRange(float value) {
        return isRangeMin(value) && isRangeMax(value);
    }

    public boolean isRangeMax(float value) {
        return max == null || value <= max;
    }

    public boolean isRangeMin(float value) {
        return min == null || value >= min;
    }

    public void resetDefalut() {
        value = defaultValue;
    }

    /**
     * A reply answers the set command when it holds the command's fixed text, the part before any
     * format specifier, as the dongle echoes the command.
     */
    public boolean isSettingResult(String reply) {
        int end = set.indexOf('%');
        String fixed = end < 0 ? set : set.substring(0, end);
        return reply != null && reply.contains(fixed);
    }

    /**
     * The dongle takes and gives numbers as they are shown, so nothing is scaled; these give the
     * number in the type that the item's format strings take.
     */
    public int convert(int value) {
        return value;
    }

    public float convert(float value) {
        return value;
    }

    public int getInterval() {
        return interval;
    }

    public boolean isSync() {
        return sync;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
