// Stand-in for Create: the connected-texture behaviour a wrapped model is given.
package com.simibubi.create.foundation.block.connected;

public abstract class ConnectedTextureBehaviour {
}
