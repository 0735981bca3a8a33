// Stand-in for RenderTypes, the render type factories (Minecraft).
package net.minecraft.client.renderer.rendertype;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.Identifier;

public final class RenderTypes {
    private static final Map<Identifier, RenderType> ENTITY_CUTOUT = new ConcurrentHashMap<>();
    private static final Map<Identifier, RenderType> ENTITY_CUTOUT_NO_CULL = new ConcurrentHashMap<>();

    private RenderTypes() {
    }

    /** One render type per texture; the texture must be the class path resource assets/<namespace>/<path>. */
    public static RenderType entityCutout(Identifier texture) {
        return ENTITY_CUTOUT.computeIfAbsent(texture, id -> {
            // Minecraft builds render types without reading the texture; this stub reads the class
            // path resource now, so a missing file throws here.
            loadTexture(id);
            return new RenderType("entity_cutout", id, true);
        });
    }

    /** As entityCutout, but back faces are drawn as well. */
    public static RenderType entityCutoutNoCull(Identifier texture) {
        return ENTITY_CUTOUT_NO_CULL.computeIfAbsent(texture, id -> {
            loadTexture(id);
            return new RenderType("entity_cutout_no_cull", id, false);
        });
    }

    private static byte[] loadTexture(Identifier texture) {
        String resource = "assets/" + texture.getNamespace() + "/" + texture.getPath();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = RenderTypes.class.getClassLoader();
        }
        try (InputStream in = loader.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalStateException("Missing texture " + texture + ": no resource " + resource + " on the class path");
            }
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read texture " + resource, e);
        }
    }
}
