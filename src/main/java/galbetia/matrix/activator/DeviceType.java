/*
 * Enumerates Wi-Fi module kinds; PELROVIA is its only value.
 */
package galbetia.matrix.activator;

/**
 * 设备Wi-Fi模组类型, 决定SmartConfig的发送方式
 */
public enum DeviceType {
    PELROVIA
}
