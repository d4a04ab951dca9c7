/*
 * Gives QuickAdapter's convert callback a way to fill the views inside one inflated row.
 */
package com.hj720.helper.vendor.joanzapata;

import android.view.View;
import android.widget.TextView;

/**
 * Wraps one row of a QuickAdapter.
 */
public class BaseAdapterHelper {

    private final View convertView;

    BaseAdapterHelper(View convertView) {
        this.convertView = convertView;
    }

    /**
     * Looks the view up on every call and returns this so calls chain.
     */
    public BaseAdapterHelper setText(int viewId, String value) {
        TextView view = convertView.findViewById(viewId);
        view.setText(value);
        return this;
    }
}
