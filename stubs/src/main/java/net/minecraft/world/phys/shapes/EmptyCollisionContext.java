// Stand-in for the context behind CollisionContext.empty() (Minecraft).
package net.minecraft.world.phys.shapes;

final class EmptyCollisionContext implements CollisionContext {
    static final EmptyCollisionContext INSTANCE = new EmptyCollisionContext();

    private EmptyCollisionContext() {
    }
}
