// Stand-in for Minecraft 1.21.1: every state of a block, one per combination of property values (StateDefinition).
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S extends StateHolder<O, S>> {
    /**
     * Properties keep the order they were added in, whereas Minecraft sorts them by name, so
     * getPossibleStates lists states in another order here.
     */
    private final Map<String, Property<?>> propertiesByName = new LinkedHashMap<>();
    private final List<S> states = new ArrayList<>();

    StateDefinition(O owner, List<Property<?>> properties, BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
        for (Property<?> p : properties) propertiesByName.put(p.getName(), p);
        List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>();
        combos.add(new LinkedHashMap<>());
        for (Property<?> p : properties) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> c : combos)
                for (Comparable<?> v : p.getPossibleValues()) {
                    Map<Property<?>, Comparable<?>> m = new LinkedHashMap<>(c);
                    m.put(p, v);
                    next.add(m);
                }
            combos = next;
        }
        Map<Map<Property<?>, Comparable<?>>, S> table = new HashMap<>();
        for (Map<Property<?>, Comparable<?>> c : combos) {
            S s = factory.apply(owner, c);
            s.table = table;
            table.put(s.getValues(), s);
            states.add(s);
        }
    }

    public List<S> getPossibleStates() { return states; }
    public S any() { return states.get(0); }
    public Property<?> getProperty(String name) { return propertiesByName.get(name); }

    public static class Builder<O, S extends StateHolder<O, S>> {
        private final O owner;
        private final List<Property<?>> properties = new ArrayList<>();

        public Builder(O owner) { this.owner = owner; }

        /**
         * Only duplicate names are checked here; Minecraft also rejects invalid names and
         * properties with fewer than two values.
         */
        public Builder<O, S> add(Property<?>... props) {
            for (Property<?> p : props) {
                for (Property<?> q : properties)
                    if (q.getName().equals(p.getName())) throw new IllegalArgumentException("Duplicate property " + p + " on " + owner);
                properties.add(p);
            }
            return this;
        }

        public StateDefinition<O, S> create(BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
            return new StateDefinition<>(owner, properties, factory);
        }
    }
}
