/*
 * Button that draws its text in the bundled zzzi_main font and imitates letter spacing by putting
 * a narrowed non-breaking space between every pair of characters. The raw text is kept in its own
 * field and returned by getText, while the widget shows a spaced, spanned copy. Any change to the
 * text or to the spacing rebuilds that copy.
 */
package kr.dorsania.common.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ScaleXSpan;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.TextView;

public class CustomButton extends Button {
    /**
     * Loaded from the asset on the first construction and then shared by every CustomButton.
     */
    private static Typeface typeface = null;
    private float letterSpacing = LetterSpacing.NORMAL;
    private CharSequence text;

    public CustomButton(Context context) {
        super(context);

        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/zzzi_main.ttf");
        }

        this.setTypeface(typeface);
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/zzzi_main.ttf");
        }

        this.setTypeface(typeface);
    }

    public CustomButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/zzzi_main.ttf");
        }

        this.setTypeface(typeface);
    }

    @Override
    public float getLetterSpacing () {
        return letterSpacing;
    }

    @Override
    public void setLetterSpacing(float letterSpacing) {
        this.letterSpacing = letterSpacing;
        updateSpannedText();
    }

    /**
     * Null becomes an empty string. The type argument is ignored, because the shown text is always
     * set as SPANNABLE.
     */
    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        this.text = text == null ? "" : text;
        updateSpannedText();
    }

    @Override
    public CharSequence getText() {
        return this.text;
    }

    /**
     * For example, "abc" becomes a, space, b, space, c. The spaces sit at odd indexes 1 and 3, and
     * each is scaled to (letterSpacing + 1) / 10 of its width, so the default 0 gives 0.1 and 9
     * gives a full-width space.
     */
    private void updateSpannedText() {
        StringBuilder builderForStandardLetterSpacing = new StringBuilder();

        for(int i = 0; i < text.length(); i++){
            final char charAtI = text.charAt(i);

            builderForStandardLetterSpacing.append(charAtI);

            if(i + 1 < text.length()){
                builderForStandardLetterSpacing.append("\u00A0");
            }
        }

        SpannableString finalText = new SpannableString(builderForStandardLetterSpacing.toString());
        final int textLength = builderForStandardLetterSpacing.toString().length();
        if(textLength > 1){
            for(int i = 1; i < builderForStandardLetterSpacing.toString().length(); i += 2){
                finalText.setSpan(
                        new ScaleXSpan((letterSpacing + 1) / 10), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        super.setText(finalText, TextView.BufferType.SPANNABLE);
    }

    public class LetterSpacing{
        public static final float NORMAL = 0;
    }
}
