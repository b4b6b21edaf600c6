/*
 * Keeps a short-lived list of summoning-seal decals on the client and draws them every frame.
 * spawn clamps the radius and scans the blocks under the centre at once, storing one flat patch
 * per column; a seal with no patches is dropped, and the oldest seal is evicted once 32 are
 * stored. The tick and unload handlers remove seals that belong to another world or are past their
 * lifetime. The render handler draws each live seal within 96 blocks of the camera, in one shared
 * render type, flushed once per frame.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.iceeramen.systems.jutsu.AnimalRules;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-only summoning seal drawn flat on the block surfaces around a centre point; it grows in,
 * fades out and expires after a fixed number of ticks.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class AnimalSummonSealClientEffect {
    private static final int LIFETIME = 60;
    /**
     * When the list is full, spawn evicts index 0, the seal added earliest.
     */
    private static final int MAX_SEALS = 32;
    /**
     * This list is shared by spawn, tick, unload and render; seals are appended in spawn order.
     */
    private static final List<Seal> SEALS = new ArrayList<>();

    private AnimalSummonSealClientEffect() {}

    /**
     * Null or non-finite input is ignored, and the radius is clamped to [2, 16], so 20 becomes 16
     * and 0.5 becomes 2.
     */
    public static void spawn(ClientWorld world, net.minecraft.util.math.vector.Vector3d center, float radius) {
        if (world == null || center == null
                || !Double.isFinite(center.field_72450_a)
                || !Double.isFinite(center.field_72448_b)
                || !Double.isFinite(center.field_72449_c)
                || !Float.isFinite(radius)) return;
        Seal seal = new Seal(world, center, MathHelper.func_76131_a(radius, 2.0F, 16.0F));
        // A seal with no non-empty block shape in range, for example over an unloaded area, is
        // never stored.
        if (seal.patches.isEmpty()) return;
        if (SEALS.size() >= MAX_SEALS) SEALS.remove(0);
        SEALS.add(seal);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || SEALS.isEmpty()) return;
        ClientWorld world = net.minecraft.client.Minecraft.func_71410_x().field_71441_e;
        // This removes seals from a different world, seals whose start is later than the world's
        // current time, and seals aged 60 or more. With no world loaded, world is null, so every
        // seal is removed by the first test before the time calls run.
        SEALS.removeIf(seal -> seal.world != world || world.func_82737_E() < seal.start || world.func_82737_E() - seal.start >= LIFETIME);
    }

    @SubscribeEvent
    public static void unload(WorldEvent.Unload event) { if (event.getWorld().func_201670_d()) SEALS.removeIf(seal -> seal.world == event.getWorld()); }

    @SubscribeEvent
    public static void render(RenderWorldLastEvent event) {
        if (SEALS.isEmpty()) return;
        net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.func_71410_x();
        ClientWorld world = minecraft.field_71441_e;
        if (world == null || minecraft.func_175606_aa() == null) return;
        net.minecraft.util.math.vector.Vector3d camera = minecraft.field_71460_t.func_215316_n().func_216785_c();
        MatrixStack stack = event.getMatrixStack();
        IRenderTypeBuffer.Impl buffers = minecraft.func_228019_au_().func_228487_b_();
        net.minecraft.client.renderer.RenderType type = TsuchigumoJutsuEntityRenderer.summoningSealRenderType();
        boolean any = false;
        for (Seal seal : SEALS) {
            if (seal.world != world) continue;
            // Seals farther than 96 blocks are skipped; comparing squared distance with 96*96
            // avoids a square root.
            if (camera.func_72436_e(seal.center) > 96.0D * 96.0D) continue;
            // Adding partial ticks makes growth and fade smooth between ticks, and seal.start was
            // captured when the seal was built.
            float age = world.func_82737_E() - seal.start + event.getPartialTicks();
            if (age < 0.0F || age >= LIFETIME) continue;
            float rise = AnimalRules.summonProgress(age);
            float radius = seal.radius * rise;
            if (radius <= 0.001F) continue;
            // Alpha stays at 230 until 20 ticks remain, then falls linearly; at age 50 it is
            // 230*0.5 = 115.
            int alpha = (int) (230.0F * MathHelper.func_76131_a((LIFETIME - age) / 20.0F, 0.0F, 1.0F));
            stack.func_227860_a_();
            // Patches are stored relative to the seal centre, and the event's stack is relative to
            // the camera, so the stack moves by centre minus camera.
            stack.func_227861_a_(seal.center.field_72450_a - camera.field_72450_a,
                    seal.center.field_72448_b - camera.field_72448_b,
                    seal.center.field_72449_c - camera.field_72449_c);
            com.mojang.blaze3d.vertex.IVertexBuilder vertices = buffers.getBuffer(type);
            for (Patch patch : seal.patches) patch.render(stack.func_227866_c_(), vertices, radius, alpha);
            stack.func_227865_b_();
            any = true;
        }
        // The batch is flushed only if some seal wrote vertices this frame.
        if (any) buffers.func_228462_a_(type);
    }

    private static final class Seal {
        final ClientWorld world;
        final net.minecraft.util.math.vector.Vector3d center;
        final float radius;
        final long start;
        final List<Patch> patches = new ArrayList<>();

        /**
         * Scans every column in [floor(cx-r), ceil(cx+r)) on X and Z, from one block above the
         * centre's floor down to three below, and records the top of the first non-empty shape. A
         * column's scan stops at the first unloaded block. Each patch is the top of the shape's
         * bounding box, clipped to the seal's square, stored relative to the centre and raised by
         * 0.021.
         */
        Seal(ClientWorld world, net.minecraft.util.math.vector.Vector3d center, float radius) {
            this.world = world;
            this.center = center;
            this.radius = radius;
            this.start = world.func_82737_E();
            int minX = MathHelper.func_76128_c(center.field_72450_a - radius);
            int maxX = MathHelper.func_76143_f(center.field_72450_a + radius);
            int minZ = MathHelper.func_76128_c(center.field_72449_c - radius);
            int maxZ = MathHelper.func_76143_f(center.field_72449_c + radius);
            int floor = MathHelper.func_76128_c(center.field_72448_b);
            BlockPos.Mutable cursor = new BlockPos.Mutable();
            for (int x = minX; x < maxX; x++) for (int z = minZ; z < maxZ; z++) {
                for (int y = floor + 1; y >= floor - 3; y--) {
                    cursor.func_181079_c(x, y, z);
                    if (!world.func_175667_e(cursor)) break;
                    VoxelShape shape = world.func_180495_p(cursor).func_196952_d(world, cursor);
                    if (shape.func_197766_b()) continue;
                    AxisAlignedBB bounds = shape.func_197752_a();
                    float x1 = (float) Math.max(-radius, x + bounds.field_72340_a - center.field_72450_a);
                    float x2 = (float) Math.min(radius, x + bounds.field_72336_d - center.field_72450_a);
                    float z1 = (float) Math.max(-radius, z + bounds.field_72339_c - center.field_72449_c);
                    float z2 = (float) Math.min(radius, z + bounds.field_72334_f - center.field_72449_c);
                    // With centre x 10.5, radius 2 and a full block at x 12: x1 = 1.5 and x2 =
                    // min(2, 2.5) = 2.
                    if (x2 > x1 && z2 > z1) patches.add(new Patch(x1, x2, z1, z2,
                            (float) (y + bounds.field_72337_e - center.field_72448_b + 0.021D)));
                    // The scan stops at the first non-empty shape even if its patch was clipped
                    // away, so lower blocks in that column are never used.
                    break;
                }
            }
        }
    }

    private static final class Patch {
        final float x1;
        final float x2;
        final float z1;
        final float z2;
        final float y;

        Patch(float x1, float x2, float z1, float z2, float y) {
            this.x1 = x1;
            this.x2 = x2;
            this.z1 = z1;
            this.z2 = z2;
            this.y = y;
        }

        /**
         * The stored rectangle is clipped again to the current grown radius, so while the seal is
         * small its outer patches are trimmed or skipped. Corners are emitted in the order x1z1,
         * x1z2, x2z2, x2z1.
         */
        void render(MatrixStack.Entry entry, com.mojang.blaze3d.vertex.IVertexBuilder vertices, float radius, int alpha) {
            float x1 = Math.max(this.x1, -radius), x2 = Math.min(this.x2, radius);
            float z1 = Math.max(this.z1, -radius), z2 = Math.min(this.z2, radius);
            if (x1 >= x2 || z1 >= z2) return;
            vertex(entry, vertices, x1, z1, radius, alpha);
            vertex(entry, vertices, x1, z2, radius, alpha);
            vertex(entry, vertices, x2, z2, radius, alpha);
            vertex(entry, vertices, x2, z1, radius, alpha);
        }

        void vertex(MatrixStack.Entry entry, com.mojang.blaze3d.vertex.IVertexBuilder vertices,
                    float x, float z, float radius, int alpha) {
            // UV maps the square [-radius, radius] onto [0, 1] with V flipped, so the texture
            // stays centred and scales with the radius: x = radius gives u = 1, and z = radius
            // gives v = 0. The normal points straight up.
            vertices.func_227888_a_(entry.func_227870_a_(), x, y, z).func_225586_a_(0, 0, 0, alpha)
                    .func_225583_a_(0.5F + x / (2.0F * radius), 0.5F - z / (2.0F * radius))
                    .func_227891_b_(OverlayTexture.field_229196_a_).func_227886_a_(15728880)
                    .func_227887_a_(entry.func_227872_b_(), 0.0F, 1.0F, 0.0F).func_181675_d();
        }
    }
}
