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
    private boolean wifiStateLoaded;
    private boolean deviceInfoLoaded;
    private boolean bluetoothStatusLoaded;
    private ImageView activeView;

    /**
     * Returns the argument itself when it is already a DeviceEX, so callers may share that
     * instance. Otherwise it copies the listed Device fields into a new item typed 2, the speaker
     * type.
     */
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
        // New items default to type 2, so isLoaded on them waits for all three status flags.
        item.dataType = 2;
        return item;
    }

    /**
     * 网络、设备信息、蓝牙三项状态均已返回（家居智能连接无需加载）
     */
    public boolean isLoaded() {
        // Type 1 counts as loaded at once. Any other type needs all three flags set to true, and
        // each flag starts false.
        return dataType == 1 || (wifiStateLoaded && deviceInfoLoaded && bluetoothStatusLoaded);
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

    public void setWifiStateLoaded(boolean wifiStateLoaded) {
        this.wifiStateLoaded = wifiStateLoaded;
    }

    public void setDeviceInfoLoaded(boolean deviceInfoLoaded) {
        this.deviceInfoLoaded = deviceInfoLoaded;
    }

    public void setBluetoothStatusLoaded(boolean bluetoothStatusLoaded) {
        this.bluetoothStatusLoaded = bluetoothStatusLoaded;
    }

    public void setActiveView(ImageView activeView) {
        this.activeView = activeView;
    }
}
