// Stand-in for net.minecraft.world.phys.AABB (Minecraft).
package net.minecraft.world.phys;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class AABB {
    public final double minX;
    public final double minY;
    public final double minZ;
    public final double maxX;
    public final double maxY;
    public final double maxZ;

    /** Any two opposite corners; the box is normalised so min <= max on each axis. */
    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.minX = Math.min(x1, x2);
        this.minY = Math.min(y1, y2);
        this.minZ = Math.min(z1, z2);
        this.maxX = Math.max(x1, x2);
        this.maxY = Math.max(y1, y2);
        this.maxZ = Math.max(z1, z2);
    }

    public AABB(Vec3 corner1, Vec3 corner2) {
        this(corner1.x, corner1.y, corner1.z, corner2.x, corner2.y, corner2.z);
    }

    /** The unit cube of a block. */
    public AABB(BlockPos pos) {
        this(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1);
    }

    public static AABB ofSize(Vec3 center, double xSize, double ySize, double zSize) {
        return new AABB(center.x - xSize / 2.0, center.y - ySize / 2.0, center.z - zSize / 2.0,
                center.x + xSize / 2.0, center.y + ySize / 2.0, center.z + zSize / 2.0);
    }

    public double getXsize() {
        return maxX - minX;
    }

    public double getYsize() {
        return maxY - minY;
    }

    public double getZsize() {
        return maxZ - minZ;
    }

    public Vec3 getCenter() {
        return new Vec3((minX + maxX) / 2.0, (minY + maxY) / 2.0, (minZ + maxZ) / 2.0);
    }

    public AABB inflate(double amount) {
        return inflate(amount, amount, amount);
    }

    public AABB inflate(double dx, double dy, double dz) {
        return new AABB(minX - dx, minY - dy, minZ - dz, maxX + dx, maxY + dy, maxZ + dz);
    }

    /** Grows the box on the side each component points to (for a swept move). */
    public AABB expandTowards(double dx, double dy, double dz) {
        return new AABB(
                dx < 0 ? minX + dx : minX, dy < 0 ? minY + dy : minY, dz < 0 ? minZ + dz : minZ,
                dx > 0 ? maxX + dx : maxX, dy > 0 ? maxY + dy : maxY, dz > 0 ? maxZ + dz : maxZ);
    }

    public AABB expandTowards(Vec3 delta) {
        return expandTowards(delta.x, delta.y, delta.z);
    }

    public AABB move(double dx, double dy, double dz) {
        return new AABB(minX + dx, minY + dy, minZ + dz, maxX + dx, maxY + dy, maxZ + dz);
    }

    public AABB move(Vec3 delta) {
        return move(delta.x, delta.y, delta.z);
    }

    public AABB move(BlockPos pos) {
        return move(pos.getX(), pos.getY(), pos.getZ());
    }

    /** True when the interiors overlap (touching faces do not count). */
    public boolean intersects(AABB o) {
        return minX < o.maxX && maxX > o.minX && minY < o.maxY && maxY > o.minY && minZ < o.maxZ && maxZ > o.minZ;
    }

    /** Min sides inclusive, max sides exclusive. */
    public boolean contains(double x, double y, double z) {
        return x >= minX && x < maxX && y >= minY && y < maxY && z >= minZ && z < maxZ;
    }

    public boolean contains(Vec3 point) {
        return contains(point.x, point.y, point.z);
    }

    boolean strictlyContains(Vec3 p) {
        return p.x > minX && p.x < maxX && p.y > minY && p.y < maxY && p.z > minZ && p.z < maxZ;
    }

    /** The point where the segment from -> to enters this box, if it does (a start inside gives none). */
    public Optional<Vec3> clip(Vec3 from, Vec3 to) {
        double[] bestT = {Double.POSITIVE_INFINITY};
        return entryFace(from, to, bestT) == null ? Optional.empty() : Optional.of(from.lerp(to, bestT[0]));
    }

    /**
     * The first entry of the segment into any of the block-local boxes placed at pos; a start
     * strictly inside a box is a hit at the start. Null when the segment enters none.
     */
    public static BlockHitResult clip(Iterable<AABB> localBoxes, Vec3 from, Vec3 to, BlockPos pos) {
        double[] bestT = {Double.POSITIVE_INFINITY};
        Direction face = null;
        for (AABB local : localBoxes) {
            AABB box = local.move(pos);
            if (box.strictlyContains(from)) {
                Vec3 d = to.subtract(from);
                return new BlockHitResult(from, Direction.getApproximateNearest(d.x, d.y, d.z).getOpposite(), pos.immutable(), true);
            }
            Direction boxFace = box.entryFace(from, to, bestT);
            if (boxFace != null) {
                face = boxFace;
            }
        }
        return face == null ? null : new BlockHitResult(from.lerp(to, bestT[0]), face, pos.immutable(), false);
    }

    /**
     * Tests the entry faces of this box against the segment. When the segment enters through one
     * at a fraction t in [0, 1] below bestT[0], stores t there and returns that face, else null.
     */
    private Direction entryFace(Vec3 from, Vec3 to, double[] bestT) {
        double dx = to.x - from.x;
        double dy = to.y - from.y;
        double dz = to.z - from.z;
        Direction face = null;
        if (dx != 0) {
            double plane = dx > 0 ? minX : maxX;
            if (hits((plane - from.x) / dx, from, dx, dy, dz, Direction.Axis.X, bestT)) {
                face = dx > 0 ? Direction.WEST : Direction.EAST;
            }
        }
        if (dy != 0) {
            double plane = dy > 0 ? minY : maxY;
            if (hits((plane - from.y) / dy, from, dx, dy, dz, Direction.Axis.Y, bestT)) {
                face = dy > 0 ? Direction.DOWN : Direction.UP;
            }
        }
        if (dz != 0) {
            double plane = dz > 0 ? minZ : maxZ;
            if (hits((plane - from.z) / dz, from, dx, dy, dz, Direction.Axis.Z, bestT)) {
                face = dz > 0 ? Direction.NORTH : Direction.SOUTH;
            }
        }
        return face;
    }

    private boolean hits(double t, Vec3 from, double dx, double dy, double dz, Direction.Axis axis, double[] bestT) {
        if (t < 0 || t > 1 || t >= bestT[0]) {
            return false;
        }
        double x = from.x + dx * t;
        double y = from.y + dy * t;
        double z = from.z + dz * t;
        boolean inside = (axis == Direction.Axis.X || (x >= minX && x <= maxX))
                && (axis == Direction.Axis.Y || (y >= minY && y <= maxY))
                && (axis == Direction.Axis.Z || (z >= minZ && z <= maxZ));
        if (inside) {
            bestT[0] = t;
        }
        return inside;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AABB b
                && Double.compare(b.minX, minX) == 0 && Double.compare(b.minY, minY) == 0 && Double.compare(b.minZ, minZ) == 0
                && Double.compare(b.maxX, maxX) == 0 && Double.compare(b.maxY, maxY) == 0 && Double.compare(b.maxZ, maxZ) == 0;
    }

    @Override
    public int hashCode() {
        int h = Double.hashCode(minX);
        h = 31 * h + Double.hashCode(minY);
        h = 31 * h + Double.hashCode(minZ);
        h = 31 * h + Double.hashCode(maxX);
        h = 31 * h + Double.hashCode(maxY);
        return 31 * h + Double.hashCode(maxZ);
    }

    @Override
    public String toString() {
        return "AABB[" + minX + ", " + minY + ", " + minZ + "] -> [" + maxX + ", " + maxY + ", " + maxZ + "]";
    }
}
