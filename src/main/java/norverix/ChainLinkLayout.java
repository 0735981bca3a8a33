package norverix;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Pure geometry for chain links; no game state is touched. */
public final class ChainLinkLayout {
    public static final double LINK_LENGTH = 0.2;
    public static final double LINK_OVERLAP = 0.39;
    /**
     * Distance from one link to the next: each link overlaps the previous by LINK_OVERLAP of its
     * length, and the step never drops below 0.01.
     */
    public static final double LINK_STEP = Math.max(0.01, LINK_LENGTH * (1.0 - LINK_OVERLAP));
    private static final float DEG_TO_RAD = (float) (Math.PI / 180.0);

    private ChainLinkLayout() {}

    /**
     * Yaw comes from atan2(x, z) and pitch from asin(-y), so direction must be unit length or asin
     * can return NaN.
     */
    public static Matrix4f linkTransform(Vec3 position, Vec3 direction, float rollDegrees) {
        return new Matrix4f()
                .translation((float) position.x, (float) position.y, (float) position.z)
                .rotateY((float) Math.atan2(direction.x, direction.z))
                .rotateX((float) Math.asin(-direction.y))
                .rotateZ(rollDegrees * DEG_TO_RAD);
    }

    /**
     * Places the first link at the start and one link per [stepSize] of arc-length measured from
     * the start, along a polyline. Measuring along the polyline (not restarting the spacing at
     * each vertex) keeps spacing even through bends.
     */
    public static List<Vec3> spaceAlongCurve(List<Vec3> curve, double stepSize) {
        List<Vec3> links = new ArrayList<>();
        if (curve.isEmpty()) return links;
        // The first point is always emitted, so a one-point curve yields one link.
        links.add(curve.getFirst());

        double carried = 0.0;
        for (int i = 1; i < curve.size(); i++) {
            Vec3 from = curve.get(i - 1);
            Vec3 to = curve.get(i);
            double length = from.distanceTo(to);
            // Near-zero segments are skipped so the division below cannot blow up.
            if (length < 1.0e-6) continue;
            Vec3 direction = to.subtract(from).scale(1.0 / length);
            // Leftover distance from earlier segments shortens the first step here, e.g. step
            // 0.122 with 0.05 carried puts the first link 0.072 in.
            double travelled = stepSize - carried;
            while (travelled <= length) {
                links.add(from.add(direction.scale(travelled)));
                travelled += stepSize;
            }
            // Distance since the last placed link, carried into the next segment.
            carried = length - (travelled - stepSize);
        }
        return links;
    }
}
