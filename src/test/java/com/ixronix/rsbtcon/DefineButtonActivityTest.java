/*
 * Drives the button definition screen from RSBTCon's menu and checks both what it shows and what
 * it hands back. The first test connects to the robot and edits button 1. It then moves to button
 * 2, whose stored values then show, and saves with OK. MenuScreensTest.handBack returns the result
 * to RSBTCon, and the test checks that a tap and a recognized word both send the edited packet.
 * The second test runs without a connection and covers range refusals, the recognizer round trip
 * with Next cycling, and the cancel dialog. Both rely on RobotTest's Bluetooth shadows and on
 * RSBTCon's static mBluetooth and mVoice tables.
 */
package com.ixronix.rsbtcon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The button definition screen, opened from RSBTCon's menu. */
public class DefineButtonActivityTest extends RobotTest {

    /**
     * Casts to TextView, so it reads EditText fields too; an id naming another kind of view fails
     * with ClassCastException.
     */
    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Works for radio buttons and check boxes alike, since both extend CompoundButton.
     */
    static boolean checked(Activity screen, int id) {
        return ((CompoundButton) screen.findViewById(id)).isChecked();
    }

    /**
     * Replaces the text directly, so nothing is checked here; the refusals below appear only on
     * the next radio click.
     */
    static void set(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void definedButtonIsSavedAndUsedForTapsAndVoice() throws Exception {
        // The connection is needed because the end of the test compares what the robot socket
        // receives.
        bond(ROBOT);
        RSBTCon activity = connect();
        // Drains the start-up bytes so the later packets() calls see only what the edited button
        // sends.
        packets();
        DefineButtonActivity define = MenuScreensTest.open(activity, R.id.definition, DefineButtonActivity.class);
        // radio1 is button 1: torque mode (command 2), servo 1, value 1, word "起動".
        assertTrue(checked(define, R.id.radio1));
        assertTrue(checked(define, R.id.radio24));
        assertEquals("1", text(define, R.id.editVR125));
        assertEquals("1", text(define, R.id.editCount));
        assertEquals("起動", text(define, R.id.editWord));
        assertFalse(checked(define, R.id.checkReset));

        // These edits belong to button 1, still selected; the later tap on button 1 shows they
        // survive the switch to button 2 and are saved by OK.
        define.findViewById(R.id.radio25).performClick();
        set(define, R.id.editVR125, "2");
        set(define, R.id.editCount, "50");
        set(define, R.id.editWord, "ゴー");
        // Switching buttons loads button 2's own values into the fields, as the assertions after
        // it show.
        define.findViewById(R.id.radio2).performClick();
        assertFalse(checked(define, R.id.radio1));
        assertTrue(checked(define, R.id.radio23));
        assertEquals("100", text(define, R.id.editCount));
        assertTrue(checked(define, R.id.checkReset));
        assertEquals("前", text(define, R.id.editWord));

        // OK finishes the screen with RESULT_OK; RSBTCon sees the new definition when handBack
        // delivers that result.
        define.findViewById(R.id.buttonOK).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(define).getResultCode());
        MenuScreensTest.handBack(activity, define);
        assertEquals(5, RSBTCon.mBluetooth.mDefaultButton);
        tap(activity, 1);
        assertEquals("fa af 02 00 23 01 01 32 13", packets());
        // The new word now maps to button 1, so the voice path sends exactly the bytes the tap
        // sent.
        RSBTConTest.recognize(activity, "ゴー");
        assertEquals("fa af 02 00 23 01 01 32 13", packets());
    }

    @Test
    public void definitionRules() throws Exception {
        // No devices are bonded, so RSBTCon does not connect and this test exercises the screen's
        // own checks.
        RSBTCon activity = launch().get();
        DefineButtonActivity define = MenuScreensTest.open(activity, R.id.definition, DefineButtonActivity.class);

        // Torque mode takes 0..2: switching away from a 3 is refused.
        set(define, R.id.editCount, "3");
        // The refused switch keeps radio1 selected, so the fields still belong to button 1.
        define.findViewById(R.id.radio4).performClick();
        assertTrue(checked(define, R.id.radio1));
        assertFalse(checked(define, R.id.radio4));
        assertEquals("設定値の範囲が違っています", ShadowToast.getTextOfLatestToast());
        // The servo id has four bits, so 16 is refused too.
        set(define, R.id.editCount, "1");
        set(define, R.id.editVR125, "16");
        // The count is back in range, so this refusal comes from the servo id alone.
        define.findViewById(R.id.radio4).performClick();
        assertTrue(checked(define, R.id.radio1));
        assertEquals("設定値の範囲が違っています", ShadowToast.getTextOfLatestToast());

        // The recognizer's results fill the word; Next cycles them.
        define.findViewById(R.id.buttonVoice).performClick();
        // getNext removes the started entry, so the result below must answer this same intent.
        ShadowActivity.IntentForResult started = shadowOf(define).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.intent.getAction());
        // The screen starts the recognizer with request code 0, and receiveResult replies to that
        // start.
        assertEquals(0, started.requestCode);
        shadowOf(define).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("one", "two"))));
        assertEquals("one", text(define, R.id.editWord));
        assertTrue(define.findViewById(R.id.buttonNext).isEnabled());
        define.findViewById(R.id.buttonNext).performClick();
        assertEquals("two", text(define, R.id.editWord));
        // Two results wrap around: a second Next returns to the first word.
        define.findViewById(R.id.buttonNext).performClick();
        assertEquals("one", text(define, R.id.editWord));
        // With no speech recognizer installed, the screen stays and says so.
        shadowOf(define.getApplication()).checkActivities(true);
        define.findViewById(R.id.buttonVoice).performClick();
        assertEquals("アクティビティが見つかりませんでした。", ShadowToast.getTextOfLatestToast());

        // Cancel's yes discards the changes.
        define.findViewById(R.id.buttonCancel).performClick();
        assertEquals("今回の変更が全てキャンセルされます。終了しますか?", message());
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(define).getResultCode());
        MenuScreensTest.handBack(activity, define);
        // No button.txt exists and button 1's word in the static table is unchanged, so cancelling
        // saved none of the edits.
        assertFalse(activity.getFileStreamPath("button.txt").exists());
        assertEquals("起動", RSBTCon.mVoice.mWord[1]);
    }
}
