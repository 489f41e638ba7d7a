// Stand-in for Sable: the mod's entry point holding the sub-level look-up helper.
package dev.ryanhcode.sable;

import dev.ryanhcode.sable.api.SubLevelHelper;

public final class Sable {
    public static final SubLevelHelper HELPER = new SubLevelHelper();

    private Sable() {
    }
}
