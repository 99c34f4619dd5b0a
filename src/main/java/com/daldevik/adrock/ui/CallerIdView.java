/*
 * Builds the caller-id overlay's view tree in code. A dark top panel holds the close image, the
 * number and status row, the caller name and a hidden footer. Below it comes a white rounded ads
 * container with one ad item and an ads footer. Sizes grow on dense screens, and CallerIdDialog
 * fills the texts, sets the alignment and toggles the footer against the ads container through the
 * setters and getters.
 */
package com.daldevik.adrock.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daldevik.adrock.AdRock;
import com.daldevik.ads.AssetImageLoader;

public final class CallerIdView extends LinearLayout {
  private TextView statusText;
  private TextView phoneText;
  private TextView callerNameText;
  private LinearLayout closeButton;
  private AdItemView adLayout;
  private LinearLayout adsContainer;
  private LinearLayout footer;

  /**
   * Pixel sizes that the constructor raises on dense screens; createRow reads iconSize and
   * textSize, so they must be set before the footers are built.
   */
  private int iconSize = 23;
  private int closeButtonSize = 30;
  private int textSize= 10;
  private LinearLayout adsFooter;
  
  public CallerIdView(Context context) {
    super(context);
    int densityDpi = getResources().getDisplayMetrics().densityDpi;
    // TV (213 dpi) and above densities get larger icons and text. Lower densities keep the
    // defaults: icon 23, text 10, close image 30.
    if(densityDpi >= DisplayMetrics.DENSITY_TV){
      iconSize = 32;
      textSize = 11;
      closeButtonSize = 40;
    }

    LinearLayout.LayoutParams phoneTextLayout;

    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

    setLayoutParams(layoutParams);
    setOrientation(LinearLayout.VERTICAL);
    
    // This is the whole dark top panel, not just the image. getBtnClose returns it and
    // CallerIdDialog attaches the close listener to it, so a tap anywhere on the panel closes the
    // overlay.
    closeButton = new LinearLayout(context);
    layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
    closeButton.setLayoutParams(layoutParams);
    closeButton.setBackgroundColor(0xff282728);
    closeButton.setOrientation(VERTICAL);
    addView(closeButton);

    ImageView image = new ImageView(context);
    // closeButtonSize is 30 px, or 40 on dense screens, with a 10 px inset from the top left.
    layoutParams = new LinearLayout.LayoutParams(closeButtonSize, closeButtonSize);
    layoutParams.topMargin = 10;
    layoutParams.leftMargin = 10;
    image.setLayoutParams(layoutParams);
    image.setImageBitmap(AssetImageLoader.loadBitmap("close.png"));
    closeButton.addView(image);

    // Both texts fill this row's width and overlap; their opposite gravities put the number on one
    // side and the status on the other, which setAlignment swaps.
    RelativeLayout numberLayout = new RelativeLayout(context);
    layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    numberLayout.setLayoutParams(layoutParams);
    numberLayout.setPadding(10, 0 ,10, 0);
    closeButton.addView(numberLayout);

    phoneText = new TextView(context);
    phoneTextLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    phoneText.setLayoutParams(phoneTextLayout);
    phoneText.setTextColor(0xffb4b4b4);
    phoneText.setGravity(Gravity.RIGHT);
    phoneText.setTextSize(18);
    numberLayout.addView(phoneText);


    statusText = new TextView(context);
    phoneTextLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    statusText.setLayoutParams(phoneTextLayout);
    statusText.setTextColor(0xffb4b4b4);
    statusText.setGravity(Gravity.LEFT);
    statusText.setTextSize(18);
    statusText.setText("calling");
    numberLayout.addView(statusText);

    callerNameText = new TextView(context);
    callerNameText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    callerNameText.setTextColor(0xffffffff);
    callerNameText.setGravity(Gravity.CENTER);
    callerNameText.setTextSize(24);
    callerNameText.setText("calling");
    closeButton.addView(callerNameText);

    LinearLayout callInfoWrapper = new LinearLayout(context);
    callInfoWrapper.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT ));
    callInfoWrapper.setBackgroundColor(0xff282728);
    addView(callInfoWrapper);


    adsContainer = new LinearLayout(context);
    layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    layoutParams.setMargins(5, 10, 5, 10);
    adsContainer.setLayoutParams(layoutParams);
    
    // Eight values give an x and a y radius for each of the four corners, all 5 px; the null inner
    // arguments produce a filled rounded rectangle.
    float[] outerRadii = new float[] { 5, 5, 5, 5, 5, 5, 5, 5 };
    RoundRectShape shape = new RoundRectShape(outerRadii, null, null);
    ShapeDrawable shapeDrawable = new ShapeDrawable(shape);
    shapeDrawable.getPaint().setColor(0xffffffff);
    adsContainer.setBackgroundDrawable(shapeDrawable);

    
    adsContainer.setOrientation(VERTICAL);
    callInfoWrapper.addView(adsContainer);

    adLayout = new AdItemView(context);
    adLayout.setLayoutParams(new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT ));

    adsContainer.addView(adLayout);

    // Black text, icon with 5 px left padding and no bottom margin; it sits inside the ads
    // container under the ad.
    adsFooter = createRow(context, "ads via", Color.BLACK, 5, 0);
    adsContainer.addView(adsFooter);

    // Grey text, icon padded 10 px and a 10 px bottom margin; it starts hidden until show has no
    // ad to display.
    footer = createRow(context, "via", 0xffb4b4b4, 10, 10);
    footer.setVisibility(View.GONE);
    closeButton.addView(footer);
  }

  /**
   * The padding argument becomes the row's bottom margin. The margin argument pads the icon on the
   * left and widens it by margin minus 5, so with iconSize 23 both rows leave 18 px for the image:
   * margin 10 gives width 28, and margin 5 gives width 23.
   */
  private LinearLayout createRow(Context context, String text, int color, int margin, int padding){
    LinearLayout footerLayout = new LinearLayout(context);
    LinearLayout.LayoutParams footerLayoutParams = new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

    footerLayoutParams.setMargins(0, 0, 0, padding);
    footerLayout.setLayoutParams(footerLayoutParams);
    footerLayout.setOrientation(HORIZONTAL);

    ImageView icon = new ImageView(context);
    icon.setLayoutParams(new LinearLayout.LayoutParams(iconSize + margin - 5, iconSize));
    icon.setPadding(margin, 0, 0, 0);
    icon.setImageResource(AdRock.getInstance().getIconResId());
    footerLayout.addView(icon);

    TextView footerText = new TextView(context);
    footerText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT));
    footerText.setTextColor(color);
    footerText.setTextSize(textSize);
    footerText.setGravity(Gravity.CENTER_VERTICAL);
    footerText.setPadding(5, 0, 5, 0);
    // Reads as the given label, a space and AdRock's display name, for example "via " followed by
    // that name.
    footerText.setText(text + " " + AdRock.getInstance().getDisplayName());
    footerLayout.addView(footerText);

    return footerLayout;
  }

  public final void setPhoneNumber(String phoneNumber) {
    phoneText.setText(phoneNumber);
  }

  /**
   * Gravity.RIGHT puts the number on the right and the status on the left; any other value mirrors
   * them.
   */
  public final void setAlignment(int gravity) {
    if(gravity == Gravity.RIGHT){
      statusText.setGravity(Gravity.LEFT);
      phoneText.setGravity(Gravity.RIGHT);
    }
    else{
      statusText.setGravity(Gravity.RIGHT);
      phoneText.setGravity(Gravity.LEFT);
    }
  }    

  public final void setCallerIdName(String callerIdName) {
    callerNameText.setText(callerIdName);
  }

  public final View getBtnClose() {
    return closeButton;
  }

  public final AdItemView getAdLayoutView() {
    return adLayout;
  }

  public final View getFooter() {
    return footer;
  }

  public final View getAdsFooter() {
    return adsFooter;
  }

  /**
   * Hidden, together with the ad item and the ads footer inside it, when show has no ad to
   * display.
   */
  public final View getAdsContainer() {
    return adsContainer;
  }

}
