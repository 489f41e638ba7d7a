package dev.torbevia.content;

import dev.torbevia.ModContent;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

/**
 * Block item of the pilot controls. It can be linked to a walker; the link is
 * stored as block-entity data, so it carries into the placed block entity.
 */
public class PilotControlsItem extends BlockItem implements WalkerLink.Linkable {

    public PilotControlsItem(Block block, Properties properties) {
        super(block, properties);
    }

    /** Pre-stamp the block entity data so the placed controls arrive already linked. */
    @Override
    public void link(ItemStack stack, UUID walkerId) {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("linkedWalker", walkerId);
        // Replaces any earlier block entity data on the stack with a tag holding only the link.
        BlockItem.setBlockEntityData(stack, ModContent.PILOT_CONTROLS_BE.get(), tag);
    }

    public @Nullable UUID linked(ItemStack stack) {
        CustomData data = stack.get(DataComponents.BLOCK_ENTITY_DATA);
        // A stack with no block entity data reads as unlinked (null). Otherwise WalkerLink.read
        // gets a copy of the tag.
        return data == null ? null : WalkerLink.read(data.copyTag());
    }

    public Component linkedMessage() {
        return Component.translatable("let_it_walk.link.controls");
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        WalkerLink.tooltip(linked(stack), tooltip);
    }
}
