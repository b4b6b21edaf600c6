/*
 * Draws a village-mission objective entity in one of several looks, chosen by the entity's
 * interaction visual. The looks are a seal decal shaped to the nearby terrain, one of three
 * mission block models, or a bobbing, spinning scroll or sand-village flag item. For the seal,
 * VillageMissionSealTerrainMesh builds quads from surface heights found by sampleSealSurface. The
 * mesh is cached per entity for a few ticks while the entity stays in place, and its vertices are
 * emitted at full light with a pulsing alpha. Registration attaches this renderer to
 * VillageMissionObjectivePropElement.TYPE on the client mod bus when models are registered.
 */
package net.mcreator.iceeramen.client.render.villagemissions;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.Map;
import java.util.WeakHashMap;

import net.mcreator.iceeramen.systems.items.MissionPropBlocks;
import net.mcreator.iceeramen.systems.items.ShinobiKeepsakeItems;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionObjectivePropElement;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionObjectivePropEntity;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes;
import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockRendererDispatcher;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.ItemRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.model.ItemCameraTransforms;
import net.minecraft.client.renderer.texture.AtlasTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.shapes.VoxelShape;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
public final class VillageMissionObjectivePropRenderer extends EntityRenderer<VillageMissionObjectivePropEntity>
{
    /**
     * Used both for the seal quads and as the texture func_110775_a reports for SEAL props. Every
     * other visual reports AtlasTexture.field_110575_b.
     */
    public static final ResourceLocation INSPECTION_SEAL_TEXTURE = new ResourceLocation("iceeramen", "textures/entity/village_mission/inspection_seal.png");
    /**
     * Packs the highest block and sky light values, so seal vertices ignore the world's lighting.
     */
    private static final int FULL_LIGHT = 0xF000F0;
    /**
     * With this amplitude, the item's lift swings between 0.035 and 0.125.
     */
    private static final float PICKUP_BOB_HEIGHT = 0.08F;
    private static final float PICKUP_BOB_AMPLITUDE = 0.045F;
    private static final float OPEN_SCROLL_LIFT = 0.26F;
    private static final float SEAL_RADIUS = 1.18F;
    /**
     * Together these set the vertical window around the entity's Y in which a terrain surface may
     * hold the seal. Surfaces outside it are ignored.
     */
    private static final double SEAL_MAX_SURFACE_RISE = 1.25D;
    private static final double SEAL_MAX_SURFACE_DROP = 1.25D;
    /**
     * A cached mesh is reused for at most this many ticks after it was sampled.
     */
    private static final int SEAL_MESH_CACHE_TICKS = 5;
    private final ItemRenderer itemRenderer;
    private final BlockRendererDispatcher blockRenderer;
    /**
     * Weak keys let a cache entry go once nothing else holds the entity, so removed props do not
     * pile up here.
     */
    private final Map<VillageMissionObjectivePropEntity, CachedSealMesh> sealMeshes = new WeakHashMap<>();
    public VillageMissionObjectivePropRenderer(EntityRendererManager renderManager)
    {
        super(renderManager);
        this.itemRenderer = Minecraft.func_71410_x().func_175599_af();
        this.blockRenderer = Minecraft.func_71410_x().func_175602_ab();
        this.field_76989_e = 0.0F;
    }
    @Override
    public void func_225623_a_(VillageMissionObjectivePropEntity entity,
                                float entityYaw,
                                float partialTicks,
                                MatrixStack matrixStack,
                                IRenderTypeBuffer buffer,
                                int packedLight)
    {
        VillageMissionTypes.InteractionVisual visual = entity.getInteractionVisual();
        // Visuals not listed fall to default and draw nothing of their own. The super call after
        // the switch runs for every visual.
        switch (visual)
        {
            case SEAL:
                renderSeal(entity, partialTicks, matrixStack, buffer);
                break;
            case SURVEY_MARKER:
                renderMissionBlockModel(MissionPropBlocks.MISSION_CHECKPOINT_BOARD, entityYaw, matrixStack, buffer, packedLight);
                break;
            case RELAY_DEVICE:
                renderMissionBlockModel(MissionPropBlocks.MISSION_RELAY_DEVICE, entityYaw, matrixStack, buffer, packedLight);
                break;
            case OPEN_SCROLL:
                renderOpenScroll(entity, entityYaw, partialTicks, matrixStack, buffer, packedLight);
                break;
            case SAND_STANDARD:
                renderSandStandard(entity, entityYaw, partialTicks, matrixStack, buffer, packedLight);
                break;
            case BLAST_CHARGES:
                renderMissionBlockModel(MissionPropBlocks.MISSION_EXPLOSIVE_TAG, entityYaw, matrixStack, buffer, packedLight);
                break;
            default:
                break;
        }
        super.func_225623_a_(entity, entityYaw, partialTicks, matrixStack, buffer, packedLight);
    }
    @Override
    public ResourceLocation func_110775_a(VillageMissionObjectivePropEntity entity)
    {
        return entity.getInteractionVisual() == VillageMissionTypes.InteractionVisual.SEAL
                ? INSPECTION_SEAL_TEXTURE
                : AtlasTexture.field_110575_b;
    }
    private void renderSeal(VillageMissionObjectivePropEntity entity,
                            float partialTicks,
                            MatrixStack stack,
                            IRenderTypeBuffer buffer)
    {
        // Adding partialTicks to the tick count makes the pulse change smoothly between ticks.
        float age = entity.field_70173_aa + partialTicks;
        // The sine moves the alpha between 196 and 240, since 218 ± 22, truncated by the int cast.
        int pulse = (int)(218.0F + MathHelper.func_76126_a(age * 0.09F) * 22.0F);
        IVertexBuilder builder = buffer.getBuffer(RenderType.func_228644_e_(INSPECTION_SEAL_TEXTURE));
        Matrix4f matrix = stack.func_227866_c_().func_227870_a_();
        Matrix3f normal = stack.func_227866_c_().func_227872_b_();
        VillageMissionSealTerrainMesh.Mesh mesh = sealMesh(entity);
        // Each quad emits its four corners in order, and all four share the quad's normal.
        for (VillageMissionSealTerrainMesh.Quad quad : mesh.quads)
        {
            sealVertex(builder, matrix, normal, quad.first, pulse, quad);
            sealVertex(builder, matrix, normal, quad.second, pulse, quad);
            sealVertex(builder, matrix, normal, quad.third, pulse, quad);
            sealVertex(builder, matrix, normal, quad.fourth, pulse, quad);
        }
    }
    private VillageMissionSealTerrainMesh.Mesh sealMesh(VillageMissionObjectivePropEntity entity)
    {
        CachedSealMesh cached = this.sealMeshes.get(entity);
        // A hit is used only if the entry still matches the entity's tick and position. Otherwise
        // a new mesh is built and replaces the entry.
        if (cached != null && cached.matches(entity))
        {
            return cached.mesh;
        }
        // The sampler is handed to the mesh builder as a lambda, so every terrain lookup during
        // the build goes through sampleSealSurface for this entity.
        VillageMissionSealTerrainMesh.Mesh mesh = VillageMissionSealTerrainMesh.build(
                entity.func_226277_ct_(),
                entity.func_226278_cu_(),
                entity.func_226281_cx_(),
                SEAL_RADIUS,
                (worldX, worldZ) -> sampleSealSurface(entity, worldX, worldZ));
        this.sealMeshes.put(entity, new CachedSealMesh(entity, mesh));
        return mesh;
    }
    /**
     * Scans one block column from the top down and returns the highest collision-box top inside
     * the window around the entity's Y. For example, anchor Y 64.3 scans blocks 65, 64, 63 and 62,
     * since floor(65.55) = 65 and floor(63.05) - 1 = 62. A slab in block 64 with its top at 0.5
     * then yields 64.5. The extra block below covers shapes whose boxes rise above their own
     * block.
     */
    private static double sampleSealSurface(VillageMissionObjectivePropEntity entity, double worldX, double worldZ)
    {
        double anchorY = entity.func_226278_cu_();
        int blockX = MathHelper.func_76128_c(worldX);
        int blockZ = MathHelper.func_76128_c(worldZ);
        int highestBlockY = MathHelper.func_76128_c(anchorY + SEAL_MAX_SURFACE_RISE);
        int lowestBlockY = MathHelper.func_76128_c(anchorY - SEAL_MAX_SURFACE_DROP) - 1;
        double localX = worldX - blockX;
        double localZ = worldZ - blockZ;
        double bestSurface = Double.NEGATIVE_INFINITY;
        for (int blockY = highestBlockY; blockY >= lowestBlockY; blockY--)
        {
            BlockPos blockPos = new BlockPos(blockX, blockY, blockZ);
            // Positions for which func_175667_e returns false are skipped rather than read.
            if (!entity.field_70170_p.func_175667_e(blockPos))
            {
                continue;
            }
            VoxelShape shape = entity.field_70170_p.func_180495_p(blockPos).func_196952_d(entity.field_70170_p, blockPos);
            // Empty shapes have no surface and are skipped.
            if (shape.func_197766_b())
            {
                continue;
            }
            for (AxisAlignedBB box : shape.func_197756_d())
            {
                // A box counts only if the local X,Z point lies within its horizontal bounds. The
                // bounds are widened by 1e-5, so points exactly on an edge still match.
                if (localX < box.field_72340_a - 1.0E-5D || localX > box.field_72336_d + 1.0E-5D
                        || localZ < box.field_72339_c - 1.0E-5D || localZ > box.field_72334_f + 1.0E-5D)
                {
                    continue;
                }
                double surface = blockY + box.field_72337_e;
                // The same tolerance applies to the window, so a surface lying exactly on its
                // limit is kept.
                if (surface <= anchorY + SEAL_MAX_SURFACE_RISE + 1.0E-5D
                        && surface >= anchorY - SEAL_MAX_SURFACE_DROP - 1.0E-5D)
                {
                    bestSurface = Math.max(bestSurface, surface);
                }
            }
            // The scan stops at the first block, counting from the top, that yields an accepted
            // surface, taking the largest among that block's boxes. Lower blocks are never
            // examined once a surface is found.
            if (bestSurface != Double.NEGATIVE_INFINITY)
            {
                return bestSurface;
            }
        }
        // NaN tells the mesh builder that no surface was found at this point.
        return Double.NaN;
    }
    private static void sealVertex(IVertexBuilder builder,
                                   Matrix4f matrix,
                                   Matrix3f normal,
                                   VillageMissionSealTerrainMesh.Vertex point,
                                   int alpha,
                                   VillageMissionSealTerrainMesh.Quad quad)
    {
        // White vertex colour leaves the texture's colours unchanged, so only the pulsing alpha
        // and full light vary.
        vertex(builder, matrix, normal, point.x, point.y, point.z, point.u, point.v,
                0xFF, 0xFF, 0xFF, alpha, FULL_LIGHT,
                quad.normalX, quad.normalY, quad.normalZ);
    }
    private void renderMissionBlockModel(Block block,
                                         float entityYaw,
                                         MatrixStack stack,
                                         IRenderTypeBuffer buffer,
                                         int packedLight)
    {
        // A null block draws nothing, and the return happens before any stack change.
        if (block == null)
        {
            return;
        }
        stack.func_227860_a_();
        // The rotation comes before the translate, so the -0.5 shift happens in the rotated frame.
        // This centres the unit block model on the entity, and it turns about its middle.
        stack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(180.0F - entityYaw));
        stack.func_227861_a_(-0.5D, 0.0D, -0.5D);
        this.blockRenderer.func_228791_a_(block.func_176223_P(), stack, buffer, packedLight, OverlayTexture.field_229196_a_);
        stack.func_227865_b_();
    }
    private void renderOpenScroll(VillageMissionObjectivePropEntity entity,
                                  float entityYaw,
                                  float partialTicks,
                                  MatrixStack stack,
                                  IRenderTypeBuffer buffer,
                                  int packedLight)
    {
        Item scroll = ShinobiKeepsakeItems.SIGNED_SHINOBI_SCROLL;
        if (scroll == null)
        {
            return;
        }
        stack.func_227860_a_();
        // Pickup motion comes first, so the lift and scale below happen in the bobbing, turning
        // frame.
        applyPickupMotion(entity, entityYaw, partialTicks, stack);
        stack.func_227861_a_(0.0D, OPEN_SCROLL_LIFT, 0.0D);
        stack.func_227862_a_(1.05F, 1.05F, 1.05F);
        this.itemRenderer.func_229110_a_(new ItemStack(scroll),
                ItemCameraTransforms.TransformType.GROUND,
                packedLight,
                OverlayTexture.field_229196_a_,
                stack,
                buffer);
        stack.func_227865_b_();
    }
    private void renderSandStandard(VillageMissionObjectivePropEntity entity,
                                    float entityYaw,
                                    float partialTicks,
                                    MatrixStack stack,
                                    IRenderTypeBuffer buffer,
                                    int packedLight)
    {
        Item flag = ShinobiKeepsakeItems.SAND_VILLAGE_FLAG;
        if (flag == null)
        {
            return;
        }
        stack.func_227860_a_();
        applyPickupMotion(entity, entityYaw, partialTicks, stack);
        // The flag gets a smaller lift and a 0.72 scale, compared with 0.26 and 1.05 for the open
        // scroll.
        stack.func_227861_a_(0.0D, 0.16D, 0.0D);
        stack.func_227862_a_(0.72F, 0.72F, 0.72F);
        this.itemRenderer.func_229110_a_(new ItemStack(flag),
                ItemCameraTransforms.TransformType.GROUND,
                packedLight,
                OverlayTexture.field_229196_a_,
                stack,
                buffer);
        stack.func_227865_b_();
    }
    private static void applyPickupMotion(VillageMissionObjectivePropEntity entity,
                                          float entityYaw,
                                          float partialTicks,
                                          MatrixStack stack)
    {
        float age = entity.field_70173_aa + partialTicks;
        // The bob has a period of 2π / 0.12, about 52 ticks.
        float bob = PICKUP_BOB_HEIGHT + MathHelper.func_76126_a(age * 0.12F) * PICKUP_BOB_AMPLITUDE;
        stack.func_227861_a_(0.0D, bob, 0.0D);
        // The spin adds 0.75 degrees per tick to the facing, which is a full turn every 480 ticks.
        stack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(180.0F - entityYaw + age * 0.75F));
    }
    /**
     * Records the tick and exact position at which a seal mesh was sampled, so sealMesh can tell
     * when the mesh is stale.
     */
    private static final class CachedSealMesh
    {
        private final int sampledTick;
        private final double x;
        private final double y;
        private final double z;
        private final VillageMissionSealTerrainMesh.Mesh mesh;
        private CachedSealMesh(VillageMissionObjectivePropEntity entity, VillageMissionSealTerrainMesh.Mesh mesh)
        {
            this.sampledTick = entity.field_70173_aa;
            this.x = entity.func_226277_ct_();
            this.y = entity.func_226278_cu_();
            this.z = entity.func_226281_cx_();
            this.mesh = mesh;
        }
        private boolean matches(VillageMissionObjectivePropEntity entity)
        {
            // A mesh sampled at tick 100 is reused through tick 104 and rebuilt at tick 105.
            // Positions are compared exactly, so any movement at all forces a rebuild.
            return entity.field_70173_aa - this.sampledTick < SEAL_MESH_CACHE_TICKS
                    && entity.func_226277_ct_() == this.x
                    && entity.func_226278_cu_() == this.y
                    && entity.func_226281_cx_() == this.z;
        }
    }
    private static void vertex(IVertexBuilder builder,
                               Matrix4f matrix,
                               Matrix3f normal,
                               float x,
                               float y,
                               float z,
                               float u,
                               float v,
                               int red,
                               int green,
                               int blue,
                               int alpha,
                               int packedLight,
                               float normalX,
                               float normalY,
                               float normalZ)
    {
        // Position is transformed by the pose matrix and the normal by the normal matrix. Colour,
        // UV, the default overlay and light follow in this chained order before the vertex is
        // ended.
        builder.func_227888_a_(matrix, x, y, z)
                .func_225586_a_(red, green, blue, alpha)
                .func_225583_a_(u, v)
                .func_227891_b_(OverlayTexture.field_229196_a_)
                .func_227886_a_(packedLight)
                .func_227887_a_(normal, normalX, normalY, normalZ)
                .func_181675_d();
    }
    /**
     * Client-only holder whose static handler runs when ModelRegistryEvent fires on the mod event
     * bus.
     */
    @OnlyIn(Dist.CLIENT)
    @Mod.EventBusSubscriber(modid = "iceeramen", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Registration
    {
        private Registration()
        {
        }
        @SubscribeEvent
        public static void registerRenderer(ModelRegistryEvent event)
        {
            // The constructor reference acts as the factory, giving each EntityRendererManager its
            // own renderer and seal-mesh cache.
            RenderingRegistry.registerEntityRenderingHandler(
                    VillageMissionObjectivePropElement.TYPE,
                    VillageMissionObjectivePropRenderer::new);
        }
    }
}
