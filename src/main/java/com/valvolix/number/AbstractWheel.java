package com.valvolix.number;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.valvolix.number.adapters.NumericWheelAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical number wheel: draws the current item large in the centre and its neighbours above and
 * below. scroll(items, time) turns it by whole items with an animation; touch is not handled
 * (LNActivity disables the wheel and only scrolls it from code).
 */
public class AbstractWheel extends View {

    /** Rows that fit in the view's height; the centre one is the current item. */
    private static final int VISIBLE_ROWS = 3;

    private NumericWheelAdapter viewAdapter;
    private int currentItem = 0;
    private boolean cyclic = false;
    private Interpolator interpolator = new DecelerateInterpolator();
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<>();

    /** Running scroll animation, null when idle. */
    private ValueAnimator scroller;
    /** Fraction of an item the wheel is moved past currentItem while scrolling (-0.5..0.5). */
    private float scrollOffset = 0f;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AbstractWheel(Context context) {
        this(context, null);
    }

    public AbstractWheel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AbstractWheel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
        linePaint.setColor(Color.GRAY);
        linePaint.setStrokeWidth(2f);
    }

    /**
     * Sets the adapter whose items the wheel shows and redraws.
     */
    public void setViewAdapter(NumericWheelAdapter viewAdapter) {
        this.viewAdapter = viewAdapter;
        // Re-clamp or re-wrap the kept index, since the new adapter may hold fewer items or none.
        currentItem = normalize(currentItem);
        invalidate();
    }

    /**
     * Makes the wheel wrap around from the last item to the first.
     */
    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    public boolean isCyclic() {
        return cyclic;
    }

    /**
     * Interpolator used by scroll().
     */
    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    /**
     * Shows the given item at once (wrapped for a cyclic wheel, clamped otherwise).
     */
    public void setCurrentItem(int index) {
        currentItem = normalize(index);
        // Clears any part-item offset so the item draws centred in the middle row.
        scrollOffset = 0f;
        invalidate();
    }

    /**
     * @return the item shown in the centre
     */
    public int getCurrentItem() {
        return currentItem;
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    /**
     * Scrolls the wheel by itemsToScroll items (negative goes back) over time milliseconds with the
     * interpolator. Listeners hear onScrollingStarted now and onScrollingFinished when it stops;
     * then getCurrentItem() is the start item plus itemsToScroll (wrapped or clamped).
     */
    public void scroll(int itemsToScroll, int time) {
        // With no adapter or no items nothing moves, and no listener is told.
        if (getItemsCount() == 0) {
            return;
        }
        if (scroller != null) {
            // Finish the running scroll first, so its listeners are told it stopped
            scroller.end();
        }
        // Captured once, because every animation frame rewrites currentItem.
        final int startItem = currentItem;
        // Computed up front, e.g. a cyclic wheel of 10 at item 8 scrolled by 3 ends on 1; a
        // non-cyclic one clamps to 9.
        final int targetItem = normalize(startItem + itemsToScroll);

        // Animates the item offset from 0 to itemsToScroll; each frame adds it to startItem.
        scroller = ValueAnimator.ofFloat(0f, itemsToScroll);
        // A negative time counts as 0, so the scroll ends at once.
        scroller.setDuration(Math.max(0, time));
        scroller.setInterpolator(interpolator);
        scroller.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float position = startItem + (Float) animation.getAnimatedValue();
                if (!cyclic) {
                    // A non-cyclic wheel stops at its first or last item instead of moving past
                    // it.
                    position = Math.max(0, Math.min(getItemsCount() - 1, position));
                }
                // Rounding keeps scrollOffset within -0.5..0.5, e.g. position 3.7 gives item 4 and
                // offset -0.3.
                int nearest = Math.round(position);
                currentItem = normalize(nearest);
                scrollOffset = position - nearest;
                invalidate();
            }
        });
        scroller.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Cleared before the listeners run, so a scroll they start sees no running
                // animator.
                scroller = null;
                // Snaps to the precomputed target, since the last frame may stop short of it.
                currentItem = targetItem;
                scrollOffset = 0f;
                invalidate();
                // Iterates a copy so a listener may add listeners while being told.
                for (OnWheelScrollListener listener : new ArrayList<>(scrollingListeners)) {
                    listener.onScrollingFinished(AbstractWheel.this);
                }
            }
        });

        // Listeners hear the start before the first frame changes currentItem.
        for (OnWheelScrollListener listener : new ArrayList<>(scrollingListeners)) {
            listener.onScrollingStarted(this);
        }
        scroller.start();
    }

    private int getItemsCount() {
        return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
    }

    /**
     * Wraps an index into 0..count-1 for a cyclic wheel (negatives included), clamps it otherwise.
     */
    private int normalize(int index) {
        int count = getItemsCount();
        if (count == 0) {
            // No items yet: keep the index but never negative, so a later adapter can clamp or
            // wrap it.
            return Math.max(0, index);
        }
        if (cyclic) {
            // Java's % keeps the sign, so count is added back, e.g. -1 with 10 items gives 9.
            return ((index % count) + count) % count;
        }
        return Math.max(0, Math.min(count - 1, index));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getItemsCount();
        // Nothing to show, and a zero height would give zero-sized rows.
        if (count == 0 || getHeight() == 0) {
            return;
        }
        // The height splits into three rows, e.g. 300 px gives 100 px rows.
        float itemHeight = getHeight() / (float) VISIBLE_ROWS;
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;

        // Lines around the centre row
        canvas.drawLine(0, centerY - itemHeight / 2, getWidth(), centerY - itemHeight / 2, linePaint);
        canvas.drawLine(0, centerY + itemHeight / 2, getWidth(), centerY + itemHeight / 2, linePaint);

        // The current item and two neighbours each side, shifted by the scroll offset
        for (int k = -2; k <= 2; k++) {
            int index = currentItem + k;
            if (cyclic) {
                index = ((index % count) + count) % count;
            } else if (index < 0 || index >= count) {
                continue;
            }
            String text = viewAdapter.getItemText(index);
            if (text == null) {
                continue;
            }
            // Rows above the centre have negative distance; the scroll offset moves all rows
            // together.
            float distance = k - scrollOffset;
            float y = centerY + distance * itemHeight;
            // 1 in the centre, 0.5 one row away, 0 two rows away: text size 0.75, 0.55 and 0.35 of
            // a row, alpha 255, 167 and 80.
            float nearness = Math.max(0f, 1f - Math.abs(distance) / 2f);
            textPaint.setTextSize(itemHeight * (0.35f + 0.4f * nearness));
            textPaint.setAlpha((int) (80 + 175 * nearness));
            // ascent is negative, so this centres the glyphs vertically on y.
            float baseline = y - (textPaint.descent() + textPaint.ascent()) / 2;
            canvas.drawText(text, centerX, baseline, textPaint);
        }
    }
}
