// Stand-in for Minecraft 1.21.1: where and how a block is being placed (BlockPlaceContext).
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public class BlockPlaceContext extends UseOnContext {
    private final BlockPos relativePos;
    protected boolean replaceClicked;

    public BlockPlaceContext(UseOnContext context) {
        this(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(), context.getHitResult());
    }
    public BlockPlaceContext(Level level, @Nullable Player player, InteractionHand hand, ItemStack stack, BlockHitResult hit) {
        super(level, player, hand, stack, hit);
        relativePos = hit.getBlockPos().relative(hit.getDirection());
        // Asked without this context here; Minecraft's canBeReplaced(BlockPlaceContext) lets a
        // block judge by the item being placed.
        replaceClicked = level.getBlockState(hit.getBlockPos()).canBeReplaced();
    }

    @Override public BlockPos getClickedPos() { return replaceClicked ? super.getClickedPos() : relativePos; }
    public boolean canPlace() { return replaceClicked || getLevel().getBlockState(getClickedPos()).canBeReplaced(); }
    public Direction getNearestLookingDirection() {
        if (getPlayer() == null) return Direction.NORTH;
        Vec3 look = getPlayer().getLookAngle();
        return Direction.getNearest(look.x, look.y, look.z);
    }
}
