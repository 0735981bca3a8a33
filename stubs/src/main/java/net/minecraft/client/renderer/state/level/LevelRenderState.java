// Stand-in for LevelRenderState, the level state extracted for a frame (Minecraft).
package net.minecraft.client.renderer.state.level;

public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
}
