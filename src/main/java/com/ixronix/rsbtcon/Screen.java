/*
 * Draws the control picture scaled to fit the window with its 288 by 604 aspect kept, and maps
 * each touch back into picture pixels. Touches are hit-tested against 23 circular buttons. The
 * chosen index is kept in button_no, which onDraw uses to ring the button and onTouchEvent uses to
 * pick an action: definition lookup, exit prompt, speech start or a Bluetooth send.
 */
package com.ixronix.rsbtcon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

public class Screen extends View
{
    private static final int picture_width = 288;
    private static final int picture_height = 604;
    private static final int mergin = 32;
    private static final int top_mergin = 64;
    private static final float button_range = 20.0f;

    /**
     * Button centres as x,y pairs in picture pixels, with index i stored at positions 2i and 2i+1;
     * pair 0 is the exit button and pair 22 the speech button.
     */
    float button_pos[] = {116,545,66,77,146,77,225,77,66,140,146,141,225,140,66,205,146,205,225,205,66,270,145,270,225,270,66,334,145,334,225,334,66,398,145,398,225,398,66,464,145,464,225,464,225,520};
	Paint paint = new Paint();
    Bitmap img;
    Rect mSrcRect = new Rect();
    Rect mDestRect = new Rect();
    RSBTCon mParent;   
    float mPictureRatio;
    int button_no;
    
	public Screen(Context context)
	{
		super(context);
		mParent = (RSBTCon)context;
		button_no = -1;
		img = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.control);
		mSrcRect.left = 0;
		mSrcRect.top = 0;
		mSrcRect.right = img.getWidth();
		mSrcRect.bottom = img.getHeight();
		
		//(1) 現時点での「アプリケーションウィンドウ」を取得
		Window window = mParent.getWindow();
		
		//(2) 座標をgetする
		window.getDecorView().getWindowVisibleDisplayFrame(mDestRect);
		//(3) アプリケーションウィンドウの幅と高さは分かる
		int width = mDestRect.right-top_mergin;
		int height = mDestRect.bottom-top_mergin-top_mergin;
		// Comparing cross products avoids float division. For a 720 by 1280 frame, width 656 and
		// height 1152 give 396224 against 331776, so height limits and width becomes 549. That
		// yields left 85, top 32 and a ratio of about 1.906.
		if ((width*picture_height) < (height*picture_width)){
			height = width*picture_height/picture_width;
		} else {
			width =  height*picture_width/picture_height;
		}		
		mDestRect.left = (mDestRect.right-width)/2;
		mDestRect.top = (mDestRect.bottom-top_mergin-height)/2;
		mDestRect.right = mDestRect.left+width;
		mDestRect.bottom = mDestRect.top+height;
		mPictureRatio = (mDestRect.right-mDestRect.left)/((float)picture_width);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		// The background takes the picture's top-left pixel colour, and half alpha dims the
		// picture while not connected.
		int color = img.getPixel(0, 0);
		
		canvas.drawColor(color);
		if (mParent.mEnable) {
			paint.setARGB(0xff,0000,0000,0000);
		} else {
			paint.setARGB(0x80,0000,0000,0000);
		}

		canvas.drawBitmap(img, mSrcRect, mDestRect, paint);
		if (button_no != -1) {
			paint.setARGB(128, 100, 100, 255);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(4);
			canvas.drawCircle(mDestRect.left+(int)(button_pos[button_no*2]*mPictureRatio), mDestRect.top+(int)(button_pos[1+button_no*2]*mPictureRatio), (int)(button_range*mPictureRatio), paint);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			if(CheckButton(ev.getX(),ev.getY())){
				// The redraw runs after this handler returns, so the -1 set below for an
				// unconnected tap leaves no ring.
				invalidate();
				// 各ボタン動作
				if (mParent.mDefine == 1 ) {
					// ボタン定義画面の動作
					RSBTCon.mVoice.ConfirmWord(button_no);
				} else if (button_no == 0) {
					// 終了要求
					mParent.mDialog.show("終了しますか?", 1, false);
				} else if (button_no == RSBTCon.botton_count) {
					RSBTCon.mVoice.StartRecognizer();
				} else if (mParent.mEnable) {
					RSBTCon.mBluetooth.send(button_no);
				} else {
					// SPP接続されていない
					button_no = -1;
				}				
			}
		}
		return true;
	}
	
	private boolean CheckButton(float x,float y)
	{
		float xpos;
		float ypos;
		boolean ret = false;
		
		xpos = (x-mDestRect.left)/mPictureRatio;
		ypos = (y-mDestRect.top)/mPictureRatio;
		for(int i = 0;i<button_pos.length/2;i++) {
			// A hit is a squared distance under 20 squared picture pixels. A tap mapping to
			// (70,80) gives 16+9=25 against button 1 at (66,77), so it selects button 1; the first
			// match in array order wins.
			if(((button_pos[0+i*2]-xpos)*(button_pos[0+i*2]-xpos) + (button_pos[1+i*2]-ypos)*(button_pos[1+i*2]-ypos)) < button_range*button_range) {
				button_no = i;
				ret = true;
				break;
			}
		}
		if (ret == false) {
			button_no = -1;
		}
		return ret;
		
	}
}
