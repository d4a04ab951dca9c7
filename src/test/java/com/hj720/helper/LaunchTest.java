/*
 * Starts the activity the package manager names as launcher and checks that it is MainActivity
 * inside the GlobalVar application. It then prints the title and the Bluetooth and status texts to
 * standard output and expects Bluetooth to read off.
 */
package com.hj720.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.hj720.helper.common.GlobalVar;
import com.hj720.helper.portal.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app as the launcher does and prints the start screen; the README's start command.
 */
public class LaunchTest extends BleTest {

    @Test
    public void launcherOpensTheStartScreen() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class name comes from the launch intent, and asSubclass throws if that class is not
        // an Activity.
        Activity start = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();

        assertTrue(start instanceof MainActivity);
        assertTrue(start.getApplication() instanceof GlobalVar);
        String bluetooth = text(start, R.id.openStateText);
        String status = text(start, R.id.bleStateText);
        System.out.println(start.getTitle() + " | Bluetooth: " + bluetooth + " | status: " + status);
        // Setup never enables the adapter, so the start screen reports Bluetooth off.
        assertEquals("蓝牙关闭", bluetooth);
    }
}
