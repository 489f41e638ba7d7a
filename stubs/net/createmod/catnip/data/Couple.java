// Stand-in for Catnip (Create's library): an ordered pair of two values of one type (Couple).
package net.createmod.catnip.data;

import java.util.Objects;

public class Couple<T> {
    private final T first;
    private final T second;

    protected Couple(T first, T second) { this.first = first; this.second = second; }
    public static <T> Couple<T> create(T first, T second) { return new Couple<>(first, second); }
    @Override public boolean equals(Object o) { return o instanceof Couple<?> c && Objects.equals(first, c.first) && Objects.equals(second, c.second); }
    @Override public int hashCode() { return Objects.hash(first, second); }
    @Override public String toString() { return "(" + first + ", " + second + ")"; }
}
