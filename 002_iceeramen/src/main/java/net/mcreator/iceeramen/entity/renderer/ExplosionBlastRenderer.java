/*
 * Draws an explosion blast entity on the client as layered geometry: a fire body, rays, rings,
 * dust, smoke, debris and sparks, plus a translucent scorch decal. The render entry point builds
 * one Ctx per entity per call holding timing (age, beat, shape step), size, grounding, camera
 * offset, LOD tier and light tint, then dispatches to the katsu, burst or solid-layer path. Every
 * shape ends in flatQuad, decalQuad or drawBlob, which write position, colour and a ramp texture
 * coordinate into whichever vertex buffer the Ctx currently holds. Sphere meshes are built as unit
 * shapes and kept in a weak per-entity cache keyed by layer slot and tier. Shading is baked into
 * the U coordinate of the ramp, and V chooses the ramp row.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.mcreator.iceeramen.systems.jutsu.ExplosionBlastEntities;
import net.mcreator.iceeramen.systems.jutsu.ExplosionBlastEntity;
import net.mcreator.iceeramen.systems.jutsu.ExplosionBlastProfile;
import net.mcreator.iceeramen.systems.jutsu.ExplosionBlastTimeline;
import net.mcreator.iceeramen.systems.jutsu.JutsuVisualBudget;
import net.minecraft.block.BlockState;
import net.minecraft.block.material.MaterialColor;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

/**
 * {@link ExplosionBlastEntity} renderer: beat-driven blast phases, per-blast
 * seed variety, outlined blobs and camera-facing flat quads.
 */
@OnlyIn(Dist.CLIENT)
public final class ExplosionBlastRenderer extends EntityRenderer<ExplosionBlastEntity> {

    /**
     * Ramp texture reported as the entity texture and bound by both render types below; vertices
     * pick texels in it by U (shade) and V (row).
     */
    static final ResourceLocation RAMP_TEXTURE = new ResourceLocation("iceeramen",
            "textures/entity/explosion_release/blast_ramp.png");

    /**
     * SOLID takes every layer except the scorch; DECAL takes the scorch mark with per-vertex
     * alpha. Both come from the other renderer's render-type factory under distinct names, so each
     * gets its own buffer from the IRenderTypeBuffer.
     */
    private static final RenderType SOLID = ExplosiveTagBlastRenderer.BlastRenderTypes
            .solid("iceeramen_explosion_release_blast", RAMP_TEXTURE);
    private static final RenderType DECAL = ExplosiveTagBlastRenderer.BlastRenderTypes
            .decal("iceeramen_explosion_release_scorch", RAMP_TEXTURE);

    /**
     * Ramp rows addressed through rowV; ROW_COUNT must equal the texture's row count so each V
     * lands mid-row, e.g. row 4 gives (4 + 0.5) / 8 = 0.5625.
     */
    private static final int ROW_COUNT = 8;
    private static final int ROW_FLASH = 0;
    private static final int ROW_FLASH_HOT = 1;
    private static final int ROW_FLASH_COOL = 2;
    private static final int ROW_SMOKE = 3;
    private static final int ROW_WHITE = 4;
    private static final int ROW_SMOKE_LIT = 5;
    private static final int ROW_DUST = 6;
    private static final int ROW_KATSU = 7;

    /**
     * Shading modes for drawSphere: flat writes a constant U of 0.5, while fire and smoke compute
     * U per vertex from view, light and, for fire, height within the shared mass.
     */
    private static final int SHADE_FLAT = 0;
    private static final int SHADE_FIRE = 1;
    private static final int SHADE_SMOKE = 2;

    /**
     * Rim colours for the outline passes of each layer family: fire, ground and air rings, smoke,
     * dust and katsu puffs.
     */
    private static final int OUTLINE_FLASH = 0x4A2410;
    private static final int OUTLINE_RING = 0x2A1A10;
    private static final int OUTLINE_SMOKE = 0x1C1614;
    private static final int OUTLINE_DUST = 0x6A5A4A;
    private static final int OUTLINE_KATSU = 0x101014;
    /** Beat 1 body colour, drawn dark against a white outline. */
    private static final int INVERT_BODY = 0x16100C;

    /**
     * Body colours as 0xRRGGBB; shade() scales them by the light tint and the quad writers split
     * them into channels.
     */
    private static final int WHITE = 0xFFFFFF;
    private static final int WHITE_HOT = 0xFFFDF4;
    private static final int PALE_GOLD = 0xFFEFB4;
    private static final int GOLD = 0xFFD467;
    private static final int AMBER = 0xF29A34;
    private static final int CLAY = 0xEAE3D2;
    private static final int CLAY_EDGE = 0xB8AC94;
    private static final int CELL_PALE = 0xD6D6DA;

    /**
     * FLAKES is indexed by flake index modulo 4 and CLOAK_PIECES by fragment index modulo 8, so
     * repeated entries weight a colour: the first colour fills three of eight fragment slots.
     */
    private static final int[] FLAKES = { 0x2E2E32, 0x4A4A50, 0x6E6E74, 0x5A5A60 };
    private static final int[] CLOAK_PIECES = {
            0x1D1D22, 0x1D1D22, 0xB32A2A, 0xE6C19C, 0xE8CF6A, 0xEAE3D2, 0x1D1D22, 0xB32A2A
    };

    /**
     * Fixed light direction for the sky term in drawBlob. Its length is close to 1 (0.0576 +
     * 0.8464 + 0.0961 ≈ 1.0), so its dot product with a unit normal stays within about −1..1 and
     * 0.5 + 0.5·dot within 0..1.
     */
    private static final double LX = -0.24;
    private static final double LY = 0.92;
    private static final double LZ = 0.31;

    /** sphere resolution {lat, lon} per LOD tier */
    private static final int[][] FIRE_RES = { { 12, 20 }, { 9, 14 }, { 6, 10 } };
    /**
     * Every table is indexed by Ctx.tier, so tier must stay within 0–2. A mesh has (lat + 1)·lon
     * vertices: a 20×32 dome has 672 against 30 for a 4×6 puff.
     */
    private static final int[][] DOME_RES = { { 20, 32 }, { 15, 24 }, { 10, 16 } };
    private static final int[][] PUFF_RES = { { 7, 11 }, { 5, 8 }, { 4, 6 } };
    private static final int[][] SMOKE_RES = { { 8, 13 }, { 6, 9 }, { 4, 7 } };
    /**
     * Segment counts for flat discs and rings, also indexed by tier; Ctx takes the big table for
     * C3, burst and C2_DIVE blasts.
     */
    private static final int[] RING_SEGMENTS = { 48, 32, 24 };
    private static final int[] BIG_RING_SEGMENTS = { 96, 64, 40 };

    /**
     * Per-entity mesh cache; with weak keys the map drops an entry once its entity is no longer
     * otherwise reachable.
     */
    private static final Map<ExplosionBlastEntity, MeshCache> CACHE = new WeakHashMap<>();
    /**
     * Unit-direction tables keyed by lat·1000 + lon (12×20 → 12020), shared by all blasts and
     * never evicted; the resolution tables above hold twelve distinct pairs, so they create at
     * most twelve entries.
     */
    private static final Map<Integer, float[]> DIRECTIONS = new HashMap<>();

    /**
     * Per-frame LOD bookkeeping: frameId starts at Integer.MIN_VALUE so the first Ctx sees a
     * change and zeroes blastsThisFrame, and each Ctx then increments the count.
     */
    private static int frameId = Integer.MIN_VALUE;
    private static int blastsThisFrame;

    public ExplosionBlastRenderer(EntityRendererManager manager) {
        super(manager);
        // Zeroes the renderer's shadow size so the blast casts no shadow disc.
        this.field_76989_e = 0F;
    }

    /**
     * Registers this renderer for both the normal and the massive blast entity types on the model
     * registry event; registerModels is an instance method, so an instance of this class must be
     * the object registered on the event bus.
     */
    public static final class ModelRegisterHandler {
        @SubscribeEvent
        public void registerModels(ModelRegistryEvent event) {
            RenderingRegistry.registerEntityRenderingHandler(ExplosionBlastEntities.BLAST,
                    ExplosionBlastRenderer::new);
            RenderingRegistry.registerEntityRenderingHandler(ExplosionBlastEntities.MASSIVE_BLAST,
                    ExplosionBlastRenderer::new);
        }
    }

    /**
     * Every blast uses the one ramp texture, whatever its style.
     */
    @Override
    public ResourceLocation func_110775_a(ExplosionBlastEntity entity) {
        return RAMP_TEXTURE;
    }

    @Override
    public void func_225623_a_(ExplosionBlastEntity entity, float entityYaw, float partialTicks, MatrixStack matrices,
            IRenderTypeBuffer buffers, int packedLight) {
        // Once the age passes the duration nothing is drawn. On tick 0 the entity is told that the
        // impact was seen before any geometry goes out.
        int age = entity.field_70173_aa;
        if (age > entity.getDurationTicks()) {
            return;
        }
        if (age == 0) {
            entity.markImpactSeen();
        }
        // Interpolates the last-tick and current positions by partialTicks; the result feeds only
        // the camera offset and the ground block lookup.
        Vector3d basePos = new Vector3d(
                MathHelper.func_219803_d(partialTicks, entity.field_70142_S, entity.func_226277_ct_()),
                MathHelper.func_219803_d(partialTicks, entity.field_70137_T, entity.func_226278_cu_()),
                MathHelper.func_219803_d(partialTicks, entity.field_70136_U, entity.func_226281_cx_()));
        // The camera position minus the blast position is the camera in the blast's local frame,
        // which is the frame all geometry below is emitted in, around the origin.
        Vector3d camera = this.field_76990_c.field_217783_c.func_216785_c();
        Vector3d toCamera = camera.func_178788_d(basePos);

        // Ctx derives every per-frame value; the vertex sink starts on SOLID and is swapped only
        // for the scorch decal.
        Ctx c = new Ctx(entity, age, basePos, toCamera, matrices.func_227866_c_().func_227870_a_(), packedLight,
                partialTicks);
        c.vertices = buffers.getBuffer(SOLID);

        // Katsu and burst styles have their own full layer sets and return early, so they never
        // reach drawSolidLayers or the scorch decal.
        if (c.style == ExplosionBlastProfile.Style.C4_KATSU) {
            drawKatsu(c);
            return;
        }
        if (c.burst) {
            drawBurst(c);
            return;
        }

        drawSolidLayers(c);

        // The scorch goes last on the DECAL buffer and only while its alpha is positive; after the
        // swap c.vertices points at DECAL for the rest of this call.
        if (c.grounded) {
            float scorch = ExplosionBlastTimeline.scorchAlpha(c.style, c.beatF);
            if (scorch > 0) {
                c.vertices = buffers.getBuffer(DECAL);
                drawScorch(c, scorch);
            }
        }
    }

    /** opaque pool shared by c1/c2/c3 (scorch decals are drawn separately) */
    private static void drawSolidLayers(Ctx c) {
        // 1. fireball blob: impact white blast (0), inverted base (1), flashing
        // ball (2+), dome for c3
        if (c.beat == 0) {
            drawImpactWhite(c);
        } else if (c.beat == 1) {
            drawImpactInverted(c);
        } else if (c.c3) {
            drawDome(c);
        } else {
            drawFlashBall(c);
        }

        // 2. rays
        drawRays(c);

        // 3. shock ring on the ground
        if (c.grounded) {
            drawShockRing(c);
        }

        // 4. dust ring and ground sparks; air ring when airborne or for the bird
        if (c.grounded) {
            drawDust(c);
            drawGroundSparks(c);
        }
        // Bird blasts get the air ring even when grounded, on top of the shock ring and dust.
        if (!c.grounded || c.style == ExplosionBlastProfile.Style.C1_BIRD) {
            drawAirRing(c);
        }

        // 5. smoke cluster
        drawSmoke(c);

        // 6. clay shards and sparks
        if (c.tier < 2 || c.c3) {
            // Shards are skipped at the lowest tier, except for C3, which keeps them at every
            // tier.
            drawShards(c);
        }
        drawSparks(c);
    }

    // ------------------------------------------------------------------
    // fire body phases
    // ------------------------------------------------------------------

    /** Beat 0: white impact flash with a starburst behind it. */
    private static void drawImpactWhite(Ctx c) {
        // The core is the dome core for C3 and the index-0 fire puff otherwise, both as [x, y, z,
        // radius].
        float scale = ExplosionBlastTimeline.fireScale(c.style, c.beatF);
        double[] core = c.c3 ? domeCore(c, scale) : flashPuff(c, 0, scale, 0);
        // starburst behind the core, pushed away from the camera
        double[] f = towardCamera(c, 0, core[1], 0);
        // Example: a core of radius 1 places the burst 0.9 behind its centre, with spikes near 2.2
        // and notches at 1.4, so the burst shows around the sphere's edge.
        double back = core[3] * 0.9;
        drawStarburst(c, -f[0] * back, core[1] - f[1] * back, -f[2] * back, core[3] * 2.2, core[3] * 1.4,
                c.c3 ? 18 : 12, PALE_GOLD, OUTLINE_FLASH, c.seed);
        // Outline scale 1.6 in GOLD puts a gold rim around the white core.
        drawSphere(c, 0, core, c.c3 ? DOME_RES : FIRE_RES, SHADE_FLAT, ROW_WHITE, 0, WHITE, GOLD, 1.6F);
        if (c.grounded) {
            // The flash disc sits 0.03 above ground and its gold ring 0.004 lower; the ring spans
            // radius ± 0.045 D, so its inner half lies under the disc.
            double y = c.groundY + 0.03;
            drawFlatDisc(c, y, c.D * (c.c3 ? 0.50 : 0.38), WHITE_HOT);
            drawFlatRing(c, y - 0.004, c.D * (c.c3 ? 0.50 : 0.38), c.D * 0.045, GOLD);
        }
    }

    /** Beat 1: dark body with a white outline. */
    private static void drawImpactInverted(Ctx c) {
        // A fixed step of 1 is passed to the bulge and puff builders, so their layout holds still
        // during this beat; outline scales 2.6 and 2.3 make the white rim thicker than on later
        // beats.
        float scale = ExplosionBlastTimeline.fireScale(c.style, c.beatF);
        if (c.c3) {
            drawSphere(c, 0, domeCore(c, scale), DOME_RES, SHADE_FLAT, ROW_WHITE, 0, INVERT_BODY, WHITE, 2.6F);
            for (int i = 0; i < domeBulgeCount(c); i++) {
                drawSphere(c, 10 + i, domeBulge(c, i, scale, 1), PUFF_RES, SHADE_FLAT, ROW_WHITE, 0, INVERT_BODY,
                        WHITE, 2.3F);
            }
        } else {
            // The loop runs to puffs inclusive: index 0 is the core and 1..puffs are puffs, e.g.
            // seven spheres for six top puffs.
            int puffs = topPuffCount(c);
            for (int i = 0; i <= puffs; i++) {
                drawSphere(c, i, flashPuff(c, i, scale, 1), i == 0 ? FIRE_RES : PUFF_RES, SHADE_FLAT, ROW_WHITE, 0,
                        INVERT_BODY, WHITE, 2.3F);
            }
        }
    }

    /**
     * Maps the timeline's palette phase to a ramp row: 0 gives the hot flash row, 1 the regular
     * flash row, and any other value the cool row.
     */
    private static int paletteRow(Ctx c) {
        int phase = ExplosionBlastTimeline.firePalette(c.style, c.beat);
        return phase == 0 ? ROW_FLASH_HOT : phase == 1 ? ROW_FLASH : ROW_FLASH_COOL;
    }

    /** Fireball of core and top puffs, reshaping each shape step. */
    private static void drawFlashBall(Ctx c) {
        float scale = ExplosionBlastTimeline.fireScale(c.style, c.beatF);
        int row = paletteRow(c);
        float bias = ExplosionBlastTimeline.fireBias(c.style, c.beatF) + c.flashBoost;
        float step = c.stepF;
        // shared mass so the puffs shade as one ball, based at the ground when grounded
        double massY = fireCenterY(c, Math.max(scale, 0.45F));
        // Mass blend 0.85; the height term runs from the ground, or from −R when airborne, over
        // 2.1 ball radii. Example: R 2 at scale 0.3 uses the 0.45 floor, so the height is
        // 2·0.45·2.1 = 1.89.
        c.mass(0, massY, 0, 0.85F, c.grounded ? c.groundY : -c.R, c.R * Math.max(scale, 0.45F) * 2.1);
        if (scale > 0) {
            int puffs = topPuffCount(c);
            for (int i = 0; i <= puffs; i++) {
                // Puffs are shaded 0.03 below the core through bias, and only the core uses the
                // finer FIRE_RES.
                drawSphere(c, i, flashPuff(c, i, scale, step), i == 0 ? FIRE_RES : PUFF_RES, SHADE_FIRE, row,
                        i == 0 ? bias : bias - 0.03F, WHITE, OUTLINE_FLASH, 1);
            }
        }
        // ground-level billows around the ball
        if (c.grounded && scale > 0.08F && c.tier < 2) {
            int base = baseBillowCount(c);
            double puff = Math.min(1.0, scale);
            // Example with four billows: each sits in its own 90° slot jittered by up to ±35% of
            // the slot, 0.8–0.96 R out, with radius 0.42 R times the ball size capped at 1; the
            // centre is raised 0.55 radii so most of the puff is above ground.
            for (int i = 0; i < base; i++) {
                double r = c.R * 0.42 * puff * (0.85 + 0.3 * hash01(c.seed, i, 31))
                        * (0.92 + 0.16 * stepHash(c.seed, i, 400, step));
                double ang = TWO_PI * (i + (hash01(c.seed, i, 32) - 0.5) * 0.7) / base + c.seed * 0.37;
                double rr = c.R * (0.8 + 0.16 * hash01(c.seed, i, 33));
                double[] sphere = { Math.cos(ang) * rr, c.groundY + r * 0.55, Math.sin(ang) * rr, r };
                drawSphere(c, 100 + i, sphere, PUFF_RES, SHADE_FIRE, row, bias - 0.06F, WHITE, OUTLINE_FLASH, 0.9F);
            }
        }
        // Reset: blend 0 stops the normal bend and height 1 restores the default, so fire-shaded
        // spheres drawn outside a mass setup are not shaded toward this ball.
        c.mass(0, 0, 0, 0, 0, 1);
    }

    /**
     * The lowest tier keeps two thirds by integer division: 6 → 4, 8 → 5, 5 → 3, 4 → 2.
     */
    private static int topPuffCount(Ctx c) {
        int n = c.style == ExplosionBlastProfile.Style.C1_SPIDER ? 4
                : c.style == ExplosionBlastProfile.Style.C2_MINE ? 5
                : c.style == ExplosionBlastProfile.Style.C2_DIVE ? 8 : 6;
        return c.tier >= 2 ? n * 2 / 3 : n;
    }

    /**
     * Ground billow count per style; C2_MISSILE and any unlisted style take 4.
     */
    private static int baseBillowCount(Ctx c) {
        switch (c.style) {
            case C1_SPIDER: return 3;
            case C2_MINE: return 6;
            case C2_DIVE: return 6;
            case C1_BIRD: return 2;
            case C2_MISSILE:
            default: return 4;
        }
    }

    /** Index 0 is the fireball core; the rest are puffs around it. */
    private static double[] flashPuff(Ctx c, int index, float scale, float step) {
        // Puffs sit 0.68·r·(0.88–1.12) from the core centre in evenly spaced azimuth slots with
        // hashed jitter; stepHash adds a wobble eased from one shape step to the next, so a puff
        // drifts instead of jumping.
        double r = c.R * scale;
        double cy = fireCenterY(c, scale);
        if (index == 0) {
            return new double[] { 0, cy, 0, r * 0.74 };
        }
        int i = index - 1;
        int n = topPuffCount(c);
        double theta = TWO_PI * (i + (hash01(c.seed, i, 201) - 0.5) * 0.5) / Math.max(1, n)
                + c.seed * 0.37 + (stepHash(c.seed, i, 300, step) - 0.5) * 0.35;
        double phi;
        // Grounded elevations span 8–72° plus up to ±0.125 rad of step wobble.
        if (c.grounded) {
            // grounded puffs stay in the upper half, between low billows and crown
            phi = Math.toRadians(8 + 64 * hash01(c.seed, i, 202))
                    + (stepHash(c.seed, i, 320, step) - 0.5) * 0.25;
        } else {
            // asin of a value spread evenly over −0.9..0.9 makes sin(phi) uniform, covering
            // elevations up to about ±64° evenly by height on the sphere rather than by angle.
            phi = Math.asin(hash01(c.seed, i, 202) * 1.8 - 0.9)
                    + (stepHash(c.seed, i, 320, step) - 0.5) * 0.25;
        }
        double dist = r * 0.68 * (0.88 + 0.24 * hash01(c.seed, i, 203));
        // Puff radius is 0.36–0.51 of r, then scaled by 0.9–1.1 through the step hash.
        double size = r * (0.36 + 0.15 * hash01(c.seed, i, 204)) * (0.90 + 0.20 * stepHash(c.seed, i, 340, step));
        return new double[] { Math.cos(phi) * Math.cos(theta) * dist, cy + Math.sin(phi) * dist,
                Math.cos(phi) * Math.sin(theta) * dist, size };
    }

    /** Fireball centre: lifted above the ground when grounded, otherwise at the origin. */
    private static double fireCenterY(Ctx c, float scale) {
        // The 0.45 floor keeps the centre at least 0.2475 R above ground; e.g. R 2 at scale 0.3
        // gives groundY + 0.495.
        return c.grounded ? c.groundY + 0.55 * c.R * Math.max(scale, 0.45F) : 0.0;
    }

    /** C3 dome radius. */
    private static double domeRadius(Ctx c) {
        // Dome radius follows the blast radius, not the fire radius, e.g. D 10 gives 9.2.
        return c.D * 0.92;
    }

    /** Dome core ball at the given scale. */
    private static double[] domeCore(Ctx c, float scale) {
        double r = domeRadius(c) * scale;
        // Grounded domes lift their centre by 22% of the current radius, so most of the sphere
        // stays above ground and drawBlob flattens the rest.
        double y = c.grounded ? c.groundY + r * 0.22 : 0;
        return new double[] { 0, y, 0, r };
    }

    private static int domeBulgeCount(Ctx c) {
        // Bulge count per tier; the first third of it forms the crown in domeBulge.
        return c.tier >= 2 ? 8 : 14;
    }

    private static double[] domeBulge(Ctx c, int i, float scale, float step) {
        double[] core = domeCore(c, scale);
        double r = core[3];
        // The first third of the bulges (4 of 14, or 2 of 8 at the lowest tier) form the crown at
        // 38–68° elevation and 0.8 r; the rest ring the base at 2–16° and 0.9 r, each group spaced
        // evenly by its own count.
        int crownN = domeBulgeCount(c) / 3;
        boolean crown = i < crownN;
        int n = crown ? crownN : domeBulgeCount(c) - crownN;
        double theta = TWO_PI * (i + (hash01(c.seed, i, 211) - 0.5) * 0.5) / n + c.seed * 0.29
                + (stepHash(c.seed, i, 330, step) - 0.5) * 0.2;
        double phi = crown ? Math.toRadians(38 + 30 * hash01(c.seed, i, 212))
                : Math.toRadians(2 + 14 * hash01(c.seed, i, 212));
        double dist = r * (crown ? 0.80 : 0.90);
        double size = r * (crown ? 0.30 : 0.27) * (0.85 + 0.30 * hash01(c.seed, i, 213))
                * (0.94 + 0.12 * stepHash(c.seed, i, 350, step));
        return new double[] { Math.cos(phi) * Math.cos(theta) * dist, core[1] + Math.sin(phi) * dist,
                Math.cos(phi) * Math.sin(theta) * dist, size };
    }

    private static void drawDome(Ctx c) {
        float scale = ExplosionBlastTimeline.fireScale(c.style, c.beatF);
        if (scale <= 0) {
            return;
        }
        int row = paletteRow(c);
        float bias = ExplosionBlastTimeline.fireBias(c.style, c.beatF) + c.flashBoost;
        float step = c.stepF;
        double[] core = domeCore(c, scale);
        // The mass is centred on the dome core with blend 0.9, spanning two core radii up from the
        // ground, or from the core's bottom when airborne.
        c.mass(core[0], core[1], core[2], 0.9F, c.grounded ? c.groundY : -core[3], core[3] * 2.0);
        // The core is shaded 0.04 above the bias and the bulges 0.02 below it, 0.06 apart in ramp
        // position.
        drawSphere(c, 0, core, DOME_RES, SHADE_FIRE, row, bias + 0.04F, WHITE, OUTLINE_FLASH, 1.6F);
        for (int i = 0; i < domeBulgeCount(c); i++) {
            drawSphere(c, 10 + i, domeBulge(c, i, scale, step), PUFF_RES, SHADE_FIRE, row, bias - 0.02F, WHITE,
                    OUTLINE_FLASH, 1.3F);
        }
        c.mass(0, 0, 0, 0, 0, 1);
    }

    // ------------------------------------------------------------------
    // rays
    // ------------------------------------------------------------------

    private static void drawRays(Ctx c) {
        float length = ExplosionBlastTimeline.rayLength(c.style, c.beatF);
        float width = ExplosionBlastTimeline.rayWidth(c.style, c.beatF);
        if (length <= 0 || width <= 0) {
            return;
        }
        // Colour pairs by beat: beat 0 pale gold with a white inner stripe, beat 1 white only
        // (inner −1 skips the second stripe), then gold and white until beat 4 (5 for big blasts),
        // then amber and pale gold.
        int outer;
        int inner;
        if (c.beat == 0) {
            outer = PALE_GOLD;
            inner = WHITE;
        } else if (c.beat == 1) {
            outer = WHITE;
            inner = -1;
        } else if (c.beat < (c.big ? 5 : 4)) {
            outer = GOLD;
            inner = WHITE;
        } else {
            outer = AMBER;
            inner = PALE_GOLD;
        }
        int n = ExplosionBlastTimeline.rayCount(c.style);
        if (c.tier >= 2) {
            n = n * 2 / 3;
        }
        // C3 rays start from 0.62 of the dome radius and other styles from the fire radius. The
        // origin height reads the fire scale at beat 3 at most, so it stops changing after that
        // beat.
        double base = c.c3 ? domeRadius(c) * 0.62 : c.R;
        double originY = c.c3 ? domeCore(c, 0.9F)[1]
                : c.burst ? 0 : fireCenterY(c, ExplosionBlastTimeline.fireScale(c.style, Math.min(c.beatF, 3)));
        for (int i = 0; i < n; i++) {
            double[] dir;
            if (c.grounded && !c.burst) {
                // upward-biased fan so rays clear the blob
                double phi = Math.toRadians(8 + 70 * Math.pow(hash01(c.seed, i, 51), 0.8));
                // pow(h, 0.8) is never below h on 0..1, which shifts elevations within 8–78°
                // upward; the azimuth keeps one jittered slot per ray.
                double theta = TWO_PI * (i + (hash01(c.seed, i, 52) - 0.5) * 0.7) / n + c.seed * 0.61;
                dir = new double[] { Math.cos(theta) * Math.cos(phi), Math.sin(phi),
                        Math.sin(theta) * Math.cos(phi) };
            } else {
                // Airborne and burst rays take any direction from sphereDir, with no vertical
                // bias.
                dir = sphereDir(c.seed, i, 53, 0.0);
            }
            // Example: a grounded C2 ray with base R 2 at full length reaches 2·2.3·(0.7–1.2) =
            // 3.22–5.52 from the origin, with half-width 2·0.14·width·(0.8–1.25).
            double reach = c.style == ExplosionBlastProfile.Style.C1_BIRD || c.burst ? 2.6
                    : c.c3 ? 2.9 : 2.3;
            double rayLen = base * reach * length * (0.7 + 0.5 * hash01(c.seed, i, 54));
            double halfW = base * 0.14 * width * (0.8 + 0.45 * hash01(c.seed, i, 55));
            // The outer stripe starts a quarter of base out; the inner one starts at 0.35, runs
            // 72% as long and 42% as wide.
            drawRay(c, 0, originY, 0, dir, base * 0.25, rayLen, halfW, outer);
            if (inner >= 0) {
                drawRay(c, 0, originY, 0, dir, base * 0.35, rayLen * 0.72, halfW * 0.42, inner);
            }
        }
    }

    // ------------------------------------------------------------------
    // ground blast surface
    // ------------------------------------------------------------------

    private static void drawShockRing(Ctx c) {
        float radius = ExplosionBlastTimeline.ringRadius(c.style, c.beatF);
        if (radius <= 0) {
            return;
        }
        // Burst blasts scale radius and width by 1.35, the same factor drawDust applies to the
        // burst dust ring.
        double radiusScale = c.burst ? 1.35 : 1.0;
        double r = c.D * radius * radiusScale;
        double width = c.D * radiusScale * ExplosionBlastTimeline.ringWidth(c.style, c.beatF);
        if (width <= 0.001) {
            return;
        }
        double y = c.groundY + 0.025;
        // Rim width follows the distance-based outline but stays at least 0.12 for big blasts and
        // 0.03 otherwise; the three rings stack 0.008 apart in height: dark rim, body, then a hot
        // core at 42% of the width.
        double ol = Math.max(c.big ? 0.12 : 0.03, c.outline * (c.big ? 1.6 : 0.9));
        // The pale phase lasts through beat 4 for big blasts and beat 2 for others; after that the
        // body turns gold.
        boolean white = c.beat <= (c.big ? 4 : 2);
        drawFlatRing(c, y, r, width + ol, OUTLINE_RING);
        drawFlatRing(c, y + 0.008, r, width, white ? PALE_GOLD : GOLD);
        drawFlatRing(c, y + 0.016, r, width * 0.42, WHITE_HOT);
    }

    /** Camera-facing shock ring around the fireball. */
    private static void drawAirRing(Ctx c) {
        int beat = c.beat;
        float radius = ExplosionBlastTimeline.airRingRadius(c.beatF);
        float width = ExplosionBlastTimeline.airRingWidth(c.beatF);
        if (radius <= 0 || width <= 0.002F) {
            return;
        }
        // Radius and width are fractions of the fire radius, or of 0.6 dome radius for C3;
        // grounded non-burst rings centre at the full-scale fire height.
        double base = c.c3 ? domeRadius(c) * 0.6 : c.R;
        double r = base * radius;
        double w = base * width;
        double cy = c.grounded && !c.burst ? fireCenterY(c, 1.0F) : 0;
        // One camera direction and basis serve all three rings, offset −0.02, 0 and 0.02 along it,
        // so the rim sits behind the body and the core in front.
        double[] f = towardCamera(c, 0, cy, 0);
        double[][] basis = basis(f);
        double ol = Math.max(c.burst ? 0.10 : 0.025, c.outline * (c.burst ? 1.4 : 0.8));
        drawBillboardRing(c, f, basis, cy, -0.02, r, w + ol, OUTLINE_RING);
        drawBillboardRing(c, f, basis, cy, 0.0, r, w, beat <= 2 ? PALE_GOLD : GOLD);
        drawBillboardRing(c, f, basis, cy, 0.02, r, w * 0.42, WHITE_HOT);
    }

    /** Ring of dust puffs on the ground. */
    private static void drawDust(Ctx c) {
        float scale = ExplosionBlastTimeline.dustScale(c.style, c.beatF);
        // Dust is skipped below scale 0.04, and at the lowest tier for small blasts only; big
        // blasts keep it at every tier.
        if (scale < 0.04F || (c.tier >= 2 && !c.big)) {
            return;
        }
        double amount;
        int puffs;
        switch (c.style) {
            // Example: C2_MINE at tier 1 draws 20 − 6 = 14 puffs with base size 0.62 before the
            // scale is applied.
            case C2_MINE: amount = 0.62; puffs = 20 - c.tier * 6; break;
            case C2_DIVE: amount = 0.90; puffs = 24 - c.tier * 6; break;
            case C2_MISSILE: amount = 0.52; puffs = 18 - c.tier * 6; break;
            case C4_BURST: amount = 1.90; puffs = c.tier == 0 ? 32 : c.tier == 1 ? 22 : 14; break;
            case C3: amount = 2.70; puffs = c.tier == 0 ? 34 : c.tier == 1 ? 24 : 16; break;
            default: amount = 0.34; puffs = 12 - c.tier * 4; break;
        }
        amount *= scale;
        double ringRadius = c.D * ExplosionBlastTimeline.dustRadius(c.style, c.beatF) * (c.burst ? 1.35 : 1.0);
        float step = c.stepF;
        int tint = shade(WHITE, c.lightTint);
        for (int i = 0; i < puffs; i++) {
            // About one puff in ten is dropped by hash, leaving gaps in the ring.
            if (hash01(c.seed, i, 610) < 0.10) {
                continue;
            }
            double theta = TWO_PI * (i + (hash01(c.seed, i, 611) - 0.5) * 0.6) / puffs + c.seed * 0.13;
            double dist = ringRadius * (0.86 + 0.20 * hash01(c.seed, i, 612));
            // Size is amount·(1.15–2.10)·(0.92–1.08). The y term lifts puffs by up to 1.6·amount
            // while scale is below 1 and lowers them as scale grows.
            double size = amount * (1.15 + 0.95 * hash01(c.seed, i, 613))
                    * (0.92 + 0.16 * stepHash(c.seed, i, 614, step));
            double y = c.groundY + size * 0.25 + (1.0 - scale) * amount * 1.6 + 0.02;
            // The fifth entry squashes the mesh vertically (0.9 big, 0.78 otherwise), because
            // buildBlob multiplies y by it.
            double[] sphere = { Math.cos(theta) * dist, y, Math.sin(theta) * dist, size, c.big ? 0.9 : 0.78 };
            drawSphere(c, 600 + i, sphere, SMOKE_RES, SHADE_SMOKE, ROW_DUST, 0.12F, tint, OUTLINE_DUST, 0.35F);
            if (c.big && c.tier < 2 && (i & 1) == 0) {
                // smaller low puff just inside the ring
                double rr = dist * 0.86;
                double ss = size * 0.7;
                double[] tuft = { Math.cos(theta + 0.12) * rr, c.groundY + ss * 0.20, Math.sin(theta + 0.12) * rr, ss,
                        0.75 };
                drawSphere(c, 660 + i, tuft, SMOKE_RES, SHADE_SMOKE, ROW_DUST, 0.08F, tint, OUTLINE_DUST, 0.30F);
            }
        }
    }

    // ------------------------------------------------------------------
    // smoke cluster
    // ------------------------------------------------------------------

    private static void drawSmoke(Ctx c) {
        int beat = c.beat;
        float beatF = c.beatF;
        // Smoke shows only strictly between the first smoke beat and the style's end beat.
        if (beatF <= ExplosionBlastTimeline.smokeFirstBeat() || beatF >= ExplosionBlastTimeline.smokeEndBeat(c.style)) {
            return;
        }
        boolean lit = ExplosionBlastTimeline.smokeLit(beat);
        int row = lit ? ROW_SMOKE_LIT : ROW_SMOKE;
        // Lit smoke uses its own row and a light tint of at least 0.8.
        int tint = shade(WHITE, lit ? Math.max(c.lightTint, 0.8F) : c.lightTint);
        float rise = ExplosionBlastTimeline.smokeRise(beatF);
        float step = ExplosionBlastTimeline.smokeShapeStep(beatF);
        // Bumps pick new directions every two shape steps: bumpIdx counts those pairs and bumpT
        // eases across the current one.
        float bumpCut = step / 2.0F;
        int bumpIdx = MathHelper.func_76141_d(bumpCut);
        double bumpT = ExplosionBlastTimeline.smooth(bumpCut - bumpIdx);
        int n = smokeLobeCount(c);
        for (int i = 0; i < n; i++) {
            float scale = ExplosionBlastTimeline.smokeScale(c.style, beatF, i);
            if (scale <= 0) {
                continue;
            }
            // The lobe centre from smokeLobe is jittered by up to ±6% of the lobe radius per shape
            // step; the radius takes the lobe's timeline scale and a 0.9–1.1 step factor.
            double[] lobe = smokeLobe(c, i, rise);
            double radius = lobe[3] * scale;
            double stepMul = 0.9 + 0.2 * stepHash(c.seed, i, 500, step);
            double[] sphere = { lobe[0] + (stepHash(c.seed, i, 520, step) - 0.5) * 0.12 * lobe[3], lobe[1],
                    lobe[2] + (stepHash(c.seed, i, 540, step) - 0.5) * 0.12 * lobe[3], radius * stepMul, 1.0 };
            drawSphere(c, 200 + i, sphere, SMOKE_RES, SHADE_SMOKE, row, 0, tint, OUTLINE_SMOKE, 1.0F);

            // Clusters of four or fewer lobes and the lowest tier get no bumps; others get two per
            // lobe, 0.78 radius out at 0.25–1.15 rad elevation.
            if (c.tier < 2 && n > 4) {
                for (int j = 0; j < 2; j++) {
                    // The end salt 561 + k equals the start salt 560 + (k + 1) of the next pair,
                    // so a bump's direction carries over when bumpIdx steps.
                    double theta = TWO_PI * hash01(c.seed, i * 3 + j, 560 + bumpIdx);
                    double theta1 = TWO_PI * hash01(c.seed, i * 3 + j, 561 + bumpIdx);
                    double cx = Math.cos(theta) + (Math.cos(theta1) - Math.cos(theta)) * bumpT;
                    double cz = Math.sin(theta) + (Math.sin(theta1) - Math.sin(theta)) * bumpT;
                    double mag = Math.sqrt(cx * cx + cz * cz);
                    // Easing between nearly opposite angles can pass near zero length; the
                    // fallback points along +x instead of dividing by almost nothing.
                    if (mag < 1e-3) {
                        cx = 1;
                        cz = 0;
                    } else {
                        cx /= mag;
                        cz /= mag;
                    }
                    double dist = sphere[3] * 0.78;
                    double phi = 0.25 + 0.9 * hash01(c.seed, i * 3 + j, 570);
                    double[] bump = { sphere[0] + Math.cos(phi) * cx * dist, sphere[1] + Math.sin(phi) * dist,
                            sphere[2] + Math.cos(phi) * cz * dist, sphere[3] * (0.36 + 0.12 * hash01(c.seed, i * 3 + j, 580)),
                            1.0, 0.08 };
                    // Bump slots are 700 + 3i + j with j 0 or 1, so no two lobes share a cached
                    // mesh.
                    drawSphere(c, 700 + i * 3 + j, bump, PUFF_RES, SHADE_SMOKE, row, 0.02F, tint, OUTLINE_SMOKE, 0.8F);
                }
            }
        }
    }

    private static int smokeLobeCount(Ctx c) {
        int n;
        switch (c.style) {
            case C2_MINE: n = 9; break;
            case C2_DIVE: n = 14; break;
            case C2_MISSILE: n = 9; break;
            case C3: n = 22; break;
            case C1_SPIDER:
            case C1_BIRD:
            default: n = 4; break;
        }
        // The lowest tier keeps two thirds with a floor of 3: 22 → 14, 14 → 9, 9 → 6, 4 → 3.
        // smokeLobe lays lobes out by index, so a shorter count drops the later groups, e.g. the
        // C3 cap and skirt.
        if (c.tier == 2) {
            n = Math.max(3, n * 2 / 3);
        }
        return n;
    }

    /**
     * Returns [x, y, z, radius] for lobe i; r is the timeline's smoke rise and lifts lobes as the
     * cloud ages. jx and jz jitter by ±15% of R, and rMul scales radii by 0.85–1.2.
     */
    private static double[] smokeLobe(Ctx c, int i, double r) {
        double R = c.R;
        double baseY = c.grounded ? c.groundY : -R * 0.6;
        double jx = (hash01(c.seed, i, 71) - 0.5) * 0.3 * R;
        double jz = (hash01(c.seed, i, 72) - 0.5) * 0.3 * R;
        double rMul = 0.85 + 0.35 * hash01(c.seed, i, 73);
        if (c.c3) {
            // column, crown ring, cap, then a ground skirt
            double rise = 0.16 * r * (0.9 + 0.2 * hash01(c.seed, i, 74));
            // C3 lobes 0–5 stack at 0.90, 1.32 … 3.00 R with radii shrinking from 0.46 R to 0.36
            // R; 6–13 ring the top at 3.15 R (odd ones 0.18 R higher); 14–15 cap at 3.6 and 3.85
            // R; 16 onward skirt the ground at 0.62 D.
            if (i < 6) {
                return new double[] { jx * 0.25, baseY + R * (0.90 + 0.42 * i) + rise * (0.4 + 0.12 * i), jz * 0.25,
                        R * (0.46 - 0.02 * i) * rMul };
            } else if (i < 14) {
                double theta = TWO_PI * (i - 6 + (hash01(c.seed, i, 75) - 0.5) * 0.4) / 8 + c.seed * 0.17;
                double dist = R * 0.95 + r * 0.03;
                return new double[] { Math.cos(theta) * dist, baseY + R * (3.15 + 0.18 * (i & 1)) + rise * 1.15,
                        Math.sin(theta) * dist, R * 0.58 * rMul };
            } else if (i < 16) {
                return new double[] { jx * 0.5, baseY + R * (3.6 + 0.25 * (i - 14)) + rise * 1.2, jz * 0.5, R * 0.66 };
            }
            double theta = TWO_PI * (i - 16 + hash01(c.seed, i, 75) * 0.5) / 6 + c.seed * 0.23;
            double dist = c.D * 0.62 + r * 0.04;
            return new double[] { Math.cos(theta) * dist, baseY + R * 0.3 + rise * 0.15, Math.sin(theta) * dist,
                    R * 0.42 * rMul };
        }
        if (c.style == ExplosionBlastProfile.Style.C2_DIVE) {
            // column, crown ring, cap, then ground roots
            double rise = 0.07 * r * (0.9 + 0.2 * hash01(c.seed, i, 74));
            // C2_DIVE lobes 0–3 form a column from 0.7 R, 4–9 a crown ring of six at 2.15 R, 10
            // the cap at 2.6 R, and 11–13 three roots 120° apart at 0.26 R above the base.
            if (i < 4) {
                return new double[] { jx * 0.4, baseY + R * (0.7 + 0.42 * i) + rise * (0.45 + 0.2 * i), jz * 0.4,
                        R * (0.56 - 0.03 * i) * rMul };
            } else if (i < 10) {
                double theta = TWO_PI * (i - 4 + (hash01(c.seed, i, 75) - 0.5) * 0.4) / 6 + c.seed * 0.17;
                double dist = R * 0.82 + r * 0.01;
                return new double[] { Math.cos(theta) * dist, baseY + R * (2.15 + 0.15 * (i & 1)) + rise * 1.2,
                        Math.sin(theta) * dist, R * 0.58 * rMul };
            } else if (i == 10) {
                return new double[] { jx, baseY + R * 2.6 + rise * 1.25, jz, R * 0.70 };
            }
            double theta = TWO_PI * (i - 11) / 3 + c.seed * 0.29;
            return new double[] { Math.cos(theta) * R * 0.95, baseY + R * 0.26, Math.sin(theta) * R * 0.95,
                    R * 0.46 * rMul };
        }
        // other styles: small clusters above the fire, or core, ring and top lobes
        double baseFY = c.grounded ? c.groundY + 0.62 * R : 0;
        // Four or fewer lobes: a centre lobe 0.35 R up plus lobes spaced 120° on a 0.45 R circle,
        // each 0.10 R higher than the previous one.
        if (smokeLobeCount(c) <= 4) {
            double rise = 0.03 * r;
            if (i == 0) {
                return new double[] { jx * 0.3, baseFY + R * 0.35 + rise, jz * 0.3, R * 0.60 };
            }
            double theta = TWO_PI * i / 3 + c.seed * 0.41;
            return new double[] { Math.cos(theta) * R * 0.45, baseFY + R * (0.05 + 0.10 * i) + rise,
                    Math.sin(theta) * R * 0.45, R * 0.45 * rMul };
        }
        // Larger clusters: lobe 0 is a core at 0.95 R, lobes 1–5 a jittered five-slot ring at
        // alternating heights, and lobes from 6 on sit in three slots on a 0.44 R circle at 0.78
        // R.
        double rise = 0.035 * r * (0.8 + 0.45 * hash01(c.seed, i, 74));
        if (i == 0) {
            return new double[] { jx, baseFY + R * 0.95 + rise, jz, R * 0.66 };
        } else if (i >= 6) {
            double theta = TWO_PI * (i - 6 + hash01(c.seed, i, 75) * 0.5) / 3 + c.seed * 0.29;
            double dist = R * 0.44 + r * 0.012;
            return new double[] { Math.cos(theta) * dist, baseFY + R * 0.78 + rise, Math.sin(theta) * dist,
                    R * 0.42 * rMul };
        }
        double theta = TWO_PI * (i - 1 + (hash01(c.seed, i, 75) - 0.5) * 0.5) / 5 + c.seed * 0.53;
        double dist = R * 0.58 * rMul + r * 0.015;
        return new double[] { Math.cos(theta) * dist, baseFY + R * (0.36 + 0.20 * (i & 1)) + rise,
                Math.sin(theta) * dist, R * 0.50 * rMul };
    }

    // ------------------------------------------------------------------
    // clay shards + sparks
    // ------------------------------------------------------------------

    private static void drawShards(Ctx c) {
        int count;
        double speed;
        double size;
        switch (c.style) {
            case C2_MINE: count = 9; speed = 1.15; size = 1.2; break;
            case C2_DIVE: count = 14; speed = 1.5; size = 1.8; break;
            case C2_MISSILE: count = 9; speed = 1.15; size = 1.2; break;
            case C3: count = 30; speed = 2.6; size = 4.2; break;
            default: count = 6; speed = 0.75; size = 0.75; break;
        }
        // Tier 1 halves the count rounding up, lower tiers keep a third rounding down: 6 → 3 or 2,
        // 30 → 15 or 10.
        if (c.tier == 1) {
            count = (count + 1) / 2;
        } else if (c.tier >= 2) {
            count = count / 3;
        }
        // Shards launch one tick after spawn; t counts fractional ticks from then.
        double t = c.ageF - 1.0;
        if (t < 0) {
            return;
        }
        double startY = c.grounded ? c.groundY + c.R * 0.35 : 0;
        int pale = shade(CLAY, c.lightTint);
        int dark = shade(CLAY_EDGE, c.lightTint);
        int dust = shade(c.cache.groundRgb, c.lightTint);
        int maxLife = c.c3 ? 44 : 22;
        for (int i = 0; i < count; i++) {
            // Lifetime spans half of maxLife up to just under all of it: 11–21 ticks for 22.
            int life = maxLife / 2 + (int) (hash01(c.seed, i, 81) * (maxLife / 2));
            if (t > life) {
                continue;
            }
            double[] dir = launchDir(c, i, 82, 18, 70);
            double v = (0.22 + 0.18 * hash01(c.seed, i, 83)) * speed;
            double x = dir[0] * v * t;
            // Ballistic path: a straight launch plus a drop of 0.0175·t², e.g. 0.4375 after 5
            // ticks. Grounded shards lower than 0.06 above ground are skipped, not clamped.
            double y = startY + dir[1] * v * t - 0.0175 * t * t;
            double z = dir[2] * v * t;
            if (c.grounded && y < c.groundY + 0.06) {
                continue;
            }
            // Shards shrink over their last 1.7 ticks, down to 15% of full size at the end of
            // life.
            double s = (0.07 + 0.06 * hash01(c.seed, i, 84)) * size * Math.min(1.0, (life - t) * 0.5 + 0.15);
            double spin = t * (0.9 + 1.2 * hash01(c.seed, i, 85));
            // every third shard of a grounded blast takes the ground's map colour
            boolean groundShard = c.grounded && (i % 3) == 0;
            // Non-ground shards alternate the pale and dark clay colours by index parity.
            int base = groundShard ? dust : (i & 1) == 0 ? pale : dark;
            drawOutlinedChunk(c, x, y, z, s, spin, i, base, OUTLINE_FLASH);
        }
    }

    private static void drawSparks(Ctx c) {
        int count;
        double speed;
        double size;
        switch (c.style) {
            case C1_SPIDER: count = 7; speed = 0.65; size = 0.7; break;
            case C1_BIRD: count = 10; speed = 0.75; size = 0.75; break;
            case C2_DIVE: count = 20; speed = 1.4; size = 1.4; break;
            case C2_MINE: count = 12; speed = 1.05; size = 1.0; break;
            case C2_MISSILE: count = 12; speed = 1.05; size = 1.0; break;
            case C3: count = 40; speed = 2.4; size = 3.0; break;
            case C4_BURST: count = 36; speed = 2.2; size = 2.6; break;
            default: count = 12; speed = 1.05; size = 1.0; break;
        }
        // From tier 1 down the spark count halves, rounding up.
        if (c.tier >= 1) {
            count = (count + 1) / 2;
        }
        double t = c.ageF - 1.0;
        if (t < 0) {
            return;
        }
        int age = MathHelper.func_76128_c(t);
        double startY = c.grounded && !c.burst ? c.groundY + c.R * 0.45 : 0;
        for (int i = 0; i < count; i++) {
            // Life is 5–14 ticks, plus 8 for big blasts.
            int life = 5 + (int) (hash01(c.seed, i, 101) * 10) + (c.big ? 8 : 0);
            if (t > life) {
                continue;
            }
            // Example: life 10 gives age > 7, so odd age 9 is skipped and the spark blinks before
            // it dies.
            if (age > life - 3 && (age & 1) == 1) {
                continue; // sparks flicker before dying
            }
            double[] dir = launchDir(c, i, 102, 10, 80);
            double v = (0.18 + 0.32 * hash01(c.seed, i, 103)) * speed;
            double x = dir[0] * v * t;
            // Sparks fall with 0.01·t², slower than shards.
            double y = startY + dir[1] * v * t - 0.01 * t * t;
            double z = dir[2] * v * t;
            if (c.grounded && y < c.groundY + 0.04) {
                continue;
            }
            double s = (0.05 + 0.05 * hash01(c.seed, i, 104)) * size;
            // Colour shifts every two ticks; at any moment the indices where (i + age/2) is a
            // multiple of 3 are amber.
            int body = (i + age / 2) % 3 == 0 ? AMBER : PALE_GOLD;
            // camera-facing diamond, with a white core when large
            double[] f = towardCamera(c, x, y, z);
            double[][] basis = basis(f);
            drawDiamond(c, x, y, z, basis, s, body, 0);
            // Sparks larger than 0.075 get a half-size white diamond 0.01 toward the camera.
            if (s > 0.075) {
                drawDiamond(c, x + f[0] * 0.01, y + f[1] * 0.01, z + f[2] * 0.01, basis, s * 0.5, WHITE, 0);
            }
        }
    }

    // ------------------------------------------------------------------
    // grounded sparks / scorch / katsu
    // ------------------------------------------------------------------

    private static void drawGroundSparks(Ctx c) {
        // Ground sparks start at beat 3 and are skipped at the lowest tier.
        if (c.beat < 3 || c.tier >= 2) {
            return;
        }
        int count = c.c3 ? 18 : c.style == ExplosionBlastProfile.Style.C2_DIVE ? 10 : 5;
        double radius = scorchRadius(c) * 0.85;
        double startSize = c.c3 ? 3.0 : 1.0;
        for (int i = 0; i < count; i++) {
            // Life here is compared with the beat, not the age, so each spark lasts until some
            // beat from 12 to 31.
            int life = 12 + (int) (hash01(c.seed, i, 111) * 20);
            if (c.beat > life) {
                continue;
            }
            double theta = TWO_PI * hash01(c.seed, i, 112);
            // The square root spreads sparks evenly over the disc's area instead of crowding the
            // centre.
            double dist = radius * Math.sqrt(hash01(c.seed, i, 113));
            double x = Math.cos(theta) * dist;
            double z = Math.sin(theta) * dist;
            double s = (0.06 + 0.05 * hash01(c.seed, i, 114)) * startSize;
            // Colours alternate every three ticks.
            int body = (c.age / 3 + i) % 2 == 0 ? AMBER : GOLD;
            double y = c.groundY + 0.03;
            // A diamond flat on the ground with points at ±s along x and z.
            flatQuad(c, x - s, y, z, x, y, z - s, x + s, y, z, x, y, z + s, body);
        }
    }

    private static double scorchRadius(Ctx c) {
        // 0.78 D for C3, 0.60 D for C2_DIVE and 0.50 D otherwise; ground sparks use 85% of it.
        return c.D * (c.c3 ? 0.78 : c.style == ExplosionBlastProfile.Style.C2_DIVE ? 0.60 : 0.50);
    }

    /** translucent scorch mark: ragged outer disc, radial streaks, darker inner disc */
    private static void drawScorch(Ctx c, float alpha) {
        double radius = scorchRadius(c);
        double y = c.groundY + 0.012;
        // Segment count: 28 for C3 (18 at the lowest tier), otherwise 18 (12 at the lowest tier).
        int n = c.c3 ? c.tier >= 2 ? 18 : 28 : c.tier >= 2 ? 12 : 18;
        // Example: alpha 0.5 gives 102 on the outer disc, 115 on the inner one and 90 on the
        // streaks.
        int outerAlpha = (int) (205.0F * alpha);
        int innerAlpha = (int) (230.0F * alpha);
        double[] outer = new double[n];
        double[] inner = new double[n];
        // Radii are computed once per segment so neighbouring triangles share each edge point: the
        // outer edge at 72–100% of the radius, the inner at 42–58%.
        for (int i = 0; i < n; i++) {
            outer[i] = radius * (0.72 + 0.28 * hash01(c.seed, i, 121));
            inner[i] = radius * (0.42 + 0.16 * hash01(c.seed, i, 122));
        }
        double phase = c.seed * 0.13;
        // Outer fan: triangles from the centre through consecutive ragged edge points, with j
        // wrapping to 0 to close the fan.
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            double a0 = phase + TWO_PI * i / n;
            double a1 = phase + TWO_PI * (i + 1) / n;
            decalQuad(c, 0, y, 0, Math.cos(a0) * outer[i], y, Math.sin(a0) * outer[i], Math.cos(a1) * outer[j], y,
                    Math.sin(a1) * outer[j], 0x30261E, outerAlpha);
        }
        int streaks = c.c3 ? 16 : 9;
        // Streaks are thin triangles from a base at 55% of the radius to a tip at 120–170%,
        // reaching past the ragged edge, 0.001 above the outer disc.
        for (int i = 0; i < streaks; i++) {
            double theta = phase + TWO_PI * (i + 0.6 * hash01(c.seed, i, 123)) / streaks;
            double tip = radius * (1.2 + 0.5 * hash01(c.seed, i, 124));
            double half = radius * (0.07 + 0.05 * hash01(c.seed, i, 125));
            double bx = Math.cos(theta) * radius * 0.55;
            double bz = Math.sin(theta) * radius * 0.55;
            double sx = -Math.sin(theta) * half;
            double sz = Math.cos(theta) * half;
            decalQuad(c, bx + sx, y + 0.001, bz + sz, Math.cos(theta) * tip, y + 0.001, Math.sin(theta) * tip,
                    bx - sx, y + 0.001, bz - sz, 0x2A2018, (int) (180.0F * alpha));
        }
        // The inner disc sits 0.003 higher and is turned half a segment, so its corners fall
        // between those of the outer ring.
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            double a0 = phase + TWO_PI * (i + 0.5) / n;
            double a1 = phase + TWO_PI * (i + 1.5) / n;
            decalQuad(c, 0, y + 0.003, 0, Math.cos(a0) * inner[i], y + 0.003, Math.sin(a0) * inner[i],
                    Math.cos(a1) * inner[j], y + 0.003, Math.sin(a1) * inner[j], 0x14100C, innerAlpha);
        }
    }

    private static void drawKatsu(Ctx c) {
        int beat = c.beat;
        // Scale follows the blast radius: D/1.55 clamped to 1–2.6, e.g. D 3.1 gives 2.0 and R 1.9.
        double sc = Math.min(2.6, Math.max(1.0, c.D / 1.55));
        double R = 0.95 * sc;
        if (beat == 0) {
            // white pop: starburst, core and crack rays
            drawStarburst(c, 0, 0, 0, R * 1.5, R * 0.65, 10, WHITE, OUTLINE_KATSU, c.seed);
            drawSphere(c, 0, new double[] { 0, 0, 0, R * 0.60 }, PUFF_RES, SHADE_FLAT, ROW_WHITE, 0, WHITE,
                    OUTLINE_KATSU, 1.6F);
            // Crack rays come from sphereDir with no bias; six at the lowest tier, ten otherwise.
            int cracks = c.tier >= 2 ? 6 : 10;
            for (int i = 0; i < cracks; i++) {
                double[] dir = sphereDir(c.seed, i, 801, 0.0);
                drawRay(c, 0, 0, 0, dir, R * 0.30, R * (1.3 + 0.6 * hash01(c.seed, i, 802)), R * 0.07, WHITE);
            }
        } else {
            // Beat 1 draws one dark puff with a white rim; later beats draw the drifting cluster
            // while grow is positive.
            float grow = ExplosionBlastTimeline.katsuPuffScale(c.beatF);
            if (beat == 1) {
                drawSphere(c, 0, new double[] { 0, 0, 0, R * 0.60 * grow }, PUFF_RES, SHADE_FLAT, ROW_WHITE, 0,
                        INVERT_BODY, WHITE, 2.0F);
            } else if (grow > 0) {
                // puff cluster drifting between shape steps
                float step = c.stepF;
                // As with the smoke bumps, the end salt 812 + bi equals the start salt of the next
                // step, so puff directions carry over between steps; puff 0 stays at the centre.
                int bi = MathHelper.func_76141_d(step);
                double bt = ExplosionBlastTimeline.smooth(step - bi);
                int tint = shade(WHITE, Math.max(0.7F, c.lightTint));
                int n = c.tier >= 2 ? 4 : 6;
                for (int i = 0; i < n; i++) {
                    double[] dir0;
                    if (i == 0) {
                        dir0 = new double[] { 0, 0, 0 };
                    } else {
                        double[] a = sphereDir(c.seed, i, 811 + bi, 0.1);
                        double[] b = sphereDir(c.seed, i, 812 + bi, 0.1);
                        dir0 = new double[] { a[0] + (b[0] - a[0]) * bt, a[1] + (b[1] - a[1]) * bt,
                                a[2] + (b[2] - a[2]) * bt };
                    }
                    double p = R * 0.50 * grow;
                    // The centre puff is 0.55 R; the others are 0.36–0.48 R, all scaled by grow.
                    double size = R * (i == 0 ? 0.55 : 0.36 + 0.12 * hash01(c.seed, i, 812)) * grow;
                    double[] sphere = { dir0[0] * p, dir0[1] * p, dir0[2] * p, size, 1.0, 0.10 };
                    drawSphere(c, 20 + i, sphere, PUFF_RES, SHADE_SMOKE, ROW_KATSU, 0, tint, OUTLINE_KATSU, 1.0F);
                }
                // white core fading out
                double fade = 1.0 - ExplosionBlastTimeline.smooth((c.ageF - 2.0F) / 2.0F);
                // The white core is hidden once fade is 0.02 or lower, and its radius shrinks with
                // fade.
                if (fade > 0.02) {
                    drawSphere(c, 19, new double[] { 0, 0, 0, R * 0.62 * grow * fade }, PUFF_RES, SHADE_FLAT,
                            ROW_WHITE, 0, WHITE, OUTLINE_KATSU, 0.8F);
                }
            }
        }
        // flakes drifting out from the cloud
        int flakes = (int) Math
                .round((c.tier == 0 ? 26 : c.tier == 1 ? 14 : 7) * Math.min(2.0, sc));
        // Flake count example: tier 0 at sc 2.0 gives round(26·2) = 52, and sc above 2 adds no
        // more. Flakes use ageF itself, without the one-tick offset of the debris layers.
        double t = c.ageF;
        for (int i = 0; i < flakes; i++) {
            // Flakes start 0–3 ticks late and live 14–29 ticks after their start.
            int start = (int) (hash01(c.seed, i, 821) * 4);
            int life = 14 + (int) (hash01(c.seed, i, 822) * 16);
            double tt = t - start;
            if (tt < 0 || tt > life) {
                continue;
            }
            double[] dir = sphereDir(c.seed, i, 823, 0.1);
            double speed = (0.05 + 0.09 * hash01(c.seed, i, 824)) * sc;
            // Distance starts at 0.4 R and grows with a slowdown factor (1 − 0.012·tt) that still
            // leaves outward motion at tt 29; y adds a slow rise of 0.006 per tick.
            double p = R * 0.4 + speed * tt * (1.0 - 0.012 * tt);
            double x = dir[0] * p;
            double y = dir[1] * p + 0.006 * tt;
            double z = dir[2] * p;
            double size = (0.07 + 0.07 * hash01(c.seed, i, 825)) * Math.sqrt(sc)
                    * ExplosionBlastTimeline.katsuFlakeSize((float) (tt / (life + 1)));
            int color = shade(FLAKES[i % FLAKES.length], Math.max(0.65F, c.lightTint));
            drawOutlinedChunk(c, x, y, z, size, tt * 0.35 + i, i, color, OUTLINE_KATSU);
        }
    }

    // ------------------------------------------------------------------
    // star burst
    // ------------------------------------------------------------------

    private static void drawBurst(Ctx c) {
        // Layer order: body for the beat, cracks, rays, air ring, shock ring and dust when
        // grounded, cloud, fragments, sparks. There are no ground sparks, shards or scorch on this
        // path.
        if (c.beat == 0) {
            drawBurstWhite(c);
        } else if (c.beat == 1) {
            // invert beat: dark body with white outline
            float scale = ExplosionBlastTimeline.fireScale(c.style, c.beatF);
            drawSphere(c, 0, new double[] { 0, 0, 0, c.R * scale }, DOME_RES, SHADE_FLAT, ROW_WHITE, 0,
                    INVERT_BODY, WHITE, 2.6F);
        } else {
            drawBurstBall(c);
            drawBurstShell(c);
        }
        drawBurstCracks(c);
        drawRays(c);
        drawAirRing(c);
        if (c.grounded) {
            drawShockRing(c);
            drawDust(c);
        }
        drawBurstCloud(c);
        drawBurstFragments(c);
        drawSparks(c);
    }

    /**
     * Same layout as drawImpactWhite with an 18-point burst and a wider 0.60 D ground flash,
     * centred on the origin instead of a lifted core.
     */
    private static void drawBurstWhite(Ctx c) {
        float scale = ExplosionBlastTimeline.fireScale(c.style, c.beatF);
        double r = c.R * scale;
        double[] f = towardCamera(c, 0, 0, 0);
        drawStarburst(c, -f[0] * r * 0.9, -f[1] * r * 0.9, -f[2] * r * 0.9, r * 2.3, r * 1.4, 18, PALE_GOLD,
                OUTLINE_FLASH, c.seed);
        drawSphere(c, 0, new double[] { 0, 0, 0, r }, DOME_RES, SHADE_FLAT, ROW_WHITE, 0, WHITE, GOLD, 1.6F);
        if (c.grounded) {
            double y = c.groundY + 0.03;
            drawFlatDisc(c, y, c.D * 0.60, WHITE_HOT);
            drawFlatRing(c, y - 0.004, c.D * 0.60, c.D * 0.04, GOLD);
        }
    }

    private static int burstPuffCount(Ctx c) {
        return c.tier >= 2 ? 7 : 10;
    }

    /**
     * Like flashPuff but always around the origin: elevation from asin over −0.85..0.85 (about
     * ±58°), distance 0.62 r with jitter, size 0.38–0.50 r.
     */
    private static double[] burstPuff(Ctx c, int index, float scale, float step) {
        double r = c.R * scale;
        if (index == 0) {
            return new double[] { 0, 0, 0, r * 0.8 };
        }
        int i = index - 1;
        int n = burstPuffCount(c);
        double theta = TWO_PI * (i + (hash01(c.seed, i, 901) - 0.5) * 0.5) / n + c.seed * 0.37
                + (stepHash(c.seed, i, 902, step) - 0.5) * 0.3;
        double phi = Math.asin(hash01(c.seed, i, 903) * 1.7 - 0.85)
                + (stepHash(c.seed, i, 904, step) - 0.5) * 0.2;
        double dist = r * 0.62 * (0.9 + 0.2 * hash01(c.seed, i, 905));
        double size = r * (0.38 + 0.12 * hash01(c.seed, i, 906)) * (0.92 + 0.16 * stepHash(c.seed, i, 907, step));
        return new double[] { Math.cos(phi) * Math.cos(theta) * dist, Math.sin(phi) * dist,
                Math.cos(phi) * Math.sin(theta) * dist, size };
    }

    private static void drawBurstBall(Ctx c) {
        float scale = ExplosionBlastTimeline.fireScale(c.style, c.beatF);
        if (scale <= 0) {
            return;
        }
        int row = paletteRow(c);
        float bias = ExplosionBlastTimeline.fireBias(c.style, c.beatF) + c.flashBoost + 0.04F;
        float step = c.stepF;
        double r = c.R * scale;
        // The mass spans from one radius below the centre over two radii, covering the whole ball.
        c.mass(0, 0, 0, 0.9F, -r, r * 2.0);
        int puffs = burstPuffCount(c);
        for (int i = 0; i <= puffs; i++) {
            // Index 0 is the core at DOME_RES and the puffs use FIRE_RES; slots 300 and up stay
            // clear of every other layer's slot range.
            drawSphere(c, 300 + i, burstPuff(c, i, scale, step), i == 0 ? DOME_RES : FIRE_RES, SHADE_FIRE, row,
                    i == 0 ? bias : bias - 0.03F, WHITE, OUTLINE_FLASH, i == 0 ? 1.6F : 1.3F);
        }
        c.mass(0, 0, 0, 0, 0, 1);
    }

    /** shell pieces flying outward and shrinking */
    private static void drawBurstShell(Ctx c) {
        // Shell pieces exist for t strictly between 0 and 14; fade runs linearly from 1 to 0 over
        // that span, and size from 100% down to 35%.
        double t = c.ageF - 1.0;
        if (t <= 0 || t >= 14) {
            return;
        }
        int pieces = c.tier >= 2 ? 6 : 11;
        double fade = 1.0 - t / 14.0;
        for (int i = 0; i < pieces; i++) {
            double[] dir = sphereDir(c.seed, i, 931, 0.05);
            // Distance speeds up outward with 0.035·t² while y drops by 0.02·t².
            double dist = c.R * 1.12 + t * (0.30 + 0.25 * hash01(c.seed, i, 932)) + 0.035 * t * t;
            double x = dir[0] * dist;
            double y = dir[1] * dist - 0.02 * t * t;
            double z = dir[2] * dist;
            double size = c.R * (0.34 + 0.16 * hash01(c.seed, i, 933)) * (0.35 + 0.65 * fade);
            // Every fourth piece (i % 4 == 3) gets the red body with a dark rim; the rest are dark
            // with a darker rim.
            int body = shade(i % 4 == 3 ? 0xB32A2A : 0x1D1D22, Math.max(0.75F, c.lightTint));
            // 9000 + i seeds only the chunk's hashed corners in drawOutlinedChunk; it is not a
            // mesh cache slot.
            drawOutlinedChunk(c, x, y, z, size, t * (0.08 + 0.1 * hash01(c.seed, i, 934)) + i, 9000 + i, body,
                    (i % 4) == 3 ? 0x1D1D22 : 0x0A0A0C);
        }
    }

    private static void drawBurstCracks(Ctx c) {
        float length = ExplosionBlastTimeline.burstCrackLength(c.beatF);
        if (length <= 0) {
            return;
        }
        double r = c.R * ExplosionBlastTimeline.fireScale(c.style, c.beatF);
        double[] f = towardCamera(c, 0, 0, 0);
        double[][] basis = basis(f);
        // Cracks lie on a camera-facing plane just in front of the ball, 1.02 radii from its
        // centre toward the camera.
        double cx = f[0] * r * 1.02;
        double cy = f[1] * r * 1.02;
        double cz = f[2] * r * 1.02;
        int color = c.beat == 0 ? GOLD : WHITE;
        double width = r * (c.beat == 1 ? 0.045 : 0.032) * (0.6 + 0.4 * length);
        int n = c.tier >= 2 ? 8 : 13;
        for (int i = 0; i < n; i++) {
            double theta = TWO_PI * (i + 0.6 * hash01(c.seed, i, 941)) / n;
            double reach = r * length * (0.82 + 0.2 * hash01(c.seed, i, 942));
            double[] p0 = onPlane(cx, cy, cz, basis, 0, 0);
            double prev = theta;
            // Each crack has four segments whose angles wander by up to ±0.275 rad. Segment
            // half-widths taper 0.93, 0.71, 0.49, 0.27 of width, and each segment's far end
            // narrows to 0.8 of its own.
            for (int s = 1; s <= 4; s++) {
                double theta1 = theta + (hash01(c.seed, i * 5 + s, 943) - 0.5) * 0.55;
                double dist = reach * s / 4;
                double[] p1 = onPlane(cx, cy, cz, basis, Math.cos(theta1) * dist, Math.sin(theta1) * dist);
                double w = width * (1.15 - 0.22 * s);
                // The perpendicular uses the previous segment's angle, so a segment's near edge
                // follows the heading it arrived with.
                double px = -Math.sin(prev) * w;
                double py = Math.cos(prev) * w;
                double[] a = onPlane(p0[0], p0[1], p0[2], basis, px, py);
                double[] b = onPlane(p0[0], p0[1], p0[2], basis, -px, -py);
                double[] d = onPlane(p1[0], p1[1], p1[2], basis, -px * 0.8, -py * 0.8);
                double[] e = onPlane(p1[0], p1[1], p1[2], basis, px * 0.8, py * 0.8);
                flatQuad(c, a[0], a[1], a[2], b[0], b[1], b[2], d[0], d[1], d[2], e[0], e[1], e[2], color);
                p0 = p1;
                prev = theta1;
            }
        }
    }

    /** smoke lobes spreading from around the ball out to a wide low cloud */
    private static void drawBurstCloud(Ctx c) {
        float beatF = c.beatF;
        float visibleFrom = ExplosionBlastTimeline.burstCloudFirstBeat();
        if (beatF <= visibleFrom || beatF >= ExplosionBlastTimeline.smokeEndBeat(c.style)) {
            return;
        }
        int n = c.tier == 0 ? 22 : c.tier == 1 ? 16 : 10;
        double baseY = c.grounded ? c.groundY : -c.R * 1.5;
        float step = ExplosionBlastTimeline.smokeShapeStep(beatF);
        int tint = shade(WHITE, Math.max(0.7F, c.lightTint));
        for (int i = 0; i < n; i++) {
            float scale = ExplosionBlastTimeline.smokeScale(c.style, beatF, i);
            if (scale <= 0) {
                continue;
            }
            // appear delays each lobe by up to 1.6 beats before it starts spreading.
            double appear = hash01(c.seed, i, 951);
            double form = ExplosionBlastTimeline.burstCloudSpread((float) (beatF - appear * 1.6));
            // starts as a small wreath around the ball...
            double[] dir = sphereDir(c.seed, i, 952, -0.15);
            double r0 = c.R * 0.55;
            double x0 = dir[0] * r0;
            double y0 = dir[1] * r0;
            double z0 = dir[2] * r0;
            // ...and moves out to its seat in the wide cloud as it forms
            double theta = TWO_PI * (i + 0.6 * hash01(c.seed, i, 954)) / n + c.seed * 0.21;
            // The square root spreads seats evenly over the area of the band from 0.25 D to 0.93
            // D; seat heights are 1–3.8 above the base.
            double r1 = c.D * (0.25 + 0.68 * Math.sqrt(hash01(c.seed, i, 955)));
            double y1 = baseY + 1.0 + 2.8 * hash01(c.seed, i, 956);
            double x = x0 + (Math.cos(theta) * r1 - x0) * form;
            // Linear blend from wreath to seat plus an arc of sin(π·form)·0.3 R, which peaks
            // halfway and returns to zero at full spread.
            double y = y0 + (y1 - y0) * form + Math.sin(Math.PI * form) * c.R * 0.30;
            double z = z0 + (Math.sin(theta) * r1 - z0) * form;
            // Radius is in absolute units, 2.1–3.8 times the lobe's scale, not tied to R or D.
            double radius = (2.1 + 1.7 * hash01(c.seed, i, 957)) * scale
                    * (0.92 + 0.16 * stepHash(c.seed, i, 958, step));
            // Squash 0.82 and lumps 0.08 give the lobes a flattened, uneven surface.
            double[] sphere = { x, y, z, radius, 0.82, 0.08 };
            drawSphere(c, 400 + i, sphere, SMOKE_RES, SHADE_SMOKE, ROW_KATSU, 0, tint, OUTLINE_KATSU, 1.0F);
            if (c.tier == 0 && (i & 1) == 0) {
                double[] jitter = sphereDir(c.seed, i, 959, 0.4);
                double f = 0.75;
                double[] puff = { x + jitter[0] * radius * f, y + jitter[1] * radius * f,
                        z + jitter[2] * radius * f, radius * (0.40 + 0.12 * hash01(c.seed, i, 960)), 1.0, 0.08 };
                drawSphere(c, 450 + i, puff, PUFF_RES, SHADE_SMOKE, ROW_KATSU, 0.02F, tint, OUTLINE_KATSU, 0.8F);
            }
        }
    }

    private static void drawBurstFragments(Ctx c) {
        double t = c.ageF - 1.0;
        if (t < 0) {
            return;
        }
        int count = c.tier == 0 ? 40 : c.tier == 1 ? 24 : 14;
        for (int i = 0; i < count; i++) {
            // Fragments live 28–53 ticks after launch.
            int life = 28 + (int) (hash01(c.seed, i, 971) * 26);
            if (t > life) {
                continue;
            }
            double[] dir = sphereDir(c.seed, i, 972, 0.2);
            double speed = 0.35 + 0.5 * hash01(c.seed, i, 973);
            double dist = c.R * 0.9 + speed * t;
            double x = dir[0] * dist;
            double y = dir[1] * dist - 0.02 * t * t;
            double z = dir[2] * dist;
            if (c.grounded && y < c.groundY + 0.08) {
                continue;
            }
            // Size is 0.30–1.05, shrinking over the last 3.6 ticks down to 10%.
            double s = (0.30 + 0.75 * hash01(c.seed, i, 974)) * Math.min(1.0, (life - t) * 0.25 + 0.1);
            // Colours cycle through CLOAK_PIECES by index, lit at no less than 0.7.
            int body = shade(CLOAK_PIECES[i % CLOAK_PIECES.length], Math.max(0.7F, c.lightTint));
            drawOutlinedChunk(c, x, y, z, s, t * (0.25 + 0.5 * hash01(c.seed, i, 975)), 9100 + i, body,
                    OUTLINE_KATSU);
        }
    }

    // ------------------------------------------------------------------
    // primitives
    // ------------------------------------------------------------------

    /**
     * Camera-facing ray from offset to len along dir, tapering to a point.
     */
    private static void drawRay(Ctx c, double cx, double cy, double cz, double[] dir, double offset, double len,
            double halfWidth, int rgb) {
        double ax = cx + dir[0] * offset;
        double ay = cy + dir[1] * offset;
        double az = cz + dir[2] * offset;
        double ex = cx + dir[0] * len;
        double ey = cy + dir[1] * len;
        double ez = cz + dir[2] * len;
        double[] mid = towardCamera(c, (ax + ex) * 0.5, (ay + ey) * 0.5, (az + ez) * 0.5);
        // Width vector = dir × (direction to the camera at the ray's middle), so the width is
        // perpendicular to both and the strip faces the camera; when the ray points at the camera
        // the cross product vanishes and the ray is skipped.
        double rx = dir[1] * mid[2] - dir[2] * mid[1];
        double ry = dir[2] * mid[0] - dir[0] * mid[2];
        double rz = dir[0] * mid[1] - dir[1] * mid[0];
        double rl = Math.sqrt(rx * rx + ry * ry + rz * rz);
        if (rl < 1e-4) {
            return;
        }
        rx *= halfWidth / rl;
        ry *= halfWidth / rl;
        rz *= halfWidth / rl;
        // lift bright rays toward the camera so inner/outer stripes don't z-fight
        double lift = rgb == WHITE || rgb == WHITE_HOT ? 0.03 : rgb == PALE_GOLD ? 0.015 : 0.0;
        ax += mid[0] * lift;
        ay += mid[1] * lift;
        az += mid[2] * lift;
        ex += mid[0] * lift;
        ey += mid[1] * lift;
        ez += mid[2] * lift;
        // The tip is sent as both the second and the third vertex, so the quad collapses to a
        // triangle tapering to the far end.
        flatQuad(c, ax + rx, ay + ry, az + rz, ex, ey, ez, ex, ey, ez, ax - rx, ay - ry, az - rz, rgb);
    }

    /** camera-facing starburst of alternating long spikes and inner notches, drawn over a rim pass */
    private static void drawStarburst(Ctx c, double x, double y, double z, double outer, double inner,
            int points, int rgb, int outline, int seed) {
        double[] f = towardCamera(c, x, y, z);
        double[][] basis = basis(f);
        double phase = seed * 0.19;
        for (int pass = 0; pass < 2; pass++) {
            // Pass 0 is the rim, enlarged by at least 5% and pushed 0.03 away from the camera;
            // e.g. outline 0.2 on an outer radius of 2 gives 1 + 0.14 = 1.14.
            double scale = pass == 0 ? 1.0 + Math.max(0.05, c.outline / outer * 1.4) : 1.0;
            double depth = pass == 0 ? -0.03 : 0.0;
            int color = pass == 0 ? outline : rgb;
            double ox = x + f[0] * depth;
            double oy = y + f[1] * depth;
            double oz = z + f[2] * depth;
            // triangle fan: alternating long spike / inner notch
            for (int i = 0; i < points * 2; i++) {
                double a0 = phase + Math.PI * i / points;
                double a1 = phase + Math.PI * (i + 1) / points;
                // Even indices are spikes at 85–115% of outer and odd ones notches at inner; the
                // next index wraps modulo points·2, so the last triangle's far spike matches the
                // first.
                double r0 = (i % 2 == 0 ? outer * (0.85 + 0.3 * hash01(seed, i, 131)) : inner) * scale;
                double r1 = ((i + 1) % 2 == 0 ? outer * (0.85 + 0.3 * hash01(seed, (i + 1) % (points * 2), 131))
                        : inner) * scale;
                double[] p0 = onPlane(ox, oy, oz, basis, Math.cos(a0) * r0, Math.sin(a0) * r0);
                double[] p1 = onPlane(ox, oy, oz, basis, Math.cos(a1) * r1, Math.sin(a1) * r1);
                // Repeating p1 turns each quad into a triangle from the centre.
                flatQuad(c, ox, oy, oz, p0[0], p0[1], p0[2], p1[0], p1[1], p1[2], p1[0], p1[1], p1[2], color);
            }
        }
    }

    private static void drawFlatDisc(Ctx c, double y, double radius, int rgb) {
        // Triangle fan around the origin at height y, repeating the last vertex of each segment to
        // fill the quad.
        int seg = c.ringSegments;
        for (int i = 0; i < seg; i++) {
            double a0 = TWO_PI * i / seg;
            double a1 = TWO_PI * (i + 1) / seg;
            flatQuad(c, 0, y, 0, Math.cos(a0) * radius, y, Math.sin(a0) * radius,
                    Math.cos(a1) * radius, y, Math.sin(a1) * radius,
                    Math.cos(a1) * radius, y, Math.sin(a1) * radius, rgb);
        }
    }

    /** horizontal ground ring */
    private static void drawFlatRing(Ctx c, double y, double radius, double width, int rgb) {
        // width is applied on each side of radius: radius 3 with width 0.5 covers 2.5–3.5. The
        // inner edge clamps at 0, so a very wide ring becomes a disc.
        if (width <= 0) {
            return;
        }
        int seg = c.ringSegments;
        double inner = Math.max(0, radius - width);
        double outer = radius + width;
        for (int i = 0; i < seg; i++) {
            double a0 = TWO_PI * i / seg;
            double a1 = TWO_PI * (i + 1) / seg;
            double ca0 = Math.cos(a0);
            double sa0 = Math.sin(a0);
            double ca1 = Math.cos(a1);
            double sa1 = Math.sin(a1);
            flatQuad(c, ca0 * inner, y, sa0 * inner, ca0 * outer, y, sa0 * outer,
                    ca1 * outer, y, sa1 * outer, ca1 * inner, y, sa1 * inner, rgb);
        }
    }

    /** camera-facing ring strip for air shockwaves */
    private static void drawBillboardRing(Ctx c, double[] f, double[][] basis, double cy, double depth, double radius,
            double width, int rgb) {
        // Same annulus as drawFlatRing, laid out on the camera-facing basis and centred depth
        // along f at height cy.
        int seg = c.ringSegments;
        double inner = Math.max(0, radius - width);
        double outer = radius + width;
        double ox = f[0] * depth;
        double oy = cy + f[1] * depth;
        double oz = f[2] * depth;
        for (int i = 0; i < seg; i++) {
            double a0 = TWO_PI * i / seg;
            double a1 = TWO_PI * (i + 1) / seg;
            double[] p00 = onPlane(ox, oy, oz, basis, Math.cos(a0) * inner, Math.sin(a0) * inner);
            double[] p01 = onPlane(ox, oy, oz, basis, Math.cos(a0) * outer, Math.sin(a0) * outer);
            double[] p11 = onPlane(ox, oy, oz, basis, Math.cos(a1) * outer, Math.sin(a1) * outer);
            double[] p10 = onPlane(ox, oy, oz, basis, Math.cos(a1) * inner, Math.sin(a1) * inner);
            flatQuad(c, p00[0], p00[1], p00[2], p01[0], p01[1], p01[2], p11[0], p11[1], p11[2], p10[0], p10[1], p10[2],
                    rgb);
        }
    }

    private static void drawDiamond(Ctx c, double cx, double cy, double cz, double[][] basis, double size, int rgb,
            double spin) {
        // Points at ±size along the spun axis and ±0.6·size across it.
        double[] a = onPlane(cx, cy, cz, basis, Math.cos(spin) * size, Math.sin(spin) * size);
        double[] b = onPlane(cx, cy, cz, basis, -Math.sin(spin) * size * 0.6, Math.cos(spin) * size * 0.6);
        double[] d = onPlane(cx, cy, cz, basis, -Math.cos(spin) * size, -Math.sin(spin) * size);
        double[] e = onPlane(cx, cy, cz, basis, Math.sin(spin) * size * 0.6, -Math.cos(spin) * size * 0.6);
        flatQuad(c, a[0], a[1], a[2], b[0], b[1], b[2], d[0], d[1], d[2], e[0], e[1], e[2], rgb);
    }

    /** camera-facing outlined quad: irregular chunk with a rim behind it */
    private static void drawOutlinedChunk(Ctx c, double cx, double cy, double cz, double size, double turn,
            int seed, int rgb, int outline) {
        double[] f = towardCamera(c, cx, cy, cz);
        double[][] basis = basis(f);
        // The rim grows the shape by the larger of 22% of size and 60% of the distance outline,
        // and sits 0.01 behind. Both passes hash their corners from the same seed, so the rim
        // repeats the body's shape at a larger size.
        double ol = Math.max(size * 0.22, c.outline * 0.6);
        for (int pass = 0; pass < 2; pass++) {
            double s = pass == 0 ? size + ol : size;
            double z = pass == 0 ? -0.01 : 0.0;
            double ox = cx + f[0] * z;
            double oy = cy + f[1] * z;
            double oz = cz + f[2] * z;
            double[][] c4 = new double[4][];
            for (int i = 0; i < 4; i++) {
                // Corner i sits a quarter turn from the last, jittered by ±0.35 rad, at 65–125% of
                // s.
                double theta = turn + i * Math.PI / 2 + (hash01(seed, i, 141) - 0.5) * 0.7;
                double dist = s * (0.65 + 0.6 * hash01(seed, i, 142));
                c4[i] = onPlane(ox, oy, oz, basis, Math.cos(theta) * dist, Math.sin(theta) * dist);
            }
            flatQuad(c, c4[0][0], c4[0][1], c4[0][2], c4[1][0], c4[1][1], c4[1][2], c4[2][0], c4[2][1], c4[2][2],
                    c4[3][0], c4[3][1], c4[3][2], pass == 0 ? outline : rgb);
        }
    }

    // ------------------------------------------------------------------
    // cached lumpy surface blobs
    // ------------------------------------------------------------------

    /**
     * Unit direction table shared by all blobs at a given resolution. Pole
     * rows repeat the same direction for every longitude.
     */
    private static float[] directions(int lat, int lon) {
        int key = lat * 1000 + lon;
        float[] cached = DIRECTIONS.get(key);
        if (cached != null) {
            return cached;
        }
        // (lat + 1) rows from phi 0 (y 1) to phi π (y −1), each with lon points stored as x, y, z;
        // 12×20 holds 13·20·3 = 780 floats.
        float[] d = new float[(lat + 1) * lon * 3];
        for (int i = 0; i <= lat; i++) {
            double phi = Math.PI * i / lat;
            for (int j = 0; j < lon; j++) {
                double theta = TWO_PI * j / lon;
                int base = (i * lon + j) * 3;
                d[base] = (float) (Math.sin(phi) * Math.cos(theta));
                d[base + 1] = (float) Math.cos(phi);
                d[base + 2] = (float) (Math.sin(phi) * Math.sin(theta));
            }
        }
        DIRECTIONS.put(key, d);
        return d;
    }

    /**
     * groundRgb stays −1 until first sampled; blobs maps a slot (layer index·3 + tier) to its unit
     * mesh.
     */
    private static final class MeshCache {
        int groundRgb = -1;
        final Map<Integer, Blob> blobs = new HashMap<>();
    }

    /**
     * Unit-size mesh around the origin that drawBlob places and scales each frame; lat, lon,
     * squash and lumps are kept so drawSphere can tell whether a cached mesh still fits.
     */
    private static final class Blob {
        final int lat;
        final int lon;
        final float squash;
        final float lumps;
        /** unit positions scaled by the lump noise and squash */
        final float[] p;
        /** vertex normals */
        final float[] n;

        Blob(int lat, int lon, float squash, float lumps, float[] p, float[] n) {
            this.lat = lat;
            this.lon = lon;
            this.squash = squash;
            this.lumps = lumps;
            this.p = p;
            this.n = n;
        }
    }

    /**
     * Draws a cached blob mesh; the mesh is rebuilt when its resolution,
     * squash or lumps change.
     *
     * <p>mode: 0 = flat, 1 = fire shading (view + light + height within the
     * shared mass + {@code bias}), 2 = smoke shading (light + view + {@code bias}).
     */
    private static void drawSphere(Ctx c, int seed, double[] sphere, int[][] resByTier, int shadeMode, int row,
            float bias, int tint, int outline, float outlineScale) {
        // Spheres of radius 0.01 or less draw nothing. Optional fifth and sixth entries give
        // vertical squash (default 1) and lump strength (default 0).
        if (sphere[3] <= 0.01) {
            return;
        }
        float elong = (float) (sphere.length > 4 ? sphere[4] : 1.0);
        float lumps = (float) (sphere.length > 5 ? sphere[5] : 0.0);
        int[] res = resByTier[c.tier];
        // Slot layer index·3 + tier keeps one mesh per layer per tier, so a tier change neither
        // rebuilds nor overwrites another tier's mesh; e.g. index 200 at tier 1 is slot 601.
        int slot = seed * 3 + c.tier;
        Blob blob = c.cache.blobs.get(slot);
        if (blob == null || blob.lat != res[0] || blob.lon != res[1] || blob.squash != elong
                || blob.lumps != lumps) {
            // The lump noise seed mixes the layer index with the blast seed; since the cache is
            // per entity, the blast seed part is fixed for any cached mesh.
            blob = buildBlob(res[0], res[1], elong, lumps, seed * 7 + c.seed);
            c.cache.blobs.put(slot, blob);
        }
        // NaN marks the blob as airborne for drawBlob; grounded blobs flatten 0.01 above the
        // ground.
        double groundY = c.grounded ? c.groundY + 0.01 : Double.NaN;
        drawBlob(c, blob, sphere[0], sphere[1], sphere[2], sphere[3], groundY, shadeMode, row, bias, c.massBaseY,
                c.massHeight, tint, outline, outlineScale);
    }

    private static Blob buildBlob(int lat, int lon, float elong, float lumps, int lumpSeed) {
        float[] dirs = directions(lat, lon);
        int n = (lat + 1) * lon;
        float[] p = new float[n * 3];
        for (int v = 0; v < n; v++) {
            int b = v * 3;
            double x = dirs[b];
            double y = dirs[b + 1];
            double z = dirs[b + 2];
            double r = 1.0;
            // Lumps scale each radius by 1 + lumps·noise, where the noise is a fixed sum of sines
            // within −1..1; lumps 0.08 keeps the radius within about ±8%.
            if (lumps > 0) {
                double a = lumpSeed * 0.37;
                double lump = 0.6 * Math.sin(3.0 * x + 2.2 * z + a) * Math.sin(2.6 * y + 1.7 * x + a * 1.3)
                        + 0.4 * Math.sin(5.2 * z - 3.9 * y + a * 0.7);
                r *= 1.0 + lumps * lump;
            }
            p[b] = (float) (x * r);
            // Squash scales only y, after lumping.
            p[b + 1] = (float) (y * r * elong);
            p[b + 2] = (float) (z * r);
        }
        // Normals come from the final positions, so squash and lumps tilt them.
        return new Blob(lat, lon, elong, lumps, p, normals(p, dirs, lat, lon));
    }

    private static float[] normals(float[] p, float[] dirs, int lat, int lon) {
        int n = (lat + 1) * lon;
        float[] out = new float[n * 3];
        for (int i = 0; i <= lat; i++) {
            for (int j = 0; j < lon; j++) {
                int b = (i * lon + j) * 3;
                if (i == 0 || i == lat) {
                    // poles point straight up or down
                    out[b] = 0;
                    out[b + 1] = i == 0 ? 1 : -1;
                    out[b + 2] = 0;
                    continue;
                }
                // Central differences: east minus west along the ring and south minus north across
                // rings; their cross product is the normal, then normalised. Longitude indices
                // wrap with modulo.
                int east = (i * lon + (j + 1) % lon) * 3;
                int west = (i * lon + (j + lon - 1) % lon) * 3;
                int north = ((i - 1) * lon + j) * 3;
                int south = ((i + 1) * lon + j) * 3;
                double tx = p[east] - p[west];
                double ty = p[east + 1] - p[west + 1];
                double tz = p[east + 2] - p[west + 2];
                double sx = p[south] - p[north];
                double sy = p[south + 1] - p[north + 1];
                double sz = p[south + 2] - p[north + 2];
                double nx = ty * sz - tz * sy;
                double ny = tz * sx - tx * sz;
                double nz = tx * sy - ty * sx;
                double len = Math.sqrt(nx * nx + ny * ny + nz * nz);
                // A degenerate neighbourhood falls back to the unsquashed unit direction.
                if (len < 1e-7) {
                    out[b] = dirs[b];
                    out[b + 1] = dirs[b + 1];
                    out[b + 2] = dirs[b + 2];
                } else {
                    out[b] = (float) (nx / len);
                    out[b + 1] = (float) (ny / len);
                    out[b + 2] = (float) (nz / len);
                }
            }
        }
        return out;
    }

    /**
     * Scratch arrays shared by every drawBlob call and grown to the largest mesh seen; their
     * contents hold only until the next blob is drawn.
     */
    private static float[] shadeScratch = new float[0];
    private static float[] positionScratch = new float[0];

    private static void drawBlob(Ctx c, Blob blob, double cx, double cy, double cz, double radius, double groundY,
            int shadeMode, int row, float bias, double massBaseY, double massHeight, int tint, int outline,
            float outlineScale) {
        int lat = blob.lat;
        int lon = blob.lon;
        int n = (lat + 1) * lon;
        float[] unit = blob.p;
        float[] normals = blob.n;
        float[] p = c.positions(n);
        boolean grounded = !Double.isNaN(groundY);
        for (int v = 0; v < n * 3; v += 3) {
            // grounded surfaces: the part below the ground squashes flat
            // instead of clipping under it
            double py = cy + unit[v + 1] * radius;
            if (grounded && py < groundY) {
                // Example: ground −1 and a vertex at −1.5 give −1 + (−0.5·0.1) = −1.05, so
                // vertices under the ground keep a tenth of their depth.
                py = groundY + (py - groundY) * 0.1;
            }
            p[v] = (float) (cx + unit[v] * radius);
            p[v + 1] = (float) py;
            p[v + 2] = (float) (cz + unit[v + 2] * radius);
        }
        float[] shade = c.scratch(n);
        // The height divisor is floored at 0.05 to avoid dividing by almost nothing; flat mode
        // writes the ramp's middle U of 0.5.
        double iRange = 1.0 / Math.max(0.05, massHeight);
        for (int v = 0; v < n; v++) {
            int b = v * 3;
            if (shadeMode == 0) {
                shade[v] = 0.5F;
            } else {
                double vx = c.camX - p[b];
                double vy = c.camY - p[b + 1];
                double vz = c.camZ - p[b + 2];
                double vl = 1.0 / Math.max(1e-4, Math.sqrt(vx * vx + vy * vy + vz * vz));
                // fire shading bends the normal away from the shared mass centre
                // so the puffs shade as one body
                double nx = normals[b];
                double ny = normals[b + 1];
                double nz = normals[b + 2];
                if (shadeMode == 1 && c.massBlend > 0) {
                    double mx = p[b] - c.massX;
                    double my = p[b + 1] - c.massY;
                    double mz = p[b + 2] - c.massZ;
                    double ml = Math.sqrt(mx * mx + my * my + mz * mz);
                    if (ml > 1e-4) {
                        nx += mx / ml * c.massBlend;
                        ny += my / ml * c.massBlend;
                        nz += mz / ml * c.massBlend;
                        double nl = Math.sqrt(nx * nx + ny * ny + nz * nz);
                        nx /= nl;
                        ny /= nl;
                        nz /= nl;
                    }
                }
                // view is the cosine between the normal and the direction to the camera, floored
                // at 0; sky maps the light dot product into 0..1.
                double view = Math.max(0, (nx * vx + ny * vy + nz * vz) * vl);
                double sky = 0.5 + 0.5 * (nx * LX + ny * LY + nz * LZ);
                double s;
                if (shadeMode == 1) {
                    // brighter toward the base of the mass
                    double floorY = 1.0 - MathHelper.func_151237_a((p[b + 1] - massBaseY) * iRange, 0, 1);
                    // Example: view 1, sky 1, floorY 1 and bias 0 give 0.60 + 0.20 + 0.18 − 0.02 =
                    // 0.96. view enters as view^1.25, so edges seen at a slant fall off faster
                    // than the raw cosine.
                    s = 0.60 * view * Math.sqrt(Math.sqrt(view)) + 0.20 * sky + 0.18 * floorY + bias - 0.02;
                } else {
                    // Smoke shading leans on the light direction, 0.60·sky, with a smaller view
                    // term and a 0.10 base.
                    s = 0.60 * sky + 0.25 * view + 0.10 + bias;
                }
                // Clamped to 0.004–0.996 so U stays inside the texture's edges.
                shade[v] = (float) (s <= 0.004 ? 0.004 : s >= 0.996 ? 0.996 : s);
            }
        }
        // U carries the per-vertex shade; V picks the row, and flat mode always uses the white row
        // whatever row was passed.
        float vBody = shadeMode == 0 ? rowV(ROW_WHITE) : rowV(row);
        int color = tint;
        int red = (color >> 16) & 0xFF;
        int green = (color >> 8) & 0xFF;
        int blue = color & 0xFF;
        Matrix4f mat = c.m;
        IVertexBuilder vb = c.vertices;

        // body quads
        for (int i = 0; i < lat; i++) {
            // Each body quad joins a point, its eastern neighbour (wrapping) and the two below; at
            // the poles the repeated points make these quads degenerate.
            for (int j = 0; j < lon; j++) {
                int a = i * lon + j;
                int b = i * lon + (j + 1) % lon;
                int d = (i + 1) * lon + (j + 1) % lon;
                int e = (i + 1) * lon + j;
                blobVertex(vb, mat, p, a, red, green, blue, shade[a], vBody);
                blobVertex(vb, mat, p, b, red, green, blue, shade[b], vBody);
                blobVertex(vb, mat, p, d, red, green, blue, shade[d], vBody);
                blobVertex(vb, mat, p, e, red, green, blue, shade[e], vBody);
            }
        }

        // An outlineScale of 0 or less skips the hull.
        if (outlineScale <= 0) {
            return;
        }
        // inverted hull outline pushed out along the normals
        float ol = c.outline * outlineScale;
        red = (outline >> 16) & 0xFF;
        green = (outline >> 8) & 0xFF;
        blue = outline & 0xFF;
        float vOutline = rowV(ROW_WHITE);
        for (int i = 0; i < lat; i++) {
            for (int j = 0; j < lon; j++) {
                int a = i * lon + j;
                int b = i * lon + (j + 1) % lon;
                int d = (i + 1) * lon + (j + 1) % lon;
                int e = (i + 1) * lon + j;
                // Hull vertices go a, e, d, b, the reverse of the body's a, b, d, e, each pushed
                // ol along its normal.
                hullVertex(vb, mat, p, normals, a, ol, red, green, blue, vOutline);
                hullVertex(vb, mat, p, normals, e, ol, red, green, blue, vOutline);
                hullVertex(vb, mat, p, normals, d, ol, red, green, blue, vOutline);
                hullVertex(vb, mat, p, normals, b, ol, red, green, blue, vOutline);
            }
        }
    }

    private static void blobVertex(IVertexBuilder vb, Matrix4f mat, float[] p, int v, int red, int green, int blue,
            float light, float vRow) {
        int b = v * 3;
        // Emits the position through the pose matrix, the tint at full alpha, and (shade, row) as
        // the texture coordinate.
        vb.func_227888_a_(mat, p[b], p[b + 1], p[b + 2]).func_225586_a_(red, green, blue, 255).func_225583_a_(light,
                vRow).func_181675_d();
    }

    private static void hullVertex(IVertexBuilder vb, Matrix4f mat, float[] p, float[] normals, int v, float ol,
            int red, int green, int blue, float vRow) {
        int b = v * 3;
        // Hull vertices use U 0.5 on the white row, so the outline gets no per-vertex shading.
        vb.func_227888_a_(mat, p[b] + normals[b] * ol, p[b + 1] + normals[b + 1] * ol, p[b + 2] + normals[b + 2] * ol)
                .func_225586_a_(red, green, blue, 255).func_225583_a_(0.5F, vRow).func_181675_d();
    }

    // ------------------------------------------------------------------
    // helpers
    // ------------------------------------------------------------------

    private static void flatQuad(Ctx c, double ax, double ay, double az, double bx, double by, double bz,
            double cx, double cy, double cz, double dx, double dy, double dz, int rgb) {
        int red = (rgb >> 16) & 0xFF;
        int green = (rgb >> 8) & 0xFF;
        int blue = rgb & 0xFF;
        // Every flat vertex samples U 0.5 on the white row.
        float v = rowV(ROW_WHITE);
        IVertexBuilder vb = c.vertices;
        Matrix4f m = c.m;
        // the quad is emitted in both windings so it shows from either side
        vb.func_227888_a_(m, (float) ax, (float) ay, (float) az).func_225586_a_(red, green, blue, 255)
                .func_225583_a_(0.5F, v).func_181675_d();
        vb.func_227888_a_(m, (float) bx, (float) by, (float) bz).func_225586_a_(red, green, blue, 255)
                .func_225583_a_(0.5F, v).func_181675_d();
        vb.func_227888_a_(m, (float) cx, (float) cy, (float) cz).func_225586_a_(red, green, blue, 255)
                .func_225583_a_(0.5F, v).func_181675_d();
        vb.func_227888_a_(m, (float) dx, (float) dy, (float) dz).func_225586_a_(red, green, blue, 255)
                .func_225583_a_(0.5F, v).func_181675_d();
        vb.func_227888_a_(m, (float) ax, (float) ay, (float) az).func_225586_a_(red, green, blue, 255)
                .func_225583_a_(0.5F, v).func_181675_d();
        vb.func_227888_a_(m, (float) dx, (float) dy, (float) dz).func_225586_a_(red, green, blue, 255)
                .func_225583_a_(0.5F, v).func_181675_d();
        vb.func_227888_a_(m, (float) cx, (float) cy, (float) cz).func_225586_a_(red, green, blue, 255)
                .func_225583_a_(0.5F, v).func_181675_d();
        vb.func_227888_a_(m, (float) bx, (float) by, (float) bz).func_225586_a_(red, green, blue, 255)
                .func_225583_a_(0.5F, v).func_181675_d();
    }

    /** translucent ground decal triangle (last vertex repeated to fill the quad) */
    private static void decalQuad(Ctx c, double ax, double ay, double az, double bx, double by, double bz,
            double cx, double cy, double cz, int rgb, int alpha) {
        int red = (rgb >> 16) & 0xFF;
        int green = (rgb >> 8) & 0xFF;
        int blue = rgb & 0xFF;
        // Alpha is clamped to 0–255, so a factor above 1 from the timeline saturates.
        int a = MathHelper.func_76125_a(alpha, 0, 255);
        float v = rowV(ROW_WHITE);
        IVertexBuilder vb = c.vertices;
        Matrix4f m = c.m;
        vb.func_227888_a_(m, (float) ax, (float) ay, (float) az).func_225586_a_(red, green, blue, a)
                .func_225583_a_(0.5F, v).func_181675_d();
        vb.func_227888_a_(m, (float) bx, (float) by, (float) bz).func_225586_a_(red, green, blue, a)
                .func_225583_a_(0.5F, v).func_181675_d();
        vb.func_227888_a_(m, (float) cx, (float) cy, (float) cz).func_225586_a_(red, green, blue, a)
                .func_225583_a_(0.5F, v).func_181675_d();
        vb.func_227888_a_(m, (float) cx, (float) cy, (float) cz).func_225586_a_(red, green, blue, a)
                .func_225583_a_(0.5F, v).func_181675_d();
    }

    private static float rowV(int row) {
        // The 0.5 offset puts V in the middle of the row, away from the neighbouring rows.
        return (row + 0.5F) / ROW_COUNT;
    }

    private static int shade(int rgb, float light) {
        // Example: WHITE at tint 0.45 gives int(255·0.45) = 114 per channel, i.e. 0x727272; tints
        // above 1 clamp each channel at 255.
        int r = (int) (((rgb >> 16) & 0xFF) * light);
        int g = (int) (((rgb >> 8) & 0xFF) * light);
        int b = (int) ((rgb & 0xFF) * light);
        return MathHelper.func_76125_a(r, 0, 255) << 16 | MathHelper.func_76125_a(g, 0, 255) << 8
                | MathHelper.func_76125_a(b, 0, 255);
    }

    /** normalised direction from (x,y,z) to the camera */
    private static double[] towardCamera(Ctx c, double x, double y, double z) {
        double dx = c.camX - x;
        double dy = c.camY - y;
        double dz = c.camZ - z;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A point at the camera falls back to +z instead of dividing by zero.
        if (len < 1e-4) {
            return new double[] { 0, 0, 1 };
        }
        return new double[] { dx / len, dy / len, dz / len };
    }

    /** right/up frame of the camera-facing plane for quad-based primitives */
    private static double[][] basis(double[] f) {
        // right = f × up, falling back to +x when f is vertical; up = right × f is unit length,
        // since right and f are unit and perpendicular.
        double[] r = cross(f, new double[] { 0, 1, 0 });
        double rl = Math.sqrt(r[0] * r[0] + r[1] * r[1] + r[2] * r[2]);
        if (rl < 1e-4) {
            r = new double[] { 1, 0, 0 };
        } else {
            r = new double[] { r[0] / rl, r[1] / rl, r[2] / rl };
        }
        double[] u = cross(r, f);
        return new double[][] { r, u };
    }

    /**
     * Offsets a centre by right and up amounts in the camera-facing plane.
     */
    private static double[] onPlane(double cx, double cy, double cz, double[][] basis, double right, double up) {
        return new double[] { cx + basis[0][0] * right + basis[1][0] * up,
                cy + basis[0][1] * right + basis[1][1] * up, cz + basis[0][2] * right + basis[1][2] * up };
    }

    private static double[] cross(double[] a, double[] b) {
        return new double[] { a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0] };
    }

    private static double[] sphereDir(int seed, int i, int salt, double zenithBias) {
        // Example with zenithBias 0.15: y spans −0.7..1.0 before the clamp to −0.92..0.95, and the
        // clamp keeps directions off the exact poles.
        double y = zenithBias + (1.0 - zenithBias) * (hash01(seed, i, salt) * 2.0 - 1.0);
        y = MathHelper.func_151237_a(y, -0.92, 0.95);
        double ring = Math.sqrt(1 - y * y);
        double theta = TWO_PI * hash01(seed, i, salt + 1);
        return new double[] { ring * Math.cos(theta), y, ring * Math.sin(theta) };
    }

    /** grounded blasts launch within an elevation band; others in any direction, slightly upward-biased */
    private static double[] launchDir(Ctx c, int i, int salt, double minEl, double maxEl) {
        if (c.grounded && !c.burst) {
            // Example: shards use 18–70° and sparks 10–80°, so every grounded launch starts
            // upward.
            double el = Math.toRadians(minEl + (maxEl - minEl) * hash01(c.seed, i, salt));
            double theta = TWO_PI * hash01(c.seed, i, salt + 1);
            return new double[] { Math.cos(theta) * Math.cos(el), Math.sin(el), Math.sin(theta) * Math.cos(el) };
        }
        return sphereDir(c.seed, i, salt, 0.15);
    }

    private static final double TWO_PI = Math.PI * 2;

    /** per-blast noise value */
    private static float hash01(int seed, int i, int salt) {
        // Callers treat the result as a fraction in 0..1 and vary salt to get independent values
        // for the same index.
        return ExplosiveTagBlastRenderer.hash01(seed, i, salt);
    }

    /** hash value eased between whole shape steps */
    private static double stepHash(int seed, int i, int salt, float step) {
        // Blends the hash at salt + floor(step) toward salt + floor(step) + 1; e.g. step 2.4 eases
        // between salts 2 and 3 past salt. The end salt of one step is the start salt of the next.
        int s = MathHelper.func_76141_d(step);
        float f = ExplosionBlastTimeline.smooth(step - s);
        double lo = hash01(seed, i, salt + s);
        if (f <= 0) {
            return lo;
        }
        return lo + (hash01(seed, i, salt + s + 1) - lo) * f;
    }

    private static final class Ctx {
        /**
         * Snapshot of one blast for one render call, plus the vertex sink and fire-mass fields
         * that draw helpers change and reset.
         */
        final ExplosionBlastProfile.Style style;
        final boolean c3;
        final boolean burst;
        final boolean big;
        final int age;
        final float ageF;
        final int beat;
        final float beatF;
        final float stepF;
        /** extra brightness added to the fire shading */
        final float flashBoost;
        final int seed;
        final int tier;
        final int ringSegments;
        final float R;
        final float D;
        final boolean grounded;
        final double groundY;
        final double camX;
        final double camY;
        final double camZ;
        final float outline;
        final float lightTint;
        final MeshCache cache;
        final Matrix4f m;
        /**
         * Swapped from SOLID to DECAL by the render method before the scorch is drawn.
         */
        IVertexBuilder vertices;
        /** mass centre for fire shading + how strongly it bends normals (0 = off) */
        double massX;
        double massY;
        double massZ;
        float massBlend;
        /** base height and extent for the fire height term */
        double massBaseY;
        double massHeight = 1.0;

        /**
         * Called in set and reset pairs around fire bodies; the reset passes blend 0 and height 1.
         */
        void mass(double x, double y, double z, float blend, double baseY, double height) {
            this.massX = x;
            this.massY = y;
            this.massZ = z;
            this.massBlend = blend;
            this.massBaseY = baseY;
            this.massHeight = height;
        }

        Ctx(ExplosionBlastEntity entity, int age, Vector3d pos, Vector3d toCamera, Matrix4f m, int packedLight,
                float partialTicks) {
            this.style = entity.getStyle();
            this.c3 = style == ExplosionBlastProfile.Style.C3;
            this.burst = style == ExplosionBlastProfile.Style.C4_BURST;
            this.big = c3 || burst;
            this.age = age;
            // ageF is the tick count plus the partial tick clamped to 0..1.
            this.ageF = age + MathHelper.func_76131_a(partialTicks, 0.0F, 1.0F);
            // the first two ticks run on the raw tick clock, later ones on the style's beat timeline
            this.beatF = age >= 2 ? ExplosionBlastTimeline.beatAt(style, this.ageF)
                    : age + MathHelper.func_76131_a(partialTicks, 0.0F, 0.999F);
            // For ages 0 and 1 the partial tick is capped below 0.999, so beat equals age and
            // beats 0 and 1 are exactly the first two ticks.
            this.beat = age >= 2 ? MathHelper.func_76141_d(this.beatF) : age;
            this.stepF = ExplosionBlastTimeline.shapeStep(this.beatF);
            this.flashBoost = ExplosionBlastTimeline.fireFlashBoost(style, this.ageF);
            this.seed = entity.getVisualSeed();
            this.R = entity.getFireRadius();
            this.D = entity.getBlastRadius();
            this.grounded = entity.isGrounded();
            // Ground plane in local coordinates, groundDrop below the blast; airborne blasts use
            // −10000, far below any geometry.
            this.groundY = grounded ? -entity.getGroundDrop() : -10000.0;
            this.camX = toCamera.field_72450_a;
            this.camY = toCamera.field_72448_b;
            this.camZ = toCamera.field_72449_c;
            this.m = m;
            double dist = toCamera.func_72433_c();
            // outline width grows with camera distance; thicker for big blasts
            double per = big ? 0.0075 : 0.006;
            // Example: a small blast 40 away gives 40·0.006 = 0.24, inside 0.028–0.6; spider and
            // katsu scale it by 0.85 to 0.204.
            this.outline = (float) MathHelper.func_151237_a(dist * per, big ? 0.06 : 0.028, big ? 1.2 : 0.6)
                    * (style == ExplosionBlastProfile.Style.C1_SPIDER || style == ExplosionBlastProfile.Style.C4_KATSU
                            ? 0.85F : 1.0F);

            Minecraft minecraft = Minecraft.func_71410_x();
            // Frame index from the client's frame timer; a change resets the per-frame blast
            // count.
            int frame = minecraft.func_181539_aj().func_181750_b();
            if (frame != frameId) {
                frameId = frame;
                blastsThisFrame = 0;
            }
            // Counted before the tier is chosen, so the n-th small blast of a frame passes n while
            // big blasts pass 1. lodTier's result must be 0–2 because it indexes every resolution
            // and segment table.
            blastsThisFrame++;
            // the number of small blasts rendered so far this frame feeds the LOD choice
            this.tier = ExplosionBlastTimeline.lodTier(dist, R, JutsuVisualBudget.qualityTier(),
                    big ? 1 : blastsThisFrame);
            this.ringSegments = (big || style == ExplosionBlastProfile.Style.C2_DIVE ? BIG_RING_SEGMENTS
                    : RING_SEGMENTS)[tier];
            this.lightTint = lightTint(minecraft.field_71441_e, packedLight, partialTicks);

            // The entry is created on first render. Ground colour is sampled only while groundRgb
            // is negative, and sampleGround never returns a negative value, so each entity samples
            // once.
            MeshCache cache = CACHE.get(entity);
            if (cache == null) {
                cache = new MeshCache();
                CACHE.put(entity, cache);
            }
            if (cache.groundRgb < 0) {
                cache.groundRgb = sampleGround(minecraft.field_71441_e, pos, grounded, groundY);
            }
            this.cache = cache;
        }

        /**
         * Both scratch getters return the shared static arrays, grown only when too small.
         */
        float[] scratch(int size) {
            if (shadeScratch.length < size) {
                shadeScratch = new float[size];
            }
            return shadeScratch;
        }

        float[] positions(int size) {
            if (positionScratch.length < size * 3) {
                positionScratch = new float[size * 3];
            }
            return positionScratch;
        }

        /** map colour of the block under a grounded blast, used for debris */
        private static int sampleGround(ClientWorld world, Vector3d pos, boolean grounded, double groundY) {
            if (world == null || !grounded) {
                return CLAY_EDGE;
            }
            // Looks up the block half a unit below the ground plane, in world coordinates.
            BlockPos below = new BlockPos(pos.field_72450_a, pos.field_72448_b + groundY - 0.5, pos.field_72449_c);
            BlockState state = world.func_180495_p(below);
            MaterialColor color = state.func_185909_g(world, below);
            int rgb = color == null ? 0 : color.field_76291_p;
            // A missing map colour or a value of 0 falls back to CLAY_EDGE.
            if (rgb == 0) {
                return CLAY_EDGE;
            }
            return rgb & 0xFFFFFF;
        }

        /**
         * Packed world light -> colour tint factor; never below 0.45 so blasts
         * stay visible at night.
         */
        private static float lightTint(ClientWorld world, int packedLight, float partialTicks) {
            // Example: block light 0, sky light 15 and a sun factor of 0.5 give l 0.5 and a tint
            // of 0.45 + 0.275 = 0.725; full light gives 1.0.
            float block = LightTexture.func_228450_a_(packedLight) / 15.0F;
            float sky = LightTexture.func_228454_b_(packedLight) / 15.0F;
            float sun = world != null ? world.func_228326_g_(partialTicks) : 1.0F;
            float l = Math.max(block, sky * sun);
            return 0.45F + 0.55F * MathHelper.func_76131_a(l, 0.0F, 1.0F);
        }
    }
}
