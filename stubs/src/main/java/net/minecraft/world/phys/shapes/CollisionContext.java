// Stand-in for net.minecraft.world.phys.shapes.CollisionContext (Minecraft).
package net.minecraft.world.phys.shapes;

/** Who asks for a collision shape; the stand-in's shapes do not depend on it. */
public interface CollisionContext {
    static CollisionContext empty() {
        return EmptyCollisionContext.INSTANCE;
    }
}
