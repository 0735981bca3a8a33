/*
 * Client setup: registers chain tracking and the chain render pipeline, then empties the client's
 * chain list when leaving a server or when the server sends a reset payload.
 */
package norverix;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

public class NorveRixClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        ClientChainManager.register();
        ChainRenderPipeline pipeline = new ChainRenderPipeline();
        pipeline.onInitializeClient();
        
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            System.out.println("NorveRix: [CLIENT] Disconnected. Clearing chains.");
            ClientChainManager.clientChains.clear();
        });
        
        ClientPlayNetworking.registerGlobalReceiver(ChainResetPayload.TYPE, (payload, context) -> {
            // The clear is queued on the client with execute, so it runs in order before chain
            // payloads that follow the reset.
            context.client().execute(() -> ClientChainManager.clientChains.clear());
        });
    }
}
