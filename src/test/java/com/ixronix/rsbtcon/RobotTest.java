/*
 * Base class for the RSBTCon tests: it runs them under Robolectric and uses the shadow Bluetooth
 * adapter, devices and socket as the robot. Before each test the adapter is switched on; a test
 * then bonds addresses, launches RSBTCon from its launcher intent and may wait for the connection.
 * packets() reads what RSBTCon wrote from that socket's output sink, while tap, message and click
 * drive the controller picture and the newest dialog. The helpers idle the main looper so that
 * posted work has run before a test checks anything.
 */
package com.ixronix.rsbtcon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** Starts RSBTCon as the launcher does, with Robolectric's Bluetooth shadows as the robot. */
@RunWith(RobolectricTestRunner.class)
public abstract class RobotTest {
    static final String ROBOT = "00:11:22:33:44:55";
    static final String OTHER = "66:77:88:99:AA:BB";

    @Before
    public void bluetoothOn() {
        // Tests that turn Bluetooth off depend on this to start the next test with it on again.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Bonds devices named "robot0", "robot1", ... to the adapter. */
    static void bond(String... addresses) {
        // LinkedHashSet keeps the argument order, so the bonded set lists the devices as given.
        Set<BluetoothDevice> devices = new LinkedHashSet<>();
        for (int i = 0; i < addresses.length; i++) {
            BluetoothDevice device = ShadowBluetoothDevice.newInstance(addresses[i]);
            // Names come from the argument position, so the same address can be robot0 in one call
            // and robot1 in another.
            shadowOf(device).setName("robot" + i);
            devices.add(device);
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(devices);
    }

    /** The robot's end of the link; every device hands out this one socket. */
    static BluetoothSocket socket() throws Exception {
        return ShadowBluetoothDevice.newInstance(ROBOT)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    static ActivityController<RSBTCon> launch() {
        // Checking the component ties the tests to the package's launcher entry.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.ixronix.rsbtcon");
        assertEquals(RSBTCon.class.getName(), launcher.getComponent().getClassName());
        // setup() runs create, start, resume and visible, so onCreate's connection work has
        // already begun on return.
        return Robolectric.buildActivity(RSBTCon.class, launcher).setup();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 500 times with 10 ms sleeps, about 5 seconds, idling the looper each time;
        // on timeout it returns quietly, so callers assert afterwards.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A final idle runs work posted just as the condition turned true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static RSBTCon connect() throws Exception {
        RSBTCon activity = launch().get();
        waitFor(() -> activity.mEnable);
        return activity;
    }

    /** What the robot received since the last call, as hex bytes. */
    static String packets() throws Exception {
        // Idles first so work queued on the main looper has run before the sink is read.
        shadowOf(Looper.getMainLooper()).idle();
        InputStream sink = shadowOf(socket()).getOutputStreamSink();
        // Reads exactly what is buffered, so bytes returned once are not returned again; an empty
        // sink gives an empty string.
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes)
            hex.append(hex.length() == 0 ? "" : " ").append(String.format("%02x", b));
        return hex.toString();
    }

    /** Taps the picture at (x, y) of the 288x604 controller picture. */
    static void tap(RSBTCon activity, float x, float y) {
        Screen screen = activity.mScreen;
        // Picture coordinates are scaled by mPictureRatio and offset by mDestRect's corner to
        // reach view coordinates; only an ACTION_DOWN is sent.
        screen.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN,
                screen.mDestRect.left + x * screen.mPictureRatio, screen.mDestRect.top + y * screen.mPictureRatio, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tap(RSBTCon activity, int button) {
        // button_pos holds x, y pairs, so button n sits at indexes 2n and 2n+1.
        tap(activity, activity.mScreen.button_pos[button * 2], activity.mScreen.button_pos[button * 2 + 1]);
    }

    static AlertDialog dialog() {
        // Always the newest dialog, so message and click act on whichever dialog opened last.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    static void click(int which) {
        // Idles after the click so work the handler posted, such as finishing or another dialog,
        // has run.
        dialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
