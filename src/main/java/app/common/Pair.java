/*
 * Immutable holder of two possibly-null objects, compared by value on both components.
 */
package app.common;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

public final class Pair
        implements Serializable {
    public final Object first;
    public final Object second;


    public Pair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof Pair)) {
            return false;
        }
        Pair o_pair = (Pair) other;
        // areEqual treats two nulls as equal.
        if (!Intrinsics.areEqual(this.first, o_pair.first)) return false;
        if (!Intrinsics.areEqual(this.second, o_pair.second)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // A null component hashes as 0. For example, first null and second hashing to 5 gives
        // 31*0+5 = 5, while swapping them gives 31*5+0 = 155, so order matters.
        int firstHash = this.first == null ? 0 : this.first.hashCode();
        int result = 31 * firstHash + (this.second == null ? 0 : this.second.hashCode());
        return result;
    }

    @Override
    public final String toString() {
        return "(" + first + ", " + second + ')';
    }
}
