// Stand-in for Create: one connected-texture entry on every face.
package com.simibubi.create.foundation.block.connected;

public class SimpleCTBehaviour extends ConnectedTextureBehaviour {
    protected final CTSpriteShiftEntry shift;

    public SimpleCTBehaviour(CTSpriteShiftEntry shift) {
        this.shift = shift;
    }
}
