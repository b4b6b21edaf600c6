/*
 * Draws an entity as its item, turned to face the camera, for projectile types that have no model
 * of their own. The item comes from a public getItem method found by reflection and is drawn with
 * the shared item renderer. It uses a fixed scale and can optionally be lit at full block light.
 * SpriteHandler binds this renderer to one entity type when model registration fires.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.ItemRenderer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.model.ItemCameraTransforms;
import net.minecraft.client.renderer.texture.AtlasTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

@OnlyIn(Dist.CLIENT)
public class IceeSpriteProjectileRenderer<T extends Entity> extends EntityRenderer<T> {
	private final ItemRenderer itemRenderer;
	/**
	 * A uniform scale is applied before the camera rotation; it is 1 by default.
	 */
	private final float scale;
	/**
	 * When true, block light is reported as 15, the maximum, so the sprite does not darken in
	 * shade.
	 */
	private final boolean fullBright;

	public IceeSpriteProjectileRenderer(EntityRendererManager renderManager, ItemRenderer itemRenderer) {
		// The defaults are unscaled and lit by the world.
		this(renderManager, itemRenderer, 1.0F, false);
	}

	public IceeSpriteProjectileRenderer(EntityRendererManager renderManager, ItemRenderer itemRenderer, float scale, boolean fullBright) {
		super(renderManager);
		this.itemRenderer = itemRenderer;
		this.scale = scale;
		this.fullBright = fullBright;
	}

	@Override
	protected int func_225624_a_(T entity, BlockPos pos) {
		return this.fullBright ? 15 : super.func_225624_a_(entity, pos);
	}

	@Override
	public void func_225623_a_(T entity, float entityYaw, float partialTicks, MatrixStack matrixStack,
			IRenderTypeBuffer buffer, int packedLight) {
		// Hides a projectile during its first two ticks (ages 0 and 1) while it is within 3.5
		// blocks of the viewing entity, since 12.25 is 3.5 squared. Farther or older projectiles
		// draw normally.
		if (entity.field_70173_aa < 2 && this.field_76990_c.field_217783_c.func_216773_g().func_70068_e(entity) < 12.25)
			return;

		matrixStack.func_227860_a_();
		matrixStack.func_227862_a_(this.scale, this.scale, this.scale);
		// Rotating by the camera orientation and then a half-turn about y turns the item's face
		// toward the viewer at any viewing angle.
		matrixStack.func_227863_a_(this.field_76990_c.func_229098_b_());
		matrixStack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(180.0F));

		// An entity without an item yields an empty stack, which the item renderer draws as
		// nothing.
		ItemStack stack = getProjectileItem(entity);
		this.itemRenderer.func_229110_a_(stack, ItemCameraTransforms.TransformType.GROUND, packedLight,
				OverlayTexture.field_229196_a_, matrixStack, buffer);

		matrixStack.func_227865_b_();
		// The pop comes first, so the base renderer works from the caller's unscaled matrix.
		super.func_225623_a_(entity, entityYaw, partialTicks, matrixStack, buffer, packedLight);
	}

	@Override
	public ResourceLocation func_110775_a(T entity) {
		// Items are drawn from the block texture atlas, so that atlas is the reported texture.
		return AtlasTexture.field_110575_b;
	}

	/**
	 * Looks up a public no-argument getItem on the runtime class. A missing method, a thrown
	 * exception or a non-ItemStack result all give an empty stack rather than an error.
	 */
	private static ItemStack getProjectileItem(Entity entity) {
		if (entity == null) return ItemStack.field_190927_a;
		try {
			Method method = entity.getClass().getMethod("getItem");
			Object value = method.invoke(entity);
			return value instanceof ItemStack ? (ItemStack) value : ItemStack.field_190927_a;
		} catch (Exception ignored) {
		}
		return ItemStack.field_190927_a;
	}

	/**
	 * Registers this renderer, drawing the entity's item at scale 1, for one entity type. The
	 * ModelRegisterHandler of each plain projectile renderer extends it; like theirs, an instance
	 * must be registered on the mod event bus.
	 */
	public static class SpriteHandler {
		private final EntityType<? extends Entity> type;

		protected SpriteHandler(EntityType<? extends Entity> type) {
			this.type = type;
		}

		@SubscribeEvent
		@OnlyIn(Dist.CLIENT)
		public void registerModels(ModelRegistryEvent event) {
			register(this.type);
		}

		/**
		 * The generic helper captures the wildcard type so it can be passed to the registry. Its
		 * factory builds a default renderer with the game's item renderer.
		 */
		private static <T extends Entity> void register(EntityType<T> type) {
			RenderingRegistry.registerEntityRenderingHandler(type,
					renderManager -> new IceeSpriteProjectileRenderer<>(renderManager, Minecraft.func_71410_x().func_175599_af()));
		}
	}
}
