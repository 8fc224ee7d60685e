/*
 * Tests the device picker and the servo setup screen, both started from RSBTCon's menu. The static
 * helpers open and handBack are shared with DefineButtonActivityTest. open clicks a menu item and
 * builds the screen from the intent RSBTCon started, and handBack feeds that screen's result back
 * to RSBTCon, so each screen needs open first and handBack after it finishes. The picker test
 * checks the list, the saved device.txt and the connection that follows. The servo tests send
 * commands through the bonded robot socket and compare the bytes with packets().
 */
package com.ixronix.rsbtcon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import java.io.FileInputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The device picker and the servo setup screen, opened from RSBTCon's menu. */
public class MenuScreensTest extends RobotTest {

    /**
     * peek leaves the started intent queued so handBack can take it later; building the screen
     * from that intent passes on any extras RSBTCon added.
     */
    static <T extends Activity> T open(RSBTCon activity, int item, Class<T> screen) {
        assertTrue(shadowOf(activity).clickMenuItem(item));
        ShadowActivity.IntentForResult started = shadowOf(activity).peekNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started.intent).setup().get();
    }

    /** Hands the finished screen's result back to RSBTCon, as the system does. */
    static void handBack(RSBTCon activity, Activity screen) {
        // The system returns a result only after the screen finishes, so a screen that never
        // called finish fails here.
        assertTrue(screen.isFinishing());
        // getNext takes the intent open peeked, clearing it from the queue, and RSBTCon receives
        // the screen's code and data as its activity result.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test
    public void pickedDeviceIsSavedAndConnected() throws Exception {
        // Two bonded devices and no saved choice leave RSBTCon unconnected, which the mEnable
        // check confirms.
        bond(ROBOT, OTHER);
        RSBTCon activity = launch().get();
        assertFalse(activity.mEnable);
        DeviceListActivity picker = open(activity, R.id.device, DeviceListActivity.class);
        ListView list = picker.findViewById(R.id.listview);
        assertEquals(2, list.getCount());
        // The test does not fix the row order, so the loop accepts either device at either row and
        // records OTHER's row; a label is the 1-based row, the name and the address, e.g. "2
        // robot1 66:77:88:99:AA:BB".
        int other = -1;
        for (int i = 0; i < list.getCount(); i++) {
            String item = (String) list.getItemAtPosition(i);
            assertTrue(item, item.equals((i + 1) + " robot0 " + ROBOT) || item.equals((i + 1) + " robot1 " + OTHER));
            if (item.endsWith(OTHER))
                other = i;
        }
        list.performItemClick(null, other, other);
        handBack(activity, picker);
        // waitFor idles and sleeps until the connection completes, so mEnable is read only after
        // it had time to change.
        waitFor(() -> activity.mEnable);
        assertTrue(activity.mEnable);
        assertEquals("robot1を認識しました", ShadowToast.getTextOfLatestToast());
        // device.txt holds the bare address with nothing after it, so the whole file must equal
        // OTHER.
        try (FileInputStream in = activity.openFileInput("device.txt")) {
            assertEquals(OTHER, new String(in.readAllBytes()));
        }
    }

    /** Connects to the robot and opens the servo screen from the menu. */
    static DefineServoActivity openServoScreen() throws Exception {
        // Draining the start-up bytes lets each servo test see only its own commands.
        bond(ROBOT);
        RSBTCon activity = connect();
        packets();
        return open(activity, R.id.servo, DefineServoActivity.class);
    }

    @Test
    public void servoResetChangeAndTestSendTheirPackets() throws Exception {
        DefineServoActivity servo = openServoScreen();
        EditText editOld = servo.findViewById(R.id.editOld);
        EditText editNew = servo.findViewById(R.id.editNew);
        // The screen starts with 1 as the current servo id.
        assertEquals("1", editOld.getText().toString());

        // Reset works through a confirmation dialog; the expected bytes are read after its yes.
        servo.findViewById(R.id.servoReset).performClick();
        assertTrue(message().contains("工場出荷時"));
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("fa af 01 10 ff ff 00 11 fa af 01 40 ff 00 00 be", packets());

        editNew.setText("5");
        servo.findViewById(R.id.servoOK).performClick();
        assertEquals("接続しているサーボのサーボIDを5に変更しますか?", message());
        click(AlertDialog.BUTTON_POSITIVE);
        // After the change the current-id field takes the new id and the new-id field clears, so
        // the following test command works with id 5.
        assertEquals("fa af 01 00 04 01 01 05 00 fa af 05 40 ff 00 00 ba", packets());
        assertEquals("5", editOld.getText().toString());
        assertEquals("", editNew.getText().toString());

        servo.findViewById(R.id.servoTest).performClick();
        assertEquals("fa af 05 00 1e 02 01 84 03 9f fa af 05 00 1e 02 01 00 00 18", packets());

        // End just finishes the screen; this test hands nothing back.
        servo.findViewById(R.id.servoEnd).performClick();
        assertTrue(servo.isFinishing());
    }

    @Test
    public void servoIdErrors() throws Exception {
        DefineServoActivity servo = openServoScreen();
        EditText editOld = servo.findViewById(R.id.editOld);
        EditText editNew = servo.findViewById(R.id.editNew);

        // Each case below stops at an error message, and the empty packets() at the end confirms
        // that no command went out.
        editOld.setText("");
        servo.findViewById(R.id.servoReset).performClick();
        assertEquals("現在のIDが指定されていません", message());
        // 17 is refused as a current id here, and 0 as a new id further down.
        editOld.setText("17");
        servo.findViewById(R.id.servoTest).performClick();
        assertEquals("現在のIDの値が間違っています", message());
        editOld.setText("1");
        servo.findViewById(R.id.servoOK).performClick();
        assertEquals("変更後のIDが指定されていません", message());
        editNew.setText("0");
        servo.findViewById(R.id.servoOK).performClick();
        assertEquals("変更後のIDの値が間違っています", message());
        // Dismisses the last error dialog; its positive button adds no bytes.
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("", packets());
    }
}
