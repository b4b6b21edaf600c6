package net.mcreator.iceeramen.config;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Client-side presentation toggles. These only change what this player sees; damage, timing and
 * hit areas are identical either way.
 */
public final class IceeRamenClientConfig {

    /**
     * Built once in the static block after every define. A value defined after build() would not
     * belong to the spec.
     */
    public static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.BooleanValue MEMORY_FILM_EFFECTS;
    public static final ForgeConfigSpec.BooleanValue CLASSIC_RASENGAN_VISUALS;
    public static final ForgeConfigSpec.BooleanValue CLASSIC_CHIDORI_VISUALS;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        b.push("chronicle");
        MEMORY_FILM_EFFECTS = b
                .comment("Old-film look while a Chronicle memory (flashback) plays: fine animated film grain, a faint flicker",
                        "and a soft vignette swell with the \"A Memory\" title card. Off keeps the plain sepia tint and vignette.",
                        "Also on the Shinobi scroll: Settings > Memories.")
                .define("memory_film_effects", true);
        b.pop();
        b.push("visuals");
        CLASSIC_RASENGAN_VISUALS = b
                .comment("Draw Rasengan and Rasenshuriken with their older soft-glow visuals instead of the cel (anime) look.",
                        "Only changes what this player sees; damage, timing and hit areas are the same either way.")
                .define("classic_rasengan_visuals", false);
        CLASSIC_CHIDORI_VISUALS = b
                .comment("Draw Chidori, Purple Lightning Cutter, Chidori Spear and Chidori Current with their older glow visuals",
                        "instead of the cel (anime) look. Only changes what this player sees; damage, timing and hit areas are the same.")
                .define("classic_chidori_visuals", false);
        b.pop();
        SPEC = b.build();
    }

    private IceeRamenClientConfig() {
    }

    /**
     * get() throws until the client config is loaded. The fallback true must match the define
     * default above.
     */
    public static boolean memoryFilmEffects() {
        try {
            return (boolean) MEMORY_FILM_EFFECTS.get();
        } catch (RuntimeException notLoaded) {
            return true;
        }
    }

    /** True when the player opted back into the pre-cel, soft-glow Rasengan visuals. */
    public static boolean classicRasenganVisuals() {
        // The fallback false mirrors the define default.
        try {
            return (boolean) CLASSIC_RASENGAN_VISUALS.get();
        } catch (RuntimeException notLoaded) {
            return false;
        }
    }

    /** True when the player opted back into the pre-cel, glowing Chidori-family visuals. */
    public static boolean classicChidoriVisuals() {
        try {
            return (boolean) CLASSIC_CHIDORI_VISUALS.get();
        } catch (RuntimeException notLoaded) {
            return false;
        }
    }

    /** Sets and persists the memory film setting. Does nothing if the spec is not loaded. */
    public static void setMemoryFilmEffects(boolean on) {
        // save() writes the new value to the config file. Before the spec is loaded, the catch
        // skips both calls without effect.
        try {
            MEMORY_FILM_EFFECTS.set(on);
            MEMORY_FILM_EFFECTS.save();
        } catch (RuntimeException ignored) {
        }
    }
}
