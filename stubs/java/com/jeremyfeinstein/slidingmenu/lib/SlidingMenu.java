/*
 * Replacement for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib), which no registry serves.
 * Written from this project's callers (activity/snapshot/SlidingMenuManager,
 * activity/session/SessionSlidingMenuManager, activity/notebook/NotebookActivity): a container that holds the
 * activity's content above a left menu and a right (secondary) menu. A menu is shown by moving the content aside so
 * that the menu shows beside a strip of content as wide as the behind offset; a horizontal swipe or a tap on that strip
 * opens or closes the menus. Moves happen at once (no animation), so the listeners run before the call returns.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	/** Modes: which menus can be shown. */
	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int LEFT_RIGHT = 2;

	/** Where a swipe on the content may start: near its edges, anywhere, or nowhere. */
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	/** attachToActivity styles: take the whole window (with its action bar) or only the content view. */
	public static final int SLIDING_WINDOW = 0;
	public static final int SLIDING_CONTENT = 1;

	public interface OnOpenedListener {
		void onOpened();
	}

	public interface OnCloseListener {
		void onClose();
	}

	public interface OnClosedListener {
		void onClosed();
	}

	private static final int SHOWING_CONTENT = 0;
	private static final int SHOWING_MENU = 1;
	private static final int SHOWING_SECONDARY = 2;

	private final FrameLayout menu;
	private final FrameLayout secondaryMenu;
	private final FrameLayout content;
	private final int touchSlop;
	private final int marginWidth;

	private int mode = LEFT;
	private int touchModeAbove = TOUCHMODE_MARGIN;
	private int behindOffset;
	private boolean fadeEnabled;
	private float fadeDegree;
	private boolean slidingEnabled = true;
	private int showing = SHOWING_CONTENT;

	private OnOpenedListener onOpenedListener;
	private OnCloseListener onCloseListener;
	private OnClosedListener onClosedListener;

	private float downX, downY;
	private boolean dragging;
	private boolean tapToClose;

	public SlidingMenu(Context context) {
		super(context);
		menu = new FrameLayout(context);
		secondaryMenu = new FrameLayout(context);
		content = new FrameLayout(context);
		menu.setVisibility(GONE);
		secondaryMenu.setVisibility(GONE);
		addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.START));
		addView(secondaryMenu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.END));
		addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.windowBackground});
		menu.setBackground(a.getDrawable(0));
		secondaryMenu.setBackground(a.getDrawable(0));
		content.setBackground(a.getDrawable(0));
		a.recycle();
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		marginWidth = (int) (48 * getResources().getDisplayMetrics().density);
	}

	public void setMode(int mode) {
		if (mode != LEFT && mode != RIGHT && mode != LEFT_RIGHT) {
			throw new IllegalStateException("SlidingMenu mode must be LEFT, RIGHT, or LEFT_RIGHT");
		}
		this.mode = mode;
	}

	public void setTouchModeAbove(int touchMode) {
		touchModeAbove = touchMode;
	}

	public void setBehindOffset(int offset) {
		behindOffset = offset;
		((LayoutParams) menu.getLayoutParams()).setMargins(0, 0, offset, 0);
		((LayoutParams) secondaryMenu.getLayoutParams()).setMargins(offset, 0, 0, 0);
		requestLayout();
		placeContent();
	}

	public void setBehindOffsetRes(int resId) {
		setBehindOffset(getResources().getDimensionPixelSize(resId));
	}

	public void setShadowWidth(int width) {
		// This only raises the content's elevation by a tenth of the width; the library instead
		// draws its shadow drawable this many pixels wide beside the content.
		content.setElevation(width / 10f);
	}

	public void setFadeEnabled(boolean enabled) {
		fadeEnabled = enabled;
	}

	public void setFadeDegree(float degree) {
		fadeDegree = degree;
	}

	public void setSlidingEnabled(boolean enabled) {
		slidingEnabled = enabled;
	}

	/** Moves the activity's window content (or only its content view) into this container. */
	public void attachToActivity(Activity activity, int slideStyle, boolean actionbarOverlay) {
		if (getParent() != null) {
			throw new IllegalStateException("This SlidingMenu appears to already be attached");
		}
		if (slideStyle == SLIDING_CONTENT) {
			ViewGroup contentParent = activity.findViewById(android.R.id.content);
			while (contentParent.getChildCount() > 0) {
				View child = contentParent.getChildAt(0);
				contentParent.removeViewAt(0);
				content.addView(child);
			}
			contentParent.addView(this);
		} else {
			ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
			View decorChild = decor.getChildAt(0);
			decor.removeView(decorChild);
			content.addView(decorChild);
			decor.addView(this);
		}
	}

	public void setMenu(int layoutResId) {
		menu.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutResId, menu, true);
	}

	public void setSecondaryMenu(int layoutResId) {
		secondaryMenu.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutResId, secondaryMenu, true);
	}

	public void setOnOpenedListener(OnOpenedListener listener) {
		onOpenedListener = listener;
	}

	public void setOnCloseListener(OnCloseListener listener) {
		onCloseListener = listener;
	}

	public void setOnClosedListener(OnClosedListener listener) {
		onClosedListener = listener;
	}

	public boolean isMenuShowing() {
		// True only while the left menu shows; the library's isMenuShowing also returns true while
		// the secondary menu shows.
		return showing == SHOWING_MENU;
	}

	public boolean isSecondaryMenuShowing() {
		return showing == SHOWING_SECONDARY;
	}

	/** Shows the left menu; in RIGHT mode there is none and nothing happens. */
	public void showMenu(boolean animate) {
		if (mode != RIGHT) {
			show(SHOWING_MENU);
		}
	}

	/** Shows the right menu; in LEFT mode there is none and nothing happens. */
	public void showSecondaryMenu(boolean animate) {
		if (mode != LEFT) {
			show(SHOWING_SECONDARY);
		}
	}

	public void showContent() {
		if (showing == SHOWING_CONTENT) {
			return;
		}
		if (onCloseListener != null) {
			onCloseListener.onClose();
		}
		showing = SHOWING_CONTENT;
		placeContent();
		if (onClosedListener != null) {
			onClosedListener.onClosed();
		}
	}

	public void toggle() {
		if (showing == SHOWING_CONTENT) {
			showMenu(true);
		} else {
			showContent();
		}
	}

	private void show(int which) {
		if (showing == which) {
			return;
		}
		showContent();
		showing = which;
		placeContent();
		if (onOpenedListener != null) {
			onOpenedListener.onOpened();
		}
	}

	/** Puts the content where the showing state wants it and shows only the menu that is open. */
	private void placeContent() {
		int shift = Math.max(getWidth() - behindOffset, 0);
		menu.setVisibility(showing == SHOWING_MENU ? VISIBLE : GONE);
		secondaryMenu.setVisibility(showing == SHOWING_SECONDARY ? VISIBLE : GONE);
		content.setTranslationX(showing == SHOWING_MENU ? shift : showing == SHOWING_SECONDARY ? -shift : 0);
		// The open menu gets one fixed alpha here; the library instead fades the menu by
		// fadeDegree in step with how far the content has slid, with no fade once fully open.
		float fade = fadeEnabled ? 1f - fadeDegree : 1f;
		menu.setAlpha(fade);
		secondaryMenu.setAlpha(fade);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		placeContent();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = ev.getX();
				downY = ev.getY();
				dragging = false;
				// While a menu is open, a touch on the strip of content beside it closes the menu.
				tapToClose = showing != SHOWING_CONTENT && isOnContent(downX);
				return tapToClose;
			case MotionEvent.ACTION_MOVE:
				float dx = ev.getX() - downX;
				if (!dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)
						&& canSwipe()) {
					dragging = true;
				}
				return dragging;
			default:
				return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				return tapToClose;
			case MotionEvent.ACTION_MOVE:
				if (!dragging && Math.abs(ev.getX() - downX) > touchSlop && canSwipe()) {
					dragging = true;
				}
				return true;
			case MotionEvent.ACTION_UP:
				if (dragging) {
					onSwipe(ev.getX() - downX);
				} else if (tapToClose) {
					showContent();
				}
				dragging = false;
				tapToClose = false;
				return true;
			case MotionEvent.ACTION_CANCEL:
				dragging = false;
				tapToClose = false;
				return true;
			default:
				return true;
		}
	}

	private boolean isOnContent(float x) {
		float left = content.getLeft() + content.getTranslationX();
		return x >= left && x < left + content.getWidth();
	}

	/** An open menu can always be swiped shut; opening one needs sliding enabled and a touch mode that allows it. */
	private boolean canSwipe() {
		if (showing != SHOWING_CONTENT) {
			return true;
		}
		if (!isEnabled() || !slidingEnabled || touchModeAbove == TOUCHMODE_NONE) {
			return false;
		}
		return touchModeAbove == TOUCHMODE_FULLSCREEN || downX < marginWidth || downX > getWidth() - marginWidth;
	}

	private void onSwipe(float dx) {
		if (dx > 0) {
			if (showing == SHOWING_SECONDARY) {
				showContent();
			} else if (showing == SHOWING_CONTENT) {
				showMenu(true);
			}
		} else if (dx < 0) {
			if (showing == SHOWING_MENU) {
				showContent();
			} else if (showing == SHOWING_CONTENT) {
				showSecondaryMenu(true);
			}
		}
	}
}
