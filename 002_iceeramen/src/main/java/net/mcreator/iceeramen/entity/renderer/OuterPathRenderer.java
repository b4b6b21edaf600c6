/*
 * Sets up client rendering for the summoned statue, its binding chains and the dragon chains. The
 * register method first installs client tick callbacks on the three entity classes, then adds a
 * handler to the mod event bus that binds each entity type to its renderer during model
 * registration. The statue renderer samples a static geo model with some subtrees hidden according
 * to the chains state and adds a roar effect afterwards. The chains renderer draws sagging strands
 * of links from the caster to each render target and a ring of links around each target, with all
 * positions expressed relative to the chains entity.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.List;

import net.mcreator.iceeramen.client.render.geo.GeoAnimationPlayback;
import net.mcreator.iceeramen.client.render.geo.GeoModelAsset;
import net.mcreator.iceeramen.client.render.geo.GeoModelRenderer;
import net.mcreator.iceeramen.client.render.geo.GeoRenderOptions;
import net.mcreator.iceeramen.client.render.rinnegan.OuterPathEffects;
import net.mcreator.iceeramen.systems.jutsu.AnimalPose;
import net.mcreator.iceeramen.systems.jutsu.DemonStatueChainsEntity;
import net.mcreator.iceeramen.systems.jutsu.GedoDragonChainsEntity;
import net.mcreator.iceeramen.systems.jutsu.GedoMazoEntity;
import net.mcreator.iceeramen.systems.jutsu.GedoPose;
import net.mcreator.iceeramen.systems.jutsu.OuterPathEntities;
import net.mcreator.iceeramen.systems.jutsu.UzumakiJutsuEntities;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@OnlyIn(Dist.CLIENT)
public final class OuterPathRenderer {
    /**
     * Needs to run before model registration fires so the Registration handler is already on the
     * mod bus.
     */
    public static void register() {
        DemonStatueChainsEntity.setClientTick(OuterPathEffects::chains);
        GedoMazoEntity.setClientTick(OuterPathEffects::gedoTick);
        GedoDragonChainsEntity.setClientTick(OuterPathEffects::dragonChains);
        FMLJavaModLoadingContext.get().getModEventBus().register(new Registration());
    }

    public static final class Registration {
        @SubscribeEvent
        public void models(ModelRegistryEvent event) {
            RenderingRegistry.registerEntityRenderingHandler(OuterPathEntities.GEDO, GedoRenderer::new);
            RenderingRegistry.registerEntityRenderingHandler(OuterPathEntities.CHAINS, ChainsRenderer::new);
            RenderingRegistry.registerEntityRenderingHandler(OuterPathEntities.DRAGON_CHAINS, GedoDragonChainsRenderer::new);
        }
    }

    public static final class GedoRenderer extends EntityRenderer<GedoMazoEntity> {
        private static final ResourceLocation TEXTURE =
                new ResourceLocation("iceeramen", "textures/entities/rinnegan_summon_gedo.png");
        private static final GeoModelAsset MODEL =
                GeoModelAsset.staticModel(new ResourceLocation("iceeramen", "geo/rinnegan_summon_gedo.geo.json"), GedoPose.MODEL.geometry);

        public GedoRenderer(EntityRendererManager manager) {
            super(manager);
            // A shadow size of zero turns off the entity's ground shadow.
            field_76989_e = 0.0F;
        }

        @Override
        public ResourceLocation func_110775_a(GedoMazoEntity entity) {
            return TEXTURE;
        }

        @Override
        public void func_225623_a_(GedoMazoEntity entity, float yaw, float partial, MatrixStack stack,
                                   IRenderTypeBuffer buffer, int light) {
            // Nothing, the roar effect included, is drawn until the entity reports itself
            // revealed.
            if (!entity.revealed()) return;
            stack.func_227860_a_();
            try {
                stack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(-entity.visualYaw(partial)));
                // Flips Y and Z to suit the geo model's axes; in the flipped space the -1.5 Y
                // shift below moves the model up 1.5 blocks.
                stack.func_227862_a_(1.0F, -1.0F, -1.0F);
                stack.func_227861_a_(0.0D, -1.5D, 0.0D);
                GeoRenderOptions options = options(entity.pose(partial), entity.dragonChains());
                GeoModelRenderer.INSTANCE.sample(MODEL, GeoAnimationPlayback.staticPose(), options)
                        .render(stack, buffer.getBuffer(RenderType.func_228640_c_(TEXTURE)), light,
                                OverlayTexture.field_229196_a_, 1.0F, 1.0F, 1.0F, 1.0F);
            } finally {
                stack.func_227865_b_();
            }
            // Runs after the pop, so the roar effect gets the plain entity-space stack rather than
            // the flipped model transform.
            OuterPathEffects.roar(entity, partial, stack, buffer);
        }

        /**
         * Starts from the animal summon options for the pose, always hides both hand hitbox
         * subtrees and the open state, and hides one more state: with chains the blindfolded state
         * is hidden, leaving the closed one visible, and without chains the reverse.
         */
        public static GeoRenderOptions options(AnimalPose.Sample pose, boolean chains) {
            return AnimalSummonRenderer.options(pose)
                    .hideSubtree("left_hand_aoe_hitbox")
                    .hideSubtree("right_hand_aoe_hitbox")
                    .hideSubtree("state_open")
                    .hideSubtree(chains ? "state_blindfolded" : "state_closed");
        }
    }

    public static final class ChainsRenderer extends EntityRenderer<DemonStatueChainsEntity> {
        private static final ResourceLocation WHITE = new ResourceLocation("minecraft", "textures/block/white_concrete.png");
        /**
         * One link model shared by every link this renderer draws.
         */
        private final UzumakiSupportJutsuEntityRenderer.ChainLinkModel links =
                new UzumakiSupportJutsuEntityRenderer.ChainLinkModel(true);
        public ChainsRenderer(EntityRendererManager manager) { super(manager); field_76989_e = 0.0F; }
        @Override public ResourceLocation func_110775_a(DemonStatueChainsEntity entity) { return WHITE; }

        /**
         * Position interpolated between last tick and this tick by the partial tick.
         */
        private static Vector3d position(Entity entity, float partial) {
            return new Vector3d(
                    MathHelper.func_219803_d(partial, entity.field_70142_S, entity.func_226277_ct_()),
                    MathHelper.func_219803_d(partial, entity.field_70137_T, entity.func_226278_cu_()),
                    MathHelper.func_219803_d(partial, entity.field_70136_U, entity.func_226281_cx_()));
        }

        @Override
        public void func_225623_a_(DemonStatueChainsEntity entity, float yaw, float partial, MatrixStack stack,
                                   IRenderTypeBuffer buffer, int light) {
            Entity owner = entity.ownerEntity();
            // Without an owner there is no start point, so nothing is drawn.
            if (owner == null) return;
            // Subtracted from every link position, because the stack origin sits at this chains
            // entity.
            Vector3d us = position(entity, partial);
            Vector3d start = owner instanceof LivingEntity
                    ? UzumakiJutsuEntities.getChainsStart((LivingEntity) owner, partial)
                    : position(owner, partial).func_72441_c(0.0D, owner.func_213302_cg() * 0.65D, 0.0D);
            List<Entity> targets = entity.renderTargets();
            IVertexBuilder vb = buffer.getBuffer(RenderType.func_228638_b_(WHITE));
            // Counts the targets drawn so far; link uses it to give each strand its own roll.
            int group = 0;
            for (Entity target : targets) {
                Vector3d end = position(target, partial).func_72441_c(0.0D, target.func_213302_cg() * 0.5D, 0.0D);
                Vector3d delta = end.func_178788_d(start);
                // One link per 0.30 blocks, clamped to 4 to 96: a 3-block span gets 10 links,
                // while a 0.5-block span still gets 4.
                int links = MathHelper.func_76125_a((int) Math.ceil(delta.func_72433_c() / 0.30D), 4, 96);
                // Sagging strand from the caster to the target.
                for (int i = 0; i < links; i++) {
                    // Link centres sit at the middle of equal segments, so a strand never has a
                    // link exactly on either endpoint.
                    double t = (i + 0.5D) / links;
                    Vector3d p = start.func_178787_e(delta.func_186678_a(t))
                            .func_72441_c(0.0D, -Math.sin(Math.PI * t) * 0.30D, 0.0D)
                            .func_178788_d(us);
                    link(stack, vb, p, delta, i, group, 1.0F, 0.83F, 0.76F, 1.0F, 1.0F);
                }
                // Ring of links around the target.
                for (int i = 0; i < 12; i++) {
                    // Twelve links spaced 30 degrees apart around the target's mid-height.
                    double angle = i * Math.PI / 6.0D;
                    // The ring radius is 60% of the target's width, but never below 0.38; a
                    // 0.6-wide target gives 0.36, so 0.38 is used.
                    double radius = Math.max(0.38D, target.func_213311_cf() * 0.60D);
                    Vector3d p = end.func_72441_c(Math.cos(angle) * radius, 0.0D, Math.sin(angle) * radius).func_178788_d(us);
                    // The direction (-sin, 0, cos) is the circle's tangent at this angle, so each
                    // ring link lies along the ring.
                    link(stack, vb, p, new Vector3d(-Math.sin(angle), 0.0D, Math.cos(angle)), i, group, 1, 0.83F, 0.76F, 1, 1);
                }
                group++;
            }
        }

        private void link(MatrixStack stack, IVertexBuilder vb, Vector3d p, Vector3d direction, int index, int group,
                          float scale, float red, float green, float blue, float alpha) {
            // Normalized so that the heading and elevation angles below depend only on the
            // direction, not on its length.
            Vector3d dir = direction.func_72432_b();
            stack.func_227860_a_();
            stack.func_227861_a_(p.field_72450_a, p.field_72448_b, p.field_72449_c);
            // Align the link with its direction; alternate links are rolled a quarter turn, each strand slightly offset.
            stack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_((float) Math.toDegrees(Math.atan2(dir.field_72450_a, dir.field_72449_c))));
            // The heading rotation about Y comes first, then a tip about X of 90 minus the
            // elevation, so a horizontal direction gets a full quarter-turn tip and a straight-up
            // one gets none.
            stack.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(90.0F - (float) Math.toDegrees(Math.atan2(
                    dir.field_72448_b, Math.sqrt(dir.field_72450_a * dir.field_72450_a + dir.field_72449_c * dir.field_72449_c)))));
            // For example, link 3 of the third target rolls 90 + 2·7 = 104 degrees.
            stack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_((index % 2) * 90 + group * 7));
            stack.func_227862_a_(scale, scale, scale);
            // Drawn at maximum packed light with no overlay, so the links do not pick up world
            // lighting.
            links.renderLink(stack, vb, 15_728_880, OverlayTexture.field_229196_a_, red, green, blue, alpha);
            stack.func_227865_b_();
        }
    }
}
