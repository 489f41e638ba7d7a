// Stand-in for Dashpanels: its item tags.
package moth.boxxed.panels.index;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

public final class PanelTags {
    private PanelTags() {}

    public static final class Items {
        public static final TagKey<Item> WRENCH = TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("dashpanels", "wrench"));

        private Items() {}
    }
}
