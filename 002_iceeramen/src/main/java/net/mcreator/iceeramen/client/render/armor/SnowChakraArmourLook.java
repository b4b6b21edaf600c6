package net.mcreator.iceeramen.client.render.armor;

import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.client.render.geo.GeoRenderOptions;
import net.mcreator.iceeramen.client.render.geo.GeoRenderSnapshot;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.items.NpcCharacterOutfits;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The chakra armour look: which wearer's piece set a chakra armour model
 * shows, and whether it draws intact or cracked. The broken state is kept
 * client-side per entity.
 */
@OnlyIn(Dist.CLIENT)
public final class SnowChakraArmourLook {

    /**
     * These names must match the bone names in the chakra armour geo exactly.
     */
    public static final String CORE = "Core";
    public static final String CORE_CRACKED = "CoreCracked";
    public static final String DISC = "MizoreDisc";
    public static final String DISC_CRACKED = "MizoreDiscCracked";

    /** Per wearer: the skin-file prefix, then the bones only that wearer shows. */
    private static final String[][] WEARER_BONES = {
            {"nadare", "NadarePauldron"},
            {"mizore", "MizorePauldron", "MizoreGauntlet", "MizoreDisc", "MizoreDiscCracked"},
            {"fubuki", "FubukiBracerRight", "FubukiBracerLeft"}};

    private SnowChakraArmourLook() {}

    /** True iff the model has both the intact and the cracked core. */
    public static boolean isChakraArmour(GeoRenderSnapshot bind) {
        // A model counts as chakra armour only with both the intact and the cracked core.
        return bind.hasBone(CORE) && bind.hasBone(CORE_CRACKED);
    }

    /** The piece set this body wears, keyed off the rendered skin file;
     *  "nadare" when no prefix matches or the entity is not a shinobi NPC. */
    public static String wearer(@Nullable LivingEntity entity) {
        if (entity instanceof ShinobiNpcEntity.CustomEntity) {
            String skin = NpcCharacterOutfits.skinFile(((ShinobiNpcEntity.CustomEntity) entity).getSkinPath());
            // Prefixes are tried in array order and the first match wins; a skin file starting
            // with "mizore" gives "mizore".
            for (String[] wearer : WEARER_BONES) {
                if (skin.startsWith(wearer[0])) {
                    return wearer[0]; // "nadare" | "mizore" | "fubuki"
                }
            }
        }
        return "nadare";
    }

    /**
     * Weak keys let an entry drop once its entity is no longer otherwise referenced. Nothing here
     * removes entries, so a broken state lasts until then.
     */
    private static final Map<Entity, Boolean> BROKEN = new WeakHashMap<>();

    /** True iff the entity has been marked broken. */
    public static boolean broken(@Nullable LivingEntity entity) {
        return entity != null && BROKEN.containsKey(entity);
    }

    /** Hides the other wearers' pieces, and the cracked or intact core (and
     *  Mizore's disc) depending on the broken state. */
    public static GeoRenderOptions apply(GeoRenderOptions options, GeoRenderSnapshot bind,
                                         @Nullable LivingEntity drawing) {
        String who = wearer(drawing);
        boolean broken = broken(drawing);
        // Every bone listed for the other two wearers is hidden; only the drawn wearer's own
        // pieces stay.
        for (String[] wearer : WEARER_BONES) {
            if (!wearer[0].equals(who)) {
                for (int i = 1; i < wearer.length; i++) {
                    options = hide(options, bind, wearer[i]);
                }
            }
        }
        // A broken entity shows the cracked core; an intact one shows the plain core.
        options = hide(options, bind, broken ? CORE : CORE_CRACKED);
        // Only Mizore's disc is switched here, because for other wearers both disc bones were
        // already hidden by the loop.
        if ("mizore".equals(who)) {
            options = hide(options, bind, broken ? DISC : DISC_CRACKED);
        }
        return options;
    }

    private static GeoRenderOptions hide(GeoRenderOptions options, GeoRenderSnapshot bind, String bone) {
        // Hiding a bone the model lacks is skipped, so callers need not check it first.
        return bind.hasBone(bone) ? options.hideSubtree(bone) : options;
    }

    /** Marks the shinobi NPC whose hit-box centre is nearest to {@code at},
     *  within 2.5 blocks, as broken. */
    public static void markBroken(@Nullable World world, Vector3d at) {
        if (world == null) {
            return;
        }
        ShinobiNpcEntity.CustomEntity nearest = null;
        // Starts at 6.25 (2.5 × 2.5); only NPCs whose distance value is below this can be picked.
        double best = 2.5D * 2.5D;
        // The box only gathers candidates; the 2.5-block limit is enforced by the distance test.
        for (ShinobiNpcEntity.CustomEntity npc : world.func_217357_a(ShinobiNpcEntity.CustomEntity.class,
                new AxisAlignedBB(at, at).func_186662_g(3D))) {
            double distance = npc.func_174813_aQ().func_189972_c().func_72436_e(at);
            // The test is strict, so on equal distances the first NPC found is kept.
            if (distance < best) {
                best = distance;
                nearest = npc;
            }
        }
        // If no NPC is within range, nothing is marked.
        if (nearest != null) {
            BROKEN.put(nearest, Boolean.TRUE);
        }
    }
}
