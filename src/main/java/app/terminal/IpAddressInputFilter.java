/*
 * Restricts typing in a text field to a partial or complete dotted IPv4 address by checking the
 * text the edit would produce.
 */
package app.terminal;

import android.text.InputFilter;
import android.text.Spanned;

public final class IpAddressInputFilter implements InputFilter {
    @Override
    public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Deletions with no inserted text are always accepted.
        if (end <= start) {
            return null;
        }

        String replacement = source.subSequence(start, end).toString();
        String currentText = dest.toString();

        String newVal = currentText.substring(0, dstart) + replacement + currentText.substring(dend);
        
        String[] nums = newVal.split("\\.");

        // Allows up to four groups of one to three digits, each of the first three optionally
        // followed by a dot. So "192." passes, while "1..2" or letters do not; returning an empty
        // string rejects the edit.
        if (!newVal.matches("^\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3})?)?)?)?)?)?")) {
            return "";
        }

        // Each group must be at most 255, so "10.300" is rejected; returning null keeps the edit.
        for (int i = 0; i < nums.length; i++) {
            int intVal = Integer.valueOf(nums[i]).intValue();
            if (intVal > 255) {
                return "";
            }
        }

        return null;
    }
}
