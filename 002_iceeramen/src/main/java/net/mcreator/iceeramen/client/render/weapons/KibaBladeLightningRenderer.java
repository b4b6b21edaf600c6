/*
 * Decides whether a living holder's lightning blade aura should be drawn. When it should,
 * renderAttached passes a per-holder, per-component seed and a smooth tick to
 * LightningStyleVfxRenderer.renderKibaBladeAura. The gate combines two Susanoo suppression checks
 * with an item check. renderAttached applies it only after the flame profile names the same weapon
 * path.
 */
package net.mcreator.iceeramen.client.render.weapons;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.mcreator.iceeramen.client.render.inferno.InfernoSwordFlameProfile;
import net.mcreator.iceeramen.client.render.mode.GroundedSusanooStageThreeView;
import net.mcreator.iceeramen.client.render.mode.SusanooPilotClientView;
import net.mcreator.iceeramen.entity.renderer.LightningStyleVfxRenderer;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class KibaBladeLightningRenderer {
    /**
     * Registry path shared by the item check and the profile check, so both must name the same
     * weapon.
     */
    private static final String WEAPON_PATH = "kiba_blades";

    private KibaBladeLightningRenderer(){}

    public static boolean shouldRenderWeapon(LivingEntity holder) {
        // Player-only suppression is tested only for PlayerEntity holders; other living entities
        // go straight to the item check on the stack from func_184614_ca.
        return holder != null && !SusanooPilotClientView.shouldSuppressPilotWeaponEffects(holder)
                && (!(holder instanceof PlayerEntity)
                || !GroundedSusanooStageThreeView.shouldSuppressPlayerHeldItems((PlayerEntity) holder))
                && isKiba(holder.func_184614_ca());
    }

    public static void renderAttached(LivingEntity holder,
                                      InfernoSwordFlameProfile normalized,
                                      InfernoSwordFlameProfile.Component component,
                                      MatrixStack stack,
                                      IRenderTypeBuffer buffers,
                                      float partialTick,
                                      boolean highAural) {
        if (holder == null || normalized == null || component == null || stack == null || buffers == null
                || !WEAPON_PATH.equals(normalized.getWeaponPath())
                || !shouldRenderWeapon(holder)) {
            return;
        }
        // Multiplication binds before XOR, so the seed is (func_145782_y value × 0x1F123BB5) XOR
        // (component id hash × 0x45D9F3B), with int overflow wrapping. On one holder, different id
        // hashes always give different seeds, since multiplying by an odd constant is one-to-one
        // on 32-bit ints.
        int identity = holder.func_145782_y() * 0x1F123BB5 ^ component.getId().hashCode() * 0x45D9F3B;
        // Adds the frame fraction to field_70173_aa so the aura moves smoothly between ticks.
        float tick = ((float) holder.field_70173_aa) + partialTick;
        LightningStyleVfxRenderer.renderKibaBladeAura(identity, tick, highAural, stack, buffers);
    }

    private static boolean isKiba(ItemStack stack) {
        // An empty stack, or one whose item has no registry name, never counts as the blade.
        if (stack == null || stack.func_190926_b() || stack.func_77973_b().getRegistryName() == null) return false;
        ResourceLocation id = stack.func_77973_b().getRegistryName();
        return "iceeramen".equals(id.func_110624_b()) && WEAPON_PATH.equals(id.func_110623_a());
    }
}
