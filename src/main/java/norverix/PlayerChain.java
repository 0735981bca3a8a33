package norverix;

import java.util.UUID;

/**
 * A chain between two players. Instances are shared between {@link ChainManager#activeChains} and
 * {@link ChainState}, so identity equality is what their list operations rely on.
 */
public class PlayerChain {
    public final UUID player1;
    public final UUID player2;
    /**
     * Extending and shortening change this in place, and the tests keep it between 5 and 10.
     */
    public double length;

    /**
     * A new link starts at 5.0.
     */
    public PlayerChain(UUID player1, UUID player2) {
        this(player1, player2, 5.0);
    }

    public PlayerChain(UUID player1, UUID player2, double length) {
        this.player1 = player1;
        this.player2 = player2;
        this.length = length;
    }
}
