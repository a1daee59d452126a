// Stand-in for net.minecraft.client.KeyMapping: a named key that counts clicks and knows whether it is held.
package net.minecraft.client;

public class KeyMapping {
    private final String name;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name) { this.name = name; }
    public boolean isDown() { return down; }

    /** Presses (one click) or releases the key. */
    public void setDown(boolean down) {
        // Counts a click on each press. Minecraft counts clicks in KeyMapping.click, not in
        // setDown.
        if (down && !this.down) clickCount++;
        this.down = down;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }
}
