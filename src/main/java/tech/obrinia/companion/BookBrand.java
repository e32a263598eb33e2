/*
 * Builds a horizontal brand row: a square mark image followed by a wordmark image, both sized from
 * one height in dp and hidden from accessibility so the row's own description is read instead.
 */
package tech.obrinia.companion;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

final class BookBrand extends LinearLayout {
    BookBrand(Context context, int height) {
        super(context);
        setGravity(Gravity.CENTER_VERTICAL);
        setContentDescription("obrinia");
        addView(image("prd_mark"), dp(height * 0.36f), dp(height * 0.36f));
        // The wordmark is height wide and 53/201 of that tall; height 48 gives 48 × 12.66 dp, and
        // the mark is 17.28 dp square.
        LayoutParams word = new LayoutParams(dp(height), dp(height * 53f / 201f));
        word.leftMargin = dp(height * 0.035f);
        addView(image("obrinia_wordmark"), word);
    }

    private ImageView image(String name) {
        ImageView image = new ImageView(getContext());
        int id = getResources().getIdentifier(name, "drawable", getContext().getPackageName());
        image.setImageResource(id);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        return image;
    }

    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
