/*
 * Keeps one recognition word per button index, loaded from the app-private file word.txt as
 * comma-terminated entries, or from built-in defaults when the file is absent. StartRecognizer
 * launches the platform speech recognizer with REQUEST. The activity then passes the result to
 * VoiceRecognize, which maps the first matching candidate to a button index and either asks to
 * exit or sends that index over Bluetooth. ConfirmWord shows which word a button has and offers to
 * stop the service through a type 3 dialog.
 */
package com.ixronix.rsbtcon;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class RXVoice
{
	protected String[] mWord = null;
	private String debugString;
	private int mDefineButton;

	public int REQUEST = 0;
    String file_name = "word.txt";
    /**
     * Default words for slots 0 to 21, copied only when word.txt does not exist; slot 0 is the
     * exit word.
     */
    String[] init_word = {"終了","起動","前","+","左","停止","右","0","後ろ","-","1","2","3","4","5","6","7","8","9","a","b","c"};
    private RSBTCon mParent = null;
	

    public RXVoice(Context context)
	{
    	mParent = (RSBTCon)context;
        mWord = new String[RSBTCon.botton_count];
        GetVoiceWord(mWord);
	}
    
    /*音声認識用タグを取得*/
    public void GetVoiceWord(String[] word)
    {
    	FileInputStream fis;
		try {
			fis = mParent.openFileInput(file_name);
			byte[] b = new byte[fis.available()];
			fis.read(b);
		    int count = 0;
		    int index = 0;
		    String old_str = new String(b);
		    // Each entry must end with a comma. For "a,b,c", slots 0 and 1 get "a" and "b", and
		    // the trailing "c" is dropped; slots past the last entry keep their previous values.
		    while (true) {
		    	int new_count = old_str.substring(count).indexOf(",");
		    	if(new_count == -1) break;
		    	word[index] = old_str.substring(count,count+new_count);
		    	index++;
		    	count = count + new_count + 1;
		    }
		    fis.close();	    
		} catch (FileNotFoundException e) {
			for(int i = 0;i<init_word.length;i++) {
				word[i] = init_word[i];
			}
			return;
		} catch (IOException e) {
		}	    	
    }

    public void StartRecognizer()
    {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		String input_message;
		if (mParent.mDefine > 0)
			input_message = "音声で登録文字を入れてください";
		else 
			input_message = "音声でロボゼロに命令してください";
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT,input_message);
		try {
			mParent.startActivityForResult(intent, REQUEST);
		} catch(ActivityNotFoundException ex) {
			Toast.makeText(mParent, "アクティビティが見つかりませんでした。", Toast.LENGTH_LONG).show();
		}
    }

    /*音声認識をする処理*/
    public void VoiceRecognize(Intent data)
    {
	    	int button_no;
	    	String str;
	        ArrayList<String> candidates = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
	
      	  	// The stored default button is the result when no candidate matches; a value of -1
      	  	// there means nothing is sent.
      	  	button_no = RSBTCon.mBluetooth.mDefaultButton;
      	    debugString = "認識語彙";
	       	for (int i=0; i<candidates.size(); i++) {
	    		str = candidates.get(i);
	    		// 登録されている語彙をチェック
	    		int j;
	    		for(j=0;j<mWord.length;j++) {
	    			if (str.equalsIgnoreCase(mWord[j])) {
	    				button_no = j;
	    		      	debugString = debugString+":"+str;
	    		      	break;
	    			}
	    		}
	    		// j stays below the word count only when the inner loop broke on a match, so the
	    		// first candidate in the recognizer's order that holds a registered word wins,
	    		// ignoring case.
	    		if (j < mWord.length) break;
	    	}
	       	candidates.clear();
	        // Button 0 asks to exit even when not connected; any other match is sent only while
	        // mEnable is set.
	        if (button_no == 0) {
	  	    	// 終了要求
	  	    	mParent.mDialog.show("終了しますか?", 1, false);
	   	    } else if (mParent.mEnable && button_no != -1) {
	        	RSBTCon.mBluetooth.send(button_no);
	    	}
	      	debugString = debugString+"\r\nボタン番号="+String.valueOf(button_no);
	      	Toast.makeText(mParent, debugString, Toast.LENGTH_LONG).show();
    }
    
    /*ボタンの定義を確認する処理*/
    public void ConfirmWord(int button_no)
    {    	
    	String msg;
    	mDefineButton = button_no;
    	if (mDefineButton == 0) {
    		msg = "現在アプリケーションの終了";
    	} else if (mDefineButton == RSBTCon.botton_count){
    		msg = "登録語彙が見つからなかった場合";
    	} else {
    		msg = "現在ボタン番号"+String.valueOf(mDefineButton);
    	}
    	// Case 22 has no slot in the word table, so no word is shown for it.
    	msg += "には「"+(mDefineButton < mWord.length ? mWord[mDefineButton] : "")+"」が定義されています\n" + "変更する場合は登録ボタンを押して下さい";
    	mParent.mDialog.show(msg, 3, false);    	
    }
}
