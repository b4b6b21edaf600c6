/*
 * Chooses the pixel width and height used for GUI clipping. The framebuffer size wins when the
 * flag passed as runningOnMac is set and that size is positive; otherwise the window size is used.
 * scissorY turns a top-origin bottom edge into a bottom-origin Y based on that height. Only width
 * writes the one-time debug line of window metrics.
 */
package net.mcreator.iceeramen.client.gui;

import net.mcreator.iceeramen.IceeramenMod;
import net.minecraft.client.MainWindow;
import net.minecraft.client.Minecraft;

/**
 * Picks the physical window dimensions used for GUI clipping, preferring the
 * framebuffer size on macOS.
 */
public final class GuiPhysicalDimensions {
    /**
     * Set once the metrics line has been written. It is volatile so the check outside the lock
     * sees the write made inside it.
     */
    private static volatile boolean loggedMacMetrics;

    private GuiPhysicalDimensions() {}

    public static int width(MainWindow window) {
        logMacMetrics(window);
        return select(Minecraft.field_142025_a, window.func_198105_m(), window.func_198109_k());
    }

    public static int height(MainWindow window) {
        return select(Minecraft.field_142025_a, window.func_198083_n(), window.func_198091_l());
    }

    /**
     * Converts a GUI rectangle's physical bottom edge into a bottom-origin Y coordinate.
     */
    public static int scissorY(MainWindow window, int physicalBottom) {
        return bottomOriginY(height(window), physicalBottom);
    }

    /**
     * Both results are at least 1. Example: on Mac with window 1280 and framebuffer 2560 it
     * returns 2560, and with framebuffer 0 it falls back to 1280. Off Mac, a window size of 0
     * gives 1.
     */
    static int select(boolean runningOnMac, int windowDimension, int framebufferDimension) {
        int legacyDimension = Math.max(1, windowDimension);
        if (!runningOnMac || framebufferDimension <= 0) {
            return legacyDimension;
        }
        return Math.max(1, framebufferDimension);
    }

    /**
     * Example: height 1440 and bottom edge 900 give 540.
     */
    static int bottomOriginY(int physicalHeight, int physicalBottom) {
        return physicalHeight - physicalBottom;
    }

    private static void logMacMetrics(MainWindow window) {
        if (!Minecraft.field_142025_a || loggedMacMetrics) {
            return;
        }
        synchronized (GuiPhysicalDimensions.class) {
            if (loggedMacMetrics) return;
            IceeramenMod.LOGGER.debug(
                    "macOS GUI metrics: window={}x{}, framebuffer={}x{}, scaled={}x{}, GUI scale={}",
                    window.func_198105_m(), window.func_198083_n(),
                    window.func_198109_k(), window.func_198091_l(),
                    window.func_198107_o(), window.func_198087_p(), window.func_198100_s());
            loggedMacMetrics = true;
        }
    }
}
