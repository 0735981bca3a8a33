/*
 * Defines four boolean gamerules, each under the norverix namespace, and registers them through
 * static field initializers when the class is first loaded.
 */
package norverix;

import net.fabricmc.fabric.api.gamerule.v1.GameRuleBuilder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.gamerules.GameRule;

/**
 * Gamerules under the norverix namespace, all true by default.
 */
public class ModGameRules {
    public static final GameRule<Boolean> SHARE_INVENTORY = GameRuleBuilder.forBoolean(true)
            .buildAndRegister(Identifier.fromNamespaceAndPath("norverix", "share_inventory"));
    public static final GameRule<Boolean> SHARE_VITALITY = GameRuleBuilder.forBoolean(true)
            .buildAndRegister(Identifier.fromNamespaceAndPath("norverix", "share_vitality"));
    public static final GameRule<Boolean> RESPAWN_TOGETHER = GameRuleBuilder.forBoolean(true)
            .buildAndRegister(Identifier.fromNamespaceAndPath("norverix", "respawn_together"));
    public static final GameRule<Boolean> CHAIN_BLOCK_INTERACTIONS = GameRuleBuilder.forBoolean(true)
            .buildAndRegister(Identifier.fromNamespaceAndPath("norverix", "chain_block_interactions"));

    /**
     * The empty body is enough: calling it forces class initialization, so buildAndRegister runs
     * for every rule during mod setup instead of on first use.
     */
    public static void register() {
        // Ensure static initialization
    }
}
