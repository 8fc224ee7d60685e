/*
 * Lets the user edit the settings and a spoken word for each of RSBTCon.botton_count slots, then
 * writes both to private files. onCreate loads two ints per slot and the default slot index from
 * RSBTCon.mBluetooth, loads the words from RSBTCon.mVoice, and shows radio1's slot. Picking a
 * radio in any of the seven groups goes to ChangeButton. It first checks and stores the visible
 * form through SaveButton, then fills the form from the new slot; GetDataNo turns radio ids into
 * slot numbers. A recognizer result fills the word field. OK saves the current slot and then both
 * files, while Cancel or Back asks before leaving.
 */
package com.ixronix.rsbtcon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class DefineButtonActivity extends Activity
{
    /**
     * Indexed by the slot number from GetDataNo; SaveVoiceWord writes it out with commas.
     */
    private String [] mWord;				//ボタンに対応する音声の配列
	/**
	 * Two ints per slot. At data_no*2 is a packed word: the low 4 bits hold the command, bits 4-7
	 * the editVR125 value and bit 8 the reset flag. At data_no*2+1 is the count.
	 */
	private int    [] mButtonData;			//APP・ボタンの設定データ（コマンドID、サーボID、アニメーション回数）の配列
	/**
	 * Holds a radio view id, not a slot number. 0 means no radio is shown yet, so the first
	 * ChangeButton call has nothing to save.
	 */
	private int 	  mCurrentButton;		//画面に表示しているボタンID
	/**
	 * A slot index, written as the last byte of the button file by SaveButtonData.
	 */
	private int		  mDefaultButton;		//デフォルトボタンの番号（-1は未指定）
	/**
	 * While true, ChangeButton ignores calls, including the group listener calls its own
	 * setChecked changes may raise.
	 */
	private boolean   mDisableChange;		//ボタンIDの変更抑制フラグ（初期画面の表示時に用いる）
	/**
	 * Position in speechToChar of the word shown. It wraps to 0 past the end of the list.
	 */
	private	int		  mVoiceIndex;			//認識した音声の選択肢の番号

	/**
	 * The arrays stay null until onCreate sizes them from RSBTCon.botton_count.
	 */
	public DefineButtonActivity()
	{
		mWord 			= null;
		mButtonData 	= null;
		mCurrentButton 	= 0;
		mDisableChange 	= false;
		speechToChar 	= null;
	}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        // Only the OK path replaces this result, so Back and the cancel dialog report
        // RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);

        setContentView(R.layout.activity_define_button);
        
        
        // All seven groups feed ChangeButton. A RadioGroup only clears its own members, so
        // ChangeButton checks and unchecks radios across groups itself.
        RadioGroup radioGroup1 = (RadioGroup)findViewById(R.id.radioGroup1);
        radioGroup1.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					ChangeButton(checkedId);
				}
	        }
        );
        RadioGroup radioGroup2 = (RadioGroup)findViewById(R.id.radioGroup2);
        radioGroup2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					ChangeButton(checkedId);
				}
	        }
        );
        RadioGroup radioGroup3 = (RadioGroup)findViewById(R.id.radioGroup3);
        radioGroup3.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					ChangeButton(checkedId);
				}
	        }
        );
        RadioGroup radioGroup4 = (RadioGroup)findViewById(R.id.radioGroup4);
        radioGroup4.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					ChangeButton(checkedId);
				}
	        }
        );
        RadioGroup radioGroup5 = (RadioGroup)findViewById(R.id.radioGroup5);
        radioGroup5.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					ChangeButton(checkedId);
				}
	        }
        );
        RadioGroup radioGroup6 = (RadioGroup)findViewById(R.id.radioGroup6);
        radioGroup6.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					ChangeButton(checkedId);
				}
	        }
        );
        RadioGroup radioGroup7 = (RadioGroup)findViewById(R.id.radioGroup7);
        radioGroup7.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					ChangeButton(checkedId);
				}
	        }
        );
        Button voice_button = (Button)findViewById(R.id.buttonVoice);
        voice_button.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					StartRecognizer();
				}
	        }
        );
        // Next cycles through recognizer alternatives. ChangeButton disables it and NextWord
        // enables it, so it works only after a recognition.
        Button next_button = (Button)findViewById(R.id.buttonNext);
        next_button.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					NextWord(1);
				}
	        }
        );
        Button ok_button = (Button)findViewById(R.id.buttonOK);
        ok_button.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					// On failure nothing is written and the activity stays open so the user can
					// correct the form.
					if( !SaveButton(mCurrentButton) ) {
						Toast.makeText(v.getContext(), "設定値の範囲が違っています", Toast.LENGTH_SHORT).show();
					}
					else {
						// Both files are rewritten whole from the in-memory arrays, so edits to
						// every slot visited in this session are saved together.
						SaveButtonData(mButtonData);					
						SaveVoiceWord(mWord);
						{
							Intent intent = new Intent();
							// The result intent carries no extras.
							setResult(Activity.RESULT_OK, intent);
							finish();
						}
					}
				}
	        }
        );
        Button cancel_button = (Button)findViewById(R.id.buttonCancel);
        cancel_button.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {checkCancel(v.getContext());}
	        }
        );
        
        //画面の初期化
        mButtonData = new int[RSBTCon.botton_count*2];
        // The return value becomes the default slot index, and the array is filled with the packed
        // and count pairs.
        mDefaultButton = RSBTCon.mBluetooth.GetButtonData(mButtonData);
        
        mWord = new String[RSBTCon.botton_count];
        RSBTCon.mVoice.GetVoiceWord(mWord);
        
        // mCurrentButton is still 0 here, so ChangeButton loads radio1's slot without saving
        // anything first.
        ChangeButton(R.id.radio1);
    }

    //----------------------------------------------------------------------------------------
    //バックボタン、エンターキー押下時の処理
    //----------------------------------------------------------------------------------------
    public boolean dispatchKeyEvent(KeyEvent event) 
    {
        boolean ret = true;

        //バックボタン
        if((event.getAction()==KeyEvent.ACTION_DOWN) && (event.getKeyCode()==KeyEvent.KEYCODE_BACK)) {
            // Back opens the confirm dialog instead of leaving. Returning true consumes the key so
            // the default Back handling does not run.
            checkCancel(this);
            return(ret);
        }
        //エンターキー
        if((event.getAction()==KeyEvent.ACTION_DOWN) && (event.getKeyCode()==KeyEvent.KEYCODE_ENTER)) {
        	// Enter only closes the soft keyboard and is consumed, so the focused field never
        	// receives it.
        	hideKeyBord();
            return(ret);
        }
        
        // Other keys, and key-up events, get the default dispatch.
        return(super.dispatchKeyEvent(event));
    }
    //----------------------------------------------------------------------------------------
    //キーボードを非表示にする
    //----------------------------------------------------------------------------------------
    private void hideKeyBord() 
    {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        EditText editText = (EditText)findViewById(R.id.editWord);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
    //----------------------------------------------------------------------------------------
    //「登録をキャンセルしますか」の確認ダイアログ
    //----------------------------------------------------------------------------------------
    private void checkCancel(Context context)
    {
    	// Builds the dialog on the given context, which is a clicked view's context or this
    	// activity.
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
    	alertDialogBuilder.setTitle(R.string.title_activity_rsbtcon);
    	alertDialogBuilder.setMessage("今回の変更が全てキャンセルされます。終了しますか?");
    	// ボタンのイベントリスナを追加
    	alertDialogBuilder.setPositiveButton("はい",
    		new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
					// Finishing here skips both save methods, so the files keep their old contents
					// and the result stays RESULT_CANCELED.
					finish();
    			}
    		}
    	);
    	alertDialogBuilder.setNegativeButton("いいえ",
    		new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    			}
    		}
    	);
    	alertDialogBuilder.setCancelable(false);	//back key抑止
    	// ダイアログの作成
    	AlertDialog alertDialog = alertDialogBuilder.create();
    	// ダイアローグの表示
    	alertDialog.show();
    	return;
    }
    //----------------------------------------------------------------------------------------
    //音声認識の起動
    //----------------------------------------------------------------------------------------
	private void StartRecognizer() 
	{
		//音声認識を起動するIntent
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		//認識のための付加情報として、言語モデルを詳細指定しない
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		//メッセージを表示する
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "音声で登録文字を入れてください");
		//startActivityForResult
		try {
			// The result comes back to onActivityResult under this same request code.
			startActivityForResult(intent, RSBTCon.mVoice.REQUEST);
		} catch(ActivityNotFoundException ex) {
			// Devices without a speech recognizer activity only get this toast.
			Toast.makeText(this, "アクティビティが見つかりませんでした。", Toast.LENGTH_LONG).show();
		}
	}
    //----------------------------------------------------------------------------------------
    //ボタンの変更
    //----------------------------------------------------------------------------------------
	private void ChangeButton(int button_id)
	{
		if( !mDisableChange ) {
			mDisableChange = true;
			
			// The target slot is computed before anything changes, because mCurrentButton still
			// names the old radio.
			int data_no = GetDataNo(button_id);
			hideKeyBord();
			// Saving is skipped on the first call from onCreate, when no radio is current.
			if( mCurrentButton!=0 ) {
				// If the form fails the check, the selection goes back to the current radio and
				// the form is left as typed, so the user can fix it.
				if( !SaveButton(mCurrentButton) ) {
					RadioButton   radio= (RadioButton)findViewById(button_id);
					radio.setChecked(false);
					radio= (RadioButton)findViewById(mCurrentButton);
					radio.setChecked(true);
					Toast.makeText(this, "設定値の範囲が違っています", Toast.LENGTH_SHORT).show();
					mDisableChange = false;
					return;
				}
				// After a good save, the old radio is unchecked by hand because it may belong to a
				// different RadioGroup than the new one.
				RadioButton   radio= (RadioButton)findViewById(mCurrentButton);
				radio.setChecked(false);
				radio= (RadioButton)findViewById(button_id);
				radio.setChecked(true);				
			}
			// The command sits in the low 4 bits. For a packed word of 0x153, the command is 3,
			// the editVR125 value is 5 and reset is on.
			int command = mButtonData[data_no*2] & 0x0f;
			
			// Leaving slot 0 re-enables the command radios that were disabled for it.
			if( mCurrentButton==R.id.radio22 ) {
				((RadioButton)findViewById(R.id.radio23)).setEnabled(true);
				((RadioButton)findViewById(R.id.radio24)).setEnabled(true);
				((RadioButton)findViewById(R.id.radio25)).setEnabled(true);
			}
			// SaveButton never stores packed data for slot 0, so its command radios are cleared
			// and disabled. Other slots check radio23+command-1, so command 1 selects radio23.
			if( button_id==R.id.radio22 ) {
				((RadioButton)findViewById(R.id.radio23)).setChecked(false);
				((RadioButton)findViewById(R.id.radio24)).setChecked(false);
				((RadioButton)findViewById(R.id.radio25)).setChecked(false);
				((RadioButton)findViewById(R.id.radio23)).setEnabled(false);
				((RadioButton)findViewById(R.id.radio24)).setEnabled(false);
				((RadioButton)findViewById(R.id.radio25)).setEnabled(false);
			}
			else {
				//コマンド選択ラジオボタンはIDが連番で並んでいる
				((RadioButton)findViewById(R.id.radio23+command-1)).setChecked(true);
			}
			EditText edit1 = (EditText)findViewById(R.id.editVR125);
			// Shifts bits 4-7 down. A packed word of 0x153 shows 5.
			edit1.setText(String.valueOf((mButtonData[data_no*2] & 0x00f0)>>4));
			// Bit 8 drives the reset checkbox.
			if( (mButtonData[data_no*2] & 0x0100) == 0) {
				((CheckBox)findViewById(R.id.checkReset)).setChecked(false);
			}
			else {
				((CheckBox)findViewById(R.id.checkReset)).setChecked(true);
			}
			EditText edit2 = (EditText)findViewById(R.id.editCount);
			// The second int of the pair is shown as the count.
			edit2.setText(String.valueOf(mButtonData[data_no*2+1]));
			EditText edit = (EditText)findViewById(R.id.editWord);
			edit.setText(mWord[data_no]);
			// The default checkbox is ticked only for the slot equal to mDefaultButton.
			if( data_no != mDefaultButton ) {
				((CheckBox)findViewById(R.id.checkDefault)).setChecked(false);
			}
			else {
				((CheckBox)findViewById(R.id.checkDefault)).setChecked(true);
			}
			((Button)findViewById(R.id.buttonNext)).setEnabled(false);
			
			// This is set only after the form is filled, so the next SaveButton reads the form as
			// belonging to this radio's slot.
			mCurrentButton = button_id;
			mDisableChange = false;
		}
	}
    //----------------------------------------------------------------------------------------
    //ボタンのデータ位置を返す（ボタンIDの並びから算出する）
    //----------------------------------------------------------------------------------------
	private int GetDataNo(int button_id)
	{
		// Maps a radio id to its slot in mWord, with two ints per slot in mButtonData. radio22 is
		// always slot 0. Otherwise the nearest group id below the id sets the base, for example
		// radio11, two ids past radioGroup4, gives 2 + 9 = 11.
		int data_no;
		if( button_id==R.id.radio22 ) {
			data_no = 0;
		}
		else if( button_id>R.id.radioGroup7 ) {
			data_no =  (button_id - R.id.radioGroup7);
			data_no += 18;
		}
		else if( button_id>R.id.radioGroup6 ) {
			data_no =  (button_id - R.id.radioGroup6);
			data_no += 15;
		}
		else if( button_id>R.id.radioGroup5 ) {
			data_no =  (button_id - R.id.radioGroup5);
			data_no += 12;
		}
		else if( button_id>R.id.radioGroup4 ) {
			data_no =  (button_id - R.id.radioGroup4);
			data_no += 9;
		}
		else if( button_id>R.id.radioGroup3 ) {
			data_no =  (button_id - R.id.radioGroup3);
			data_no += 6;
		}
		else if( button_id>R.id.radioGroup2 ) {
			data_no =  (button_id - R.id.radioGroup2);
			data_no += 3;
		}
		else {
			data_no =  (button_id - R.id.radioGroup1);
		}
		return(data_no);
	}
    //----------------------------------------------------------------------------------------
    //ボタンの情報１ボタン分を保存する
    //----------------------------------------------------------------------------------------
	private boolean SaveButton(int button_id)
	{
		// Checks the form for button_id's slot. All writes come after every check, so a false
		// return leaves mButtonData, mWord and mDefaultButton unchanged.
		int data_no = GetDataNo(button_id);
		
		int command;
		// Slot 0 keeps its packed data. Only its word and default flag are taken from the form.
		if( data_no != 0 ) {
			RadioGroup radioGroup8 = (RadioGroup)findViewById(R.id.radioGroup8);
			// The command is the checked radio's offset from radio23 plus one, so radio25 gives 3.
			command = radioGroup8.getCheckedRadioButtonId() - R.id.radio23 + 1;
			int vr125id = -1;
			EditText editVR125 = (EditText)findViewById(R.id.editVR125);
			try {
				// Unparsable text keeps -1, which fails the 1..15 check. Bits 4-7 hold no more than 15.
				vr125id = Integer.parseInt(editVR125.getText().toString());
			}
			catch(Exception e) {}
			if( vr125id < 1 || vr125id > 15 ) {
				return(false);
			}
			// The 9999 start makes unparsable count text fail every range below. The allowed range
			// depends on the command.
			int counter = 9999;
			EditText editCount = (EditText)findViewById(R.id.editCount);
			try {
				counter = Integer.parseInt(editCount.getText().toString());
			}
			catch(Exception e) {}
			if( command==2 ) {
				if( counter < 0 || counter > 2 ) {
					return(false);
				}
			}
			else if( command==3 ) {
				if( counter < -100 || counter > 100 ) {
					return(false);
				}
			}
			else {
				if( counter < -1500 || counter > 1500 ) {
					return(false);
				}
			}
			// With a value of 5 and command 3, wdata is 0x53. A ticked reset adds 0x100, giving
			// 0x153.
			int wdata = (vr125id<<4) + command;
			CheckBox checkBox = ((CheckBox)findViewById(R.id.checkReset));
			if( checkBox.isChecked() ) {
				wdata += 0x0100;
			}
			mButtonData[data_no*2  ] = wdata;
			mButtonData[data_no*2+1] = counter;
		}
		EditText edit = (EditText)findViewById(R.id.editWord);
		// The word is stored for every slot, slot 0 included, with no check on its content.
		mWord[data_no] = edit.getText().toString();
		
		CheckBox checkDefault = (CheckBox)findViewById(R.id.checkDefault);
		// Ticking default moves the single default to this slot. Unticking it clears the default
		// only when this slot held it.
		if( checkDefault.isChecked() ) {
			mDefaultButton = data_no;
		}
		else if( mDefaultButton == data_no ) {
			mDefaultButton = -1;
		}
		return(true);
	}
    //----------------------------------------------------------------------------------------
    //認識した音声の選択肢を表示する
    //----------------------------------------------------------------------------------------
	private	ArrayList<String> speechToChar = null;
	/**
	 * Offset 0 shows the current alternative and 1 moves to the next. With three results at index
	 * 2, adding 1 wraps the index to 0. It needs speechToChar to have been filled by
	 * onActivityResult.
	 */
	private void NextWord(int offset)
	{
		mVoiceIndex += offset;
		if( speechToChar.size() <= mVoiceIndex ) {
			mVoiceIndex = 0;
		}
		EditText edit = (EditText)findViewById(R.id.editWord);
		edit.setText(speechToChar.get(mVoiceIndex));
		
		Button next_button = (Button)findViewById(R.id.buttonNext);
		// Enabled here so the user can step through the remaining alternatives.
		next_button.setEnabled(true);
	}
    //----------------------------------------------------------------------------------------
    //voiceのstartActivityForResultの結果の処理
    //----------------------------------------------------------------------------------------
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if(requestCode==RSBTCon.mVoice.REQUEST && resultCode==RESULT_OK){
			try {
				// The previous list is emptied before the new result replaces it.
				if( speechToChar != null ) {
					speechToChar.clear();
				}
				// EXTRA_RESULTS lists the recognizer's alternatives, most confident first.
				speechToChar = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				mVoiceIndex = 0;
				// Shows the first alternative in the word field.
				NextWord(0);
			} catch(ActivityNotFoundException ex) {
				Toast.makeText(this, "アクティビティが見つかりませんでした。", Toast.LENGTH_LONG).show();
			}
		}
		// Other request codes and cancelled recognitions change nothing in the form.
		super.onActivityResult(requestCode, resultCode, data);
	}
    //----------------------------------------------------------------------------------------
    //ボタン情報をファイルにまとめて保存する
    //----------------------------------------------------------------------------------------
	private void SaveButtonData(int [] button)
	{
		// Four bytes per int, most significant first, plus one trailing byte for the default slot.
		// 0x153 becomes 00 00 01 53. With j=0 the lowest byte goes to i*4+3.
		byte [] writeBytes = new byte[button.length*4 + 1];
		for(int i=0; i<button.length; i++) {
			int wdata = button[i];
			for(int j=0; j<4; j++) {
				writeBytes[i*4 - j + 3] = (byte)(wdata & 0xff);
				wdata >>= 8;
			}
			// The default slot goes in the final byte, so -1 is written as 0xff.
			writeBytes[button.length*4] = (byte)(mDefaultButton & 0xff);
		}
		try {
			// I/O exceptions are caught and dropped, so the OK path still finishes with RESULT_OK
			// if a write fails.
			FileOutputStream fileOutputStream = openFileOutput(RSBTCon.mBluetooth.button_name, RSBTCon.file_mode);
			fileOutputStream.write(writeBytes);					
			fileOutputStream.close();
		} catch(FileNotFoundException e) {
		} catch(IOException e) {
		}
	}
    //----------------------------------------------------------------------------------------
    //音声情報をファイルにコンマ区切りで保存する
    //----------------------------------------------------------------------------------------
	private void SaveVoiceWord(String [] word) 
	{
		// Every word is followed by a comma, the last one included. {"go","stop"} becomes
		// "go,stop,".
		String writeString = "";
		for(int i=0; i<word.length; i++) {
			writeString += word[i] + ",";
		}
		try {
			FileOutputStream fileOutputStream = openFileOutput(RSBTCon.mVoice.file_name, RSBTCon.file_mode);
			// getBytes uses the platform's default charset.
			fileOutputStream.write(writeString.getBytes());
			fileOutputStream.close();
		} catch(FileNotFoundException e) {
		} catch(IOException e) {
		}		
	}
}
