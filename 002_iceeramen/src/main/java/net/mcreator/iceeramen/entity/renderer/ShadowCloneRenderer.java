/*
 * Registers and draws the shadow clone entity with the player model. It picks slim or wide arms
 * per clone, and takes the skin from the owner or from a stored path. ModelRegisterHandler binds
 * ShadowClonePlayerRenderer to the entity type. That renderer adds armour, mode-texture and
 * mode-armour layers, swaps its model for each render call, hides names on masked clones and
 * scales the body to 0.9375. If the owner has no resolvable skin, resolveSkin turns the clone's
 * stored path into a texture in this mod's namespace, and an empty path gives the fallback skin.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.Locale;

import net.mcreator.iceeramen.client.render.mode.ShadowCloneModeArmorLayer;
import net.mcreator.iceeramen.client.render.mode.ShadowCloneModeTextureLayer;
import net.mcreator.iceeramen.client.render.mode.ShadowCloneVisualResolver;
import net.mcreator.iceeramen.entity.ShadowCloneEntity;
import net.mcreator.iceeramen.systems.identity.AnbuIdentityService;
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
	/**
	 * Used whenever the stored skin path is null or blank.
	 */
	private static final ResourceLocation FALLBACK_TEXTURE = new ResourceLocation(MODID, FALLBACK_SKIN);

	public static class ModelRegisterHandler {
		@SubscribeEvent
		@OnlyIn(Dist.CLIENT)
		public void registerModels(ModelRegistryEvent event) {
			RenderingRegistry.registerEntityRenderingHandler(
					UzumakiJutsuEntities.SHADOW_CLONE, renderManager -> new ShadowClonePlayerRenderer(renderManager));
		}
	}

	/**
	 * Renders the clone with a player model, switching to the slim model when the
	 * clone's skin uses small arms.
	 */
	private static final class ShadowClonePlayerRenderer
			extends LivingRenderer<ShadowCloneEntity, PlayerModel<ShadowCloneEntity>> {
		/**
		 * Both models are made once per renderer and swapped in for each call. The model given to
		 * super is a separate instance that is put back after each render.
		 */
		private final PlayerModel<ShadowCloneEntity> defaultModel = new PlayerModel<>(0.0F, false);
		private final PlayerModel<ShadowCloneEntity> slimModel = new PlayerModel<>(0.0F, true);

		private ShadowClonePlayerRenderer(final EntityRendererManager renderManager) {
			super(renderManager, new PlayerModel<>(0.0F, false), 0.42F);
			// Layers are drawn in the order they are added: equipment armour, then mode texture,
			// then mode armour.
			this.func_177094_a(new ShadowCloneEquipmentArmorLayer(this));
			this.func_177094_a(new ShadowCloneModeTextureLayer(this));
			this.func_177094_a(new ShadowCloneModeArmorLayer(this));
		}

		@Override
		public void func_225623_a_(final ShadowCloneEntity clone, final float entityYaw,
								   final float partialTick, final MatrixStack matrixStack,
								   final IRenderTypeBuffer buffer, final int packedLight) {
			// The previous model is restored in finally, so an exception cannot leave the slim
			// model in place for the next entity.
			final PlayerModel<ShadowCloneEntity> previousModel = this.field_77045_g;
			final PlayerModel<ShadowCloneEntity> activeModel =
					ShadowCloneVisualResolver.hasSmallArms(clone) ? this.slimModel : this.defaultModel;
			this.field_77045_g = activeModel;
			try {
				super.func_225623_a_(clone, entityYaw, partialTick, matrixStack, buffer, packedLight);
			} finally {
				this.field_77045_g = previousModel;
			}
		}

		@Override
		public ResourceLocation func_110775_a(final ShadowCloneEntity entity) {
			final ResourceLocation ownerSkin = ShadowCloneVisualResolver.getOwnerSkin(entity);
			// The owner's skin wins. The stored path is used only when the resolver returns null.
			return ownerSkin == null ? resolveSkin(entity.getSkinPath()) : ownerSkin;
		}

		@Override
		protected boolean func_177070_b(ShadowCloneEntity clone) {
			// A masked clone never shows a name; otherwise the base rule applies.
			return !AnbuIdentityService.isMasked(clone) && super.func_177070_b(clone);
		}

		@Override
		protected void func_225620_a_(final ShadowCloneEntity entity, final MatrixStack matrixStack,
									  final float partialTickTime) {
			super.func_225620_a_(entity, matrixStack, partialTickTime);
			// Shrinks the clone by 1/16 on all axes after the base pre-render transform.
			matrixStack.func_227862_a_(0.9375F, 0.9375F, 0.9375F);
		}
	}

	private static final class ShadowCloneEquipmentArmorLayer extends
			BipedArmorLayer<ShadowCloneEntity, PlayerModel<ShadowCloneEntity>, BipedModel<ShadowCloneEntity>> {
		private ShadowCloneEquipmentArmorLayer(final ShadowClonePlayerRenderer renderer) {
			// The 0.5 model is used for leggings and the 1.0 model for the other armour pieces.
			super(renderer, new BipedModel<>(0.5F), new BipedModel<>(1.0F));
		}
	}

	private static ResourceLocation resolveSkin(final String storedPath) {
		final String normalized = normalizeSkinPath(storedPath);
		if (normalized.isEmpty()) {
			return FALLBACK_TEXTURE;
		}
		return new ResourceLocation(MODID, normalized);
	}

	/**
	 * Trace of " iceeramen:Assets\iceeramen\Textures\Entities\Shinobi_Imported\Blue": trim and
	 * convert the slashes, strip "iceeramen:", strip the assets prefix regardless of case,
	 * lowercase, rewrite "entities" to "entity", then append ".png". The result is
	 * "textures/entity/shinobi_imported/blue.png".
	 */
	private static String normalizeSkinPath(final String storedPath) {
		if (storedPath == null) {
			return "";
		}
		String normalized = storedPath.trim().replace('\\', '/');
		if (normalized.isEmpty()) {
			return "";
		}
		if (normalized.startsWith(MODID + ":")) {
			normalized = normalized.substring((MODID + ":").length());
		}
		// Any other namespace is also cut at its first colon, so "minecraft:x" becomes "x" and
		// always resolves under this mod.
		final int namespaceSeparator = normalized.indexOf(':');
		if (namespaceSeparator >= 0) {
			normalized = normalized.substring(namespaceSeparator + 1);
		}
		while (normalized.startsWith("/")) {
			normalized = normalized.substring(1);
		}
		if (normalized.regionMatches(true, 0, "assets/" + MODID + "/", 0, ("assets/" + MODID + "/").length())) {
			normalized = normalized.substring(("assets/" + MODID + "/").length());
		}
		// Lowercased after the prefixes are stripped, because resource paths must be lowercase.
		normalized = normalized.toLowerCase(Locale.ROOT);
		// Maps the legacy "entities" folder, bare "entity/..." and "shinobi_imported/..." forms,
		// or a bare file name, onto the single texture folder. Paths already under "textures/" are
		// left as they are.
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
		// ".png" is added only if missing, and the earlier lowercasing means ".PNG" already
		// counts.
		return normalized.endsWith(".png") ? normalized : normalized + ".png";
	}
}
