package uz.bunkajon.tv.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class BkTg implements DialogInterface.OnClickListener {
    private final HomeActivity activity;

    private BkTg(HomeActivity activity) {
        this.activity = activity;
    }

    public static void open(HomeActivity activity, String botUsername, String startPayload) {
        // The start parameter is added only for a non-null, non-empty payload; e.g. payload "ref1"
        // gives a web link ending in ?start=ref1 and a tg link ending in &start=ref1.
        boolean hasPayload = startPayload != null && startPayload.length() > 0;
        String webUrl = "https://t.me/" + botUsername + (hasPayload ? "?start=" + startPayload : "");
        String appUrl = "tg://resolve?domain=" + botUsername + (hasPayload ? "&start=" + startPayload : "");
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl)));
        } catch (Throwable error) {
            qr(activity, webUrl);
        }
    }

    public static void qr(HomeActivity activity, String url) {
        try {
            float density = activity.getResources().getDisplayMetrics().density;
            LinearLayout column = new LinearLayout(activity);
            column.setOrientation(LinearLayout.VERTICAL);
            column.setGravity(Gravity.CENTER);
            int padding = (int) (22 * density);
            column.setPadding(padding, padding, padding, padding);
            TextView textView = new TextView(activity);
            textView.setText("Bu qurilmada Telegram o'rnatilmagan.\nTelefoningiz kamerasi bilan QR-kodni skanerlang \u2014 bot Telegram'da ochiladi.");
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(16);
            column.addView(textView);
            // The same 230 dp value sizes both the requested bitmap and its ImageView.
            int qrSize = (int) (230 * density);
            Bitmap qrBitmap = activity.qrBitmap(url, qrSize);
            ImageView image = new ImageView(activity);
            image.setImageBitmap(qrBitmap);
            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(qrSize, qrSize);
            imageParams.topMargin = (int) (16 * density);
            column.addView(image, imageParams);
            TextView urlText = new TextView(activity);
            urlText.setText(url);
            urlText.setGravity(Gravity.CENTER);
            urlText.setTextSize(13);
            urlText.setAlpha(0.7f);
            LinearLayout.LayoutParams urlParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            urlParams.topMargin = (int) (10 * density);
            column.addView(urlText, urlParams);
            new AlertDialog.Builder(activity)
                    .setTitle("Telegram orqali ochish")
                    .setView(column)
                    .setPositiveButton("Yopish", null)
                    .setNegativeButton("Telegram o'rnatish", new BkTg(activity))
                    .show();
        } catch (Throwable error) {
            activity.toast("Telegram topilmadi: " + url);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=org.telegram.messenger")));
        } catch (Throwable error) {
            activity.toast("Play Market topilmadi. Telegram'ni telefoningizga o'rnating.");
        }
    }
}
