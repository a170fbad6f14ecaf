/*
 * The three QR images of the main screen's support section: support (the constructor), the
 * official account (officialAccount) and the update code (updateCode). This build has no source
 * for their contents, so each is a plain placeholder square that names what would be there and
 * encodes nothing; ProbeApplication builds all three at start and the main screen shows image
 * under title. Each placeholder is noted once in the log.
 */
package dev.carmode.carplusprobe;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/** One support-section image with its caption. */
public final class SupportQr {
    public final String title;
    public final Bitmap image;

    public SupportQr(Context context, LogBook logs) { this(context, logs, "技术支持"); }

    public static SupportQr officialAccount(Context context, LogBook logs) {
        return new SupportQr(context, logs, "官方公众号");
    }

    public static SupportQr updateCode(Context context, LogBook logs) {
        return new SupportQr(context, logs, "获取更新");
    }

    private SupportQr(Context context, LogBook logs, String title) {
        this.title = title;
        // 160 dp square: light grey with a border and the caption "<title> 二维码暂未提供".
        int size = Math.round(160 * context.getResources().getDisplayMetrics().density);
        image = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawColor(0xffeceff1);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(size / 40f);
        paint.setColor(0xff90a4ae);
        canvas.drawRect(0, 0, size, size, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(size / 10f);
        canvas.drawText(title, size / 2f, size / 2f - size / 20f, paint);
        canvas.drawText("二维码暂未提供", size / 2f, size / 2f + size / 10f, paint);
        logs.add("SUPPORT_QR_PLACEHOLDER", title + ": no image source in this build");
    }
}
