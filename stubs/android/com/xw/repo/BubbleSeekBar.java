// Stand-in for the BubbleSeekBar library (com.xw.repo; not served by any registry), written from the app's calls.
package com.xw.repo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A horizontal seek bar over min..max: a track, the filled part up to the progress and a round
 * thumb. Touching or dragging moves the thumb (to the nearest section when seekStepSection is
 * set) and reports the progress to the OnProgressChangedListener.
 */
public class BubbleSeekBar extends View {

    public interface OnProgressChangedListener {
        void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser);

        void getProgressOnActionUp(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat);

        void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser);
    }

    /** Collects the range and the sections; build() applies them to the seek bar. */
    public class ConfigBuilder {
        private float min = mMin;
        private float max = mMax;
        private int sectionCount = mSectionCount;
        private boolean seekStepSection = mSeekStepSection;

        public ConfigBuilder min(float min) {
            this.min = min;
            return this;
        }

        public ConfigBuilder max(float max) {
            this.max = max;
            return this;
        }

        public ConfigBuilder sectionCount(int sectionCount) {
            this.sectionCount = sectionCount;
            return this;
        }

        public ConfigBuilder seekStepSection() {
            this.seekStepSection = true;
            return this;
        }

        public void build() {
            mMin = min;
            mMax = max;
            mSectionCount = Math.max(1, sectionCount);
            mSeekStepSection = seekStepSection;
            mProgress = clamp(mProgress);
            invalidate();
        }
    }

    private float mMin = 0f;
    private float mMax = 100f;
    private int mSectionCount = 10;
    private boolean mSeekStepSection = false;
    private float mProgress = 0f;
    private OnProgressChangedListener mListener;

    private final float mThumbRadius;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BubbleSeekBar(Context context) {
        this(context, null);
    }

    public BubbleSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mThumbRadius = 8 * getResources().getDisplayMetrics().density;
        mPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public ConfigBuilder getConfigBuilder() {
        return new ConfigBuilder();
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        mListener = listener;
    }

    /** Moves the thumb to progress, kept within min..max, and reports it with fromUser false. */
    public void setProgress(float progress) {
        mProgress = clamp(progress);
        invalidate();
        if (mListener != null) {
            mListener.onProgressChanged(this, getProgress(), getProgressFloat(), false);
        }
    }

    public int getProgress() {
        return Math.round(mProgress);
    }

    public float getProgressFloat() {
        return mProgress;
    }

    private float clamp(float value) {
        return Math.max(mMin, Math.min(mMax, value));
    }

    private float trackLeft() {
        return getPaddingLeft() + mThumbRadius;
    }

    private float trackRight() {
        return getWidth() - getPaddingRight() - mThumbRadius;
    }

    /** The progress under x, snapped to the nearest section when seekStepSection is set. */
    private float progressAt(float x) {
        float length = trackRight() - trackLeft();
        float fraction = length > 0 ? (x - trackLeft()) / length : 0f;
        float value = clamp(mMin + fraction * (mMax - mMin));
        if (mSeekStepSection) {
            float step = (mMax - mMin) / mSectionCount;
            if (step > 0) {
                value = clamp(mMin + Math.round((value - mMin) / step) * step);
            }
        }
        return value;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                moveTo(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                moveTo(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
                moveTo(event.getX());
                if (mListener != null) {
                    mListener.getProgressOnActionUp(this, getProgress(), getProgressFloat());
                    mListener.getProgressOnFinally(this, getProgress(), getProgressFloat(), true);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void moveTo(float x) {
        float value = progressAt(x);
        if (value == mProgress) {
            return;
        }
        mProgress = value;
        invalidate();
        if (mListener != null) {
            mListener.onProgressChanged(this, getProgress(), getProgressFloat(), true);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (4 * mThumbRadius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float left = trackLeft();
        float range = mMax - mMin;
        float thumbX = left + (range > 0 ? (mProgress - mMin) / range : 0f) * (trackRight() - left);
        int active = isEnabled() ? Color.rgb(0, 150, 220) : Color.GRAY;

        mPaint.setStrokeWidth(mThumbRadius / 2);
        mPaint.setColor(Color.LTGRAY);
        canvas.drawLine(left, cy, trackRight(), cy, mPaint);
        mPaint.setColor(active);
        canvas.drawLine(left, cy, thumbX, cy, mPaint);
        canvas.drawCircle(thumbX, cy, mThumbRadius, mPaint);
    }
}
