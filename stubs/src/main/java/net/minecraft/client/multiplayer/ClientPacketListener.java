// Stand-in for ClientPacketListener, the client's connection to a server (Minecraft).
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.MinecraftServer;

public class ClientPacketListener {
    private final MinecraftServer server;
    private final GameProfile localGameProfile;

    /**
     * Minecraft's constructor takes a connection; this stub only stores the given server and
     * profile.
     */
    public ClientPacketListener(MinecraftServer server, GameProfile localGameProfile) {
        this.server = server;
        this.localGameProfile = localGameProfile;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public GameProfile getLocalGameProfile() {
        return localGameProfile;
    }
}
