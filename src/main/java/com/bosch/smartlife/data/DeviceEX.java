package com.bosch.smartlife.data;

import android.widget.ImageView;

import galbetia.matrix.privatization.model.Device;

/**
 * 设备列表项：dataType 1 为家居智能连接，2 为音箱
 */
public class DeviceEX extends Device {

    public String uuid;

    private int dataType;
    private boolean online;
    private boolean nightMode;
    private boolean bluetooth;
    private boolean active;
    private boolean flag1;
    private boolean flag2;
    private boolean flag3;
    private ImageView activeView;

    public static DeviceEX create(Device device) {
        if (device instanceof DeviceEX) {
            return (DeviceEX) device;
        }
        DeviceEX item = new DeviceEX();
        item.physicalDeviceId = device.physicalDeviceId;
        item.name = device.name;
        item.subDomainId = device.subDomainId;
        item.subDomainName = device.subDomainName;
        item.aesKey = device.aesKey;
        item.ownerId = device.ownerId;
        item.status = device.status;
        item.properties = device.properties;
        item.bindTime = device.bindTime;
        item.dataType = 2;
        return item;
    }

    /**
     * 网络、设备信息、蓝牙三项状态均已返回（家居智能连接无需加载）
     */
    public boolean isLoaded() {
        return dataType == 1 || (flag1 && flag2 && flag3);
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean isNightMode() {
        return nightMode;
    }

    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
    }

    public boolean isBluetooth() {
        return bluetooth;
    }

    public void setBluetooth(boolean bluetooth) {
        this.bluetooth = bluetooth;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setFlag1(boolean flag1) {
        this.flag1 = flag1;
    }

    public void setFlag2(boolean flag2) {
        this.flag2 = flag2;
    }

    public void setFlag3(boolean flag3) {
        this.flag3 = flag3;
    }

    public void setActiveView(ImageView activeView) {
        this.activeView = activeView;
    }
}
