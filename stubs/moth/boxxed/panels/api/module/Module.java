// Stand-in for Dashpanels: a module placed on a panel at a pixel position, under a name.
package moth.boxxed.panels.api.module;

import com.mojang.blaze3d.vertex.PoseStack;

import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;
import moth.boxxed.panels.util.PolyVoxel;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector2i;

public abstract class Module {
    protected final ModuleType<?> type;
    protected final Vector2i pos;
    protected String name = "";
    /** The panel this module sits on, once added. */
    @Nullable public AbstractPanelBlockEntity parentBlockEntity;

    public Module(ModuleType<?> type, int x, int y) {
        this.type = type;
        this.pos = new Vector2i(x, y);
    }

    public ModuleType<?> getType() { return type; }

    public Vector2i getPos() { return pos; }

    public Vector2i getSize() {
        PolyVoxel shape = getShape();
        return new Vector2i(shape.width(), shape.height());
    }

    public abstract PolyVoxel getShape();

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public BlockPos getParentPos() { return parentBlockEntity.getBlockPos(); }

    /** Adds the module's own data to the tag; true when it has any. */
    public boolean saveData(CompoundTag tag, HolderLookup.Provider lookup) { return true; }

    public boolean loadData(CompoundTag tag, HolderLookup.Provider lookup) { return true; }

    public void render(AbstractPanelBlockEntity pbe, PoseStack pose, float partialTick, MultiBufferSource buffers, int light, int overlay) {}
}
