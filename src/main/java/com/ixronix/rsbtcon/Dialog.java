/*
 * Builds and shows a non-cancelable alert on the owning RSBTCon activity, titled with the app
 * title and carrying the given message. Its buttons depend on type: 0 is a single OK, 1 is a
 * yes/no exit prompt, 2 is a yes/no prompt that can retry Bluetooth setup, and 3 is a yes/no
 * prompt whose yes stops the Bluetooth service process. The finish flag is stored in a field that
 * the button listeners read only when clicked, so they act on the value passed to the latest show
 * call.
 */
package com.ixronix.rsbtcon;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class Dialog
{
	private RSBTCon mParent = null;
	private boolean mFinish;

	public Dialog(Context context)
	{
		// The context must be the RSBTCon activity, since any other context fails this cast.
		mParent = (RSBTCon)context;
	}
	
	public void show(String msg, int type, boolean finish) 
	{
		mFinish = finish;
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mParent);
		// ダイアログの設定
		alertDialogBuilder.setTitle(R.string.title_activity_rsbtcon);
		alertDialogBuilder.setMessage(msg);
		if (type == 0) {
			alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if (mFinish)
						mParent.finish();
				}
			});
		} else if (type == 1) {
			alertDialogBuilder.setPositiveButton("はい", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					mParent.finish();
				}
			});
			alertDialogBuilder.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if (mFinish)
						mParent.finish();
				}
			});
		} else if (type == 2) {
			alertDialogBuilder.setPositiveButton("はい", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// With finish true, yes retries Bluetooth initialisation; with it false, yes
					// closes the activity instead.
					if (mFinish)
						RSBTCon.mBluetooth.InitBluetooth(true);
					else
						mParent.finish();
				}
			});
			alertDialogBuilder.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if (mFinish)
						mParent.finish();
					else
						show("Bluetooth機能は使えません", 0, false);
				}
			});
		} else if (type == 3) {
			alertDialogBuilder.setPositiveButton("はい", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					RSBTCon.mBluetooth.StopServiceProcess();
				}
			});
			alertDialogBuilder.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if (mFinish)
						mParent.finish();
				}
			});
		}	
		// Back presses and outside taps cannot dismiss the alert, so one of its buttons is the
		// only way out.
		alertDialogBuilder.setCancelable(false);
        //ダイアログを作って表示させる
		AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
	}
}
