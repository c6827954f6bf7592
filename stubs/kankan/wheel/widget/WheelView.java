/*
 * Stand-in for the wheel widget library's WheelView (kankan.wheel.widget.WheelView), which no
 * registry here serves. A small View showing the current item of its adapter between the previous
 * and the next one; a vertical drag of one row turns the wheel by one item. No animation.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import kankan.wheel.widget.adapters.WheelAdapter;

public class WheelView extends View {

    /**
     * Fixed at three rows, whereas the library's WheelView shows five by default and lets callers
     * change the count.
     */
    private static final int VISIBLE_ROWS = 3;

    private WheelAdapter mAdapter;
    private boolean mCyclic;
    private int mCurrentItem;

    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCurrentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mLastY;
    private float mDragged;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, getResources().getDisplayMetrics()));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setColor(Color.GRAY);
        mCurrentPaint.set(mTextPaint);
        mCurrentPaint.setColor(Color.BLACK);
    }

    public void setViewAdapter(WheelAdapter adapter) {
        mAdapter = adapter;
        setCurrentItem(mCurrentItem);
        requestLayout();
    }

    public void setCyclic(boolean cyclic) {
        mCyclic = cyclic;
        invalidate();
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    /** Out of range, a cyclic wheel wraps round and any other stops at its ends. */
    public void setCurrentItem(int index, boolean animated) {
        // The animated flag is ignored and the change is immediate, and an out-of-range index on a
        // wheel that is not cyclic is clamped to the nearer end. The library's WheelView scrolls
        // when asked to animate and leaves the current item unchanged for such an index.
        int count = itemCount();
        if (count > 0) {
            index = mCyclic ? (index % count + count) % count : Math.max(0, Math.min(index, count - 1));
        }
        mCurrentItem = index;
        invalidate();
    }

    private int itemCount() {
        return mAdapter == null ? 0 : mAdapter.getCount();
    }

    private float getRowHeight() {
        return mTextPaint.getTextSize() * 1.6f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float width = 0;
        for (int i = 0; i < itemCount(); i++) {
            width = Math.max(width, mTextPaint.measureText(mAdapter.getLabel(i).toString()));
        }
        width += mTextPaint.getTextSize() + getPaddingLeft() + getPaddingRight();
        float height = getRowHeight() * VISIBLE_ROWS + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize((int) width, widthMeasureSpec), resolveSize((int) height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = itemCount();
        if (count == 0) {
            return;
        }
        float x = getWidth() / 2f;
        float centre = getHeight() / 2f - (mTextPaint.ascent() + mTextPaint.descent()) / 2;
        for (int row = -1; row <= 1; row++) {
            int index = mCurrentItem + row;
            if (mCyclic) {
                index = (index + count) % count;
            } else if (index < 0 || index >= count) {
                continue;
            }
            canvas.drawText(mAdapter.getLabel(index).toString(), x, centre + row * getRowHeight(),
                    row == 0 ? mCurrentPaint : mTextPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                mLastY = event.getY();
                mDragged = 0;
                return true;
            case MotionEvent.ACTION_MOVE:
                // Dragging down brings the previous item to the middle, dragging up the next.
                mDragged += event.getY() - mLastY;
                mLastY = event.getY();
                float row = getRowHeight();
                while (mDragged >= row) {
                    setCurrentItem(mCurrentItem - 1);
                    mDragged -= row;
                }
                while (mDragged <= -row) {
                    setCurrentItem(mCurrentItem + 1);
                    mDragged += row;
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
