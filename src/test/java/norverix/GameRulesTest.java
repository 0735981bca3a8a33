/*
 * Verifies that all four mod game rules default to true in every level and have the norverix
 * namespace, and that turning SHARE_VITALITY off through the host is read as false in every level
 * afterwards. The rule id is the assertion message, so a failure shows which rule broke.
 */
package norverix;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.Test;

class GameRulesTest {
    @Test
    void rulesDefaultTrueOnEveryLevelAndChangesAreReadLive() {
        try (TestHost host = new TestHost()) {
            for (ServerLevel level : host.server.getAllLevels()) {
                for (var rule : List.of(ModGameRules.SHARE_INVENTORY, ModGameRules.SHARE_VITALITY,
                        ModGameRules.RESPAWN_TOGETHER, ModGameRules.CHAIN_BLOCK_INTERACTIONS)) {
                    assertTrue(level.getGameRules().get(rule), rule.id().toString());
                    assertTrue(rule.id().getNamespace().equals("norverix"));
                }
            }
            host.rule(ModGameRules.SHARE_VITALITY, false);
            for (ServerLevel level : host.server.getAllLevels()) {
                assertFalse(level.getGameRules().get(ModGameRules.SHARE_VITALITY));
            }
        }
    }
}
