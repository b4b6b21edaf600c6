/*
 * Looks up the item a shinobi NPC template must hold in its main hand; only the Kisame and Uchiha
 * world boss templates have one, and any other id, null included, gets null. The two checks build
 * on that lookup, so an unlisted template is never locked and never repaired.
 */
package net.mcreator.iceeramen.entity;

import javax.annotation.Nullable;

import net.minecraft.util.ResourceLocation;

public final class ShinobiNpcEquipmentPolicy {
    public static final String KISAME_TEMPLATE_ID = "kisame_boss";

    private static final ResourceLocation SAMEHADA = new ResourceLocation("iceeramen", "samehada");
    private static final ResourceLocation ITACHI_KATANA = new ResourceLocation("iceeramen:itachi_katana");

    private ShinobiNpcEquipmentPolicy() {
    }

    @Nullable
    public static ResourceLocation requiredMainHandItem(String templateId) {
        if (KISAME_TEMPLATE_ID.equals(templateId)) {
            return SAMEHADA;
        }
        return "ems_uchiha_world_boss".equals(templateId) ? ITACHI_KATANA : null;
    }

    public static boolean hasLockedMainHand(String templateId) {
        return requiredMainHandItem(templateId) != null;
    }

    /**
     * True only when the template has a required item and the current one differs; a null current
     * item counts as different, so an empty hand is repaired.
     */
    public static boolean shouldRepairMainHand(String templateId, @Nullable ResourceLocation currentItemId) {
        ResourceLocation required = requiredMainHandItem(templateId);
        return required != null && !required.equals(currentItemId);
    }
}
