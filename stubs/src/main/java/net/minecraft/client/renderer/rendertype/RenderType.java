// Stand-in for RenderType, how submitted geometry is drawn (Minecraft).
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public class RenderType {
    private final String name;
    private final Identifier texture;
    private final boolean cull;

    public RenderType(String name, Identifier texture, boolean cull) {
        this.name = name;
        this.texture = texture;
        this.cull = cull;
    }

    public String name() {
        return name;
    }

    public Identifier texture() {
        return texture;
    }

    /** Whether faces whose back points towards the camera are left undrawn. */
    public boolean cull() {
        return cull;
    }

    @Override
    public String toString() {
        return name + "(" + texture + ")";
    }
}
