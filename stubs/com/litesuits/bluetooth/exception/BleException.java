package com.litesuits.bluetooth.exception;

/**
 * Stand-in for the LiteBle library, which no registry serves: tells what went wrong in a
 * Bluetooth LE connect or write.
 */
public class BleException extends Exception {

    public BleException(String description) {
        super(description);
    }
}
