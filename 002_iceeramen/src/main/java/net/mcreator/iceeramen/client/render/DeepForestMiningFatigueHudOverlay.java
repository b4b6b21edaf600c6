/*
 * Draws one extra effect icon in the top-right HUD while the deep forest fatigue controller
 * reports it active for the local player. After the whole overlay is drawn, it counts the harmful
 * effect icons already shown and puts a new slot just to their left. The slot holds the inventory
 * effect frame, the mining fatigue sprite and a "V" label.
 */
package net.mcreator.iceeramen.client.render;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.systems.RenderSystem;

import net.mcreator.iceeramen.systems.jutsu.DeepForestMiningFatigueController;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.AbstractGui;
import net.minecraft.client.gui.screen.inventory.ContainerScreen;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.potion.EffectInstance;
import net.minecraft.potion.Effects;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class DeepForestMiningFatigueHudOverlay {
    private DeepForestMiningFatigueHudOverlay() { }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void render(RenderGameOverlayEvent.Post event) {
        // Only the ALL post event is handled, so the icon is drawn once per frame, after the other
        // HUD elements.
        if (event.getType() != RenderGameOverlayEvent.ElementType.ALL) {
            return;
        }
        Minecraft minecraft = Minecraft.func_71410_x();
        if (minecraft == null || minecraft.field_71439_g == null
                || !DeepForestMiningFatigueController.isActive(minecraft.field_71439_g)) {
            return;
        }

        int harmfulIcons = 0;
        // Counts the effects shown on the HUD whose effect is not beneficial. These fill the
        // second icon row, which the extra slot extends.
        for (EffectInstance effect : minecraft.field_71439_g.func_70651_bq()) {
            if (effect.shouldRenderHUD() && effect.func_205348_f() && !effect.func_188419_a().func_188408_i()) {
                harmfulIcons++;
            }
        }

        // Each icon takes 25 pixels from the right edge. With a scaled width of 427 and two
        // harmful icons, x = 427 - 75 = 352, just left of the second icon.
        int x = minecraft.func_228018_at_().func_198107_o() - 25 * (harmfulIcons + 1);
        // The row moves down 15 pixels when func_71355_q is true.
        int y = minecraft.func_71355_q() ? 42 : 27;
        MatrixStack matrixStack = event.getMatrixStack();

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.color4f(1.0F, 1.0F, 1.0F, 1.0F);
        minecraft.func_110434_K().func_110577_a(ContainerScreen.field_147001_a);
        // Draws a 24 by 24 frame cut from (141, 166) of the 256 by 256 container texture.
        AbstractGui.func_238466_a_(matrixStack, x, y, 24, 24, 141.0F, 166.0F, 24, 24, 256, 256);

        TextureAtlasSprite sprite = minecraft.func_213248_ap().func_215288_a(Effects.field_76419_f);
        minecraft.func_110434_K().func_110577_a(sprite.func_229241_m_().func_229223_g_());
        // The 18 by 18 sprite is inset 3 pixels inside the 24-pixel frame.
        AbstractGui.func_238470_a_(matrixStack, x + 3, y + 3, 0, 18, 18, sprite);

        // The label is drawn white; the font renderer treats a color with no alpha bits as opaque.
        minecraft.field_71466_p.func_238405_a_(matrixStack, "V", x + 17, y + 15, 0x00ffffff);
        RenderSystem.disableBlend();
    }
}
