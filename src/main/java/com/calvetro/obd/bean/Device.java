package com.calvetro.obd.bean;

import org.json.JSONObject;

/**
 * One entry of devices.json: the id a scanned name must contain, the full name shown, and the
 * file that lays out its settings.
 */
public class Device {
    private String id;
    private String name;
    private String link;

    public void parseJson(JSONObject json) {
        id = json.optString("id");
        name = json.optString("name");
        link = json.optString("link");
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLink() {
        return link;
    }
}
