// Stand-in for SubmitNodeStorage, the collector that keeps each submission of a frame (Minecraft).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.renderer.rendertype.RenderType;

public class SubmitNodeStorage implements SubmitNodeCollector {
    private final List<CustomGeometrySubmit> customGeometrySubmits = new ArrayList<>();

    @Override
    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
        customGeometrySubmits.add(new CustomGeometrySubmit(poseStack.last().copy(), renderType, renderer));
    }

    public List<CustomGeometrySubmit> customGeometrySubmits() {
        return Collections.unmodifiableList(customGeometrySubmits);
    }

    /** A submission: the pose at submit time, the render type and the renderer to run later. */
    public record CustomGeometrySubmit(PoseStack.Pose pose, RenderType renderType, CustomGeometryRenderer renderer) {
    }
}
