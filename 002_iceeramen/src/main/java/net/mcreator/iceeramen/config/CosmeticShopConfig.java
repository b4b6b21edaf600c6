/*
 * Defines the cosmetic_shop section of a Forge config, which holds a start time, an end time and a
 * sale mode for the Halloween sale, and provides static accessors for them. Reads go through read,
 * which returns the default when the config is not loaded yet or a value is null. The time strings
 * are then parsed to epoch milliseconds, falling back to the default constant if parsing fails.
 * Values are taken from IceeRamenConfig.SERVER.cosmeticShop; setHalloweenSaleMode writes the mode
 * and saves it.
 */
package net.mcreator.iceeramen.config;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.function.Supplier;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Store-side scheduling for shop exclusives.
 *
 * <p>Times are UTC ISO-8601 instants stored as strings.
 */
public final class CosmeticShopConfig {

    public static final String DEFAULT_HALLOWEEN_START = "2026-10-10T00:00:00Z";
    public static final String DEFAULT_HALLOWEEN_END = "2026-11-02T00:00:00Z";

    /** SCHEDULE follows the configured start and end times; OPEN/CLOSED override them. */
    public enum SaleMode { SCHEDULE, OPEN, CLOSED }

    private CosmeticShopConfig() {}

    /**
     * Adds the section to the caller's builder and returns the handles; the builder's push and pop
     * stay balanced inside.
     */
    static Values define(ForgeConfigSpec.Builder builder) {
        return new Values(builder);
    }

    /** Store start time (UTC epoch millis). Falls back to the default on a bad edit. */
    public static long halloweenSaleStartMillis() {
        // There are two layers of fallback: read covers an unloaded config, and parse covers a
        // string that is not a valid instant.
        return parse(read(() -> values().halloweenSaleStart.get(), DEFAULT_HALLOWEEN_START),
                DEFAULT_HALLOWEEN_START);
    }

    /** Store end time, UTC epoch millis, exclusive. */
    public static long halloweenSaleEndMillis() {
        return parse(read(() -> values().halloweenSaleEnd.get(), DEFAULT_HALLOWEEN_END),
                DEFAULT_HALLOWEEN_END);
    }

    /**
     * The enum value needs no parsing, so only read's fallback applies.
     */
    public static SaleMode halloweenSaleMode() {
        return read(() -> values().halloweenSaleMode.get(), SaleMode.SCHEDULE);
    }

    public static void setHalloweenSaleMode(SaleMode mode) {
        // A null mode is rejected before anything is written; save then persists the new mode to
        // the config file.
        if (mode == null) throw new IllegalArgumentException("Sale mode is required.");
        values().halloweenSaleMode.set(mode);
        values().halloweenSaleMode.save();
    }

    /** Strict validator for the configured times: a bad time is rejected, not defaulted. */
    public static boolean isInstant(Object value) {
        // Any non-String value fails. A String passes only if Instant.parse accepts it, so a date
        // without a time and zone part is refused.
        if (!(value instanceof String)) return false;
        try {
            Instant.parse((String) value);
            return true;
        } catch (DateTimeParseException e) {
            return false;
        }
    }

    /**
     * Catching RuntimeException covers both DateTimeParseException and a null value. The fallback
     * is one of the default constants, which always parse.
     */
    private static long parse(String value, String fallback) {
        try {
            return Instant.parse(value).toEpochMilli();
        } catch (RuntimeException e) {
            // A bad value falls back to the default time.
            return Instant.parse(fallback).toEpochMilli();
        }
    }

    private static Values values() {
        return IceeRamenConfig.SERVER.cosmeticShop;
    }

    /**
     * The IllegalStateException case covers a Forge config value read before loading; the
     * NullPointerException case covers a missing SERVER or cosmeticShop.
     */
    private static <T> T read(Supplier<T> getter, T fallback) {
        try {
            T value = getter.get();
            return value == null ? fallback : value;
        } catch (IllegalStateException | NullPointerException e) {
            return fallback; // config not loaded yet
        }
    }

    /**
     * Holds the three config handles; it is built only through define.
     */
    public static final class Values {
        public final ForgeConfigSpec.ConfigValue<String> halloweenSaleStart;
        public final ForgeConfigSpec.ConfigValue<String> halloweenSaleEnd;
        public final ForgeConfigSpec.EnumValue<SaleMode> halloweenSaleMode;

        private Values(ForgeConfigSpec.Builder builder) {
            // Pushing nests the three keys under cosmetic_shop, and the matching pop keeps later
            // sections out of it.
            builder.push("cosmetic_shop");
            halloweenSaleStart = builder
                    .comment("When the Halloween outfit roll goes on sale in the Store's Cosmetics tab "
                            + "(UTC, ISO-8601, e.g. 2026-10-10T00:00:00Z).")
                    .define("halloween_sale_start_utc", DEFAULT_HALLOWEEN_START, CosmeticShopConfig::isInstant);
            halloweenSaleEnd = builder
                    .comment("When the Halloween outfit roll leaves the Store (UTC, exclusive). "
                            + "Credits already bought stay openable after this.")
                    .define("halloween_sale_end_utc", DEFAULT_HALLOWEEN_END, CosmeticShopConfig::isInstant);
            halloweenSaleMode = builder
                    .comment("SCHEDULE follows the dates above; OPEN or CLOSED overrides them "
                            + "(also set by /cosmeticshop halloween open|close|schedule).")
                    .defineEnum("halloween_sale_mode", SaleMode.SCHEDULE);
            builder.pop();
        }
    }
}
