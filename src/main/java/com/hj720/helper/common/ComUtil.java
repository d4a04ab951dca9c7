package com.hj720.helper.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Toast;

/**
 * 公共方法：提示与确认框
 */
public class ComUtil {

    /**
     * A short toast on the application context, for places with no activity at hand.
     */
    public static void showToast(String msg) {
        Toast.makeText(GlobalVar.getContext(), msg, Toast.LENGTH_SHORT).show();
    }

    public static void showConfirmDialog(Activity activity, String msg) {
        new AlertDialog.Builder(activity)
                .setTitle("")
                .setMessage(msg)
                .setPositiveButton("确定", null)
                .show();
    }
}
