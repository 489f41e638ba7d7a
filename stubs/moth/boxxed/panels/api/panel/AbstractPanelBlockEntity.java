// Stand-in for Dashpanels: a panel's block entity holding its modules by name, saved with it.
package moth.boxxed.panels.api.panel;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.api.module.ModuleType;
import moth.boxxed.panels.api.registry.ModulesRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector2i;

public abstract class AbstractPanelBlockEntity extends BlockEntity {
    protected final Map<String, Module> modules = new LinkedHashMap<>();

    public AbstractPanelBlockEntity(PanelType panelType, BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Nullable public Module getModule(String name) { return modules.get(name); }

    public Map<String, Module> getModules() { return Collections.unmodifiableMap(modules); }

    /** Adds the module under a free name if it lies inside the content area and overlaps no other module. */
    public boolean tryAddModule(String name, Module module) {
        if (modules.containsKey(name) || !fits(module)) return false;
        module.setName(name);
        module.parentBlockEntity = this;
        modules.put(name, module);
        setChanged();
        blockChanged();
        return true;
    }

    private boolean fits(Module module) {
        Vector2i p = module.getPos(), s = module.getSize(), area = getContentArea();
        if (p.x < 0 || p.y < 0 || p.x + s.x > area.x || p.y + s.y > area.y) return false;
        for (Module other : modules.values()) {
            Vector2i q = other.getPos(), t = other.getSize();
            if (p.x < q.x + t.x && q.x < p.x + s.x && p.y < q.y + t.y && q.y < p.y + s.y) return false;
        }
        return true;
    }

    /** Sends the panel's state to clients. */
    public void blockChanged() {
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
    }

    public void tick(Level level, BlockPos pos, BlockState state) {}

    public void transformPanelClipping(PoseStack pose) {}

    public void renderTransform(PoseStack pose) {}

    public boolean canPlaceModuleOnSurface(Vec3 position, Direction face) { return face == Direction.UP; }

    /** Pixel position on the panel for a point given relative to the block centre. */
    public Vector2i getPosForModule(Vec3 local) {
        return new Vector2i((int) Math.round((local.x + 0.5) * 16), (int) Math.round((local.z + 0.5) * 16));
    }

    public BiConsumer<Module, PoseStack> getIndividualModuleTransform() {
        return (module, pose) -> pose.translate(module.getPos().x / 16f, 0, module.getPos().y / 16f);
    }

    public Vector2i getContentArea() { return new Vector2i(16, 16); }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        ListTag list = new ListTag();
        for (Module module : modules.values()) {
            CompoundTag entry = new CompoundTag();
            entry.putString("name", module.getName());
            entry.putString("type", String.valueOf(ModulesRegistry.registry().getKey(module.getType())));
            entry.putInt("x", module.getPos().x);
            entry.putInt("y", module.getPos().y);
            CompoundTag data = new CompoundTag();
            module.saveData(data, registries);
            entry.put("data", data);
            list.add(entry);
        }
        tag.put("modules", list);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        modules.clear();
        for (Tag t : tag.getList("modules", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) t;
            ModuleType<?> type = ModulesRegistry.registry().get(ResourceLocation.tryParse(entry.getString("type")));
            if (type == null) continue;
            Module module = type.create(entry.getInt("x"), entry.getInt("y"));
            module.setName(entry.getString("name"));
            module.parentBlockEntity = this;
            module.loadData(entry.getCompound("data"), registries);
            modules.put(module.getName(), module);
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return saveWithoutMetadata(registries);
    }
}
