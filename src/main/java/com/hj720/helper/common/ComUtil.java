/*
 * Validates text fields and shows feedback: each validator checks its fields in order, stops at
 * the first bad one with a single out-of-range toast and returns false, and returns true when no
 * field is passed.
 */
package com.hj720.helper.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.TextView;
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

    /**
     * The button has no listener, so tapping it only closes the dialog and nothing is reported
     * back to the caller.
     */
    public static void showConfirmDialog(Activity activity, String msg) {
        new AlertDialog.Builder(activity)
                .setTitle("")
                .setMessage(msg)
                .setPositiveButton("确定", null)
                .show();
    }

    /**
     * 检查输入：每个输入框须是 min 到 max 之间的整数，否则提示重新输入并返回 false
     */
    public static boolean isInRange(int min, int max, TextView... inputs) {
        for (TextView input : inputs) {
            String text = input.getText().toString();
            // Nine digits at most keep parseInt from overflowing: "1234567890" or an empty field
            // fails the pattern before parsing, while min and max themselves pass.
            if (!text.matches("-?\\d{1,9}") || Integer.parseInt(text) < min || Integer.parseInt(text) > max) {
                showToast("输入值超出范围,请重新输入");
                return false;
            }
        }
        return true;
    }

    /**
     * 检查输入：每个输入框须是整数或小数（如 "20"、"20.25"、".5"），否则提示重新输入并返回 false
     */
    public static boolean isDecimal(TextView... inputs) {
        for (TextView input : inputs) {
            // A trailing dot passes, as in "20.", but a lone "." or "-" does not.
            if (!input.getText().toString().matches("-?(\\d{1,9}(\\.\\d{0,9})?|\\.\\d{1,9})")) {
                showToast("输入值超出范围,请重新输入");
                return false;
            }
        }
        return true;
    }
}
