// Stand-in for MutableComponent (Minecraft): plain text that can be appended to.
package net.minecraft.network.chat;

public class MutableComponent implements Component {
    private final StringBuilder text;

    MutableComponent(String text) {
        this.text = new StringBuilder(text);
    }

    public MutableComponent append(String more) {
        text.append(more);
        return this;
    }

    public MutableComponent append(Component more) {
        return append(more.getString());
    }

    @Override
    public String getString() {
        return text.toString();
    }

    /**
     * Compares only plain text; Minecraft's also compares style and siblings.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof MutableComponent component && component.getString().equals(getString());
    }

    @Override
    public int hashCode() {
        return getString().hashCode();
    }

    @Override
    public String toString() {
        return getString();
    }
}
