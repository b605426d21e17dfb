/*
 * Formats floats with digit grouping and a set count of decimals, which updateFormat can change
 * later by replacing the held DecimalFormat.
 */
package app.text.format;

import java.text.DecimalFormat;

public final class AdjustableDecimalFormatter extends NumberFormatter {

    public DecimalFormat formatter;

    public AdjustableDecimalFormatter(final int decimals) {
        updateFormat(decimals);
    }

    @Override
    public final String formatValue(float value) {
        return this.formatter.format((double) value);
    }

    /**
     * Example: 2 builds ###,###,###,##0.00, while 0 or a negative count adds no point, so values
     * print as whole numbers.
     */
    public final void updateFormat(final int decimals) {
        StringBuffer decimals_ext = new StringBuffer();
        for (int i_ep = 0; i_ep < decimals; i_ep++) {
            if (i_ep == 0)  decimals_ext.append(".");
            decimals_ext.append("0");
        }
        formatter = new DecimalFormat("###,###,###,##0"+decimals_ext.toString());
    }

}
