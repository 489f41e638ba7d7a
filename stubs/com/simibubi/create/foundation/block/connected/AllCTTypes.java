// Stand-in for Create: the connected-texture layouts used here.
package com.simibubi.create.foundation.block.connected;

public enum AllCTTypes implements CTType {
    /**
     * Create defines many more layouts.
     */
    OMNIDIRECTIONAL
}
