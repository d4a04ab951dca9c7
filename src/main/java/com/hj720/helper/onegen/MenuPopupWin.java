/*
 * Builds a one-entry drop-down menu in code. A styled TextView becomes the popup's content, and
 * tapping it closes the popup and then opens a dialog with the app name and the installed version
 * name.
 */
package com.hj720.helper.onegen;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.hj720.helper.R;
import com.hj720.helper.common.ComUtil;

/**
 * 顶部菜单弹窗
 */
public class MenuPopupWin {

    /**
     * Shows the menu under the anchor. Its one entry, 关于, shows the app's name and version.
     */
    public static void createPopupWin(final Activity activity, View anchor) {
        TextView aboutText = new TextView(activity);
        aboutText.setText("关于");
        aboutText.setTextSize(18);
        aboutText.setTextColor(Color.WHITE);
        aboutText.setPadding(32, 24, 32, 24);
        aboutText.setBackgroundResource(R.drawable.key_bg);

        // Fixed 400 px wide, with the height fitted to the text.
        final PopupWindow popupWin = new PopupWindow(aboutText, 400, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWin.setTouchable(true);
        popupWin.setOutsideTouchable(true);
        // Together with outside touchability, the bitmap-less drawable gives the window a
        // background that draws nothing, so a tap outside closes the menu.
        popupWin.setBackgroundDrawable(new BitmapDrawable(activity.getResources(), (Bitmap) null));
        aboutText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWin.dismiss();
                // If the package lookup fails, the version stays empty and the dialog shows only
                // the app name followed by a space.
                String version = "";
                try {
                    version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                ComUtil.showConfirmDialog(activity, activity.getString(R.string.app_name) + " " + version);
            }
        });
        popupWin.showAsDropDown(anchor);
    }
}
