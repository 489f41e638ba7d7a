// Stand-in for Ponder: helpers handed to a storyboard.
package net.createmod.ponder.api.scene;

public class SceneBuildingUtil {
}
