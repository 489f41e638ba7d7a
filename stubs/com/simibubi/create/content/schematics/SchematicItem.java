// Stand-in for Create: the schematic item, naming an uploaded schematic file and its owner.
package com.simibubi.create.content.schematics;

import com.simibubi.create.AllDataComponents;
import com.simibubi.create.AllItems;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class SchematicItem extends Item {
    public SchematicItem(Properties properties) {
        super(properties);
    }

    /** A schematic for schematics/uploaded/&lt;owner&gt;/&lt;schematic&gt;, not yet deployed. */
    public static ItemStack create(Level level, String schematic, String owner) {
        ItemStack stack = new ItemStack(AllItems.SCHEMATIC);
        stack.set(AllDataComponents.SCHEMATIC_DEPLOYED, false);
        stack.set(AllDataComponents.SCHEMATIC_FILE, schematic);
        stack.set(AllDataComponents.SCHEMATIC_OWNER, owner);
        // Create also reads the file here to store its bounds; this stub leaves them unset.
        return stack;
    }
}
