package com.valvolix.spinner;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.valvolix.spinner.model.SpinnerItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Lucky wheel: one coloured sector per item with its text and icon, and a fixed pointer at the
 * top. Item 0's sector starts at the top and the items follow clockwise; the wheel turns
 * clockwise.
 */
public class SpinnerView extends View {

    /** How long one spin lasts, in milliseconds. */
    public static final long SPIN_DURATION_MS = 5000L;

    /**
     * Told when a spin stops.
     */
    public interface LuckyRoundItemSelectedListener {
        /**
         * @param index 1-based position of the item under the pointer (item 0 gives 1)
         */
        void LuckyRoundItemSelected(int index);
    }

    private final List<SpinnerItem> items = new ArrayList<>();
    private final List<Drawable> icons = new ArrayList<>();
    /**
     * Extra full turns per spin, never negative (see setRound).
     */
    private int round = 0;
    /** Clockwise rotation of the wheel in degrees. */
    private float wheelRotation = 0f;
    private ValueAnimator animator;
    private LuckyRoundItemSelectedListener listener;

    private final Paint sectorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final Path pointer = new Path();

    public SpinnerView(Context context) {
        this(context, null);
    }

    public SpinnerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpinnerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(3f);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
        pointerPaint.setColor(Color.DKGRAY);
    }

    /**
     * Sets the wheel's items, one sector each, and loads their icons.
     */
    public void setData(List<SpinnerItem> data) {
        items.clear();
        // Icons stay index-aligned with items; a null icon still takes its slot.
        icons.clear();
        // Null data leaves the wheel empty.
        if (data != null) {
            for (SpinnerItem item : data) {
                items.add(item);
                icons.add(loadIcon(item.icon));
            }
        }
        invalidate();
    }

    /**
     * Full turns a spin makes before stopping on its target.
     */
    public void setRound(int round) {
        // A negative round count becomes 0.
        this.round = Math.max(0, round);
    }

    public void setLuckyRoundItemSelectedListener(LuckyRoundItemSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Spins the wheel clockwise the set number of rounds plus what brings item index (0-based) to
     * the pointer, slowing down over SPIN_DURATION_MS, then tells the listener the 1-based position
     * of the item under the pointer. Ignored while a spin runs or for an index out of range.
     */
    public void startLuckyWheelWithTargetIndex(int index) {
        // Calls during a spin are dropped so only one animator runs; an empty wheel has no valid
        // index.
        if (animator != null || index < 0 || index >= items.size()) {
            return;
        }
        // Starts from the rotation reduced to 0..360, which looks the same but keeps the angle
        // from growing spin after spin.
        float start = wheelRotation % 360f;
        if (start < 0) {
            start += 360f;
        }
        final float end = targetRotation(start, index);

        animator = ValueAnimator.ofFloat(start, end);
        animator.setDuration(SPIN_DURATION_MS);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                wheelRotation = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Cleared before the listener runs, so it may start the next spin from its
                // callback.
                animator = null;
                // Snaps to the exact end so the reading below lands mid-sector.
                wheelRotation = end;
                invalidate();
                if (listener != null) {
                    // Reads the item back from the final angle and reports it 1-based.
                    listener.LuckyRoundItemSelected(itemIndexAt(wheelRotation) + 1);
                }
            }
        });
        animator.start();
    }

    /**
     * Rotation at which a spin from start stops: start plus the rounds plus the turn (0..360) that
     * puts the middle of item index's sector under the pointer.
     */
    float targetRotation(float start, int index) {
        float sweep = 360f / items.size();
        // E.g. 4 items (sweep 90), index 1, start 0: delta = -135 % 360 = -135, so 225; with round
        // 3 the end is 1305.
        float delta = (-(index + 0.5f) * sweep - start) % 360f;
        if (delta < 0) {
            delta += 360f;
        }
        // Adding whole turns does not change which sector ends under the pointer.
        return start + round * 360f + delta;
    }

    /**
     * @param rotationDegrees clockwise wheel rotation
     * @return 0-based index of the item whose sector is under the top pointer, -1 without items
     */
    public int itemIndexAt(float rotationDegrees) {
        int count = items.size();
        if (count == 0) {
            return -1;
        }
        // Wheel angle (from the top, clockwise) that sits under the pointer
        float angle = (-rotationDegrees) % 360f;
        if (angle < 0) {
            angle += 360f;
        }
        int index = (int) (angle / (360f / count));
        // Float rounding can make angle exactly 360, which would give count; this keeps the last
        // item.
        return Math.min(index, count - 1);
    }

    /**
     * @return the wheel's current clockwise rotation in degrees
     */
    public float getWheelRotation() {
        return wheelRotation;
    }

    private Drawable loadIcon(int resId) {
        // 0 means the item has no icon.
        if (resId == 0) {
            return null;
        }
        try {
            // A failed lookup leaves the sector without an icon instead of failing setData.
            return getContext().getDrawable(resId);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = items.size();
        // The wheel fits the smaller side, so it stays round in a non-square view.
        float size = Math.min(getWidth(), getHeight());
        if (count == 0 || size <= 0) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float pointerHeight = size / 12f;
        // Leaves room for half the pointer above the rim plus 2 px, e.g. size 600: pointer 50,
        // radius 300 - 25 - 2 = 273.
        float radius = size / 2f - pointerHeight / 2f - 2f;
        float sweep = 360f / count;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);

        canvas.save();
        // Only the sectors turn; the hub and pointer are drawn after restore and stay fixed.
        canvas.rotate(wheelRotation, cx, cy);
        for (int i = 0; i < count; i++) {
            SpinnerItem item = items.get(i);
            // Canvas angles start at 3 o'clock, so -90 is the top
            float startAngle = -90f + i * sweep;
            sectorPaint.setColor(item.color);
            canvas.drawArc(oval, startAngle, sweep, true, sectorPaint);
            // Each sector gets a white outline so neighbours of the same colour stay apart.
            canvas.drawArc(oval, startAngle, sweep, true, borderPaint);

            // Turn so the sector's middle points up, then draw text near the rim and icon inside
            canvas.save();
            // Sector i's middle lies (i + 0.5) * sweep clockwise from the top, so text drawn
            // straight up lands there.
            canvas.rotate((i + 0.5f) * sweep, cx, cy);
            if (item.text != null) {
                textPaint.setTextSize(radius * 0.12f);
                canvas.drawText(item.text, cx, cy - radius * 0.78f, textPaint);
            }
            Drawable icon = icons.get(i);
            if (icon != null) {
                // Icon square is 0.22 of the radius wide, centred 0.52 of the radius above the
                // centre.
                int half = (int) (radius * 0.11f);
                int iconY = (int) (cy - radius * 0.52f);
                icon.setBounds((int) cx - half, iconY - half, (int) cx + half, iconY + half);
                icon.draw(canvas);
            }
            canvas.restore();
        }
        canvas.restore();

        // Hub and the fixed pointer at the top, its tip reaching into the wheel
        canvas.drawCircle(cx, cy, radius * 0.1f, pointerPaint);
        // The pointer's base sits half its height above the rim and its tip half its height
        // inside.
        float top = cy - radius - pointerHeight / 2f;
        pointer.reset();
        pointer.moveTo(cx - pointerHeight / 2f, top);
        pointer.lineTo(cx + pointerHeight / 2f, top);
        pointer.lineTo(cx, top + pointerHeight);
        pointer.close();
        canvas.drawPath(pointer, pointerPaint);
    }
}
