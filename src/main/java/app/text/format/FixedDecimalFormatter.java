/*
 * Builds the same grouped decimal pattern once in the constructor; both fields are final, so the
 * decimal count cannot change after creation.
 */
package app.text.format;

import java.text.DecimalFormat;

public final class FixedDecimalFormatter extends NumberFormatter {
    public final int decimals;
    public final DecimalFormat formatter;

    public FixedDecimalFormatter(final int decimals) {
        this.decimals = decimals;
        StringBuffer decimals_ext = new StringBuffer();
        for (int i_ep = 0; i_ep < decimals; i_ep++) {
            if (i_ep == 0)  decimals_ext.append(".");
            decimals_ext.append("0");
        }
        this.formatter = new DecimalFormat("###,###,###,##0"+decimals_ext.toString());
    }

    @Override
    public final String formatValue(float value) {
        // Widening to double can expose float error, e.g. 0.1f with 9 decimals prints 0.100000001.
        return this.formatter.format((double) value);
    }
}
