/*
 * An Application subclass that keeps the process-wide context and three password strings in static
 * fields. onCreate seeds the passwords with fixed defaults and records the context, so getContext
 * returns null before onCreate runs. Setters change the static fields, so every caller sees the
 * new value, but only in memory.
 */
package com.hj720.helper.common;

import android.app.Application;
import android.content.Context;

public class GlobalVar extends Application {

    private static Context context;

    public static Context getContext() {
        return context;
    }

    private static String pswAdvance;
    private static String psw_bz;
    private static String psw_3d;

    public String getAdvancePsw() {
        return pswAdvance;
    }

    public void setAdvancePsw(String pwd) {
        pswAdvance = pwd;
    }

    public String getpsw_bz() {
        return psw_bz;
    }

    public void setpsw_bz(String pwd) {
        psw_bz = pwd;
    }

    public String getPsw_3d() {
        return psw_3d;
    }

    public void setPsw_3d(String pwd) {
        psw_3d=pwd;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        pswAdvance = "psw";
        psw_bz="bzpsw";
        psw_3d="psw3d";
        // Set last, after the defaults; LiteBleHelper and SharedPreHelper read this context when
        // they build their singletons.
        context = this;
    }
}
