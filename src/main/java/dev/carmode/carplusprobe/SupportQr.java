/*
 * The three QR images of the main screen's support section: support (the constructor), the
 * official account (officialAccount) and the update code (updateCode). This build has no source
 * for their contents, so each is a plain placeholder, one solid square in its own colour
 * (res/drawable/qr_support, qr_official and qr_update) that encodes nothing; ProbeApplication builds
 * all three at start and the main screen shows image under title. Each placeholder is noted once in
 * the log.
 */
package dev.carmode.carplusprobe;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/** One support-section image with its caption. */
public final class SupportQr {
    public final String title;
    public final Bitmap image;

    public SupportQr(Context context, LogBook logs) { this(context, logs, "技术支持", R.drawable.qr_support); }

    public static SupportQr officialAccount(Context context, LogBook logs) {
        return new SupportQr(context, logs, "官方公众号", R.drawable.qr_official);
    }

    public static SupportQr updateCode(Context context, LogBook logs) {
        return new SupportQr(context, logs, "获取更新", R.drawable.qr_update);
    }

    private SupportQr(Context context, LogBook logs, String title, int placeholder) {
        this.title = title;
        image = BitmapFactory.decodeResource(context.getResources(), placeholder);
        logs.add("SUPPORT_QR_PLACEHOLDER", title + ": no image source in this build");
    }
}
