package net.minecraft;

/**
 * Stand-in for the game's shared constants: only the flag the mod reads.
 */
public class class_155 {
    /** True when the game runs in a development environment. */
    public static boolean field_1125;
}
