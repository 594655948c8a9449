package com.welleto.market.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

// Screens side by side, one showing. Once attached to a window, its SlideHandler moves it to the
// next screen every four seconds until isStopped is set.
public class SlideViewGroup extends ViewGroup
{
	public boolean isStopped = false;
	final SlideHandler handler = new SlideHandler(this);
	private int curScreen = 0;
	
	public SlideViewGroup(Context context)
	{
		super(context);
	}
	
	public SlideViewGroup(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public int getCurScreen()
	{
		return curScreen;
	}
	
	public void scrollToScreen(int screen)
	{
		curScreen = screen;
		scrollTo(screen * getWidth(), 0);
	}
	
	// Each screen takes the whole size of the group.
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++)
		{
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
	// Screen i starts i widths to the right; the scroll keeps the current one showing.
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			child.layout(i * width, 0, (i + 1) * width, b - t);
		}
		scrollTo(curScreen * width, 0);
	}
	
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		handler.sendEmptyMessageDelayed(0, 4000L);
	}
}
