// Stand-in for Minecraft 1.21.1: the jukebox's block entity, only its song player (JukeboxBlockEntity).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.JukeboxSongPlayer;
import net.minecraft.world.level.block.state.BlockState;

public class JukeboxBlockEntity extends BlockEntity {
    private final JukeboxSongPlayer songPlayer = new JukeboxSongPlayer();

    /** The type the jukebox's own block entities carry. */
    public static final BlockEntityType<JukeboxBlockEntity> TYPE = new BlockEntityType<>(JukeboxBlockEntity::new, java.util.Set.of(), null);

    public JukeboxBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    public JukeboxBlockEntity(BlockPos pos, BlockState state) { this(TYPE, pos, state); }

    public JukeboxSongPlayer getSongPlayer() { return songPlayer; }
}
