/*
 * Turns a wood clone's appearance profile into a skin texture and caches the result per clone.
 * getSnapshotSkin builds a key from the profile's id, name and texture properties, and loads again
 * only when that key changes. loadSnapshot picks a default skin from the owner UUID as fallback.
 * It returns the real skin at once when SkinManager already has it; otherwise it returns a
 * fallback entry that a SkinManager callback updates in place.
 */
package net.mcreator.iceeramen.client.render.mode;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;
import com.mojang.authlib.properties.Property;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.YamatoWoodCloneEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Resolves a Yamato clone's replicated visual profile into client textures.
 */
@OnlyIn(Dist.CLIENT)
public final class YamatoWoodCloneVisualResolver {

    /**
     * Weak keys let an entry go once its clone entity is no longer referenced elsewhere.
     */
    private static final Map<YamatoWoodCloneEntity, CachedSkin> CACHE = new WeakHashMap<>();

    private YamatoWoodCloneVisualResolver() {}

    public static ResourceLocation getSnapshotSkin(YamatoWoodCloneEntity clone) {
        if (clone == null) {
            // A null clone gets the generic default skin and nothing is cached.
            return DefaultPlayerSkin.func_177335_a();
        }

        GameProfile profile = clone.getAppearanceProfile();
        String snapshotKey = profileSnapshotKey(profile);
        CachedSkin cached = CACHE.get(clone);
        // Any change to the profile's id, name, texture value or signature produces a new key and
        // therefore a fresh load.
        if (cached == null || !cached.snapshotKey.equals(snapshotKey)) {
            cached = loadSnapshot(clone, profile, snapshotKey);
            CACHE.put(clone, cached);
        }
        return cached.skin;
    }

    private static CachedSkin loadSnapshot(YamatoWoodCloneEntity clone, @Nullable GameProfile profile,
                                           String snapshotKey) {
        UUID ownerId = clone.getAppearanceOwnerUUID();
        // Without an owner UUID the generic default skin is used; with one, the default is chosen
        // from that UUID.
        ResourceLocation fallback = ownerId == null
                ? DefaultPlayerSkin.func_177335_a()
                : DefaultPlayerSkin.func_177334_a(ownerId);
        Minecraft minecraft = Minecraft.func_71410_x();
        // With no profile, the fallback entry stays cached under the null-profile key until a
        // profile appears and changes the key.
        if (profile == null || minecraft == null) {
            return new CachedSkin(snapshotKey, fallback);
        }

        SkinManager manager = minecraft.func_152342_ad();
        Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> textures = manager.func_152788_a(profile);
        MinecraftProfileTexture skin = textures.get(MinecraftProfileTexture.Type.SKIN);
        if (skin != null) {
            return new CachedSkin(snapshotKey, manager.func_152792_a(skin, MinecraftProfileTexture.Type.SKIN));
        }

        // This entry is cached and returned with the fallback right away. The callback replaces
        // its skin only for a SKIN texture, and callers see the new value on their next read of
        // the entry.
        CachedSkin pending = new CachedSkin(snapshotKey, fallback);
        manager.func_152790_a(profile, (type, location, texture) -> {
            if (type == MinecraftProfileTexture.Type.SKIN) {
                pending.skin = location;
            }
        }, false);
        return pending;
    }

    private static String profileSnapshotKey(@Nullable GameProfile profile) {
        if (profile == null) {
            // Every null profile maps to the same key, so repeated calls without a profile reuse
            // one fallback entry.
            return "";
        }
        StringBuilder key = new StringBuilder(192);
        key.append(profile.getId()).append('|').append(profile.getName());
        // Each texture property adds its value and, when signed, its signature, in the property
        // map's iteration order.
        for (Property property : profile.getProperties().get("textures")) {
            key.append('|').append(property.getValue());
            if (property.hasSignature()) {
                key.append('|').append(property.getSignature());
            }
        }
        return key.toString();
    }

    private static final class CachedSkin {
        private final String snapshotKey;
        /**
         * Volatile so that a value written by the SkinManager callback is seen by threads that
         * later read the cached entry.
         */
        private volatile ResourceLocation skin;

        private CachedSkin(String snapshotKey, ResourceLocation skin) {
            this.snapshotKey = snapshotKey;
            this.skin = skin;
        }
    }
}
