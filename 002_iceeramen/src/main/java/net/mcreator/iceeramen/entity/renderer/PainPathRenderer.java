/*
 * Draws a Pain path summon as a player-shaped entity wearing its owner's skin and arm width, or
 * the entity's own boss skin. Registration listens for the model registry event and binds this
 * renderer to the PAIN entity type, so register must run before that event fires. Each frame the
 * render override picks a slim or normal model and sets the crouch and arm pose, then the base
 * renderer draws the skin and the layers added in the constructor. While the Asura state is active
 * the skin becomes a clear texture and BodyLayer draws an animated geo body tied to the player
 * model's parts; BodyLayer also puts a Rinnegan eye overlay on the head whenever the entity is not
 * hidden.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.UUID;

import net.mcreator.iceeramen.client.render.asura.AsuraPlayerLayer;
import net.mcreator.iceeramen.client.render.asura.AsuraVisualState;
import net.mcreator.iceeramen.client.render.geo.GeoAnimationPlayback;
import net.mcreator.iceeramen.client.render.geo.GeoModelRenderer;
import net.mcreator.iceeramen.client.render.geo.GeoRenderOptions;
import net.mcreator.iceeramen.client.render.mode.IceePlayerModeRenderRegistry;
import net.mcreator.iceeramen.entity.PainPathEntity;
import net.mcreator.iceeramen.systems.jutsu.AnimalSummonEntity;
import net.mcreator.iceeramen.systems.jutsu.AsuraPathJutsu;
import net.mcreator.iceeramen.systems.jutsu.AsuraPose;
import net.mcreator.iceeramen.systems.jutsu.OuterPathEntities;
import net.minecraft.client.Minecraft;
import net.minecraft.client.network.play.NetworkPlayerInfo;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.entity.LivingRenderer;
import net.minecraft.client.renderer.entity.layers.BipedArmorLayer;
import net.minecraft.client.renderer.entity.layers.ElytraLayer;
import net.minecraft.client.renderer.entity.layers.HeldItemLayer;
import net.minecraft.client.renderer.entity.layers.LayerRenderer;
import net.minecraft.client.renderer.entity.model.BipedModel;
import net.minecraft.client.renderer.entity.model.PlayerModel;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@OnlyIn(Dist.CLIENT)
public final class PainPathRenderer extends LivingRenderer<PainPathEntity, PlayerModel<PainPathEntity>> {
	/**
	 * Two prebuilt models that are swapped into the active model slot each frame; the boolean
	 * argument selects slim arms.
	 */
	private final PlayerModel<PainPathEntity> normal = new PlayerModel<>(0.0F,false);
	private final PlayerModel<PainPathEntity> slim = new PlayerModel<>(0.0F,true);
	public static void register() {
		FMLJavaModLoadingContext.get().getModEventBus().register(new Registration());
	}
	public static final class Registration {
		@SubscribeEvent public void models(ModelRegistryEvent event) {
			RenderingRegistry.registerEntityRenderingHandler(OuterPathEntities.PAIN, PainPathRenderer::new);
		}
	}
	public PainPathRenderer(EntityRendererManager manager) {
		// Shadow radius 0.42; this initial model is replaced by the normal or slim model on the
		// first render.
		super(manager, new PlayerModel<>(0.0F,false), 0.42F);
		// Layers draw in the order they are added, so the Asura body and eye overlay are drawn
		// before armor, held items and elytra.
		func_177094_a(new BodyLayer(this));
		func_177094_a(new BipedArmorLayer<>(this, new BipedModel<>(0.5F), new BipedModel<>(1.0F)));
		func_177094_a(new HeldItemLayer<>(this));
		func_177094_a(new ElytraLayer<>(this));
	}
	private static NetworkPlayerInfo owner(PainPathEntity entity) {
		// Looks up the owner's player info through the client connection; it is null when there is
		// no connection, no owner UUID, or no listed entry for that UUID.
		return Minecraft.func_71410_x().func_147114_u()==null||entity.getOwnerUUID()==null?null : Minecraft.func_71410_x().func_147114_u().func_175102_a(entity.getOwnerUUID());
	}
	public static boolean smallArms(PainPathEntity entity) {
		// A boss always uses wide arms.
		if(entity.isPainBoss()) return false;
		NetworkPlayerInfo info=owner(entity);
		// Without player info, the arm width comes from the default skin type derived from the
		// owner UUID; no owner at all gives wide arms.
		return info!=null?"slim".equals(info.func_178851_f()) : entity.getOwnerUUID()!=null&&"slim".equals(DefaultPlayerSkin.func_177332_b(entity.getOwnerUUID()));
	}
	public static ResourceLocation ownerSkin(PainPathEntity entity) {
		if(entity.isPainBoss()) return entity.bossSkin();
		NetworkPlayerInfo info=owner(entity);
		// Without player info, the default skin is picked from the owner UUID, or from a zero UUID
		// when there is no owner, so the lookup is never given null.
		return info==null?DefaultPlayerSkin.func_177334_a(entity.getOwnerUUID()==null?new UUID(0L,0L):entity.getOwnerUUID()) : info.func_178837_g();
	}
	public static boolean hidden(PainPathEntity entity) {
		// Hidden while materializing, or while riding a summoned animal that is cloaked.
		return entity.materializing()||(entity.func_184187_bx() instanceof AnimalSummonEntity&&((AnimalSummonEntity)entity.func_184187_bx()).cloaked());
	}
	@Override public void func_225623_a_(PainPathEntity entity, float yaw, float partial, MatrixStack stack, IRenderTypeBuffer buffer, int light) {
		// Returning before the base call also skips every layer.
		if(hidden(entity)) return;
		// The model swap must happen before the base call, which draws with whatever model is
		// active.
		field_77045_g=smallArms(entity)?slim:normal;
		// The model crouches only while the action is "charge".
		field_77045_g.field_228270_o_="charge".equals(entity.action());
		// Main-hand pose is BLOCK while blocking, EMPTY with nothing held, otherwise ITEM.
		field_77045_g.field_187076_m=entity.func_184585_cz()?BipedModel.ArmPose.BLOCK:entity.func_184614_ca().func_190926_b()?BipedModel.ArmPose.EMPTY:BipedModel.ArmPose.ITEM;
		super.func_225623_a_(entity, yaw, partial, stack, buffer, light);
	}
	@Override public ResourceLocation func_110775_a(PainPathEntity entity) {
		// During Asura the base skin is replaced by a clear texture, so only the geo body drawn by
		// BodyLayer shows.
		return AsuraPathJutsu.isActive(entity)?AsuraPlayerLayer.CLEAR_SKIN:ownerSkin(entity);
	}
	public static final class BodyLayer extends LayerRenderer<PainPathEntity, PlayerModel<PainPathEntity>> {
		BodyLayer(PainPathRenderer renderer) { super(renderer); }
		@Override public void func_225628_a_(MatrixStack stack, IRenderTypeBuffer buffer, int light, PainPathEntity entity, float swing, float amount, float partial, float age, float yaw, float pitch) {
			if(hidden(entity)) return;
			PlayerModel<PainPathEntity> model=func_215332_c();
			if(AsuraPathJutsu.isActive(entity)) {
				double firing=AsuraVisualState.age(entity,"asura_firing",partial), recover=AsuraVisualState.age(entity,"asura_recover",partial), stab=AsuraVisualState.age(entity,"asura_stab",partial);
				// An active firing age always wins: firing 10 gives clip "fire" and time 1.5.
				// Otherwise a recover age of 4 gives "recover" at time 0.2, but recover 8 or more
				// falls back to no clip, timed by world game time times 0.05.
				String clip=firing>=0.0?"fire":recover>=0.0&&recover<8.0?"recover":null;
				double time=firing>=0.0?firing*0.15:clip!=null?recover*0.05:((double)entity.field_70170_p.func_82737_E()+partial)*0.05;
				// A negative stab age becomes -1; otherwise it is scaled by 0.05. The last flag is
				// true when limb swing amount exceeds 0.01.
				GeoRenderOptions options=AsuraPlayerLayer.options(AsuraPose.INSTANCE.sample(clip,time,stab<0.0?-1.0:stab*0.05,amount>0.01));
				// Each geo bone is tied to the matching player model part with a fixed offset:
				// arms at x ±5 and y 2, legs at x ±2 and y 12.
				options=AsuraPlayerLayer.root(options,"Head",model.field_78116_c,0,0,0);
				options=AsuraPlayerLayer.root(options,"Body",model.field_78115_e,0,0,0);
				options=AsuraPlayerLayer.root(options,"RightArm",model.field_178723_h,-5,2,0);
				options=AsuraPlayerLayer.root(options,"LeftArm",model.field_178724_i,5,2,0);
				options=AsuraPlayerLayer.root(options,"RightLeg",model.field_178721_j,-2,12,0);
				options=AsuraPlayerLayer.root(options,"LeftLeg",model.field_178722_k,2,12,0);
				GeoModelRenderer.INSTANCE.sample(AsuraPlayerLayer.MODEL,GeoAnimationPlayback.staticPose(),options).render(stack,buffer.getBuffer(RenderType.func_228640_c_(AsuraPlayerLayer.TEXTURE)),light,OverlayTexture.field_229196_a_,1,1,1,1);
			}
			// Scaling the head up by 0.6 percent draws the eye texture just outside the head
			// surface instead of in the same plane as the skin.
			stack.func_227860_a_(); stack.func_227862_a_(1.006f,1.006f,1.006f);
			model.field_78116_c.func_228309_a_(stack,buffer.getBuffer(RenderType.func_228640_c_(IceePlayerModeRenderRegistry.RINNEGAN_PLAYER_EYE_TEXTURE)),light,OverlayTexture.field_229196_a_,1,1,1,1);
			stack.func_227865_b_();
		}
	}
}
