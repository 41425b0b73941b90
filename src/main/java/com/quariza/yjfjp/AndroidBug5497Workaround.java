/*
 * Fits an activity's content view to the part of the window left visible, for windows that are not
 * resized when the soft keyboard opens. A global layout listener measures the visible frame on
 * every layout. When the visible frame is shorter than the root view, the view's height is set to
 * it; otherwise the height goes back to MATCH_PARENT. assistActivity must run after the layout is
 * set, since it takes the first child of android.R.id.content.
 */
package com.quariza.yjfjp;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * 全屏时软键盘弹出不会调整窗口大小（Android bug 5497）：
 * 每次布局变化时让内容视图只占键盘留下的可见部分，键盘收起后恢复全高。
 * 
 */

public class AndroidBug5497Workaround {
	private final View mChildOfContent;
	private int usableHeightPrevious;

	public static void assistActivity(Activity activity) {
		// The instance needs no reference of its own: the listener it registers keeps it alive.
		new AndroidBug5497Workaround(activity);
	}

	private AndroidBug5497Workaround(Activity activity) {
		FrameLayout content = activity.findViewById(android.R.id.content);
		mChildOfContent = content.getChildAt(0);
		mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						possiblyResizeChildOfContent();
					}
				});
	}

	private void possiblyResizeChildOfContent() {
		Rect visible = new Rect();
		mChildOfContent.getWindowVisibleDisplayFrame(visible);
		// For example, top 0 and bottom 880 give 880. usableHeightPrevious starts at 0, so the
		// first layout always resizes. Comparing with the last height also ends the loop: the
		// requestLayout below fires another global layout, which then finds the same height and
		// does nothing.
		int usableHeightNow = visible.bottom - visible.top;
		if (usableHeightNow != usableHeightPrevious) {
			ViewGroup.LayoutParams params = mChildOfContent.getLayoutParams();
			// 键盘收起时可见部分即整个窗口
			params.height = usableHeightNow < mChildOfContent.getRootView().getHeight()
					? usableHeightNow : ViewGroup.LayoutParams.MATCH_PARENT;
			mChildOfContent.requestLayout();
			usableHeightPrevious = usableHeightNow;
		}
	}
}
