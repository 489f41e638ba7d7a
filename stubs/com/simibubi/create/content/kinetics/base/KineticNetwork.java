// Stand-in for Create: a group of connected rotating block entities sharing stress and capacity.
package com.simibubi.create.content.kinetics.base;

import java.util.LinkedHashMap;
import java.util.Map;

public class KineticNetwork {
    /** Member -> stress impact per RPM. */
    public final Map<KineticBlockEntity, Float> members = new LinkedHashMap<>();
    /** Generator -> stress capacity per RPM. */
    public final Map<KineticBlockEntity, Float> sources = new LinkedHashMap<>();

    public void add(KineticBlockEntity be) {
        members.putIfAbsent(be, 0f);
    }

    public void remove(KineticBlockEntity be) {
        members.remove(be);
        sources.remove(be);
        sync();
    }

    public void updateStressFor(KineticBlockEntity be, float impact) {
        members.put(be, impact);
        sync();
    }

    public void updateCapacityFor(KineticBlockEntity be, float capacity) {
        members.putIfAbsent(be, 0f);
        sources.put(be, capacity);
        sync();
    }

    public float calculateStress() {
        float sum = 0;
        for (var e : members.entrySet()) sum += e.getValue() * Math.abs(e.getKey().getTheoreticalSpeed());
        return sum;
    }

    public float calculateCapacity() {
        float sum = 0;
        for (var e : sources.entrySet()) sum += e.getValue() * Math.abs(e.getKey().getTheoreticalSpeed());
        return sum;
    }

    /** Drops removed members and marks every member overstressed when stress exceeds capacity. */
    private void sync() {
        members.keySet().removeIf(KineticBlockEntity::isRemoved);
        sources.keySet().removeIf(KineticBlockEntity::isRemoved);
        boolean over = calculateStress() > calculateCapacity();
        for (KineticBlockEntity be : members.keySet()) be.overStressed = over;
    }
}
