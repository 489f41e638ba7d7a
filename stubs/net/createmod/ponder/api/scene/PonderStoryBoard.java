// Stand-in for Ponder: the code of one ponder scene.
package net.createmod.ponder.api.scene;

@FunctionalInterface
public interface PonderStoryBoard {
    void make(SceneBuilder scene, SceneBuildingUtil util);
}
