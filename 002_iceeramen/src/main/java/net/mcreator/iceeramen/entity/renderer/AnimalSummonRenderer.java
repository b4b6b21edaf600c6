/*
 * Client-side drawing of summoned animal entities and their eggs. Registration binds each summon
 * entity type to its renderer when the mod event bus delivers the model registry event. For a
 * summon, the renderer orients and scales the pose stack from the entity's interpolated yaw,
 * pitch, bank and visual scale. It turns the animal's pose sample into per-bone options, hides
 * bones specific to the kind, and draws a cached static geo model with a cached texture. It then
 * adds an expanding impact sphere during the first 20 ticks of a wave, and vapor for a diving
 * bird.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.EnumMap;
import java.util.Map;

import net.mcreator.iceeramen.client.render.geo.GeoAnimationPlayback;
import net.mcreator.iceeramen.client.render.geo.GeoBonePose;
import net.mcreator.iceeramen.client.render.geo.GeoModelAsset;
import net.mcreator.iceeramen.client.render.geo.GeoModelRenderer;
import net.mcreator.iceeramen.client.render.geo.GeoRenderOptions;
import net.mcreator.iceeramen.client.render.rinnegan.ChibakuRenderer;
import net.mcreator.iceeramen.client.render.rinnegan.RhinoChargeDust;
import net.mcreator.iceeramen.systems.jutsu.AnimalEggEntity;
import net.mcreator.iceeramen.systems.jutsu.AnimalEntities;
import net.mcreator.iceeramen.systems.jutsu.AnimalKind;
import net.mcreator.iceeramen.systems.jutsu.AnimalPose;
import net.mcreator.iceeramen.systems.jutsu.AnimalRules;
import net.mcreator.iceeramen.systems.jutsu.AnimalSummonEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@OnlyIn(Dist.CLIENT)
public final class AnimalSummonRenderer extends EntityRenderer<AnimalSummonEntity> {
    /**
     * Both maps are filled by computeIfAbsent the first time a kind is drawn, and no entry is ever
     * removed, so each kind builds its model and texture location once.
     */
    private static final Map<AnimalKind, GeoModelAsset> MODELS = new EnumMap<>(AnimalKind.class);
    private static final Map<AnimalKind, ResourceLocation> TEXTURES = new EnumMap<>(AnimalKind.class);

    public AnimalSummonRenderer(EntityRendererManager manager) { super(manager); this.field_76989_e = 0.0F; }

    /**
     * The listener has to be on the mod bus before the model registry event fires, or none of the
     * renderers below are bound.
     */
    public static void register() { FMLJavaModLoadingContext.get().getModEventBus().register(new Registration()); }
    public static final class Registration {
        /**
         * Eight entity types are bound here: SUMMON uses this class, EGG uses the nested
         * EggRenderer, and each of the others has its own renderer class.
         */
        @SubscribeEvent public void models(ModelRegistryEvent e) {
            RenderingRegistry.registerEntityRenderingHandler(AnimalEntities.DRAGON_SAGE, DragonSageRenderer::new);
            RenderingRegistry.registerEntityRenderingHandler(AnimalEntities.DRAGON_PLANET, DragonPlanetRenderer::new);
            RenderingRegistry.registerEntityRenderingHandler(AnimalEntities.GAMAKICHI, GamakichiRenderer::new);
            RenderingRegistry.registerEntityRenderingHandler(AnimalEntities.WOOD_GOLEM, WoodGolemRenderer::new);
            RenderingRegistry.registerEntityRenderingHandler(AnimalEntities.GAMABUNTA, GamabuntaRenderer::new);
            RenderingRegistry.registerEntityRenderingHandler(AnimalEntities.MANDA, MandaRenderer::new);
            RenderingRegistry.registerEntityRenderingHandler(AnimalEntities.SUMMON, AnimalSummonRenderer::new);
            RenderingRegistry.registerEntityRenderingHandler(AnimalEntities.EGG, EggRenderer::new);
        }
    }

    /**
     * The path is built from the kind's asset string, so an asset of "bird" gives
     * textures/entities/rinnegan_summon_bird.png, the same texture EggRenderer uses.
     */
    @Override public ResourceLocation func_110775_a(AnimalSummonEntity e) {
        return TEXTURES.computeIfAbsent(e.kind(), kind -> new ResourceLocation("iceeramen", "textures/entities/rinnegan_summon_" + kind.asset + ".png"));
    }

    @Override public void func_225623_a_(AnimalSummonEntity entity, float yaw, float partialTick, MatrixStack poseStack, IRenderTypeBuffer buffer, int light) {
        // This early return also skips the rhino dust, the wave sphere, the bird vapor and the
        // base renderer call below.
        if (entity.cloaked() || entity.materializing()) return;
        // The dust is drawn before the push, so it does not inherit the rotation, scale or offset
        // applied below.
        if (entity.kind() == AnimalKind.RHINO) RhinoChargeDust.render(entity, partialTick);
        poseStack.func_227860_a_();
        try {
            // Rotations are applied in the order yaw (negated), pitch, bank, and rotations do not
            // commute, so reordering these lines changes the final orientation.
            poseStack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(-entity.renderYaw(partialTick)));
            poseStack.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(entity.renderPitch(partialTick)));
            poseStack.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(entity.renderBank(partialTick)));
            float s = entity.visualScale();
            // Y and Z are mirrored and X is not, as in EggRenderer's (1, -1, -1); a visualScale of
            // 2 gives (2, -2, -2).
            poseStack.func_227862_a_(s, -s, -s);
            // The translation comes after the scale, so it is in scaled, mirrored units: with
            // scale s, -1.5 on the local Y axis moves the model 1.5*s up the rotated vertical
            // axis.
            poseStack.func_227861_a_(0.0D, -1.5D, 0.0D);
            GeoRenderOptions options = options(entity.pose(partialTick));
            // A dog keeps its right neck only with 3 heads and its left neck only with 2 or more,
            // so with 1 head both subtrees are hidden.
            if (entity.kind() == AnimalKind.DOG) {
                if (entity.heads() < 3) options = options.hideSubtree("neck_right");
                if (entity.heads() < 2) options = options.hideSubtree("neck_left");
            }
            // A bird always hides bones egg_01 through egg_05, and the loop builds each name from
            // its counter.
            if (entity.kind() == AnimalKind.BIRD) for (int i = 1; i <= 5; i++) options = options.hideSubtree("egg_0" + i);
            // The geometry id comes from AnimalPose.of(kind) and the file name from kind.asset,
            // both taken from the kind.
            GeoModelAsset asset = MODELS.computeIfAbsent(entity.kind(), kind -> GeoModelAsset.staticModel(
                    new ResourceLocation("iceeramen", "geo/rinnegan_summon_" + kind.asset + ".geo.json"),
                    AnimalPose.of(kind).geometry));
            // The playback is a static pose, so every per-bone transform comes from the local bone
            // poses placed in options.
            GeoModelRenderer.INSTANCE.sample(asset, GeoAnimationPlayback.staticPose(), options)
                    .render(poseStack, buffer.getBuffer(RenderType.func_228640_c_(func_110775_a(entity))),
                            light, OverlayTexture.field_229196_a_, 1.0F, 1.0F, 1.0F, 1.0F);
        } finally { poseStack.func_227865_b_(); }
        // The sphere is drawn only while waveAge is in [0, 20). Its radius factor is (1 + 0.8*age)
        // times the kind's impact scale, and alpha falls linearly from 0.7. At age 10 the factor
        // is 9 and alpha is 0.35.
        double age = entity.waveAge(partialTick);
        if (age >= 0.0D && age < 20.0D) {
            poseStack.func_227860_a_();
            net.minecraft.util.math.vector.Vector3d wavePos = entity.waveCenter();
            // The stack is already positioned at the entity, so the wave centre is turned into an
            // offset from the entity's position.
            net.minecraft.util.math.vector.Vector3d waveOffset = wavePos.func_178788_d(entity.func_213303_ch());
            poseStack.func_227861_a_(waveOffset.field_72450_a, waveOffset.field_72448_b, waveOffset.field_72449_c);
            // The camera position is passed relative to the wave centre, matching the translation
            // applied above.
            net.minecraft.util.math.vector.Vector3d cam = net.minecraft.client.Minecraft.func_71410_x().field_71460_t.func_215316_n().func_216785_c().func_178788_d(wavePos);
            RinneganJutsuEntityRenderer.renderWhitePressureSphere(poseStack, buffer,
                    (float) (1.0D + age * 0.8D) * AnimalRules.impactScale(entity.kind()), cam, (float) (0.7D * (1.0D - age / 20.0D)));
            poseStack.func_227865_b_();
        }
        // Vapor strength is the downward speed with a floor of 0.3, so a slow or rising dive still
        // passes 0.3.
        if (entity.kind() == AnimalKind.BIRD && entity.action().equals("dive_loop")) {
            ChibakuRenderer.birdVapor(entity.actionAge() + partialTick,
                    Math.max(0.3D, -entity.func_213322_ci().field_72448_b), poseStack, buffer);
        }
        // The inherited render still runs after the custom drawing, for the base renderer's own
        // work such as name tags.
        super.func_225623_a_(entity, yaw, partialTick, poseStack, buffer, light);
    }

    /**
     * Each channel becomes a bone pose in pixel and degree units, with the X and Z rotations
     * negated. A bone with any zero scale axis is hidden along with its children and stored with
     * scale 1, so no zero scale reaches the renderer; scale (1, 0, 1) hides the bone and stores
     * (1, 1, 1). The LinkedHashMap keeps the channel order.
     */
    public static GeoRenderOptions options(AnimalPose.Sample pose) {
        GeoRenderOptions options = GeoRenderOptions.defaults();
        Map<String, GeoBonePose> poses = new java.util.LinkedHashMap<>();
        for (java.util.Map.Entry<String, AnimalPose.Channels> e : pose.channels.entrySet()) {
            AnimalPose.Channels c = e.getValue();
            boolean collapsed = c.scale[0] == 0.0D || c.scale[1] == 0.0D || c.scale[2] == 0.0D;
            if (collapsed) options = options.hideSubtree(e.getKey());
            poses.put(e.getKey(),
                    GeoBonePose.ofPixelsDegrees((float) c.position[0], (float) c.position[1], (float) c.position[2],
                            (float) -c.rotation[0], (float) c.rotation[1], (float) -c.rotation[2],
                            collapsed ? 1.0F : (float) c.scale[0], collapsed ? 1.0F : (float) c.scale[1],
                            collapsed ? 1.0F : (float) c.scale[2]));
        }
        return options.withLocalBonePoses(poses);
    }

    /**
     * Eggs draw one fixed model with the bird summon texture, using the same mirror and -1.5
     * offset as summons but at unit scale, without rotation, and without calling the base
     * renderer.
     */
    public static final class EggRenderer extends EntityRenderer<AnimalEggEntity> {
        private static final ResourceLocation TEXTURE = new ResourceLocation("iceeramen", "textures/entities/rinnegan_summon_bird.png");
        private static final GeoModelAsset MODEL = GeoModelAsset.staticModel(
                new ResourceLocation("iceeramen", "geo/animal_path_egg.geo.json"), "geometry.animal_path_egg");
        public EggRenderer(EntityRendererManager manager) { super(manager); this.field_76989_e = 0.0F; }
        @Override public ResourceLocation func_110775_a(AnimalEggEntity entity) { return TEXTURE; }
        @Override public void func_225623_a_(AnimalEggEntity egg, float yaw, float tick, MatrixStack poseStack, IRenderTypeBuffer buffer, int light) {
            poseStack.func_227860_a_();
            poseStack.func_227862_a_(1.0F, -1.0F, -1.0F);
            poseStack.func_227861_a_(0.0D, -1.5D, 0.0D);
            GeoModelRenderer.INSTANCE.sampleStatic(MODEL).render(poseStack, buffer.getBuffer(RenderType.func_228640_c_(TEXTURE)), light, OverlayTexture.field_229196_a_, 1.0F, 1.0F, 1.0F, 1.0F);
            poseStack.func_227865_b_();
        }
    }
}
