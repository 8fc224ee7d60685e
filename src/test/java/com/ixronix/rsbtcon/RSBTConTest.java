/*
 * Tests the main controller screen through launch, connection, taps, voice commands and shutdown.
 * Each test bonds devices through RobotTest and launches RSBTCon from its launcher intent. It then
 * reads what the shadow socket received with packets() and compares that hex text with expected
 * packets such as INIT_SERVO. Dialog flows always act on the latest AlertDialog, so each step
 * checks the message before clicking a button. recognize is shared with DefineButtonActivityTest,
 * which uses it to check a redefined word.
 */
package com.ixronix.rsbtcon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.speech.RecognizerIntent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class RSBTConTest extends RobotTest {
    /**
     * The whole burst the robot receives right after connecting; tests compare it as one string.
     */
    static final String INIT_SERVO = "fa af 01 00 24 01 01 01 24 fa af 01 00 23 01 01 64 46 fa af 01 00 1e 02 01 00 00 1c";

    @Test
    public void startsFromLauncherWithDimmedControllerAndDefaultTables() {
        // Nothing is bonded, so the controller starts disconnected.
        RSBTCon activity = launch().get();
        assertTrue(activity.getWindow().getDecorView().findViewById(android.R.id.content).isShown());
        assertTrue(activity.mScreen.isShown());
        // The controller picture is 288 pixels wide, the width tap() assumes for its picture
        // coordinates.
        assertEquals(288, activity.mScreen.img.getWidth());
        assertFalse(activity.mEnable);
        // Drawing onto a scratch bitmap runs onDraw without a display; while disconnected it
        // leaves the paint half-transparent black, which dims the controller.
        activity.mScreen.onDraw(new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)));
        assertEquals(0x80000000, activity.mScreen.paint.getColor());
        assertEquals(5, RSBTCon.mBluetooth.mDefaultButton);
        assertEquals(0x111, RSBTCon.mBluetooth.mButtonData[4]);
        assertEquals("前", RSBTCon.mVoice.mWord[2]);
    }

    @Test
    public void connectsToTheBondedRobotAndSendsInitServo() throws Exception {
        bond(ROBOT);
        // connect waits for mEnable before returning, so the start-up packets are all in the sink
        // when read.
        RSBTCon activity = connect();
        assertTrue(activity.mEnable);
        assertEquals(INIT_SERVO, packets());
    }

    @Test
    public void connectionDialogs() throws Exception {
        // None bonded: OK ends the app.
        RSBTCon activity = launch().get();
        // With nothing bonded, the first dialog is about pairing.
        assertTrue(message().contains("ペアリング"));
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());

        // Several bonded and none saved: asks to choose one and does not connect.
        bond(ROBOT, OTHER);
        activity = launch().get();
        assertTrue(message().contains("デバイスを選択"));
        assertFalse(activity.mEnable);

        // A running BluetoothPbapService: yes opens its package's app details.
        bond(ROBOT);
        // A running service of this class makes RSBTCon warn, and it still connects afterwards, as
        // the wait below shows.
        ActivityManager.RunningServiceInfo pbap = new ActivityManager.RunningServiceInfo();
        pbap.service = new ComponentName("com.android.bluetooth", "com.android.bluetooth.pbap.BluetoothPbapService");
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setServices(Collections.singletonList(pbap));
        RSBTCon shared = launch().get();
        assertTrue(message().contains("Bluetooth共有プロセス"));
        click(AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(shared).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:com.android.bluetooth", settings.getDataString());
        waitFor(() -> shared.mEnable);
        // Clearing the service list keeps later launches from warning, and packets() drains this
        // connection's start-up bytes.
        shadowOf(am).setServices(Collections.emptyList());
        packets();

        // Bluetooth off: yes turns it on and connects.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // The adapter is off, so RSBTCon asks to turn it on before connecting.
        RSBTCon off = launch().get();
        assertTrue(message().contains("許可しますか"));
        click(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> off.mEnable);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals(INIT_SERVO, packets());

        // The link drops: message 3's dialog, screen dimmed.
        shadowOf(socket()).getInputStreamFeeder().close();
        // Closing the feeder ends the socket's input stream, which RSBTCon treats as a dropped
        // link.
        waitFor(() -> !off.mEnable);
        assertFalse(off.mEnable);
        assertTrue(message().contains("切断されました"));

        // Bluetooth off and no: ends the app.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        activity = launch().get();
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());

        // Connect fails: message 2's dialog; no keeps the app with a notice.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Every device hands out this one socket, so closing it makes the next connect attempt
        // fail.
        socket().close();
        RSBTCon failed = launch().get();
        // The failure shows up later, so the test polls for the dialog instead of checking at
        // once.
        waitFor(() -> message().contains("接続ができません"));
        assertTrue(message().contains("接続ができません"));
        assertFalse(failed.mEnable);
        click(AlertDialog.BUTTON_NEGATIVE);
        // No replaces the failure dialog with a notice, and the app keeps running.
        assertEquals("Bluetooth機能は使えません", message());
        assertFalse(failed.isFinishing());
    }

    @Test
    public void tappedButtonsSendTheirPackets() throws Exception {
        bond(ROBOT);
        RSBTCon activity = connect();
        packets();
        // A tap sends its packet and records the pressed button in button_no.
        tap(activity, 2);
        assertEquals("fa af 01 00 1e 02 01 64 00 78", packets());
        assertEquals(2, activity.mScreen.button_no);
        // Button 4 sets -1500; button 8 moves -100 more, clamped at -1500.
        tap(activity, 4);
        // packets() is read once after both taps, so both packets come back joined in one string.
        tap(activity, 8);
        assertEquals("fa af 01 00 1e 02 01 24 fa c2 fa af 01 00 1e 02 01 24 fa c2", packets());
        // Outside every button: nothing.
        tap(activity, 10, 10);
        // A tap outside every button sets button_no to -1.
        assertEquals(-1, activity.mScreen.button_no);
        assertEquals("", packets());
        // Button 0 asks to quit; yes ends the app.
        tap(activity, 0);
        assertEquals("終了しますか?", message());
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void notConnectedTapSendsNothing() throws Exception {
        // Two bonded devices with none saved keep the app disconnected, so a tap neither selects a
        // button nor sends anything.
        bond(ROBOT, OTHER);
        RSBTCon activity = launch().get();
        tap(activity, 2);
        assertEquals(-1, activity.mScreen.button_no);
        assertEquals("", packets());
    }

    @Test
    public void voiceCommandSendsTheMatchedButton() throws Exception {
        bond(ROBOT);
        RSBTCon activity = connect();
        packets();
        // Button 22 starts the recognizer instead of sending a packet.
        tap(activity, 22);
        Intent recognizer = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.getAction());
        assertEquals("音声でロボゼロに命令してください", recognizer.getStringExtra(RecognizerIntent.EXTRA_PROMPT));

        // "A" is matched though listed second, so later results are tried when earlier ones match
        // nothing.
        recognize(activity, "xyz", "A");
        assertEquals("fa af 01 00 23 01 01 64 46", packets());
        assertEquals("認識語彙:A\r\nボタン番号=19", ShadowToast.getTextOfLatestToast());

        // With no word matched, the screen still sends these bytes rather than nothing.
        recognize(activity, "xyz");
        assertEquals("fa af 01 00 1e 02 01 00 00 1c", packets());

        // With no speech recognizer installed, the voice button only says so.
        shadowOf(activity.getApplication()).checkActivities(true);
        tap(activity, 22);
        assertEquals("アクティビティが見つかりませんでした。", ShadowToast.getTextOfLatestToast());
        // Resolution checks are turned off again so recognize() can start the recognizer.
        shadowOf(activity.getApplication()).checkActivities(false);

        // The quit word sends nothing and opens the same quit dialog as button 0.
        recognize(activity, "終了");
        assertEquals("", packets());
        assertEquals("終了しますか?", message());
    }

    /** Taps the voice button and hands the recognizer's results back. */
    static void recognize(RSBTCon activity, String... words) {
        // Tapping button 22 makes RSBTCon start the recognizer, and the reply answers that exact
        // intent with RESULT_OK and the words in the given order.
        tap(activity, 22);
        Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList(words)));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                RSBTCon.RESULT_OK, result);
    }

    @Test
    public void destroySendsServoOffAndCloses() throws Exception {
        bond(ROBOT);
        // Keeps the controller so the activity can be taken through pause, stop and destroy
        // afterwards.
        ActivityController<RSBTCon> controller = launch();
        waitFor(() -> controller.get().mEnable);
        packets();
        // Destroying sends one last packet and closes the socket, so isConnected turns false.
        controller.pause().stop().destroy();
        assertEquals("fa af 01 00 24 01 01 00 25", packets());
        assertFalse(socket().isConnected());
    }
}
