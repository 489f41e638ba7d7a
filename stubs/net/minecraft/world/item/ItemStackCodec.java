// Stand-in for Minecraft 1.21.1: the network form of an ItemStack (id, count and the NBT-shaped components).
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemContainerContents;

final class ItemStackCodec {
    private ItemStackCodec() {}

    // Custom data, block entity data and container contents travel; other components stay behind.
    static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM = new StreamCodec<>() {
        @Override public ItemStack decode(RegistryFriendlyByteBuf buf) {
            int count = buf.readVarInt();
            if (count <= 0) return ItemStack.EMPTY;
            ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(buf.readUtf())), count);
            if (buf.readBoolean()) stack.set(DataComponents.CUSTOM_DATA, CustomData.of(buf.readNbt()));
            if (buf.readBoolean()) stack.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(buf.readNbt()));
            if (buf.readBoolean()) {
                List<ItemStack> items = new ArrayList<>();
                for (int i = buf.readVarInt(); i > 0; i--) items.add(decode(buf));
                stack.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(items));
            }
            return stack;
        }

        @Override public void encode(RegistryFriendlyByteBuf buf, ItemStack stack) {
            buf.writeVarInt(stack.getCount());
            if (stack.isEmpty()) return;
            // The item goes as its id string here, where Minecraft's ItemStack stream codec writes
            // a registry number and then the whole component patch.
            buf.writeUtf(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
            for (CustomData data : new CustomData[] {stack.get(DataComponents.CUSTOM_DATA), stack.get(DataComponents.BLOCK_ENTITY_DATA)}) {
                buf.writeBoolean(data != null);
                if (data != null) buf.writeNbt(data.copyTag());
            }
            ItemContainerContents contents = stack.get(DataComponents.CONTAINER);
            buf.writeBoolean(contents != null);
            if (contents != null) {
                List<ItemStack> items = contents.stream().toList();
                buf.writeVarInt(items.size());
                for (ItemStack s : items) encode(buf, s);
            }
        }
    };
}
