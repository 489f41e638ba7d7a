// Stand-in for Minecraft 1.21.1: the vanilla blocks the mod names, registered as minecraft:<name> (Blocks).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Blocks {
    public static final Block AIR = register("air", new Block(Properties.of().replaceable().noCollission().noLootTable().air()) {
        @Override protected VoxelShape getShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return Shapes.empty(); }
    });
    /**
     * Minecraft's stone, like its other stone and metal blocks here, also requires the correct
     * tool to drop anything, but these properties leave that out.
     */
    public static final Block STONE = register("stone", new Block(Properties.of().mapColor(MapColor.STONE).strength(1.5F, 6.0F)));
    public static final Block DEEPSLATE = register("deepslate", new RotatedPillarBlock(Properties.of().mapColor(MapColor.STONE).strength(3.0F, 6.0F)));
    /**
     * Sand and gravel are plain blocks here, so they never fall. In Minecraft they are falling
     * blocks that drop when nothing is under them.
     */
    public static final Block SAND = register("sand", new Block(Properties.of().strength(0.5F)));
    public static final Block GRAVEL = register("gravel", new Block(Properties.of().strength(0.6F)));
    /**
     * Grass is a plain block here, so it never spreads or turns to dirt, and it has no snowy state
     * as Minecraft's grass block does.
     */
    public static final Block GRASS_BLOCK = register("grass_block", new Block(Properties.of().strength(0.6F)));
    public static final Block DIRT = register("dirt", new Block(Properties.of().strength(0.5F)));
    public static final Block BEDROCK = register("bedrock", new Block(Properties.of().mapColor(MapColor.STONE).strength(-1.0F, 3600000.0F)));
    public static final Block SPRUCE_PLANKS = register("spruce_planks", new Block(Properties.of().strength(2.0F, 3.0F)));
    public static final Block OAK_LOG = register("oak_log", new RotatedPillarBlock(Properties.of().strength(2.0F)));
    public static final Block STRIPPED_SPRUCE_LOG = register("stripped_spruce_log", new RotatedPillarBlock(Properties.of().strength(2.0F)));
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER,
            Properties.of().replaceable().noCollission().strength(100.0F).pushReaction(PushReaction.DESTROY).noLootTable().liquid()));
    public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA,
            Properties.of().replaceable().noCollission().strength(100.0F).lightLevel(s -> 15).pushReaction(PushReaction.DESTROY).noLootTable().liquid()));
    public static final Block GLASS = register("glass", new Block(Properties.of().strength(0.3F).noOcclusion()));
    public static final Block SANDSTONE = register("sandstone", new Block(Properties.of().mapColor(MapColor.STONE).strength(0.8F)));
    public static final Block DIAMOND_BLOCK = register("diamond_block", new Block(Properties.of().mapColor(MapColor.METAL).strength(5.0F, 6.0F)));
    public static final Block IRON_BLOCK = register("iron_block", new Block(Properties.of().mapColor(MapColor.METAL).strength(5.0F, 6.0F)));
    public static final Block REDSTONE_BLOCK = register("redstone_block", new Block(Properties.of().mapColor(MapColor.METAL).strength(5.0F, 6.0F)) {
        @Override protected boolean isSignalSource(BlockState s) { return true; }
        @Override protected int getSignal(BlockState s, BlockGetter l, BlockPos p, Direction d) { return 15; }
    });
    public static final Block REDSTONE_LAMP = register("redstone_lamp", new RedstoneLampBlock(Properties.of()
            .lightLevel(s -> s.getValue(RedstoneLampBlock.LIT) ? 15 : 0).strength(0.3F)));
    public static final Block SOUL_SAND = register("soul_sand", new Block(Properties.of().strength(0.5F)) {
        private static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, 14, 16);
        @Override protected VoxelShape getCollisionShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return SHAPE; }
    });
    public static final Block STONE_BRICKS = register("stone_bricks", new Block(Properties.of().mapColor(MapColor.STONE).strength(1.5F, 6.0F)));
    public static final Block JUKEBOX = register("jukebox", new JukeboxBlock(Properties.of().strength(2.0F, 6.0F)));

    /** Glue: loads this class, so the vanilla blocks are registered as soon as any block exists. */
    static void bootstrap() {}

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(name), block);
    }
}
