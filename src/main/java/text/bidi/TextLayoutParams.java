/*
 * Captures text layout settings, taken from a PrecomputedText.Params or given as a paint,
 * direction heuristic, break strategy and hyphenation frequency, so that two sets can be compared,
 * hashed and printed. equals checks the paint attributes through intrinsicOptionsEqual plus the
 * direction heuristic, and hashCode hashes values equals compares, under the same API-level rules,
 * so equal objects hash alike.
 */
package text.bidi;

import android.os.Build;
import android.text.PrecomputedText;
import android.text.TextDirectionHeuristic;
import android.text.TextPaint;
import android.text.TextUtils;

import androidx.core.util.ObjectsCompat;

public final class TextLayoutParams {

    public final TextPaint paint;
    public final TextDirectionHeuristic textDirection;
    public final int hyphenationFrequency;
    public final int breakStrategy;

    /**
     * Reads all four values from the platform params, a type that exists from API 28.
     */
    public TextLayoutParams(final PrecomputedText.Params params) {
        this.paint = params.getTextPaint();
        this.textDirection = params.getTextDirection();
        this.breakStrategy = params.getBreakStrategy();
        this.hyphenationFrequency = params.getHyphenationFrequency();
    }

    @Override
    public final boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof TextLayoutParams)) {
            return false;
        }
        final TextLayoutParams other = (TextLayoutParams) o;
        // The direction heuristic is compared by identity, so two distinct heuristic objects never
        // match even if they behave alike.
        return intrinsicOptionsEqual(other) && textDirection == other.textDirection;
    }

    private boolean intrinsicOptionsEqual(final TextLayoutParams other) {
        final int sdkInt = Build.VERSION.SDK_INT;
        // Break strategy and hyphenation frequency count only from API 23 and are ignored below
        // it; the other paint attributes are compared on every level.
        if ((sdkInt < 23 || (this.breakStrategy == other.breakStrategy && this.hyphenationFrequency == other.hyphenationFrequency)) && this.paint.getTextSize() == other.paint.getTextSize() && this.paint.getTextScaleX() == other.paint.getTextScaleX() && this.paint.getTextSkewX() == other.paint.getTextSkewX() && this.paint.getLetterSpacing() == other.paint.getLetterSpacing() && TextUtils.equals(this.paint.getFontFeatureSettings(), other.paint.getFontFeatureSettings()) && this.paint.getFlags() == other.paint.getFlags()) {
            // From API 24 the whole locale list is compared null-safely; earlier levels compare
            // the single text locale with equals.
            if (sdkInt >= 24) {
                if (!ObjectsCompat.equals(other.paint.getTextLocales(), this.paint.getTextLocales())) {
                    return false;
                }
            } else if (!this.paint.getTextLocale().equals(other.paint.getTextLocale())) {
                return false;
            }
            // Typefaces match when both are null or both are non-null and equal; one null and one
            // not gives false.
            return (this.paint.getTypeface() != null || other.paint.getTypeface() == null) && (this.paint.getTypeface() == null || this.paint.getTypeface().equals((Object) other.paint.getTypeface()));
        }
        return false;
    }

    @Override
    public final int hashCode() {
        final int sdkInt = Build.VERSION.SDK_INT;
        // Follows the same API-level rules as equals: from 24 the locale list is hashed, and below
        // 23 break strategy and hyphenation frequency hash as 0 because equals ignores them there.
        if (sdkInt >= 24) {
            return ObjectsCompat.hash(this.paint.getTextSize(), this.paint.getTextScaleX(), this.paint.getTextSkewX(), this.paint.getLetterSpacing(), this.paint.getFlags(), this.paint.getTextLocales(), this.paint.getTypeface(), this.textDirection, this.breakStrategy, this.hyphenationFrequency);
        }
        return ObjectsCompat.hash(this.paint.getTextSize(), this.paint.getTextScaleX(), this.paint.getTextSkewX(), this.paint.getLetterSpacing(), this.paint.getFlags(), this.paint.getTextLocale(), this.paint.getTypeface(), this.textDirection, sdkInt >= 23 ? this.breakStrategy : 0, sdkInt >= 23 ? this.hyphenationFrequency : 0);
    }

    @Override
    public final String toString() {
        final StringBuilder builder = new StringBuilder("{");
        builder.append("textSize=" + this.paint.getTextSize());
        builder.append(", textScaleX=" + this.paint.getTextScaleX());
        builder.append(", textSkewX=" + this.paint.getTextSkewX());
        final int sdkInt = Build.VERSION.SDK_INT;
        builder.append(", letterSpacing=" + this.paint.getLetterSpacing());
        // elegantTextHeight and, from API 26, the font variation settings are printed but take no
        // part in equals or hashCode.
        builder.append(", elegantTextHeight=" + this.paint.isElegantTextHeight());
        if (sdkInt >= 24) {
            builder.append(", textLocale=" + this.paint.getTextLocales());
        } else {
            builder.append(", textLocale=" + this.paint.getTextLocale());
        }
        builder.append(", typeface=" + this.paint.getTypeface());
        if (sdkInt >= 26) {
            builder.append(", variationSettings=" + this.paint.getFontVariationSettings());
        }
        builder.append(", textDir=" + this.textDirection);
        builder.append(", breakStrategy=" + this.breakStrategy);
        builder.append(", hyphenationFrequency=" + this.hyphenationFrequency);
        builder.append("}");
        return builder.toString();
    }

    /**
     * Below API 29 no params builder is created; on every level the fields hold the arguments
     * exactly as given.
     */
    public TextLayoutParams(TextPaint textPaint, TextDirectionHeuristic textDir, int strategy, int freq) {
        if (Build.VERSION.SDK_INT >= 29) {
            // The built params are not kept; the given values are stored below.
            PrecomputedText.Params.Builder builder =
                    new PrecomputedText.Params.Builder(textPaint);
            builder.setBreakStrategy(strategy);
            builder.setHyphenationFrequency(freq);
            builder.setTextDirection(textDir);
            builder.build();
        }
        this.paint = textPaint;
        this.textDirection = textDir;
        this.breakStrategy = strategy;
        this.hyphenationFrequency = freq;
    }
}
