// Stand-in for Minecraft 1.21.1: a named key binding with a pressed state (KeyMapping).
package net.minecraft.client;

public class KeyMapping {
    private final String name;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, int defaultKey, String category) {
        // Ignores defaultKey and category, which the game's KeyMapping keeps as its key and group.
        this.name = name;
    }

    public String getName() { return name; }

    public boolean isDown() { return down; }

    /** Each press (up to down) counts one click. */
    public void setDown(boolean down) {
        if (down && !this.down) clickCount++;
        this.down = down;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }
}
