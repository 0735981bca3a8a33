// Stand-in for CameraRenderState, the camera as seen by a frame (Minecraft).
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.phys.Vec3;

public class CameraRenderState {
    public Vec3 pos = Vec3.ZERO;
}
