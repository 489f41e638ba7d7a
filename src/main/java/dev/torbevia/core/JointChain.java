/*
 * Forward and inverse kinematics for a chain of revolute joints. pose composes one rotation per
 * joint to place every pivot and the end, and effector adds an optional point carried by a chosen
 * segment. solveFor repeats damped least-squares steps from dampedStep and clamps each angle to
 * the limit; in careful mode it keeps a step only if the effector comes closer. The public solves,
 * reachable and pointAt are thin wrappers over these, and WORK counts every pose evaluation across
 * all chains. The caller owns the angle arrays, which the solves update in place.
 */
package dev.torbevia.core;

import java.util.concurrent.atomic.LongAdder;

import org.jetbrains.annotations.Nullable;

/**
 * The kinematic chain of one leg or arm: joint {@code i} turns about {@code axes[i]} through
 * {@code pivots[i]}, in the frame the joints before it have already turned, and the chain ends at
 * {@code end}. All points share one space (core-local on the server, the same on the client).
 * Angles are radians; every joint keeps within plus or minus the limit.
 *
 * <p>The arrays are kept by reference, not copied: a walker that adopts a remnant shifts its rest
 * points in place, and the chain must follow.
 */
public final class JointChain {
    /** Forward evaluations so far, over every chain: a measure of the IK work done. */
    public static final LongAdder WORK = new LongAdder();

    /** Largest change of one angle in one solver step, so a step never flips the pose. */
    private static final double MAX_STEP = 0.5;
    /** Solving stops once the end is this close. */
    private static final double DONE = 1.0e-4;

    private final double[][] pivots;
    private final double[][] axes;
    private final double[] end;
    /**
     * A symmetric bound: clampAngle keeps every angle within it, and swivelUse divides by it.
     */
    private final double limit;
    @Nullable
    private final boolean[] swivels;

    public JointChain(double[][] pivots, double[][] axes, double[] end, double limitRad) {
        // Without swivels, swivelUse always returns 0.
        this(pivots, axes, end, limitRad, null);
    }

    /** With {@code swivels} marking the joints that {@link #swivelUse} looks at. */
    public JointChain(double[][] pivots, double[][] axes, double[] end, double limitRad,
                      @Nullable boolean[] swivels) {
        this.pivots = pivots;
        this.axes = axes;
        this.end = end;
        this.limit = limitRad;
        this.swivels = swivels;
    }

    private int joints() {
        // The joint count comes from pivots; axes needs at least as many entries.
        return pivots.length;
    }

    /**
     * The chain at these angles: the n pivots, then the end (n + 1 points). When {@code axesOut}
     * is given, each joint's current axis is stored in it (a new array per joint).
     */
    public double[][] forward(double[] angles, @Nullable double[][] axesOut) {
        // Three joints give four points: the three pivots and the end.
        return pose(angles, joints() - 1, axesOut, null);
    }

    /**
     * The pivots up to {@code upTo}, then the point after it (the next pivot or the end), plus the
     * rotation of the segment turned by joints 0..upTo in {@code rotOut}.
     */
    private double[][] pose(double[] angles, int upTo, @Nullable double[][] axesOut, @Nullable double[] rotOut) {
        WORK.increment();
        int n = joints();
        // With no joints the chain is just its end, as one point.
        if (n == 0) return new double[][] {end.clone()};
        double[][] pts = new double[upTo + 2][];
        // r starts as the identity matrix and gathers each joint's rotation in turn.
        double[] r = {1, 0, 0, 0, 1, 0, 0, 0, 1};
        pts[0] = pivots[0].clone();
        for (int i = 0; i <= upTo; i++) {
            double[] a = unit(axes[i]);
            // A joint's own turn does not move its axis, so storing it before the multiply gives
            // the same result. Joints past the end of angles count as angle 0.
            if (axesOut != null && i < axesOut.length) axesOut[i] = apply(r, a);
            // Post-multiplied: the joint turns in the frame its parents already turned.
            r = mul(r, rotation(a, i < angles.length ? angles[i] : 0));
            // The rest offset to the next point is turned by every rotation so far and added to
            // the point already placed. With upTo below n - 1, the last point is pivot upTo + 1.
            double[] next = i + 1 < n ? pivots[i + 1] : end;
            double[] d = apply(r, new double[] {next[0] - pivots[i][0], next[1] - pivots[i][1], next[2] - pivots[i][2]});
            pts[i + 1] = new double[] {pts[i][0] + d[0], pts[i][1] + d[1], pts[i][2] + d[2]};
        }
        // rotOut holds the rotation of joints 0..upTo only.
        if (rotOut != null) System.arraycopy(r, 0, rotOut, 0, 9);
        return pts;
    }

    /** Where a point given in rest coordinates, riding the body joint {@code segment} turns, is now. */
    public double[] pointAt(int segment, double[] restPoint, double[] angles) {
        int n = joints();
        if (n == 0) return restPoint.clone();
        // segment is clamped to 0..n-1; the points array handed in is filled and thrown away.
        return effector(Math.max(0, Math.min(n - 1, segment)), restPoint, angles, null, new double[1][][]);
    }

    /** Total length from the root pivot through every pivot to the end. */
    public double reach() {
        int n = joints();
        if (n == 0) return 0;
        double sum = 0;
        // Rest lengths only, so this bounds how far the end can get from the root pivot. Example:
        // pivots at (0,0,0) and (0,1,0) with the end at (0,2,0) give 2.
        for (int i = 0; i + 1 < n; i++) sum += dist(pivots[i], pivots[i + 1]);
        return sum + dist(pivots[n - 1], end);
    }

    /** Length from the root pivot through the pivots up to {@code segment}, then to the point. */
    public double reachTo(int segment, double[] restPoint) {
        int n = joints();
        if (n == 0) return 0;
        int k = Math.max(0, Math.min(n - 1, segment));
        double sum = 0;
        for (int i = 0; i < k; i++) sum += dist(pivots[i], pivots[i + 1]);
        // Example: segment 0 gives just the distance from the root pivot to the point.
        return sum + dist(pivots[k], restPoint);
    }

    /** Plain damped least-squares solve of the end onto {@code target}; angles change in place. */
    public double solve(double[] target, double[] angles, int iterations) {
        // Not careful: every step is kept even if it moves the end away, and damping stays at its
        // base value.
        return solveFor(joints() - 1, null, target, angles, iterations, DONE, false);
    }

    /**
     * The careful solve: damping adapts, and a step that would move the end away is refused, so
     * the pose never jumps to a worse one. Stops once within {@code tolerance}.
     */
    public double solveRobust(double[] target, double[] angles, int iterations, double tolerance) {
        return solveFor(joints() - 1, null, target, angles, iterations, tolerance, true);
    }

    /**
     * Moves joints 0..segment so that a point riding that segment (given in rest coordinates)
     * reaches {@code goal}. Returns the distance left.
     */
    public double solvePoint(int segment, double[] restPoint, double[] goal, double[] angles, int iterations) {
        int n = joints();
        if (n == 0) return dist(restPoint, goal);
        // A segment out of range is clamped, so only real joints move.
        return solveFor(Math.max(0, Math.min(n - 1, segment)), restPoint, goal, angles, iterations, DONE, true);
    }

    /**
     * Whether the end can come within {@code tolerance} of {@code target}, solving from
     * {@code angles} (left untouched). Each real solve spends one unit of {@code budget}; once it
     * is spent only the reach sphere is tested.
     */
    public boolean reachable(double[] target, double[] angles, double tolerance, int[] budget) {
        int n = joints();
        if (n == 0) return dist(end, target) <= tolerance;
        // Farther from the root than the whole chain plus tolerance can never be reached, so no
        // solve is spent.
        if (dist(pivots[0], target) > reach() + tolerance) return false;
        // With the budget spent the answer is optimistic: anything inside the reach sphere counts
        // as reachable.
        if (budget[0] <= 0) return true;
        budget[0]--;
        // The clone keeps the caller's angles as they were.
        return solveRobust(target, angles.clone(), 12, tolerance) <= tolerance;
    }

    /** The largest share of its range any swivel uses: |angle| / limit, 0 without swivels. */
    public double swivelUse(double[] angles) {
        if (swivels == null || limit <= 0) return 0;
        double most = 0;
        for (int i = 0; i < swivels.length && i < angles.length; i++) {
            // Example: limit 1.0 and a swivel at -0.6 give 0.6; a value of 1 means a swivel sits
            // at its limit.
            if (swivels[i]) most = Math.max(most, Math.abs(angles[i]) / limit);
        }
        return most;
    }

    public static double dist(double[] a, double[] b) {
        double dx = a[0] - b[0], dy = a[1] - b[1], dz = a[2] - b[2];
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * The solver behind every solve: the effector is the end ({@code restPoint} null) or a point
     * riding segment {@code last}, and only joints 0..last move.
     */
    private double solveFor(int last, @Nullable double[] restPoint, double[] target, double[] angles,
                            int iterations, double tolerance, boolean careful) {
        int n = joints();
        if (n == 0) return dist(end, target);
        // Joints past last, or past the end of angles, never move.
        int m = Math.min(last + 1, angles.length);
        // Damping is a length: about a twentieth of the chain, so long legs settle as calmly as
        // short ones.
        double base = 0.05 + 0.05 * reach();
        double lambda = base;
        double[][] axesNow = new double[n][];
        double[][][] ptsNow = new double[1][][];
        double[] e = effector(last, restPoint, angles, axesNow, ptsNow);
        double err = dist(e, target);
        for (int it = 0; it < iterations && err > tolerance; it++) {
            double[] step = dampedStep(ptsNow[0], axesNow, e, target, m, lambda);
            double[] trial = angles.clone();
            // Each trial angle is clamped, and an angle that is not finite becomes 0.
            for (int j = 0; j < m; j++) trial[j] = clampAngle(trial[j] + step[j]);
            double[][] axesTrial = new double[n][];
            double[][][] ptsTrial = new double[1][][];
            double[] eTrial = effector(last, restPoint, trial, axesTrial, ptsTrial);
            double errTrial = dist(eTrial, target);
            if (!careful || errTrial < err) {
                // The whole trial is copied back, but joints from m on keep their values because
                // trial was cloned from angles.
                System.arraycopy(trial, 0, angles, 0, angles.length);
                axesNow = axesTrial;
                ptsNow = ptsTrial;
                e = eTrial;
                err = errTrial;
                // A kept careful step halves the damping, but never below a tenth of base.
                if (careful) lambda = Math.max(base * 0.1, lambda * 0.5);
            } else {
                // Refused: damp harder and try a shorter step from the same pose.
                lambda *= 4;
            }
        }
        // The distance left, whether the loop stopped on tolerance or ran out of iterations.
        return err;
    }

    /** The effector at these angles, with the chain's points and axes handed out for the Jacobian. */
    private double[] effector(int last, @Nullable double[] restPoint, double[] angles, @Nullable double[][] axesOut,
                              double[][][] ptsOut) {
        if (restPoint == null) {
            // With no rest point the effector is the chain's end, and the whole chain is posed
            // whatever last is.
            double[][] pts = pose(angles, joints() - 1, axesOut, null);
            ptsOut[0] = pts;
            return pts[pts.length - 1];
        }
        double[] r = new double[9];
        double[][] pts = pose(angles, last, axesOut, r);
        ptsOut[0] = pts;
        // The point's rest offset from pivot last is turned with that segment and added to where
        // the pivot now is.
        double[] d = apply(r, new double[] {restPoint[0] - pivots[last][0], restPoint[1] - pivots[last][1],
                restPoint[2] - pivots[last][2]});
        return new double[] {pts[last][0] + d[0], pts[last][1] + d[1], pts[last][2] + d[2]};
    }

    /**
     * One damped least-squares step, dθ = Jᵀ (J Jᵀ + λ² I)⁻¹ e, with the Jacobian column of joint
     * j being its axis crossed with the lever from its pivot to the effector. The step is scaled
     * down as a whole so no joint moves more than {@link #MAX_STEP}.
     */
    private static double[] dampedStep(double[][] pts, double[][] axesNow, double[] effector, double[] target,
                                       int m, double lambda) {
        double[][] jac = new double[m][];
        for (int j = 0; j < m; j++) {
            double[] a = axesNow[j];
            double[] lever = {effector[0] - pts[j][0], effector[1] - pts[j][1], effector[2] - pts[j][2]};
            // Each column is the effector's motion for a unit turn of that joint. A null axis
            // gives a zero column, so that joint does not move.
            jac[j] = a == null ? new double[3] : cross(a, lever);
        }
        // A = J Jᵀ + λ² I, a symmetric 3 × 3.
        double[] a = new double[9];
        for (double[] c : jac) {
            // Summing the outer product of each column gives J Jᵀ.
            for (int r = 0; r < 3; r++) for (int s = 0; s < 3; s++) a[r * 3 + s] += c[r] * c[s];
        }
        double l2 = lambda * lambda;
        a[0] += l2;
        a[4] += l2;
        a[8] += l2;
        double[] err = {target[0] - effector[0], target[1] - effector[1], target[2] - effector[2]};
        // y = A⁻¹ e, and each joint's step is then its column dotted with y, which gives Jᵀ y.
        double[] y = solve3(a, err);
        double[] step = new double[m];
        double most = 0;
        for (int j = 0; j < m; j++) {
            step[j] = jac[j][0] * y[0] + jac[j][1] * y[1] + jac[j][2] * y[2];
            most = Math.max(most, Math.abs(step[j]));
        }
        // Example: if the largest step is 1.0, every step is halved, so the direction of the move
        // is kept.
        if (most > MAX_STEP) for (int j = 0; j < m; j++) step[j] *= MAX_STEP / most;
        return step;
    }

    private double clampAngle(double a) {
        return Double.isFinite(a) ? Math.max(-limit, Math.min(limit, a)) : 0;
    }

    /** Solves the 3 × 3 system by Cramer's rule; the damping keeps it regular. */
    private static double[] solve3(double[] m, double[] b) {
        double det = m[0] * (m[4] * m[8] - m[5] * m[7]) - m[1] * (m[3] * m[8] - m[5] * m[6])
                + m[2] * (m[3] * m[7] - m[4] * m[6]);
        // J Jᵀ has no negative eigenvalues, and the added λ² is positive, so a determinant this
        // small means a step of zero rather than a division by near zero.
        if (Math.abs(det) < 1.0e-12) return new double[3];
        double x = (b[0] * (m[4] * m[8] - m[5] * m[7]) - m[1] * (b[1] * m[8] - m[5] * b[2])
                + m[2] * (b[1] * m[7] - m[4] * b[2])) / det;
        double y = (m[0] * (b[1] * m[8] - m[5] * b[2]) - b[0] * (m[3] * m[8] - m[5] * m[6])
                + m[2] * (m[3] * b[2] - b[1] * m[6])) / det;
        double z = (m[0] * (m[4] * b[2] - b[1] * m[7]) - m[1] * (m[3] * b[2] - b[1] * m[6])
                + b[0] * (m[3] * m[7] - m[4] * m[6])) / det;
        return new double[] {x, y, z};
    }

    private static double[] unit(double[] v) {
        double l = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        // A zero-length axis falls back to +Y rather than dividing by zero.
        return l < 1.0e-12 ? new double[] {0, 1, 0} : new double[] {v[0] / l, v[1] / l, v[2] / l};
    }

    private static double[] cross(double[] a, double[] b) {
        return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    /** Row-major 3 × 3 rotation about a unit axis (Rodrigues). */
    private static double[] rotation(double[] k, double angle) {
        // Rodrigues' formula: cos times the identity, plus sin times the cross matrix of k, plus
        // (1 - cos) times k kᵀ.
        double c = Math.cos(angle), s = Math.sin(angle), t = 1 - c;
        double x = k[0], y = k[1], z = k[2];
        return new double[] {
                t * x * x + c, t * x * y - s * z, t * x * z + s * y,
                t * x * y + s * z, t * y * y + c, t * y * z - s * x,
                t * x * z - s * y, t * y * z + s * x, t * z * z + c};
    }

    private static double[] mul(double[] a, double[] b) {
        double[] o = new double[9];
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                // A row-major product: row r of a times column c of b.
                o[r * 3 + c] = a[r * 3] * b[c] + a[r * 3 + 1] * b[3 + c] + a[r * 3 + 2] * b[6 + c];
            }
        }
        return o;
    }

    private static double[] apply(double[] r, double[] v) {
        // Turns v by the row-major matrix r.
        return new double[] {
                r[0] * v[0] + r[1] * v[1] + r[2] * v[2],
                r[3] * v[0] + r[4] * v[1] + r[5] * v[2],
                r[6] * v[0] + r[7] * v[1] + r[8] * v[2]};
    }
}
