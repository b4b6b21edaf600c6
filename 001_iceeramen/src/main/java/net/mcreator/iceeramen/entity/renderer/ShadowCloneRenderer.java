/*
 * Registers and draws shadow clones as player-shaped entities. For each frame the renderer picks a
 * slim or default player model, draws the clone with armor and mode layers, and then puts the
 * original model back. The texture is the owner's skin when ShadowCloneVisualResolver supplies
 * one; otherwise the clone's stored skin path is normalized into a path under this mod's
 * namespace, with a fixed fallback texture.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.Locale;

import net.mcreator.iceeramen.client.render.mode.ShadowCloneModeArmorLayer;
import net.mcreator.iceeramen.client.render.mode.ShadowCloneModeTextureLayer;
import net.mcreator.iceeramen.client.render.mode.ShadowCloneVisualResolver;
import net.mcreator.iceeramen.entity.ShadowCloneEntity;
import net.mcreator.iceeramen.systems.jutsu.UzumakiJutsuEntities;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.entity.LivingRenderer;
import net.minecraft.client.renderer.entity.layers.BipedArmorLayer;
import net.minecraft.client.renderer.entity.model.BipedModel;
import net.minecraft.client.renderer.entity.model.PlayerModel;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

@OnlyIn(Dist.CLIENT)
public class ShadowCloneRenderer {
	private static final String MODID = "iceeramen";
	private static final String FALLBACK_SKIN = "textures/entity/shinobi_imported/narutoshippuden.png";
	private static final ResourceLocation FALLBACK_TEXTURE = new ResourceLocation(MODID, FALLBACK_SKIN);

	public static class ModelRegisterHandler {

		@SubscribeEvent
		@OnlyIn(Dist.CLIENT)
		public void registerModels(ModelRegistryEvent event) {
			// Each shadow clone entity gets a new player renderer from this factory.
			RenderingRegistry.registerEntityRenderingHandler(UzumakiJutsuEntities.SHADOW_CLONE,
					renderManager -> new ShadowClonePlayerRenderer(renderManager));
		}
	}

	private static final class ShadowClonePlayerRenderer
			extends LivingRenderer<ShadowCloneEntity, PlayerModel<ShadowCloneEntity>> {
		private final PlayerModel<ShadowCloneEntity> defaultModel = new PlayerModel<>(0.0F, false);
		private final PlayerModel<ShadowCloneEntity> slimModel = new PlayerModel<>(0.0F, true);

		private ShadowClonePlayerRenderer(EntityRendererManager renderManager) {
			// 0.42 is the shadow radius; the model passed here is replaced on every render.
			super(renderManager, new PlayerModel<>(0.0F, false), 0.42F);
			// Layers draw in the order added: equipment armor first, then the mode texture and
			// mode armor layers.
			func_177094_a(new ShadowCloneEquipmentArmorLayer(this));
			func_177094_a(new ShadowCloneModeTextureLayer(this));
			func_177094_a(new ShadowCloneModeArmorLayer(this));
		}

		@Override
		public void func_225623_a_(ShadowCloneEntity clone, float entityYaw, float partialTicks,
				MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight) {
			PlayerModel<ShadowCloneEntity> previousModel = field_77045_g;
			// The slim model is used only when the resolver reports small arms for this clone.
			PlayerModel<ShadowCloneEntity> activeModel = ShadowCloneVisualResolver.hasSmallArms(clone)
					? slimModel : defaultModel;
			field_77045_g = activeModel;
			try {
				super.func_225623_a_(clone, entityYaw, partialTicks, matrixStack, buffer, packedLight);
			} finally {
				// Restoring in finally keeps the renderer's shared model field from staying
				// swapped if rendering throws.
				field_77045_g = previousModel;
			}
		}

		@Override
		public ResourceLocation func_110775_a(ShadowCloneEntity clone) {
			ResourceLocation ownerSkin = ShadowCloneVisualResolver.getOwnerSkin(clone);
			return ownerSkin == null ? resolveSkin(clone.getSkinPath()) : ownerSkin;
		}
	}

	private static final class ShadowCloneEquipmentArmorLayer
			extends BipedArmorLayer<ShadowCloneEntity, PlayerModel<ShadowCloneEntity>, BipedModel<ShadowCloneEntity>> {
		private ShadowCloneEquipmentArmorLayer(ShadowClonePlayerRenderer renderer) {
			// A model inflated by 0.5 for the leggings and one inflated by 1.0 for the other armor
			// pieces.
			super(renderer, new BipedModel<>(0.5F), new BipedModel<>(1.0F));
		}
	}

	private static ResourceLocation resolveSkin(String skinPath) {
		String normalized = normalizeSkinPath(skinPath);
		// Null, empty or whitespace-only paths lead to the fallback texture.
		return normalized.isEmpty() ? FALLBACK_TEXTURE : new ResourceLocation(MODID, normalized);
	}

	private static String normalizeSkinPath(String skinPath) {
		if (skinPath == null) {
			return "";
		}
		// Example: "iceeramen:Shinobi_Imported\Foo" becomes "iceeramen:Shinobi_Imported/Foo",
		// loses its namespace, is lowercased to "shinobi_imported/foo", and ends as
		// "textures/entity/shinobi_imported/foo.png".
		String normalized = skinPath.trim().replace('\\', '/');
		if (normalized.isEmpty()) {
			return "";
		}
		if (normalized.startsWith(MODID + ":")) {
			normalized = normalized.substring((MODID + ":").length());
		}
		// Any other namespace is dropped too, so the path always resolves under this mod.
		int namespaceSeparator = normalized.indexOf(':');
		if (namespaceSeparator >= 0) {
			normalized = normalized.substring(namespaceSeparator + 1);
		}
		while (normalized.startsWith("/")) {
			normalized = normalized.substring(1);
		}
		if (normalized.startsWith("assets/" + MODID + "/")) {
			normalized = normalized.substring(("assets/" + MODID + "/").length());
		}
		// Lowercasing happens only after the prefixes are stripped, so the prefix checks above are
		// case-sensitive.
		normalized = normalized.toLowerCase(Locale.ROOT);
		if (normalized.startsWith("textures/entities/shinobi_imported/")) {
			normalized = "textures/entity/shinobi_imported/"
					+ normalized.substring("textures/entities/shinobi_imported/".length());
		} else if (normalized.startsWith("entity/shinobi_imported/")) {
			normalized = "textures/" + normalized;
		} else if (normalized.startsWith("shinobi_imported/")) {
			normalized = "textures/entity/" + normalized;
		} else if (!normalized.startsWith("textures/")) {
			normalized = "textures/entity/shinobi_imported/" + normalized;
		}
		return normalized.endsWith(".png") ? normalized : normalized + ".png";
	}
}
