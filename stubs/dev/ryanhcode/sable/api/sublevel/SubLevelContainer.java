// Stand-in for Sable: the sub-levels of one level (kept per level in a WeakHashMap), found by id or plot.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public class SubLevelContainer {
    private static final Map<Level, SubLevelContainer> CONTAINERS = new WeakHashMap<>();

    protected final Level level;
    protected final Map<UUID, SubLevel> subLevels = new LinkedHashMap<>();
    protected final Map<Integer, SubLevel> byPlot = new HashMap<>();

    protected SubLevelContainer(Level level) {
        this.level = level;
    }

    /** The container of {@code level}: a {@link ServerSubLevelContainer} for a server level; null for null. */
    @SuppressWarnings("unchecked")
    public static synchronized <T extends SubLevelContainer> T getContainer(Level level) {
        if (level == null) return null;
        return (T) CONTAINERS.computeIfAbsent(level, l -> l instanceof ServerLevel s ? new ServerSubLevelContainer(s) : new SubLevelContainer(l));
    }

    public Level getLevel() { return level; }

    /** The sub-levels not removed, in the order they were added. */
    public List<SubLevel> getAllSubLevels() {
        List<SubLevel> out = new ArrayList<>();
        for (SubLevel s : subLevels.values()) if (!s.isRemoved()) out.add(s);
        return out;
    }

    public SubLevel getSubLevel(UUID id) {
        return id == null ? null : subLevels.get(id);
    }

    /** The sub-level whose plot region holds block column (x, z), or null. */
    public SubLevel getContaining(int x, int z) {
        int i = LevelPlot.indexOf(x, z);
        SubLevel s = i < 0 ? null : byPlot.get(i);
        return s == null || s.isRemoved() ? null : s;
    }

    protected void add(SubLevel sub) {
        subLevels.put(sub.getUniqueId(), sub);
        byPlot.put(sub.getPlot().getIndex(), sub);
    }

    /** Glue: a sub-level as the server sends it to a client's level. */
    public void addClient(dev.ryanhcode.sable.sublevel.ClientSubLevel sub) { add(sub); }

    public void removeSubLevel(SubLevel sub) {
        if (sub == null) return;
        sub.markRemoved();
        subLevels.remove(sub.getUniqueId());
        byPlot.remove(sub.getPlot().getIndex(), sub);
    }
}
