// Stand-in for Dashpanels: a module's footprint on a panel, in pixels (corners min and max).
package moth.boxxed.panels.util;

public record PolyVoxel(int minX, int minY, int maxX, int maxY) {
    public int width() { return maxX - minX; }

    public int height() { return maxY - minY; }
}
