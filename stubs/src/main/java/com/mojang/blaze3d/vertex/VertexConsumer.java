// Stand-in for VertexConsumer, the sink that geometry is written to (Blaze3D).
package com.mojang.blaze3d.vertex;

import org.joml.Vector3f;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int red, int green, int blue, int alpha);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setOverlay(int overlay);

    VertexConsumer setLight(int light);

    VertexConsumer setNormal(float x, float y, float z);

    /** Adds a vertex at the given position transformed by the pose. */
    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f position = pose.pose().transformPosition(new Vector3f(x, y, z));
        return addVertex(position.x, position.y, position.z);
    }

    /** Sets the normal, turned by the pose's normal matrix and normalised. */
    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f normal = pose.normal().transform(new Vector3f(x, y, z)).normalize();
        return setNormal(normal.x, normal.y, normal.z);
    }
}
