/*
 * Builds a frame holding one close button for an interstitial and sends taps on either the frame
 * or the button to the listener's close callback. The icon comes from a string flag. The platform
 * dialog button image is used whenever the version check, the flag, the resources or the drawable
 * lookup fails. Padding and size come from the overlay config, and a fade-in runs only when the
 * duration flag is positive. setHidden hides or shows the button and stops that fade when hiding.
 */
package ads.interstitial;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.google.android.gms.internal.ads.cz;
import com.google.android.gms.internal.ads.ll0;
import com.google.android.gms.internal.ads.sl0;
import com.google.android.gms.internal.ads.uy;

public final class InterstitialCloseView extends FrameLayout implements View.OnClickListener {
   private final InterstitialListener listener;
   private final ImageButton closeButton;

   public InterstitialCloseView(Context context, AdOverlayConfig config, InterstitialListener listener) {
      super(context);
      this.listener = listener;
      // The frame listens too, so a tap anywhere inside it counts as a close request, not just a
      // tap on the icon.
      this.setOnClickListener(this);
      this.closeButton = new ImageButton(context);
      this.updateCloseIcon();
      this.closeButton.setBackgroundColor(Color.TRANSPARENT);
      this.closeButton.setOnClickListener(this);
      adclient.ClientRegistry.getDisplayUtil();
      int paddingLeft = ll0.y(context, config.paddingLeft);
      adclient.ClientRegistry.getDisplayUtil();
      int paddingTop = ll0.y(context, 0);
      adclient.ClientRegistry.getDisplayUtil();
      int paddingRight = ll0.y(context, config.paddingRight);
      adclient.ClientRegistry.getDisplayUtil();
      this.closeButton.setPadding(paddingLeft, paddingTop, paddingRight, ll0.y(context, config.paddingBottom));
      this.closeButton.setContentDescription("Interstitial close button");
      adclient.ClientRegistry.getDisplayUtil();
      // Width adds both side paddings to the icon size, while height adds only the bottom padding
      // because top padding is 0. For example, size 32 with paddings of 4 passes 40 and 36 to
      // ll0.y.
      int width = ll0.y(context, config.size + config.paddingLeft + config.paddingRight);
      adclient.ClientRegistry.getDisplayUtil();
      int height = ll0.y(context, config.size + config.paddingBottom);
      this.addView(this.closeButton, new LayoutParams(width, height, Gravity.CENTER));
      uy fadeDurationFlag = cz.W0;
      long fadeDuration = (Long) adclient.ClientFlags.getStore().b(fadeDurationFlag);
      // A zero or negative duration skips the fade, so the button is fully opaque from the start.
      if (fadeDuration > 0L) {
         uy fadeListenerFlag = cz.X0;
         boolean useFadeListener = (Boolean) adclient.ClientFlags.getStore().b(fadeListenerFlag);
         FadeInListener fadeListener = null;
         if (useFadeListener) {
            fadeListener = new FadeInListener(this);
         }

         // The button starts invisible and the animator raises its alpha to 1 over the flag's
         // duration. The listener stays null unless its own flag is on.
         this.closeButton.setAlpha(0.0F);
         this.closeButton.animate().alpha(1.0F).setDuration(fadeDuration).setListener(fadeListener);
      }
   }

   static ImageButton getCloseButton(InterstitialCloseView view) {
      return view.closeButton;
   }

   private final void updateCloseIcon() {
      uy iconFlag = cz.V0;
      String iconStyle = (String) adclient.ClientFlags.getStore().b(iconFlag);
      // Every fallback path below uses the platform dialog image. A custom drawable is tried only
      // for the styles white and black.
      if (!platform.VersionUtil.isSupportedVersion() || TextUtils.isEmpty(iconStyle) || "default".equals(iconStyle)) {
         this.closeButton.setImageResource(android.R.drawable.btn_dialog);
         return;
      }

      Resources resources = adcore.AdsRuntime.getResourceProvider().d();
      if (resources == null) {
         this.closeButton.setImageResource(android.R.drawable.btn_dialog);
         return;
      }

      Drawable drawable = null;
      try {
         if ("white".equals(iconStyle)) {
            drawable = resources.getDrawable(adresources.AdDrawables.closeWhite);
         } else if ("black".equals(iconStyle)) {
            drawable = resources.getDrawable(adresources.AdDrawables.closeBlack);
         }
      } catch (Resources.NotFoundException e) {
         sl0.b("Close button resource not found, falling back to default.");
      }

      // Null here covers an unknown style as well as a missing resource.
      if (drawable == null) {
         this.closeButton.setImageResource(android.R.drawable.btn_dialog);
         return;
      }

      this.closeButton.setImageDrawable(drawable);
      this.closeButton.setScaleType(ImageView.ScaleType.CENTER);
   }

   public final void setHidden(boolean hidden) {
      if (hidden) {
         this.closeButton.setVisibility(View.GONE);
         uy fadeDurationFlag = cz.W0;
         // Cancelling stops a running fade at its current alpha, and showing the button again does
         // not restart it.
         if ((Long) adclient.ClientFlags.getStore().b(fadeDurationFlag) > 0L) {
            this.closeButton.animate().cancel();
            this.closeButton.clearAnimation();
         }
         return;
      }

      this.closeButton.setVisibility(View.VISIBLE);
   }

   @Override
   public final void onClick(View view) {
      InterstitialListener currentListener = this.listener;
      if (currentListener != null) {
         currentListener.onCloseClicked();
      }
   }
}
