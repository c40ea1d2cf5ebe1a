/*
 * Serializable record pairing a Bluetooth name with two address and password sets, labelled one
 * and tow, all plain Strings set and read through accessors.
 */
package com.fennonex.bleheadlight.entity;

import java.io.Serializable;

public class Vehicle implements Serializable {

	/**
	 * A fixed id lets stored instances still deserialize after recompiles that would change the
	 * computed default id.
	 */
	private static final long serialVersionUID = 1L;
	private String BleName; //蓝牙名称
	private String password_one; //密码
    private String vehicle_one_address; //车地址
    private String vehicle_tow_address;
    /**
     * Like password_one, held as an unchecked String with no hashing.
     */
    private String password_tow;

	public String getBleName() {
		return BleName;
	}
	public void setBleName(String bleName) {
		this.BleName = bleName;
	}
	public String getPassword_one() {
		return password_one;
	}

	public void setPassword_one(String password_one) {
		this.password_one = password_one;
	} 

    public String getVehicle_one_address() {
        return vehicle_one_address;
    }

    public void setVehicle_one_address(String vehicle_one_address) {
        this.vehicle_one_address = vehicle_one_address;
    }

    public String getVehicle_tow_address() {
        return vehicle_tow_address;
    }

    public void setVehicle_tow_address(String vehicle_tow_address) {
        this.vehicle_tow_address = vehicle_tow_address;
    }

    public String getPassword_tow() {
        return password_tow;
    }

    public void setPassword_tow(String password_tow) {
        this.password_tow = password_tow;
    }
}
