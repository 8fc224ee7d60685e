/*
 * Main activity that puts a Screen in a vertical layout and creates the Dialog helper and the
 * RXVoice and Bluetooth objects. The last two are held in static fields, so Screen, Dialog and
 * RXVoice reach them through the class. The options menu opens device selection, button definition
 * or servo definition for a result. onActivityResult sends the speech result to RXVoice, and sends
 * the device and button-definition results to Bluetooth and RXVoice.
 */
package com.ixronix.rsbtcon;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

public class RSBTCon extends Activity
{
	protected Screen mScreen;
	protected Dialog mDialog;
	private static final int REQUEST_CONNECT_DEVICE = 1;
	private static final int REQUEST_DEFINE_BUTTON = 2;
	private static final int REQUEST_DEFINE_SERVO = 3;
	/**
	 * Checked before any command is sent from a tap or a voice match; while false, Screen also
	 * draws the picture dimmed.
	 */
	public boolean mEnable = false;
	/**
	 * When 1, taps show the word defined for a button instead of acting on it; any value above 0
	 * also changes the speech prompt.
	 */
	public int mDefine = 0;
	public int mFailButton = -1;

	public static int file_mode = 0;
	/**
	 * Number of word slots in RXVoice, and also the index of the on-screen button that starts
	 * speech recognition.
	 */
	public static int botton_count = 22;
	public static RXVoice mVoice;
	public static Bluetooth mBluetooth;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		setContentView(layout);
		
		mScreen = new Screen(this);
		layout.addView(mScreen);
		mDialog = new Dialog(this);
		mVoice = new RXVoice(this);	
		mBluetooth = new Bluetooth(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_rsbtcon, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
        boolean MyReturn = false;
        Intent serverIntent = null;

        switch (item.getItemId()){
        case R.id.device:
        	serverIntent = new Intent(this, DeviceListActivity.class);
            startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
            MyReturn = true;
            break;
        case R.id.definition:
        	serverIntent = new Intent(this, DefineButtonActivity.class);
            startActivityForResult(serverIntent, REQUEST_DEFINE_BUTTON);
            MyReturn = true;
        	break;
        case R.id.servo:
        	serverIntent = new Intent(this, DefineServoActivity.class);
            startActivityForResult(serverIntent, REQUEST_DEFINE_SERVO);
            MyReturn = true;
        	break;
        }
        return MyReturn;

	}

	@Override
	public void onDestroy()
	{
	   	mEnable = false;
	    mBluetooth.ReleaseBluetooth();	
	    super.onDestroy();
	}
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	     // The speech request code in RXVoice is 0, so it cannot clash with the three menu request
	     // codes here; servo results match no branch.
	     if (requestCode == mVoice.REQUEST && resultCode == RESULT_OK) {
	    	 /*音声認識が成功したときの処理*/
	    	 try {
	    		 mVoice.VoiceRecognize(data);
	    	 } catch(ActivityNotFoundException ex) {
	    		 Toast.makeText(this, "アクティビティが見つかりませんでした。", Toast.LENGTH_LONG).show();
	    	 }
	     } else if (requestCode == REQUEST_CONNECT_DEVICE && resultCode == RESULT_OK){
	    	 /*デバイス選択したときの処理*/
             String address = data.getExtras().getString(DeviceListActivity.EXTRA_SELECT_DEVICE);
            // The chosen address is stored before initialisation runs, since InitBluetooth is
            // called only after it.
            mBluetooth.SetSelectDevice(address);
            mBluetooth.InitBluetooth(false);
	     } else if (requestCode == REQUEST_DEFINE_BUTTON && resultCode == RESULT_OK){
	    	 /*ボタンを定義し終わった時の処理*/
	    	 mBluetooth.mDefaultButton = mBluetooth.GetButtonData(mBluetooth.mButtonData);
	    	 mVoice.GetVoiceWord(mVoice.mWord);

		}
	    super.onActivityResult(requestCode, resultCode, data);
	 }
	
}
