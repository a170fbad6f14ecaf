/*
 * Shows a dismissable overlay card that carries a message, a settings path and one confirm button,
 * and reports which kind of notice the user acknowledged. The view starts hidden; show() records
 * the kind, retags the views whenever the kind changes, updates only text that differs and makes
 * the overlay visible. The confirm button reads the current kind before dismiss() clears it and
 * then passes that kind to the Listener. Window-inset padding and layout changes both lead to
 * resizePanel(), which fits the card to the space that remains. Detaching from the window always
 * hides the overlay and clears the kind.
 */
package dev.carmode.carplusprobe;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class ProjectionNotice extends FrameLayout {
    static final String AUDIO_MESSAGE =
            "已收到互联音频。如需切换为蓝牙播放，可查看设置路径。";

    interface Listener { void acknowledged(Kind kind); }
    enum Kind { AUDIO, RESOLUTION }

    private final LinearLayout panel;
    private final TextView message;
    private final TextView path;
    private final Button confirm;
    /**
     * Null while hidden, because dismiss() clears it. show() compares against it to decide whether
     * the tags need rewriting.
     */
    private Kind kind;

    ProjectionNotice(Context context, Listener listener) {
        super(context);
        setVisibility(GONE);

        panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.TOP);
        panel.setPadding(dp(20), dp(20), dp(20), dp(16));
        // A clickable card consumes taps inside its own bounds.
        panel.setClickable(true);
        panel.setElevation(dp(6));
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xf5222a33);
        background.setCornerRadius(dp(18));
        panel.setBackground(background);
        // A polite live region lets accessibility services announce text changes in the card
        // without interrupting speech that is already playing.
        panel.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);

        ScrollView scroll = new ScrollView(context);
        scroll.setFillViewport(false);
        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(0, dp(3), 0, dp(3));
        message = label("", 15);
        body.addView(message, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        path = label("", 14);
        path.setTextColor(0xffc6ddff);
        LinearLayout.LayoutParams pathParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pathParams.topMargin = dp(8);
        body.addView(path, pathParams);
        scroll.addView(body);
        // Weight 1 gives the scroll area the height left after the button, so long text scrolls
        // inside the card instead of pushing the button out.
        panel.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        confirm = new Button(context);
        confirm.setText("我知道了");
        confirm.setTextSize(15);
        confirm.setAllCaps(false);
        confirm.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        confirm.setGravity(Gravity.CENTER);
        confirm.setPadding(dp(20), dp(10), dp(20), dp(10));
        confirm.setMinWidth(dp(112));
        confirm.setMinHeight(dp(48));
        confirm.setTextColor(0xffffffff);
        GradientDrawable buttonBackground = new GradientDrawable();
        buttonBackground.setColor(0xff086bf5);
        buttonBackground.setCornerRadius(dp(12));
        confirm.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x33ffffff), buttonBackground, null));
        confirm.setFocusable(true);
        confirm.setOnClickListener(view -> {
            // The kind must be read before dismiss() sets it to null. The null check skips the
            // callback if no kind is recorded.
            Kind acknowledged = kind;
            dismiss();
            if (acknowledged != null) listener.acknowledged(acknowledged);
        });
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.gravity = Gravity.RIGHT;
        buttonParams.topMargin = dp(12);
        panel.addView(confirm, buttonParams);

        LayoutParams panelParams = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        panelParams.setMargins(dp(16), dp(16), dp(16), dp(16));
        addView(panel, panelParams);
        setOnApplyWindowInsetsListener((view, insets) -> {
            // Cutout, system-bar and gesture insets are merged, so the padding keeps the card
            // clear of all three. The available width changes with the padding, so the card is
            // resized right after.
            Insets safe = insets.getInsets(
                    WindowInsets.Type.displayCutout() | WindowInsets.Type.systemBars()
                            | WindowInsets.Type.systemGestures());
            setPadding(safe.left, safe.top, safe.right, safe.bottom);
            resizePanel();
            return insets;
        });
        // Any change in this view's bounds, such as rotation or a window resize, also recomputes
        // the card width.
        addOnLayoutChangeListener((view, left, top, right, bottom,
                                   oldLeft, oldTop, oldRight, oldBottom) -> resizePanel());
    }

    private void resizePanel() {
        // The width is capped at 520dp and leaves 16dp margins on each side inside the inset
        // padding. For example, at density 2 with a width of 800px and no padding, the result is
        // min(1040, 800 - 64) = 736px.
        int width = Math.min(dp(520), getWidth() - getPaddingLeft()
                - getPaddingRight() - dp(32));
        LayoutParams params = (LayoutParams) panel.getLayoutParams();
        // Before the first layout the computed width is zero or negative and is skipped. The
        // equality check stops setLayoutParams from starting an endless cycle of layout-change
        // callbacks.
        if (width > 0 && params.width != width) {
            params.width = width;
            panel.setLayoutParams(params);
        }
    }

    private TextView label(String text, int sizeSp) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(sizeSp);
        view.setTextColor(0xfff5f7fa);
        view.setGravity(Gravity.LEFT);
        view.setLineSpacing(dp(3), 1f);
        return view;
    }

    Kind kind() { return kind; }

    void showAudio(SourceProfile profile) {
        show(Kind.AUDIO, AUDIO_MESSAGE, "调整音频播放通道：" + RefineContent.soundPath(profile));
    }

    void show(Kind requestedKind, String messageText, String pathText) {
        // The tags are rebuilt only when the kind changes, for example to
        // "carplay-resolution-card" for the panel.
        if (kind != requestedKind) {
            kind = requestedKind;
            String prefix = requestedKind == Kind.AUDIO ? "interconnect-audio" : "carplay-resolution";
            setTag(prefix + "-notice");
            panel.setTag(prefix + "-card");
            confirm.setTag(prefix + "-acknowledge");
            message.setTag(prefix + "-message");
            path.setTag(prefix + "-path");
        }
        // Text identical to what is already shown is not set again, which avoids needless
        // relayout.
        if (!messageText.contentEquals(message.getText())) message.setText(messageText);
        if (!pathText.contentEquals(path.getText())) path.setText(pathText);
        if (!showing()) {
            setVisibility(VISIBLE);
            // Insets are requested again on becoming visible so the padding listener runs for the
            // current window.
            requestApplyInsets();
        }
    }

    void dismiss() {
        kind = null;
        setVisibility(GONE);
    }

    boolean showing() { return getVisibility() == VISIBLE; }

    @Override
    protected void onDetachedFromWindow() {
        // Clearing the kind here means a view that is attached again starts hidden. The listener
        // is not notified.
        dismiss();
        super.onDetachedFromWindow();
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel. For example, at density 2.0, dp(20)
     * returns 40.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
