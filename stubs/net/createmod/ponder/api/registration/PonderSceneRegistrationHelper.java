// Stand-in for Ponder: registers storyboards (a schematic plus scene code) for components.
package net.createmod.ponder.api.registration;

import net.createmod.ponder.api.scene.PonderStoryBoard;

public interface PonderSceneRegistrationHelper<T> {
    void addStoryBoard(T component, String schematicPath, PonderStoryBoard storyBoard);
}
