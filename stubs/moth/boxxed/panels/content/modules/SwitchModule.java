// Stand-in for Dashpanels: the switch module, on (15) or off (0), saved as "state".
package moth.boxxed.panels.content.modules;

import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.api.module.io.IInput;
import moth.boxxed.panels.index.PanelModules;
import moth.boxxed.panels.util.PolyVoxel;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

public class SwitchModule extends Module implements IInput {
    private boolean state;

    public SwitchModule(int x, int y) {
        super(PanelModules.SWITCH.get(), x, y);
    }

    @Override public PolyVoxel getShape() { return new PolyVoxel(0, 0, 3, 4); }

    @Override public int getAnalog() { return state ? 15 : 0; }

    @Override
    public boolean saveData(CompoundTag tag, HolderLookup.Provider lookup) {
        tag.putBoolean("state", state);
        return super.saveData(tag, lookup);
    }

    @Override
    public boolean loadData(CompoundTag tag, HolderLookup.Provider lookup) {
        state = tag.getBoolean("state");
        return super.loadData(tag, lookup);
    }
}
