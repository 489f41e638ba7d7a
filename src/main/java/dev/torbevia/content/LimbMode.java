package dev.torbevia.content;

import java.util.Locale;

/** Whether a joint belongs to a leg or an arm. */
public enum LimbMode {
    LEG,
    ARM;
    /**
     * For example, ARM gives "let_it_walk.limb_mode.arm".
     */
    public String getTranslationKey() {
        return "let_it_walk.limb_mode." + name().toLowerCase(Locale.ROOT);
    }
}
