package net.mcreator.iceeramen.client.render.armor;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.client.render.geo.GeoRenderOptions;
import net.mcreator.iceeramen.client.render.geo.GeoRenderSnapshot;
import net.mcreator.iceeramen.entity.renderer.TayuyaCursedSealSkin;
import net.mcreator.iceeramen.systems.jutsu.TemariWarFan;
import net.minecraft.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Per-draw bone visibility for armour models: hides the prop bone while the
 * war fan is out of the wearer's back, and switches sleeves and curse-level
 * parts by the drawn entity's curse level.
 *
 * <p>The "drawing" entity is set by a window around each armour draw
 * ({@link #begin}/{@link #end}); with no entity set nothing is hidden.
 */
@OnlyIn(Dist.CLIENT)
public final class NpcOutfitPropVisibility {

    /** The prop marker bone the armour geo names. */
    public static final String PROP_BONE = "Gear";

    /**
     * A single static slot that is valid only between begin and end. A nested begin overwrites it
     * and its end clears it to null, so windows must not nest.
     */
    @Nullable
    private static LivingEntity drawing;

    private NpcOutfitPropVisibility() {}

    /** Open the visibility window for an armour draw pass about to run. */
    public static void begin(@Nullable LivingEntity entity) {
        drawing = entity;
    }

    /** Close the window. */
    public static void end() {
        drawing = null;
    }

    /** True iff the entity being drawn has its war fan out of its back. */
    public static boolean hidesProp() {
        // With no entity set this is false, so nothing is hidden outside a window.
        return drawing != null && TemariWarFan.outOfBack(drawing);
    }

    /**
     * Hides the prop subtree when the model has the prop bone and the drawn
     * entity hides its prop; otherwise returns the options unchanged.
     */
    public static GeoRenderOptions apply(GeoRenderOptions options, boolean modelHasProp) {
        // Both conditions are needed; a model without the prop bone is never changed.
        return modelHasProp && hidesProp()
                ? options.hideSubtree(PROP_BONE) : options;
    }

    /** As {@link #apply(GeoRenderOptions, GeoRenderSnapshot, int)} with no worn level. */
    public static GeoRenderOptions apply(GeoRenderOptions options, GeoRenderSnapshot bind) {
        return apply(options, bind, 0);
    }

    /**
     * The prop hide plus the curse look: chakra armour is handed to
     * {@link SnowChakraArmourLook}; otherwise a cursed wearer shows the rolled
     * sleeves and an uncursed one the plain sleeves, and level 2 or more hides
     * {@link #LEVEL_TWO_HIDDEN}. {@code wornLevel} raises the entity's curse
     * level, never lowers it.
     */
    public static GeoRenderOptions apply(GeoRenderOptions options, GeoRenderSnapshot bind,
                                  int wornLevel) {
        // The prop hide is applied first, so chakra armour also loses its prop while the fan is
        // out.
        options = apply(options, bind.hasBone(PROP_BONE));
        if (SnowChakraArmourLook.isChakraArmour(bind)) {
            return SnowChakraArmourLook.apply(options, bind, drawing);
        }
        // Only models with the right rolled sleeve bone get the sleeve and level-2 switching;
        // others return with just the prop rule.
        if (!bind.hasBone(ROLLED_SLEEVES[0])) {
            return options;
        }
        // Example: entity level 1 with worn level 3 gives 3; entity level 2 with worn level 0
        // gives 2.
        int level = Math.max(curseLevel(), wornLevel);
        // A cursed level hides the plain sleeves so the rolled ones show. Level 0 hides the rolled
        // ones instead.
        for (String sleeve : level > 0 ? SLEEVES : ROLLED_SLEEVES) {
            if (bind.hasBone(sleeve)) {
                options = options.hideSubtree(sleeve);
            }
        }
        if (level >= 2) {
            for (String part : LEVEL_TWO_HIDDEN) {
                if (bind.hasBone(part)) {
                    options = options.hideSubtree(part);
                }
            }
        }
        return options;
    }

    /** The plain sleeve bones. */
    public static final String[] SLEEVES = {"RightSleeve", "LeftSleeve"};
    /** Their rolled siblings, in the same order. */
    public static final String[] ROLLED_SLEEVES = {"RightSleeveRolled", "LeftSleeveRolled"};

    /** Bones hidden from curse level 2 on. */
    public static final String[] LEVEL_TWO_HIDDEN =
            {"Hat", "Hair", "HairBack"};

    /** The drawn entity's curse level; 0 when nothing is being drawn. */
    public static int curseLevel() {
        // Outside a draw window this gives 0, so only wornLevel can raise the level.
        return drawing == null ? 0 : TayuyaCursedSealSkin.level(drawing);
    }
}
