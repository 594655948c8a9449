/*
 * Drives an automatic slideshow by moving a SlideViewGroup forward one screen for each message 0.
 */
package com.welleto.market.util;

import android.os.Handler;
import android.os.Message;

class SlideHandler extends Handler
{
	final SlideViewGroup slideView;
	
	SlideHandler(SlideViewGroup slideView)
	{
		this.slideView = slideView;
	}
	
	// 自动轮播：切到下一屏，最后一屏后回到第一屏
	public void dispatchMessage(Message msg)
	{
		switch (msg.what)
		{
		case 0:
			if(!slideView.isStopped){
				// Removing queued 0 messages leaves one pending tick. With 3 children, screen 2
				// goes to 0, and the next tick comes 4 seconds later as long as isStopped stays
				// false.
				slideView.handler.removeMessages(0);
				int nextScreen = slideView.getCurScreen() + 1 >= slideView.getChildCount() ? 0 : slideView.getCurScreen() + 1;
				slideView.scrollToScreen(nextScreen);
				slideView.handler.sendEmptyMessageDelayed(0, 4000L);
			}
			break;
		}
	}
}
