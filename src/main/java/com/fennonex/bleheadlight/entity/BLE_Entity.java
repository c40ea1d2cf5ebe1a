/*
 * Mutable holder for one Bluetooth LE device's address, name, BluetoothDevice handle, broadcast
 * string and authentication flag, read and written only through plain accessors with no checks.
 */
package com.fennonex.bleheadlight.entity;

import android.bluetooth.BluetoothDevice;

public class BLE_Entity {
	private String address;
	private String BleName;
	private BluetoothDevice bluetoothdevice;
	/**
	 * Kept as a String, so whoever sets it decides how the broadcast packet is encoded.
	 */
	private String broadcastpackt;
    /**
     * Starts at 0 until setIsauth is called, and any int is accepted.
     */
    private int isauth = 0; //是否经过认证
	
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	
	public String getBleName() {
		return BleName;
	}
	public void setBleName(String bleName) {
		BleName = bleName;
	}
	public BluetoothDevice getBluetoothdevice() {
		return bluetoothdevice;
	}
	public void setBluetoothdevice(BluetoothDevice bluetoothdevice) {
		this.bluetoothdevice = bluetoothdevice;
	}
	public String getBroadcastpackt() {
		return broadcastpackt;
	}
	public void setBroadcastpackt(String broadcastpackt) {
		this.broadcastpackt = broadcastpackt;
	}
	public int getIsauth() {
		return isauth;
	}
	public void setIsauth(int isauth) {
		this.isauth = isauth;
	}
}
