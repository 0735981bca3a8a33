// Stand-in for InteractionResult (Minecraft).
package net.minecraft.world;

public interface InteractionResult {
    InteractionResult.Success SUCCESS = new Success();
    InteractionResult.Fail FAIL = new Fail();
    InteractionResult.Pass PASS = new Pass();

    /**
     * Minecraft's Success record also carries swing and item context.
     */
    final class Success implements InteractionResult {
        @Override
        public String toString() {
            return "SUCCESS";
        }
    }

    final class Fail implements InteractionResult {
        @Override
        public String toString() {
            return "FAIL";
        }
    }

    final class Pass implements InteractionResult {
        @Override
        public String toString() {
            return "PASS";
        }
    }
}
