// Stand-in for NeoForge: events about a block in a level (BlockEvent), with the placement of a block by an entity.
package net.neoforged.neoforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;
import net.neoforged.bus.api.Event;

public abstract class BlockEvent extends Event {
    private final LevelAccessor level;
    private final BlockPos pos;

    protected BlockEvent(LevelAccessor level, BlockPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public LevelAccessor getLevel() { return level; }

    public BlockPos getPos() { return pos; }

    /** Posted after an entity (a player using a block item) placed a block. */
    public static class EntityPlaceEvent extends BlockEvent {
        /**
         * Not cancellable here; NeoForge's event is, and canceling it reverts the placement.
         */
        public EntityPlaceEvent(LevelAccessor level, BlockPos pos) { super(level, pos); }
    }
}
