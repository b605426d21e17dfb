/*
 * Represents the fixed version 1.8.22 as one packed int, so versions order and compare as single
 * integers.
 */
package app.common;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;

public final class Version
        implements Comparable {

    public static final Version CURRENT = new Version();
    public final int code;

    /**
     * Each component must lie in 0..255 to fill one byte of code; 1.8.22 packs as 256*(256*1+8)+22
     * = 256*264+22 = 67606.
     */
    public Version() {
        if (!(new IntRange(0, 255).contains(1) &&
                new IntRange(0, 255).contains(8) &&
                new IntRange(0, 255).contains(22))) {
            throw new IllegalArgumentException("Version components are out of range: 1.8.22");
        }
        // major, minor and patch packed into one int
        this.code = 256 * (256 * 1 + 8) + 22;
    }

    @Override
    public final int compareTo(Object other) {
        // A non-Version argument fails the cast below with ClassCastException.
        Intrinsics.checkNotNullParameter(other, "other");
        // Returns the difference of packed codes; codes stay below 2^24, so the subtraction cannot
        // overflow.
        return code - ((Version) other).code;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        final Version other = o instanceof Version ? (Version) o : null;
        if (other == null) return false;

        // Equality uses only code, consistent with compareTo and hashCode.
        return code == other.code;
    }

    @Override
    public final int hashCode() {
        return code;
    }

    @Override
    public final String toString() {
        return "1.8.22";
    }
}
