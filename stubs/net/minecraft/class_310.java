package net.minecraft;

/**
 * Stand-in for the game client: the game's own tick work is not modelled.
 */
public class class_310 {
    public void tick() {
    }
}
