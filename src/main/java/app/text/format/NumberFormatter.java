/*
 * Common base that lets callers format a float without knowing the pattern.
 */
package app.text.format;

public abstract class NumberFormatter {
    public abstract String formatValue(float value);
}
