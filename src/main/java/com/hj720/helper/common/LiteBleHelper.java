package com.hj720.helper.common;

import com.litesuits.bluetooth.LiteBluetooth;

/**
 * LiteBle蓝牙（单例式）
 */
public class LiteBleHelper {

    private static volatile LiteBluetooth liteBluetooth;

    /**
     * Creates one shared LiteBluetooth on first call, using the application context. The second
     * null check inside the lock stops two threads that both passed the first check from each
     * creating one; volatile keeps the unlocked check from seeing a half-built instance.
     */
    public static LiteBluetooth getLiteBle(){
        if (liteBluetooth==null){
            synchronized(LiteBleHelper.class) {
                if (liteBluetooth == null) {
                    liteBluetooth = new LiteBluetooth(GlobalVar.getContext());
                }
            }
        }
        return liteBluetooth;
    }
}
