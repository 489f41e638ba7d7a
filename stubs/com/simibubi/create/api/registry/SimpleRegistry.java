// Stand-in for Create: a plain key-to-value registry of Create's API.
package com.simibubi.create.api.registry;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class SimpleRegistry<K, V> {
    private final Map<K, V> entries = new HashMap<>();

    public static <K, V> SimpleRegistry<K, V> create() { return new SimpleRegistry<>(); }

    public void register(K key, V value) { entries.put(key, value); }

    @Nullable public V get(K key) { return entries.get(key); }
}
