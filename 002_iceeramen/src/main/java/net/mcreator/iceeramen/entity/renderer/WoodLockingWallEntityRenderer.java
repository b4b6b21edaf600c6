/*
 * Client-side rendering for the wood locking wall entity: it draws a thick dome shell and an
 * annular floor slab whose panels appear as each panel's growth progress rises. The dome is
 * addressed as 5 collision bands by 8 collision sectors and the floor as 8 collision sectors;
 * drawing uses a finer 10 by 24 grid in which every render cell reads the progress of the
 * collision part it falls inside. Each frame the renderer moves the matrix from the entity's
 * position to the wall center, draws floor and dome cells, then closes exposed edges with rim, cap
 * and end faces. Every vertex is full-bright and tinted by a grey shade.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.systems.jutsu.WoodLockingWallGeometry;
import net.mcreator.iceeramen.systems.jutsu.YamatoWoodLockingWallEntities;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@OnlyIn(Dist.CLIENT)
public final class WoodLockingWallEntityRenderer {
    /**
     * Returned as the entity texture and used to build the render type that every quad is written
     * into.
     */
    private static final ResourceLocation WOOD_TEXTURE = new ResourceLocation("iceeramen",
            "textures/effects/yamato_stylized_wood.png");
    private static final RenderType WOOD_RENDER = RenderType.func_228640_c_(WOOD_TEXTURE);
    /**
     * Applied to every vertex and to the base renderer call, so the wall's brightness does not
     * depend on the light at the entity's position.
     */
    private static final int FULL_LIGHT = 0xF000F0;
    /**
     * 24 render sectors equal the 8 collision sectors times SECTOR_SUBDIVISIONS, so each collision
     * sector maps to exactly three consecutive render sectors.
     */
    private static final int RENDER_SECTORS = 24;
    /**
     * Twice the 5 collision bands, so each collision band is drawn as two render bands stacked in
     * elevation.
     */
    private static final int RENDER_BANDS = 10;
    // Each of the eight collision sectors is split into three render sectors.
    // collisionSectorAngle() still defines the sector boundaries; the extra
    // sub-boundaries only smooth the rendered surface.
    private static final int SECTOR_SUBDIVISIONS = 3;
    /**
     * Progress at or below this counts as not started: the cell is skipped, and the growth helpers
     * further down report it as zero.
     */
    private static final float VISIBLE_GROWTH_THRESHOLD = 1.0e-3f;
    /**
     * Tolerance for treating two edge positions as equal, or an inner floor radius as zero, so
     * degenerate faces are not emitted.
     */
    private static final double EDGE_EPSILON = 1.0e-5;

    /**
     * Only static members are used; instances are never needed.
     */
    private WoodLockingWallEntityRenderer() {
    }

    /**
     * Puts the handler on the mod event bus, so registerModels runs when that bus posts
     * ModelRegistryEvent.
     */
    public static void register() {
        FMLJavaModLoadingContext.get().getModEventBus().register(new ModelRegisterHandler());
    }

    public static final class ModelRegisterHandler {
        @SubscribeEvent
        @OnlyIn(Dist.CLIENT)
        public void registerModels(ModelRegistryEvent event) {
            // Binds the wall entity type to a factory that builds one renderer from the manager it
            // is given.
            RenderingRegistry.registerEntityRenderingHandler(
                    YamatoWoodLockingWallEntities.WOOD_LOCKING_WALL,
                    manager -> new WoodLockingWallRenderer(manager));
        }
    }

    private static final class WoodLockingWallRenderer
            extends EntityRenderer<YamatoWoodLockingWallEntities.WoodLockingWallEntity> {
        private WoodLockingWallRenderer(EntityRendererManager manager) {
            super(manager);
            // No shadow beneath the wall.
            this.field_76989_e = 0.0f;
        }

        /**
         * Draws nothing of its own until the cast is committed; after that it draws the floor and
         * dome relative to the wall center, which can differ from the entity position.
         */
        @Override
        public void func_225623_a_(YamatoWoodLockingWallEntities.WoodLockingWallEntity entity, float entityYaw,
                float partialTicks, MatrixStack stack, IRenderTypeBuffer buffers, int packedLight) {
            if (!entity.isCastCommitted()) {
                // The wall geometry appears only after the cast is committed.
                super.func_225623_a_(entity, entityYaw, partialTicks, stack, buffers, packedLight);
                return;
            }

            Vector3d wallCenter = entity.getRenderWallCenterVec(partialTicks);
            // The stack arrives positioned at this interpolated entity position, so translating by
            // the difference below moves the origin to the wall center; for example, a center at
            // (10, 64, 10) and an entity at (12, 64, 10) give a shift of (-2, 0, 0).
            Vector3d entityPosition = interpolatedPosition(entity, partialTicks);
            // Push and the matching pop below keep the wall-center shift from reaching the base
            // renderer call.
            stack.func_227860_a_();
            stack.func_227861_a_(
                    wallCenter.field_72450_a - entityPosition.field_72450_a,
                    wallCenter.field_72448_b - entityPosition.field_72448_b,
                    wallCenter.field_72449_c - entityPosition.field_72449_c);
            // One buffer is shared by the floor, the dome cells and all closing faces, so all of
            // them use the same texture and render type.
            IVertexBuilder builder = buffers.getBuffer(WOOD_RENDER);

            renderFloor(entity, partialTicks, stack, builder);
            renderDome(entity, partialTicks, stack, builder);

            stack.func_227865_b_();

            // Full light is passed in place of packedLight, unlike the uncommitted branch above.
            super.func_225623_a_(entity, entityYaw, partialTicks, stack, buffers, FULL_LIGHT);
        }

        @Override
        public ResourceLocation func_110775_a(YamatoWoodLockingWallEntities.WoodLockingWallEntity entity) {
            return WOOD_TEXTURE;
        }
    }

    /**
     * Walks 10 render bands by 24 render sectors; each collision band's eased growth sets how high
     * its two render bands reach, so the lower render band fills before the upper one appears.
     */
    private static void renderDome(YamatoWoodLockingWallEntities.WoodLockingWallEntity entity, float partialTicks,
            MatrixStack stack, IVertexBuilder builder) {
        for (int band = 0; band < RENDER_BANDS; band++) {
            double elevation0 = Math.PI * 0.5 * band / RENDER_BANDS;
            double elevation1 = Math.PI * 0.5 * (band + 1) / RENDER_BANDS;
            // Maps a render band to its collision band (band 7 gives 35 / 10 = 3); the cap at 4
            // keeps the index inside the five collision bands.
            int collisionBand = Math.min(4,
                    band * 5 / RENDER_BANDS);
            // Equals the collision band, so the light and dark shading alternates once per
            // collision band rather than once per render band.
            int shadeBand = band / 2;
            for (int sector = 0; sector < RENDER_SECTORS; sector++) {
                int collisionSector = collisionSectorForRenderSector(sector);
                int partIndex = WoodLockingWallGeometry.partIndex(collisionBand, collisionSector);
                float rawGrowth = entity.getPanelGrowthProgress(partIndex, partialTicks);
                if (rawGrowth <= VISIBLE_GROWTH_THRESHOLD) {
                    continue;
                }
                float growth = WoodLockingWallGeometry.easeOutCubic(rawGrowth);
                double collisionElevation0 = Math.PI * 0.5 * collisionBand
                        / 5.0;
                double collisionElevation1 = Math.PI * 0.5 * (collisionBand + 1)
                        / 5.0;
                // Growth front inside the collision band; for example, band 1 spans 0.314 to 0.628
                // radians, and an eased growth of 0.25 puts the front at 0.393.
                double visibleElevation = collisionElevation0
                        + (collisionElevation1 - collisionElevation0) * growth;
                // Skips this render band if the front has not passed its bottom; with the front at
                // 0.393, render band 2 (from 0.314) is drawn up to 0.393 and render band 3 (from
                // 0.471) is skipped, and the small margin avoids zero-height quads.
                if (visibleElevation <= elevation0 + 1.0e-6) {
                    continue;
                }
                double grownElevation = Math.min(elevation1, visibleElevation);
                double angle0 = renderSectorBoundaryAngle(entity, sector, 0);
                double angle1 = renderSectorBoundaryAngle(entity, sector, 1);
                // Outer and inner corners share elevations and angles and differ only in the
                // surface flag, so the two faces stay aligned across the wall thickness.
                Vector3d outer00 = domePoint(elevation0, angle0, true);
                Vector3d outer01 = domePoint(elevation0, angle1, true);
                Vector3d outer11 = domePoint(grownElevation, angle1, true);
                Vector3d outer10 = domePoint(grownElevation, angle0, true);
                Vector3d inner00 = domePoint(elevation0, angle0, false);
                Vector3d inner01 = domePoint(elevation0, angle1, false);
                Vector3d inner11 = domePoint(grownElevation, angle1, false);
                Vector3d inner10 = domePoint(grownElevation, angle0, false);
                Vector3d normal = domeNormal((elevation0 + grownElevation) * 0.5,
                        (angle0 + angle1) * 0.5);
                // Only the middle subdivision of collision sectors 0 and 4, which lie opposite
                // each other, is darkened, to at most 0xBE; all other cells keep the alternating
                // shade.
                int shade = renderCrownSeams(collisionSector, sector % SECTOR_SUBDIVISIONS,
                        shadeBand % 2 == 0 ? 0xFF : 0xEE);
                // The outer face winds 00, 10, 11, 01 while the inner face below uses the reverse
                // order, so each faces away from its own side of the layer.
                drawQuad(stack, builder, outer00, outer10, outer11, outer01,
                        shade, shade, shade, normal);
                // Outer and inner faces of the wall layer, shaded differently.
                int innerShade = shadeBand % 2 == 0 ? 0xD6 : 0xCA;
                drawQuad(stack, builder, inner00, inner01, inner11, inner10,
                        innerShade, innerShade, innerShade, normal.func_186678_a(-1.0));
            }
        }
        // These passes close the bottom rim, the horizontal growth fronts and the steps between
        // neighbouring sectors, which the cells above leave open.
        renderDomeBottomRim(entity, partialTicks, stack, builder);
        renderDomeElevationCaps(entity, partialTicks, stack, builder);
        renderDomeGrowthEndFaces(entity, partialTicks, stack, builder);
    }

    /**
     * Each sector's slab grows inward from the outer rim: its inner radius is radius times (1
     * minus eased growth), so growth 0.5 gives 2.373 and full growth closes it to the center.
     */
    private static void renderFloor(YamatoWoodLockingWallEntities.WoodLockingWallEntity entity, float partialTicks,
            MatrixStack stack, IVertexBuilder builder) {
        // Matches the 4.746 radius that domePoint passes for the dome, and the 0.63 below matches
        // its thickness argument, so the slab lines up with the dome's foot.
        double radius = 4.746;
        double topY = WoodLockingWallGeometry.floorSurfaceY(Vector3d.field_186680_a);
        double bottomY = WoodLockingWallGeometry.floorBottomY(
                Vector3d.field_186680_a, 0.63);
        for (int sector = 0; sector < RENDER_SECTORS; sector++) {
            int collisionSector = collisionSectorForRenderSector(sector);
            // Each collision sector owns one floor part, shared by its three render sectors.
            int partIndex = WoodLockingWallGeometry.floorPartIndex(collisionSector);
            float rawGrowth = entity.getPanelGrowthProgress(partIndex, partialTicks);
            if (rawGrowth <= VISIBLE_GROWTH_THRESHOLD) {
                continue;
            }
            float growth = WoodLockingWallGeometry.easeOutCubic(rawGrowth);
            double innerRadius = radius * (1.0 - growth);
            double angle0 = renderSectorBoundaryAngle(entity, sector, 0);
            double angle1 = renderSectorBoundaryAngle(entity, sector, 1);
            Vector3d topOuter0 = floorPoint(radius, angle0, topY);
            Vector3d topOuter1 = floorPoint(radius, angle1, topY);
            Vector3d topInner1 = floorPoint(innerRadius, angle1, topY);
            Vector3d topInner0 = floorPoint(innerRadius, angle0, topY);
            Vector3d bottomOuter0 = floorPoint(radius, angle0, bottomY);
            Vector3d bottomOuter1 = floorPoint(radius, angle1, bottomY);
            Vector3d bottomInner1 = floorPoint(innerRadius, angle1, bottomY);
            Vector3d bottomInner0 = floorPoint(innerRadius, angle0, bottomY);

            // Top, bottom, outer and inner faces of the annular floor slab; the center
            // inside the growth front stays open.
            drawQuad(stack, builder, topOuter0, topInner0, topInner1, topOuter1,
                    0xE0, 0xE0, 0xE0, new Vector3d(0.0, 1.0, 0.0));
            drawQuad(stack, builder, bottomInner0, bottomOuter0, bottomOuter1, bottomInner1,
                    0xAE, 0xAE, 0xAE, new Vector3d(0.0, -1.0, 0.0));
            // Taken at the middle angle of the render sector; used outward on the rim face and
            // negated for the inner face.
            Vector3d radialNormal = new Vector3d(Math.cos((angle0 + angle1) * 0.5), 0.0,
                    Math.sin((angle0 + angle1) * 0.5));
            drawQuad(stack, builder, bottomOuter0, topOuter0, topOuter1, bottomOuter1,
                    0xBC, 0xBC, 0xBC, radialNormal);
            // At full growth the inner radius is zero and the inner face would collapse to a line,
            // so it is left out.
            if (innerRadius > EDGE_EPSILON) {
                drawQuad(stack, builder, bottomInner0, bottomInner1, topInner1, topInner0,
                        0xA4, 0xA4, 0xA4, radialNormal.func_186678_a(-1.0));
            }
        }
        renderFloorGrowthEndFaces(entity, partialTicks, stack, builder, radius, topY, bottomY);
    }

    /**
     * Closes the bottom edge of the dome wall with a downward-facing strip at elevation 0 in every
     * render sector whose band-0 part is visible, whatever its progress.
     */
    private static void renderDomeBottomRim(
            YamatoWoodLockingWallEntities.WoodLockingWallEntity entity, float partialTicks,
            MatrixStack stack, IVertexBuilder builder) {
        for (int sector = 0; sector < RENDER_SECTORS; sector++) {
            int partIndex = WoodLockingWallGeometry.partIndex(
                    0, collisionSectorForRenderSector(sector));
            if (entity.getPanelGrowthProgress(partIndex, partialTicks) <= VISIBLE_GROWTH_THRESHOLD) {
                continue;
            }
            double angle0 = renderSectorBoundaryAngle(entity, sector, 0);
            double angle1 = renderSectorBoundaryAngle(entity, sector, 1);
            Vector3d outer0 = domePoint(0.0, angle0, true);
            Vector3d outer1 = domePoint(0.0, angle1, true);
            Vector3d inner1 = domePoint(0.0, angle1, false);
            Vector3d inner0 = domePoint(0.0, angle0, false);
            drawQuad(stack, builder, outer0, outer1, inner1, inner0,
                    0xAB, 0xAB, 0xAB, new Vector3d(0.0, -1.0, 0.0));
        }
    }

    /**
     * Closes the horizontal boundaries of partially grown bands with caps between the
     * outer and inner wall surface. No cap is drawn between a fully grown band and a
     * visible band above it.
     */
    private static void renderDomeElevationCaps(
            YamatoWoodLockingWallEntities.WoodLockingWallEntity entity, float partialTicks,
            MatrixStack stack, IVertexBuilder builder) {
        for (int band = 0; band < 5; band++) {
            double elevation0 = Math.PI * 0.5 * band / 5.0;
            double elevation1 = Math.PI * 0.5 * (band + 1) / 5.0;
            for (int sector = 0; sector < 8; sector++) {
                float rawGrowth = panelRawGrowth(entity, band, sector, partialTicks);
                if (rawGrowth <= VISIBLE_GROWTH_THRESHOLD) {
                    continue;
                }
                double visibleElevation = elevation0 + (elevation1 - elevation0)
                        * WoodLockingWallGeometry.easeOutCubic(rawGrowth);
                // Only a fully grown band whose neighbour above has started is treated as joined;
                // the 1e-5 tolerance covers progress that falls just short of 1.
                boolean connectedAbove = band + 1 < 5
                        && rawGrowth >= 1.0 - 1.0e-5
                        && panelRawGrowth(entity, band + 1, sector, partialTicks)
                        > VISIBLE_GROWTH_THRESHOLD;
                // Upper cap at the growth front, except where the band joins the one above
                // or the top band has reached the pole.
                if (!connectedAbove && (band + 1 < 5
                        || visibleElevation < Math.PI * 0.5 - 1.0e-5)) {
                    renderElevationCap(entity, stack, builder, sector, visibleElevation, true);
                }
                // Lower cap whenever the band below is not fully grown.
                if (band > 0) {
                    float belowGrowth = panelRawGrowth(entity, band - 1, sector, partialTicks);
                    if (belowGrowth < 1.0 - 1.0e-5) {
                        renderElevationCap(entity, stack, builder, sector, elevation0, false);
                    }
                }
            }
        }
    }

    /**
     * Splits the cap into the same three subdivisions as the dome cells, so its edges meet the
     * cells' vertices; sectorStart of sector minus 0.5 places the collision sector's center on its
     * integer angle, and sector 2 subdivision 1 spans coordinates 1.833 to 2.167.
     */
    private static void renderElevationCap(
            YamatoWoodLockingWallEntities.WoodLockingWallEntity entity, MatrixStack stack,
            IVertexBuilder builder, int collisionSector, double elevation, boolean upper) {
        for (int subdivision = 0; subdivision < SECTOR_SUBDIVISIONS; subdivision++) {
            double sectorStart = collisionSector - 0.5;
            double angle0 = collisionSectorAngle(entity, sectorStart
                    + subdivision / (double) SECTOR_SUBDIVISIONS);
            double angle1 = collisionSectorAngle(entity, sectorStart
                    + (subdivision + 1) / (double) SECTOR_SUBDIVISIONS);
            Vector3d outer0 = domePoint(elevation, angle0, true);
            Vector3d outer1 = domePoint(elevation, angle1, true);
            Vector3d inner1 = domePoint(elevation, angle1, false);
            Vector3d inner0 = domePoint(elevation, angle0, false);
            Vector3d normal = elevationCapNormal(elevation, (angle0 + angle1) * 0.5, upper);
            // Upper and lower caps use opposite windings and opposite normals, so upper caps face
            // up the slope and lower caps face down it.
            if (upper) {
                drawQuad(stack, builder, outer0, inner0, inner1, outer1,
                        0xB9, 0xB9, 0xB9, normal);
            } else {
                drawQuad(stack, builder, inner0, outer0, outer1, inner1,
                        0xA9, 0xA9, 0xA9, normal);
            }
        }
    }

    /**
     * Draws a vertical face at the boundary between two neighbouring sectors of a band
     * whose visible elevations differ, spanning from the lower to the higher elevation.
     */
    private static void renderDomeGrowthEndFaces(
            YamatoWoodLockingWallEntities.WoodLockingWallEntity entity, float partialTicks,
            MatrixStack stack, IVertexBuilder builder) {
        for (int band = 0; band < 5; band++) {
            double elevation0 = Math.PI * 0.5 * band / 5.0;
            double elevation1 = Math.PI * 0.5 * (band + 1) / 5.0;
            for (int sector = 0; sector < 8; sector++) {
                // The modulo wraps sector 7 to sector 0, so the seam across the starting angle
                // also gets a face.
                int nextSector = (sector + 1) % 8;
                double currentVisible = elevation0 + (elevation1 - elevation0)
                        * WoodLockingWallGeometry.easeOutCubic(
                        panelRawGrowth(entity, band, sector, partialTicks));
                double nextVisible = elevation0 + (elevation1 - elevation0)
                        * WoodLockingWallGeometry.easeOutCubic(
                        panelRawGrowth(entity, band, nextSector, partialTicks));
                if (Math.abs(currentVisible - nextVisible) <= EDGE_EPSILON) {
                    continue;
                }
                double low = Math.min(currentVisible, nextVisible);
                double high = Math.max(currentVisible, nextVisible);
                // The boundary shared by sector and sector + 1 lies at coordinate sector + 0.5;
                // for sector 7 this is 7.5, which is a full turn from sector 0's lower edge at
                // -0.5.
                double angle = collisionSectorAngle(entity, sector + 0.5);
                Vector3d outerLow = domePoint(low, angle, true);
                Vector3d outerHigh = domePoint(high, angle, true);
                Vector3d innerHigh = domePoint(high, angle, false);
                Vector3d innerLow = domePoint(low, angle, false);
                // The vector (-sin, 0, cos) points toward increasing angle; the face turns toward
                // whichever neighbour is lower, since that side is the exposed one.
                double direction = currentVisible > nextVisible ? 1.0 : -1.0;
                Vector3d normal = new Vector3d(-Math.sin(angle) * direction, 0.0,
                        Math.cos(angle) * direction);
                drawQuad(stack, builder, outerLow, outerHigh, innerHigh, innerLow,
                        0xAE, 0xAE, 0xAE, normal);
            }
        }
    }

    /**
     * Works like the dome end faces but in radius: at each boundary between neighbouring floor
     * sectors it spans from one sector's inner radius to the other's, between the slab's bottom
     * and top.
     */
    private static void renderFloorGrowthEndFaces(
            YamatoWoodLockingWallEntities.WoodLockingWallEntity entity, float partialTicks,
            MatrixStack stack, IVertexBuilder builder, double outerRadius, double topY,
            double bottomY) {
        for (int sector = 0; sector < 8; sector++) {
            int nextSector = (sector + 1) % 8;
            double currentInner = outerRadius * (1.0 - WoodLockingWallGeometry.easeOutCubic(
                    floorRawGrowth(entity, sector, partialTicks)));
            double nextInner = outerRadius * (1.0 - WoodLockingWallGeometry.easeOutCubic(
                    floorRawGrowth(entity, nextSector, partialTicks)));
            if (Math.abs(currentInner - nextInner) <= EDGE_EPSILON) {
                continue;
            }
            double angle = collisionSectorAngle(entity, sector + 0.5);
            Vector3d topCurrent = floorPoint(currentInner, angle, topY);
            Vector3d topNext = floorPoint(nextInner, angle, topY);
            Vector3d bottomNext = floorPoint(nextInner, angle, bottomY);
            Vector3d bottomCurrent = floorPoint(currentInner, angle, bottomY);
            // A smaller inner radius means more growth, so when this sector has grown further the
            // face points toward the next sector, whose lower edge is exposed there.
            double direction = currentInner < nextInner ? 1.0 : -1.0;
            Vector3d normal = new Vector3d(-Math.sin(angle) * direction, 0.0,
                    Math.cos(angle) * direction);
            drawQuad(stack, builder, bottomCurrent, bottomNext, topNext, topCurrent,
                    0xA8, 0xA8, 0xA8, normal);
        }
    }

    /**
     * Returns the shade for a dome cell, lowering it on the middle subdivision of sectors 0 and 4
     * and leaving it unchanged elsewhere.
     */
    private static int renderCrownSeams(int collisionSector, int subdivision, int baseShade) {
        boolean pairedRootMeridian = (collisionSector == 0 || collisionSector == 4)
                && subdivision == SECTOR_SUBDIVISIONS / 2;
        return pairedRootMeridian ? Math.min(baseShade, 0xBE) : baseShade;
    }

    /**
     * All dome points use the fixed dimensions 4.746 and 5.628 and the thickness 0.63; the outer
     * flag chooses which of the two surfaces the point lies on.
     */
    private static Vector3d domePoint(double elevation, double angle, boolean outer) {
        return WoodLockingWallGeometry.domeSurfacePoint(
                4.746, 5.628,
                0.63, elevation, angle, outer);
    }

    /**
     * Converts polar coordinates to the horizontal plane at height y, with angle measured from +X
     * toward +Z, the same convention as the radial normals above.
     */
    private static Vector3d floorPoint(double radius, double angle, double y) {
        return new Vector3d(radius * Math.cos(angle), y, radius * Math.sin(angle));
    }

    private static Vector3d domeNormal(double elevation, double angle) {
        return WoodLockingWallGeometry.domeSurfaceNormal(
                4.746, 5.628, elevation, angle);
    }

    /**
     * Integer division groups render sectors in threes: 0-2 give 0, 3-5 give 1, and 21-23 give 7.
     */
    private static int collisionSectorForRenderSector(int renderSector) {
        return renderSector * 8 / RENDER_SECTORS;
    }

    /**
     * Sub-threshold progress becomes exactly zero, so caps and end faces treat a barely started
     * panel the same as an untouched one.
     */
    private static float panelRawGrowth(
            YamatoWoodLockingWallEntities.WoodLockingWallEntity entity, int band, int sector,
            float partialTicks) {
        float growth = entity.getPanelGrowthProgress(
                WoodLockingWallGeometry.partIndex(band, sector), partialTicks);
        return growth > VISIBLE_GROWTH_THRESHOLD ? growth : 0.0f;
    }

    private static float floorRawGrowth(
            YamatoWoodLockingWallEntities.WoodLockingWallEntity entity, int sector,
            float partialTicks) {
        float growth = entity.getPanelGrowthProgress(
                WoodLockingWallGeometry.floorPartIndex(sector), partialTicks);
        return growth > VISIBLE_GROWTH_THRESHOLD ? growth : 0.0f;
    }

    /**
     * Builds the cap normal from the dome's direction of increasing elevation: at elevation 0 the
     * tangent is (0, 5.628, 0), so an upper cap faces straight up, and at the pole it points
     * horizontally toward the axis.
     */
    private static Vector3d elevationCapNormal(double elevation, double angle, boolean upper) {
        double radius = 4.746;
        double height = 5.628;
        // Tangent of the dome along increasing elevation; fall back to straight up where
        // its length vanishes.
        Vector3d tangent = new Vector3d(
                -radius * Math.sin(elevation) * Math.cos(angle),
                height * Math.cos(elevation),
                -radius * Math.sin(elevation) * Math.sin(angle));
        // Square root of the squared length, used to normalise the tangent.
        double length = Math.sqrt(tangent.func_189985_c());
        Vector3d normal = length <= 1.0e-12
                ? new Vector3d(0.0, 1.0, 0.0)
                : tangent.func_186678_a(1.0 / length);
        return upper ? normal : normal.func_186678_a(-1.0);
    }

    /**
     * Returns one edge of a render sector; for example, render sector 4 is collision sector 1,
     * subdivision 1, so boundary 0 is coordinate 0.833 and boundary 1 is 1.167, and the next
     * render sector starts where this one ends.
     */
    private static double renderSectorBoundaryAngle(
            YamatoWoodLockingWallEntities.WoodLockingWallEntity entity, int renderSector,
            int boundary) {
        int collisionSector = collisionSectorForRenderSector(renderSector);
        int subdivision = renderSector % SECTOR_SUBDIVISIONS;
        double sectorCoordinate = collisionSector - 0.5
                + (subdivision + boundary) / (double) SECTOR_SUBDIVISIONS;
        return collisionSectorAngle(entity, sectorCoordinate);
    }

    /**
     * One unit of sector coordinate is 45 degrees, counted from the cast yaw, so the whole layout
     * turns with the direction of the cast.
     */
    private static double collisionSectorAngle(
            YamatoWoodLockingWallEntities.WoodLockingWallEntity entity, double collisionSector) {
        return entity.getCastYawRadians()
                + Math.PI * 2.0 * collisionSector / 8.0;
    }

    /**
     * Stretches the whole texture over each quad: corner0 gets (0,1), corner1 (1,1), corner2 (1,0)
     * and corner3 (0,0); all four vertices share the one flat normal and take the current top
     * matrix, including the wall-center shift.
     */
    private static void drawQuad(MatrixStack stack, IVertexBuilder builder,
            Vector3d corner0, Vector3d corner1, Vector3d corner2, Vector3d corner3,
            int red, int green, int blue, Vector3d normalDirection) {
        MatrixStack.Entry entry = stack.func_227866_c_();
        Matrix4f matrix = entry.func_227870_a_();
        Matrix3f normal = entry.func_227872_b_();
        vertex(builder, matrix, normal, corner0, 0.0f, 1.0f, red, green, blue, normalDirection);
        vertex(builder, matrix, normal, corner1, 1.0f, 1.0f, red, green, blue, normalDirection);
        vertex(builder, matrix, normal, corner2, 1.0f, 0.0f, red, green, blue, normalDirection);
        vertex(builder, matrix, normal, corner3, 0.0f, 0.0f, red, green, blue, normalDirection);
    }

    /**
     * Writes one vertex: position through the pose matrix, opaque color, texture coordinates, the
     * default overlay, full light, then the normal through the normal matrix, and ends the vertex.
     */
    private static void vertex(IVertexBuilder builder, Matrix4f matrix, Matrix3f normal,
            Vector3d point, float u, float v, int red, int green, int blue,
            Vector3d normalDirection) {
        builder.func_227888_a_(matrix, (float) point.field_72450_a, (float) point.field_72448_b,
                        (float) point.field_72449_c)
                .func_225586_a_(red, green, blue, 255)
                .func_225583_a_(u, v)
                .func_227891_b_(OverlayTexture.field_229196_a_)
                .func_227886_a_(FULL_LIGHT)
                .func_227887_a_(normal, (float) normalDirection.field_72450_a,
                        (float) normalDirection.field_72448_b,
                        (float) normalDirection.field_72449_c)
                .func_181675_d();
    }

    /**
     * Interpolates each axis by partialTicks between the two coordinates the entity stores for it,
     * giving the same point the renderer was positioned at, so the difference taken in the render
     * method moves the origin onto the wall center.
     */
    private static Vector3d interpolatedPosition(
            YamatoWoodLockingWallEntities.WoodLockingWallEntity entity, float partialTicks) {
        return new Vector3d(
                MathHelper.func_219803_d(partialTicks, entity.field_70142_S, entity.func_226277_ct_()),
                MathHelper.func_219803_d(partialTicks, entity.field_70137_T, entity.func_226278_cu_()),
                MathHelper.func_219803_d(partialTicks, entity.field_70136_U, entity.func_226281_cx_()));
    }
}
