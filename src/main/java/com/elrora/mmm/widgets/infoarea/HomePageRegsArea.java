/*
 * A relative layout that inflates the registrations layout and wraps its stars row in a Stars
 * helper. updateRegsInfo fills the label, the total count, the next-star text and the number of
 * lit stars. Each constructor inflates before calling loadViews, because loadViews looks up the
 * stars row among the inflated children.
 */
package com.elrora.mmm.widgets.infoarea;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.business.Stars;

public class HomePageRegsArea extends RelativeLayout {
  private Stars stars;

  public HomePageRegsArea(Context context) {
    super(context);
    initInflance(context);
    loadViews();
  }

  public HomePageRegsArea(Context context, AttributeSet attrs) {
    super(context, attrs);
    initInflance(context);
    loadViews();
  }

  private void loadViews() {
    // Must run after inflation, or findViewById returns no stars row.
    stars = new Stars((LinearLayout) findViewById(R.id.stars));
  }

  public HomePageRegsArea(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initInflance(context);
    loadViews();
  }

  protected void initInflance(Context context) {
    LayoutInflater inflater = LayoutInflater.from(context);
    inflater.inflate(R.layout.homepage_regs_area, this);
  }

  public void updateRegsInfo(int nextStarleftRegs, int regsCount, int lightStarsCount) {
    TextView regsCountLabelText = (TextView) findViewById(R.id.regs_count_label);
    TextView regsCountText = (TextView) findViewById(R.id.regs_count);

    // The label is the localized string with a colon appended.
    regsCountLabelText.setText(new StringBuilder(getResources().getString(R.string.hp_regs)).append(":").toString());
    regsCountText.setText(Utils.formatInteger(regsCount));

    TextView nextStarleftRegsText = (TextView) findViewById(R.id.next_regs_count);
    // expandTemplate places the formatted remaining count into the string's ^1 placeholder.
    nextStarleftRegsText.setText(TextUtils.expandTemplate(getResources().getText(R.string.hp_next_regstar), Utils.formatInteger(nextStarleftRegs)));
    stars.setLightStarsCount(lightStarsCount);
  }

  public void setLeftRegsText(CharSequence text) {
    // Writes into the food_left_text view, which the caller fills with its own wording.
    TextView foodLeftText = (TextView) findViewById(R.id.food_left_text);
    foodLeftText.setText(text);
  }

}
