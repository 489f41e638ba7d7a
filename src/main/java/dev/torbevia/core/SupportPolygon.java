/*
 * Scores how firmly a ground point is held by a set of foot points. margin builds the convex hull
 * of the {x, z} points with hull, then takes the nearest distance to any hull edge with
 * segmentDistance. It signs that distance by whether the point is left of every counter-clockwise
 * edge, the same cross product that turn uses. Larger means better held.
 */
package dev.torbevia.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** How well a point is held by the planted feet, measured on the ground plane. */
public final class SupportPolygon {
    /** The margin with no foot at all: as unsupported as anything can be. */
    private static final double NO_SUPPORT = -1.0e9;

    private SupportPolygon() {}

    /**
     * Signed distance of (x, z) to the convex hull of the feet's {x, z} points: positive inside,
     * negative outside. One foot or a row of feet has no inside, so the result is minus the
     * distance to that point or line.
     */
    public static double margin(List<double[]> xzPoints, double x, double z) {
        if (xzPoints.isEmpty()) return NO_SUPPORT;
        List<double[]> hull = hull(xzPoints);
        if (hull.size() == 1) return -Math.hypot(x - hull.get(0)[0], z - hull.get(0)[1]);
        double edge = Double.MAX_VALUE;
        // Two hull points are one segment walked both ways, and a segment can never enclose the
        // point, so only three or more points start as inside.
        boolean inside = hull.size() >= 3;
        for (int i = 0; i < hull.size(); i++) {
            double[] a = hull.get(i), b = hull.get((i + 1) % hull.size());
            edge = Math.min(edge, segmentDistance(a, b, x, z));
            // The hull runs counter-clockwise, so the point is inside while it is left of every edge.
            if ((b[0] - a[0]) * (z - a[1]) - (b[1] - a[1]) * (x - a[0]) < 0) inside = false;
        }
        // Example: feet (0,0), (2,0), (0,2) give that counter-clockwise hull. (0.5,0.5) is 0.5
        // from two edges and inside, so 0.5. (3,0) is 1 from the corner (2,0) and outside, so -1.
        return inside ? edge : -edge;
    }

    /** Andrew's monotone chain; collinear points are dropped, so a row of feet gives two ends. */
    private static List<double[]> hull(List<double[]> points) {
        List<double[]> p = new ArrayList<>(points);
        p.sort(Comparator.<double[]>comparingDouble(v -> v[0]).thenComparingDouble(v -> v[1]));
        List<double[]> out = new ArrayList<>();
        for (int pass = 0; pass < 2; pass++) {
            int start = out.size();
            for (double[] v : p) {
                while (out.size() >= start + 2 && turn(out.get(out.size() - 2), out.get(out.size() - 1), v) <= 0) {
                    out.remove(out.size() - 1);
                }
                out.add(v);
            }
            // Each half ends where the other begins.
            out.remove(out.size() - 1);
            Collections.reverse(p);
        }
        // A lone point is added and then dropped as its own end in both passes, leaving nothing,
        // so it is put back here.
        if (out.isEmpty()) out.add(points.get(0));
        return out;
    }

    private static double turn(double[] o, double[] a, double[] b) {
        return (a[0] - o[0]) * (b[1] - o[1]) - (a[1] - o[1]) * (b[0] - o[0]);
    }

    private static double segmentDistance(double[] a, double[] b, double x, double z) {
        double dx = b[0] - a[0], dz = b[1] - a[1];
        double len = dx * dx + dz * dz;
        // Two coincident hull ends, as from repeated feet, have no direction, so t is pinned to 0
        // and the distance is to that one point.
        double t = len < 1.0e-12 ? 0 : Math.max(0, Math.min(1, ((x - a[0]) * dx + (z - a[1]) * dz) / len));
        return Math.hypot(x - (a[0] + t * dx), z - (a[1] + t * dz));
    }
}
