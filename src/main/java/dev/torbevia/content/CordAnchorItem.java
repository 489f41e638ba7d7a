package dev.torbevia.content;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

public class CordAnchorItem extends BlockItem {
    public CordAnchorItem(Block block, Properties properties) {
        super(block, properties);
    }

    /** stored rotation, 0-3 quarter turns */
    public static int spin(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // floorMod keeps the result in 0-3 even for a negative stored value (e.g. -1 gives 3). A
        // stack with no custom data reads as 0.
        return data == null ? 0 : Math.floorMod(data.copyTag().getInt("spin"), 4);
    }

    /** turn the stored rotation by a quarter */
    public static void turn(ItemStack stack) {
        CompoundTag tag = new CompoundTag();
        // This writes a fresh tag holding only "spin", so any other custom data on the stack is
        // replaced. Turning from 3 wraps to 0.
        tag.putInt("spin", (spin(stack) + 1) % 4);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /** the anchor's offset on the clicked face, from the click position in the block's local frame */
    public static int[] offset(BlockPlaceContext ctx, BlockPos at) {
        Vec3 local = CordItem.local(ctx.getLevel(), at, ctx.getClickLocation());
        return CordAnchorBlockEntity.offsetFor(ctx.getClickedFace(), spin(ctx.getItemInHand()), local);
    }

    @Override
    public InteractionResult place(BlockPlaceContext ctx) {
        // read offset and rotation before placing, since placing may use up the stack
        BlockPos at = ctx.getClickedPos();
        int[] uv = offset(ctx, at);
        int spin = spin(ctx.getItemInHand());
        InteractionResult result = super.place(ctx);
        // The anchor is only set up when placement went through and the block entity at the
        // clicked position really is an anchor.
        if (result.consumesAction() && ctx.getLevel().getBlockEntity(at) instanceof CordAnchorBlockEntity anchor) {
            anchor.place(uv[0], uv[1], spin);
        }
        return result;
    }
}
