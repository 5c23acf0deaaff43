// Stand-in for SlidingMenu (jfeinstein10, side menu layout): not the original library, written from this app's calls.
package com.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The content view lies above the menu (behind) view. Opening the menu slides the content aside
 * by the menu width (this width less the behind offset); a tap on the content while open closes it.
 */
public class SlidingMenu extends FrameLayout {
    private static final int RIGHT = 1;

    private View mContent;
    private View mMenu;
    private int mMode;
    private int mBehindOffset;
    private int mShadowWidth;
    private Drawable mShadowDrawable;
    private boolean mMenuShowing;
    private OnOpenListener mOnOpenListener;

    public interface OnOpenListener {
        void onOpen();
    }

    public SlidingMenu(Context context) {
        super(context);
    }

    public void setContent(View content) {
        if (mContent != null)
            removeView(mContent);
        mContent = content;
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        updatePositions();
    }

    public void setMenu(View menu) {
        if (mMenu != null)
            removeView(mMenu);
        mMenu = menu;
        addView(menu, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        updatePositions();
    }

    public void setMode(int mode) {
        mMode = mode;
        updatePositions();
    }

    public void setBehindOffset(int offset) {
        mBehindOffset = offset;
        updatePositions();
    }

    public void setTouchModeAbove(int mode) {
        // Swiping is not built, so every touch mode behaves as TOUCHMODE_NONE.
    }

    public void setShadowWidth(int width) {
        mShadowWidth = width;
        invalidate();
    }

    public void setShadowDrawable(int resId) {
        mShadowDrawable = getContext().getResources().getDrawable(resId);
        invalidate();
    }

    public void setOnOpenListener(OnOpenListener listener) {
        mOnOpenListener = listener;
    }

    public void showMenu() {
        if (mMenuShowing)
            return;
        mMenuShowing = true;
        updatePositions();
        if (mOnOpenListener != null)
            mOnOpenListener.onOpen();
    }

    public void showContent() {
        mMenuShowing = false;
        updatePositions();
    }

    public void toggle() {
        if (mMenuShowing)
            showContent();
        else
            showMenu();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updatePositions();
    }

    /**
     * Positions jump at once instead of sliding as in the library. Every mode but RIGHT, including
     * the library's LEFT_RIGHT (2), is laid out as a left menu.
     */
    private void updatePositions() {
        if (mMenu != null) {
            LayoutParams lp = (LayoutParams) mMenu.getLayoutParams();
            lp.leftMargin = mMode == RIGHT ? mBehindOffset : 0;
            lp.rightMargin = mMode == RIGHT ? 0 : mBehindOffset;
            mMenu.setLayoutParams(lp);
            mMenu.setVisibility(mMenuShowing ? VISIBLE : INVISIBLE);
        }
        if (mContent != null) {
            int shift = mMenuShowing ? Math.max(getWidth() - mBehindOffset, 0) : 0;
            mContent.setTranslationX(mMode == RIGHT ? -shift : shift);
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mMenuShowing && mContent != null && mShadowDrawable != null && mShadowWidth > 0) {
            int edge = (int) (mMode == RIGHT ? mContent.getRight() + mContent.getTranslationX()
                    : mContent.getLeft() + mContent.getTranslationX() - mShadowWidth);
            mShadowDrawable.setBounds(edge, 0, edge + mShadowWidth, getHeight());
            mShadowDrawable.draw(canvas);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mMenuShowing && isOnContent(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mMenuShowing && isOnContent(ev)) {
            if (ev.getAction() == MotionEvent.ACTION_UP)
                showContent();
            return true;
        }
        return super.onTouchEvent(ev);
    }

    private boolean isOnContent(MotionEvent ev) {
        float left = mContent.getLeft() + mContent.getTranslationX();
        return ev.getX() >= left && ev.getX() < left + mContent.getWidth();
    }
}
