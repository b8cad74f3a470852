/*
 * Builds a full-screen Dialog around a FrameLayout whose first child is the ad image, with text
 * controls layered above it. Call setAnimationType before show(). show() decodes a cached image
 * chosen by orientation, may animate it in, records the show time in Interstitial's prefs and
 * reports showSuccess. Every way of closing reaches onDismiss.
 */
package net.evlara.android.interstitial;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import net.evlara.android.core.base.debug.ExceptionLog;
import net.evlara.android.core.base.util.JsonUtils;
import net.evlara.android.core.base.util.StringUtils;
import net.evlara.android.interstitial.cache.ResourceCache;
import net.evlara.android.interstitial.res.InterstitialStrings;

import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

// the ad's full-screen dialog: its cached image, a close control and, while Interstitial.isLabelTag(), an "AD" label
class AdDialog implements View.OnClickListener, DialogInterface.OnDismissListener {

    private final Context context;
    private final JSONObject ad;
    private final InterstitialListener listener;
    private final Dialog dialog;
    private final FrameLayout root;
    private final ImageView image;
    /**
     * Only show() reads this, and any value other than ANIM_SIMPLE or ANIM_ADVANCE shows the
     * dialog without animation.
     */
    private int animationType = -1;

    AdDialog(Context context, JSONObject ad, InterstitialListener listener) {
        this.context = context;
        this.ad = ad;
        this.listener = listener;

        root = new FrameLayout(context);
        image = new ImageView(context);
        image.setOnClickListener(this);
        // The image is added first, so the text views draw above it and it stays child 0 of root.
        root.addView(image, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER));

        // The close control only dismisses, and onDismiss does the reporting.
        addText("X", Gravity.TOP | Gravity.END, 0xFF333333).setOnClickListener(v -> dismiss());
        if (Interstitial.isLabelTag()) {
            addText("AD", Gravity.TOP | Gravity.START, 0xFF1565C0);
        }

        dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(root);
        dialog.setOnDismissListener(this);
    }

    private TextView addText(String text, int gravity, int background) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(background);
        view.setPadding(16, 8, 16, 8);
        root.addView(view, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, gravity));
        return view;
    }

    void setAnimationType(int type) {
        animationType = type;
    }

    void show() {
        Bitmap bitmap = loadImage();
        // When this fails, the dialog stays hidden and neither the show time nor showSuccess is
        // recorded.
        if (bitmap == null) {
            throw new IllegalStateException("no readable image"); // Interstitial reports the failed show
        }
        image.setImageBitmap(bitmap);

        if (animationType == Interstitial.ANIM_SIMPLE || animationType == Interstitial.ANIM_ADVANCE) {
            // ANIM_ADVANCE grows from half size to full while fading in, and ANIM_SIMPLE keeps
            // scale 1, so it only fades.
            float scale = animationType == Interstitial.ANIM_ADVANCE ? 0.5f : 1f;
            // These are set before dialog.show(), so the first frame is already transparent.
            root.setAlpha(0f);
            root.setScaleX(scale);
            root.setScaleY(scale);
            root.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(400);
        }
        dialog.show();

        Interstitial.getInstance(context).prefs.edit()
                .putLong(InterstitialStrings.lastShowTimeKey(), System.currentTimeMillis()).commit();
        if (listener != null) {
            listener.showSuccess();
        }
    }

    // the adUrlKeyA image in portrait, the adUrlKeyB one in landscape, the other when one is missing
    private Bitmap loadImage() {
        boolean landscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // For example, in landscape with the landscape file deleted, decode returns null and the
        // portrait image is tried.
        Bitmap bitmap = decode(landscape ? InterstitialStrings.adUrlKeyB() : InterstitialStrings.adUrlKeyA());
        return bitmap != null ? bitmap : decode(landscape ? InterstitialStrings.adUrlKeyA() : InterstitialStrings.adUrlKeyB());
    }

    private Bitmap decode(String key) {
        // decodeFile returns null for a missing or undecodable file, and that null triggers the
        // fallback.
        return BitmapFactory.decodeFile(ResourceCache.getFile(context, JsonUtils.getString(ad, key, "")).getPath());
    }

    boolean isShowing() {
        return dialog.isShowing();
    }

    boolean dismiss() {
        // Read before dismissing, because isShowing() is false afterwards; the result tells
        // whether this call closed an open dialog.
        boolean showing = dialog.isShowing();
        dialog.dismiss();
        return showing;
    }

    // a tap on the image opens the ad's link
    @Override
    public void onClick(View view) {
        if (listener != null) {
            listener.onAdClick();
        }
        String link = JsonUtils.getString(ad, InterstitialStrings.clickUrlKey(), "");
        if (!StringUtils.isEmpty(link)) {
            try {
                // NEW_TASK is needed when context is not an Activity.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception e) {
                ExceptionLog.logError(link, this, e);
            }
        }
        // Dismisses even when the link is empty or fails, so onAdClosed follows onAdClick.
        dialog.dismiss();
    }

    // closed by the control, Back or dismiss()
    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Cleared on every close path, before the listener is told.
        Interstitial.dialogShowing = false;
        if (listener != null) {
            listener.onAdClosed();
        }
    }
}
