/*
 * Draws seven rounded bars in a row, filled with the active or inactive color according to a
 * seven-element boolean array. It also sets an accessibility description that gives the active
 * count. A null array means the state is unknown, and all bars are drawn inactive. Each change to
 * states or colors triggers a redraw.
 */
package dev.carmode.carplusprobe.ui.refine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** Display-only indicator of seven connection channel states. */
public final class ChannelStatusView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int activeColor = Color.rgb(48, 132, 246);
    private int inactiveColor = Color.rgb(232, 237, 241);
    private boolean[] channels;

    public ChannelStatusView(Context context) {
        this(context, null);
    }

    public ChannelStatusView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChannelStatusView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        setClickable(false);
        setFocusable(false);
        setChannels(null);
    }

    public void setChannels(boolean[] states) {
        // Only null or exactly seven entries are accepted. Any other length throws before the
        // current state changes.
        if (states != null && states.length != 7) {
            throw new IllegalArgumentException("Expected seven channel states");
        }
        // The array is cloned, so later changes to the caller's array do not affect what is drawn.
        channels = states == null ? null : states.clone();
        int count = 0;
        if (channels != null) {
            for (boolean active : channels) {
                if (active) count++;
            }
        }
        setContentDescription(channels == null
                ? "连接通道状态未获取"
                : "连接通道 " + count + "/7；不代表所有功能正常");
        invalidate();
    }

    public void setIndicatorColors(int active, int inactive) {
        activeColor = active;
        inactiveColor = inactive;
        invalidate();
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Requests 160 by 5 dp unless the parent's measure specs dictate otherwise.
        setMeasuredDimension(
                resolveSize((int) dp(160), widthSpec),
                resolveSize((int) dp(5), heightSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float contentWidth = Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight());
        float height = Math.max(0, getHeight() - getPaddingTop() - getPaddingBottom());
        // The gap is 5 dp, capped at one twentieth of the content width. At density 2 with 70 px
        // of content, the gap is min(10, 3.5) = 3.5 px, and each bar is (70 - 21) / 7 = 7 px.
        float gap = Math.min(dp(5), contentWidth / 20f);
        float segmentWidth = Math.max(0f, (contentWidth - gap * 6f) / 7f);
        boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        for (int index = 0; index < 7; index++) {
            // Right-to-left layouts mirror each bar's position, but the bar's color still comes
            // from its logical index.
            int drawIndex = rtl ? 6 - index : index;
            float left = getPaddingLeft() + drawIndex * (segmentWidth + gap);
            paint.setColor(channels != null && channels[index] ? activeColor : inactiveColor);
            // A corner radius of half the height gives each bar rounded pill-shaped ends.
            canvas.drawRoundRect(left, getPaddingTop(), left + segmentWidth,
                    getPaddingTop() + height, height / 2f, height / 2f, paint);
        }
    }
}
