/*
 * Mutable int bit set for menu actions, compared and hashed by its bits value.
 */
package yo.host.ui.landscape.menu.action;

import java.util.Arrays;

/**
 * Wrapper for int menu flags.
 */
public final class MenuFlags {
    private int bits;

    public MenuFlags(int bits) {
        this.bits = bits;
    }

    public void addFlag(int bit) {
        this.bits |= bit;
    }

    public boolean hasAny() {
        return this.bits != 0;
    }

    /**
     * True if any bit of the mask is set; for example, bits 0x11 with mask 0x30 gives true.
     */
    public boolean hasFlag(int flag) {
        return (this.bits & flag) != 0;
    }

    public void removeFlag(int flag) {
        // Clears every bit of the mask and leaves the other bits unchanged.
        this.bits &= ~flag;
    }

    @Override
    public String toString() {
        // Prints hex without a prefix; for example, bits 17 gives menu flags=11.
        String format = String.format("%x", Arrays.copyOf(new Object[]{Integer.valueOf(this.bits)}, 1));
        return "menu flags=" + format;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof MenuFlags)) {
            return false;
        }
        return this.bits == ((MenuFlags) other).bits;
    }

    @Override
    public int hashCode() {
        return this.bits;
    }
}
