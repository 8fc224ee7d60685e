/*
 * Resets or changes the ID of a connected servo, or tests one ID, through RSBTCon.mBluetooth. The
 * reset, OK and test buttons call execButton with modes 1, 2 and 3. execButton parses the current
 * ID, plus the new ID in mode 2, and each must be 1 to 16. A test runs at once. Reset and change
 * go through a yes/no dialog whose yes branch calls ServoChange, with mNewServo left at -1 for a
 * reset. After yes, the old-ID field shows the resulting ID, so the next action targets that
 * servo.
 */
package com.ixronix.rsbtcon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

public class DefineServoActivity extends Activity
{
	/**
	 * The activity itself, kept so dialog builders inside listeners get a Context.
	 */
	protected Context mContext;
	/**
	 * These two are shared between execButton and the dialog's yes listener, which reads them only
	 * when tapped.
	 */
	protected int 	  mServoNo;						//設定前のサーボID
	protected int 	  mNewServo;					//設定後のサーボID
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        mContext = this;
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        
        // The result is never changed, so the caller always gets RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);

        setContentView(R.layout.activity_define_servo);

        //テキストの設定
        ((EditText)findViewById(R.id.editOld)).setText("1");

        //ボタンの機能設定
        Button reset_button = (Button)findViewById(R.id.servoReset);
        reset_button.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {execButton(1);}
	        }
        );
        Button ok_button = (Button)findViewById(R.id.servoOK);
        ok_button.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {execButton(2);}
	        }
        );
        Button test_button = (Button)findViewById(R.id.servoTest);
        test_button.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {execButton(3);}
	        }
        );
        Button end_button = (Button)findViewById(R.id.servoEnd);
        end_button.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {finish();}
	        }
        );
    }
    //----------------------------------------------------------------------------------------
    //ボタンの処理
    //----------------------------------------------------------------------------------------
    private void execButton(int mode)
    {
        // Error codes: 1 is a missing current ID, 2 a current ID out of range, 3 a missing new ID,
        // 4 a new ID out of range. 0 means the input passed.
        int error = 0;
    	EditText edit = (EditText)findViewById(R.id.editOld);
    	// -1 marks failed parsing. Typing -1 itself also reports error 1, not 2.
    	mServoNo = -1;
    	try {
			mServoNo = Integer.parseInt(edit.getText().toString());
    	}
    	catch(Exception e) {}
    	if( mServoNo == -1 ) {
    		error = 1;
    	}
    	else if( mServoNo<1 || mServoNo>16 ) {
    		error = 2;
    	}
    	if( error==0 ) {
    		// Reset keeps -1, which the yes listener reads as a reset to ID 1.
    		mNewServo = -1;
    		if( mode==2 ) {
            	mNewServo = -1;
            	EditText editNew = (EditText)findViewById(R.id.editNew);
            	try {
        			mNewServo = Integer.parseInt(editNew.getText().toString());
            	}
            	catch(Exception e) {}
            	if( mNewServo == -1 ) {
            		error = 3;
            	}
            	else if( mNewServo<1 || mNewServo>16 ) {
            		error = 4;
            	}
    		}
    		else if( mode==3 ) {
            	// A test is reached only with a valid current ID, and it skips the dialog
            	// entirely.
            	RSBTCon.mBluetooth.ServoTest(mServoNo);
            	return;
    		}
    	}
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
    	alertDialogBuilder.setTitle(R.string.title_activity_rsbtcon);
    	String message;
    	if( error == 1 ) {
        	message = "現在のIDが指定されていません";
    	}
    	else if( error == 2 ) {
        	message = "現在のIDの値が間違っています";
    	}
    	else if( error == 3 ) {
        	message = "変更後のIDが指定されていません";
    	}
    	else if( error == 4 ) {
        	message = "変更後のIDの値が間違っています";
    	}
    	else if( mode == 1 ) {
           	message = "接続しているサーボの状態を工場出荷時に戻しますか?\n" + 
        			   "戻すとサーボIDは1になります";
    	}
    	else {
        	message = "接続しているサーボのサーボIDを"+String.valueOf(mNewServo)+"に変更しますか?";
    	}
    	alertDialogBuilder.setMessage(message);
    	// On any error, the dialog only reports it and changes nothing.
    	if( error != 0 ) {
    		alertDialogBuilder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}
			);
    	}
    	else {
    		alertDialogBuilder.setPositiveButton("はい",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// For a reset this passes -1 as the new ID. The old-ID field then shows 1,
						// or the new ID after a change, and the new-ID field is cleared.
						RSBTCon.mBluetooth.ServoChange(mServoNo, mNewServo);
						if( mNewServo == -1 ) {
							mServoNo = 1;
						}
						else {
							mServoNo = mNewServo;
						}
				        ((EditText)findViewById(R.id.editOld)).setText(String.valueOf(mServoNo));
				        ((EditText)findViewById(R.id.editNew)).setText("");
					}
				}
			);
    		alertDialogBuilder.setNegativeButton("いいえ",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}
			);
    	}
    	alertDialogBuilder.setCancelable(false);	//back key抑止
    	AlertDialog alertDialog = alertDialogBuilder.create();
    	alertDialog.show();
	}
}
