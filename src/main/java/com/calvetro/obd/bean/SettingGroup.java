package com.calvetro.obd.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * One "ui" entry of a device file: a group name and its settings, shown as one tab.
 */
public class SettingGroup {
    private String name;
    private List<SettingItem> list = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<SettingItem> getList() {
        return list;
    }
}
