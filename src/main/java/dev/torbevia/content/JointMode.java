package dev.torbevia.content;

import java.util.Locale;

/** How a joint moves; each mode has its own translation key. */
public enum JointMode {
    HINGE, SWIVEL, BOTH;

    public String getTranslationKey() {
        // The key comes from the constant's name, so renaming a constant changes its key.
        return "let_it_walk.joint_mode." + name().toLowerCase(Locale.ROOT);
    }
}
