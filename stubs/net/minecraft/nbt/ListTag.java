// Stand-in for Minecraft 1.21.1: NBT lists of one element type (ListTag).
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;
    private byte type;

    public ListTag() { this(new ArrayList<>(), (byte) TAG_END); }
    private ListTag(List<Tag> list, byte type) { this.list = list; this.type = type; }

    @Override public byte getId() { return TAG_LIST; }
    public int getElementType() { return type; }
    @Override public int size() { return list.size(); }
    @Override public Tag get(int i) { return list.get(i); }

    private void check(Tag t) {
        if (t.getId() == TAG_END) throw new UnsupportedOperationException("Can't add an end tag to a list");
        if (type == TAG_END) type = t.getId();
        else if (type != t.getId()) throw new UnsupportedOperationException("Trying to add tag of type " + t.getId() + " to list of " + type);
    }
    @Override public Tag set(int i, Tag t) { check(t); return list.set(i, t); }
    @Override public void add(int i, Tag t) { check(t); list.add(i, t); }
    @Override public Tag remove(int i) { Tag t = list.remove(i); if (list.isEmpty()) type = TAG_END; return t; }

    public CompoundTag getCompound(int i) { return i >= 0 && i < size() && list.get(i) instanceof CompoundTag c ? c : new CompoundTag(); }
    public int getInt(int i) { return i >= 0 && i < size() && list.get(i) instanceof IntTag n ? n.getAsInt() : 0; }
    public double getDouble(int i) { return i >= 0 && i < size() && list.get(i) instanceof DoubleTag n ? n.getAsDouble() : 0; }
    public float getFloat(int i) { return i >= 0 && i < size() && list.get(i) instanceof FloatTag n ? n.getAsFloat() : 0; }
    public String getString(int i) {
        if (i < 0 || i >= size()) return "";
        Tag t = list.get(i);
        return t instanceof StringTag s ? s.getAsString() : t.toString();
    }

    @Override public ListTag copy() {
        List<Tag> l = new ArrayList<>();
        for (Tag t : list) l.add(t.copy());
        return new ListTag(l, type);
    }
    @Override public boolean equals(Object o) { return this == o || o instanceof ListTag l && list.equals(l.list); }
    @Override public int hashCode() { return list.hashCode(); }
    @Override public String toString() {
        StringBuilder b = new StringBuilder("[");
        for (Tag t : list) b.append(b.length() > 1 ? "," : "").append(t);
        return b.append(']').toString();
    }
}
