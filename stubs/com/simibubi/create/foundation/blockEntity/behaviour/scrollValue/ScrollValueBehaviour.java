// Stand-in for Create: a number setting of a block entity (set with the scroll wheel in game).
package com.simibubi.create.foundation.blockEntity.behaviour.scrollValue;

import java.util.function.IntConsumer;

public class ScrollValueBehaviour {
    protected int value;
    private int min = Integer.MIN_VALUE, max = Integer.MAX_VALUE;
    private IntConsumer callback = v -> {};

    public ScrollValueBehaviour(int value) { this.value = value; }

    public ScrollValueBehaviour between(int min, int max) { this.min = min; this.max = max; return this; }

    public ScrollValueBehaviour withCallback(IntConsumer callback) { this.callback = callback; return this; }

    /**
     * This stub only clamps, stores and fires the callback; Create's setValue also marks its block
     * entity changed and sends its data to clients.
     */
    public void setValue(int value) {
        value = Math.max(min, Math.min(max, value));
        if (value == this.value) return;
        this.value = value;
        callback.accept(value);
    }

    public int getValue() { return value; }
}
