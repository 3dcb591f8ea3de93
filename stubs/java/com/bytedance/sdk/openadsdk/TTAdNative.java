// Stand-in for the Pangle (ByteDance) ad SDK (not served): a native network with fill. A load
// reports the asked number of ads on the main looper; each renders as the placeholder "Ad" view,
// reports render success, then shown once it is attached to a window.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TTAdNative {
    static Handler main() {
        return new Handler(Looper.getMainLooper());
    }
    private final Context context;

    TTAdNative(Context context) {
        this.context = context;
    }

    public void loadNativeExpressAd(AdSlot slot, NativeExpressAdListener listener) {
        main().post(() -> {
            List<TTNativeExpressAd> ads = new ArrayList<>();
            for (int i = 0; i < slot.adCount; i++) {
                ads.add(new PlaceholderExpressAd(context, slot));
            }
            listener.onNativeExpressAdLoad(ads);
        });
    }

    public interface NativeExpressAdListener {
        void onError(int code, String message);

        void onNativeExpressAdLoad(List<TTNativeExpressAd> ads);
    }
}

class PlaceholderExpressAd implements TTNativeExpressAd {
    private final Context context;
    private final AdSlot slot;
    private TTNativeExpressAd.ExpressAdInteractionListener listener;
    private boolean destroyed;

    PlaceholderExpressAd(Context context, AdSlot slot) {
        this.context = context;
        this.slot = slot;
    }

    @Override
    public void render() {
        TTAdNative.main().post(() -> {
            if (destroyed || listener == null) return;
            float density = context.getResources().getDisplayMetrics().density;
            int width = (int) (slot.widthDp * density);
            // Height 0 asks for an automatic height: the placeholder keeps a 16:9 box.
            int height = slot.heightDp > 0 ? (int) (slot.heightDp * density) : width * 9 / 16;
            TextView view = new TextView(context);
            view.setText("Ad");
            view.setTextSize(24);
            view.setGravity(Gravity.CENTER);
            view.setTextColor(Color.BLACK);
            view.setBackgroundColor(Color.rgb(255, 204, 0));
            view.setLayoutParams(new FrameLayout.LayoutParams(width, height));
            view.setOnClickListener(v -> listener.onAdClicked(v, getInteractionType()));
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    if (!destroyed) listener.onAdShow(v, getInteractionType());
                    v.removeOnAttachStateChangeListener(this);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            });
            listener.onRenderSuccess(view, slot.widthDp, height / density);
        });
    }

    @Override
    public void destroy() {
        destroyed = true;
    }

    @Override
    public int getInteractionType() {
        return TTAdConstant.INTERACTION_TYPE_BROWSER;
    }

    @Override
    public void setExpressInteractionListener(TTNativeExpressAd.ExpressAdInteractionListener listener) {
        this.listener = listener;
    }

    @Override
    public void setDownloadListener(TTAppDownloadListener listener) {
    }
}
