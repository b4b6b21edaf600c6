/*
 * Turns inferno flame profiles attached to a living entity into client particles, driven by
 * emitAttached once per render pass. Each call turns the current matrix pose and camera into world
 * coordinates and decides how many particles a component may emit in the current third of a game
 * tick. It then samples points on that component's hull triangles, pushes them out along the
 * surface normal, and spawns them. Per-emitter state lives in two static maps, keyed by world,
 * entity, profile, component, attachment and render space. That state stops a substep from
 * emitting twice and keeps first-person particles following the hand. clientTick, the clear
 * methods, eviction and a change of world prune it, and the maps are plain HashMaps with no
 * synchronization.
 */
package net.mcreator.iceeramen.client.render.inferno;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.mcreator.iceeramen.client.render.mode.GroundedSusanooStageThreeView;
import net.mcreator.iceeramen.client.render.mode.SusanooPilotClientView;
import net.mcreator.iceeramen.particle.ChakraChargeSmokeParticle;
import net.mcreator.iceeramen.particle.InfernoSwordFlameParticle;
import net.mcreator.iceeramen.systems.jutsu.InfernoSwordFlameControlSystem;
import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.renderer.ItemRenderer;
import net.minecraft.client.renderer.model.IBakedModel;
import net.minecraft.client.renderer.model.ItemCameraTransforms;
import net.minecraft.client.settings.ParticleStatus;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Quaternion;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraft.util.math.vector.Vector4f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.ForgeHooksClient;

/**
 * Converts inferno flame profiles into client-side particle emission. Particles
 * are sampled from the flame hull surfaces, pushed outward along the surface
 * normal by the hull inflation plus a small skin, and placed in world space.
 */
@OnlyIn(Dist.CLIENT)
public final class InfernoSwordFlameRenderer {
    public static final int FULL_LIGHT = 15728880;
    /**
     * Squared, so it can be compared with squared distances directly without a square root (64
     * blocks); shouldRenderWeapon, emitAttached and emissionCount all use it as the outer cut-off.
     */
    public static final double WEAPON_RENDER_DISTANCE_SQ = 64.0D * 64.0D;

    /**
     * Squared distance bands used by emissionCount: within 16 blocks full density, within 32 half,
     * within 48 a quarter, and beyond 48 only a sparse trickle.
     */
    private static final double FULL_DENSITY_DISTANCE_SQ = 16.0D * 16.0D;
    private static final double HALF_DENSITY_DISTANCE_SQ = 32.0D * 32.0D;
    private static final double QUARTER_DENSITY_DISTANCE_SQ = 48.0D * 48.0D;
    /**
     * Each game tick is split into this many emission slots; it also bounds the observedSubsteps
     * bit mask to three bits and the valid sampleOrdinal range to 0..2.
     */
    private static final int EMISSION_SUBSTEPS = 3;
    /**
     * Cap on tracked emitters; once reached, evictObservationIfNeeded drops the least recently
     * seen entry before a new one is added.
     */
    private static final int MAX_EMITTER_OBSERVATIONS = 384;

    /**
     * WORLD points are placed straight from the world pose; FIRST_PERSON points come from the hand
     * pass, need projection correction, and are re-anchored every frame.
     */
    public enum RenderSpace { WORLD, FIRST_PERSON }

    /**
     * Six frames cycled by flameFrame, each shown for two game ticks.
     */
    private static final ResourceLocation[] BODY_FLAME_FRAMES =
            {particleTexture("chakra_charge_aura_black_1.png"),
                    particleTexture("chakra_charge_aura_black_2.png"),
                    particleTexture("chakra_charge_aura_black_3.png"),
                    particleTexture("chakra_charge_aura_black_4.png"),
                    particleTexture("chakra_charge_aura_black_5.png"),
                    particleTexture("chakra_charge_aura_black_6.png")};

    /**
     * Per-emitter bookkeeping keyed by emissionKey; entries are created in emitAttached and
     * removed by clientTick, eviction, the clear methods and a world change.
     */
    private static final Map<String, EmissionObservation> EMITTERS = new HashMap<>();
    /**
     * First-person particles spawned under the same emitter key, kept so reanchorFirstPersonWisps
     * can move them with the hand; all wisps in one list share entity, profile and component,
     * which is why the clear methods only test the first element.
     */
    private static final Map<String, List<FirstPersonWisp>> FIRST_PERSON_WISPS = new HashMap<>();
    /**
     * World whose state the two maps currently describe; compared by identity in synchronizeWorld.
     */
    private static ClientWorld activeWorld;

    private InfernoSwordFlameRenderer() {}

    public static boolean shouldRenderWeapon(LivingEntity entity) {
        // True only when the entity exists, is not hidden by either Susanoo view, is alive and not
        // invisible, has the inferno sword armed, and lies within 64 blocks of the viewing entity;
        // a missing client instance or viewer gives false rather than an exception.
        Minecraft minecraft = Minecraft.func_71410_x();
        return entity != null
                && !SusanooPilotClientView.shouldSuppressPilotWeaponEffects(entity)
                && (!(entity instanceof PlayerEntity)
                    || !GroundedSusanooStageThreeView.shouldSuppressPlayerHeldItems((PlayerEntity) entity))
                && entity.func_70089_S() && !entity.func_82150_aj()
                && InfernoSwordFlameControlSystem.isArmed(entity)
                && minecraft != null && minecraft.func_175606_aa() != null
                && minecraft.func_175606_aa().func_70068_e(entity)
                        <= WEAPON_RENDER_DISTANCE_SQ;
    }

    public static void applyItemCameraTransform(MatrixStack matrices, ItemStack stack,
            LivingEntity holder, ItemCameraTransforms.TransformType transformType, boolean leftHanded) {
        // A null pose, null stack or empty stack leaves the matrix stack untouched.
        if (matrices == null || stack == null || stack.func_190926_b()) return;
        Minecraft minecraft = Minecraft.func_71410_x();
        ItemRenderer renderer = minecraft.func_175599_af();
        // Resolves the model with the holder's world when there is a holder, so holder-dependent
        // overrides apply; a null holder passes a null world.
        IBakedModel model = renderer.func_184393_a(
                stack, holder == null ? null : holder.field_70170_p, holder);
        ForgeHooksClient.handleCameraTransforms(matrices, model, transformType, leftHanded);
        // After the Forge transform for this display type and hand, offsets by -0.5 on each axis
        // so points in the model's 0-to-1 space are centred on the transformed origin.
        matrices.func_227861_a_(-0.5D, -0.5D, -0.5D);
    }

    public static void emitAttached(LivingEntity owner, InfernoSwordFlameProfile profile,
            InfernoSwordFlameProfile.Component component, MatrixStack matrices,
            float partialTicks, boolean attacking, RenderSpace renderSpace) {
        // Returns silently on any null argument or when the owner's world is not a client world,
        // since the tick lookups and particle spawning below need a ClientWorld.
        if (owner == null || profile == null || component == null || matrices == null
                || renderSpace == null || !(owner.field_70170_p instanceof ClientWorld)) return;
        // Same Susanoo suppression rules as shouldRenderWeapon, so emission stops whenever either
        // view hides the weapon.
        if (SusanooPilotClientView.shouldSuppressPilotWeaponEffects(owner)
                || owner instanceof PlayerEntity
                    && GroundedSusanooStageThreeView.shouldSuppressPlayerHeldItems((PlayerEntity) owner)) return;
        Minecraft minecraft = Minecraft.func_71410_x();
        // The viewer and renderer are read later, by the distance check and by
        // createTransformContext.
        if (minecraft == null || minecraft.func_175606_aa() == null
                || minecraft.field_71460_t == null) return;
        ClientWorld clientWorld = (ClientWorld) owner.field_70170_p;
        // Must run before any map lookup: a new world clears both maps so no keys from the
        // previous world survive.
        synchronizeWorld(clientWorld);
        // Drops this entity's state for any other weapon profile, so switching profiles starts the
        // new one from empty state.
        clearMismatchedProfile(owner.func_145782_y(), profile.getWeaponPath());

        // First-person emission counts as distance zero, so it always gets full density and never
        // hits the distance cut-off.
        double distanceSq = renderSpace == RenderSpace.FIRST_PERSON
                ? 0.0D
                : minecraft.func_175606_aa().func_70068_e(owner);
        if (distanceSq > WEAPON_RENDER_DISTANCE_SQ) return;
        long gameTick = clientWorld.func_82737_E();
        int substep = emissionSubstep(partialTicks);
        // Stamp that grows across ticks and substeps, for example tick 100 and substep 2 give 302;
        // it seeds the hull rotation and sample hashes so each slot picks different points.
        long emissionStamp = gameTick * (long) EMISSION_SUBSTEPS + substep;
        int componentIndex = profile.getComponents().indexOf(component);
        // A component that is not in its own profile's list emits nothing.
        if (componentIndex < 0) return;
        String emitterKey = emissionKey(clientWorld, owner.func_145782_y(), profile.getWeaponPath(),
                component.getId(), component.getAttachment().name(), renderSpace);
        // Top pose of the matrix stack, the attachment's local frame in which hull coordinates are
        // expressed.
        Matrix4f pose = matrices.func_227866_c_().func_227870_a_();
        // Camera rotation, position and first-person projection data are built once, so every
        // particle in this call and every re-anchored wisp uses the same camera snapshot.
        EmissionTransformContext transformContext =
                createTransformContext(renderSpace, minecraft, partialTicks);
        if (renderSpace == RenderSpace.FIRST_PERSON) {
            // Moves particles this emitter spawned earlier to where their hull points now sit
            // under the new pose, before deciding whether to spawn more.
            reanchorFirstPersonWisps(emitterKey, pose, transformContext);
        }
        EmissionObservation observation = EMITTERS.get(emitterKey);
        if (observation == null) {
            // Frees a slot when the cap is reached, before inserting the new entry.
            evictObservationIfNeeded();
            observation = new EmissionObservation(
                    owner.func_145782_y(), profile.getWeaponPath(),
                    component.getId(), renderSpace);
            EMITTERS.put(emitterKey, observation);
        }
        // Refreshed on every call, even when nothing is spawned, so clientTick keeps the entry
        // while it is still being rendered.
        observation.lastSeenTick = gameTick;
        // The first call in a new game tick resets the per-tick record; the initial Long.MIN_VALUE
        // guarantees this on the very first call.
        if (observation.lastEmissionTick != gameTick) {
            observation.lastEmissionTick = gameTick;
            observation.observedSubsteps = 0;
            observation.observedSampleCount = 0;
        }
        int substepBit = 1 << substep;
        // Each of the three substeps may emit at most once per game tick, however many frames fall
        // into it.
        if ((observation.observedSubsteps & substepBit) != 0) return;
        // The ordinal counts distinct substeps seen this tick (0, 1 or 2), not the substep index,
        // and picks which share of the tick's budget emissionCount returns; when a tick renders
        // only one substep, only the first share is emitted.
        int sampleOrdinal = observation.observedSampleCount++;
        observation.observedSubsteps |= substepBit;
        int emissionCount = emissionCount(
                profile.getComponents().size(), componentIndex, attacking,
                renderSpace, distanceSq, minecraft.field_71474_y.field_74362_aa,
                gameTick, sampleOrdinal);
        // No emission when the budget is zero or the component has no hulls; the hull check also
        // keeps the modulo below from dividing by zero.
        if (emissionCount <= 0 || component.getHulls().isEmpty()) return;

        List<InfernoFlameHull> hulls = component.getHulls();
        // floorMod keeps the start non-negative even when the summed hash codes are negative;
        // because the stamp is part of the sum, consecutive slots begin on different hulls.
        int hullStartIndex = Math.floorMod(
                (int) emissionStamp + owner.func_145782_y() + component.getId().hashCode(),
                hulls.size());
        for (int counter = 0; counter < emissionCount; counter++) {
            // Walks the hulls round-robin from the start, for example three hulls, start 2 and two
            // particles visit hull 2 and then hull 0.
            int hullIndex = (hullStartIndex + counter) % hulls.size();
            InfernoFlameHull hull = hulls.get(hullIndex);
            // The seed combines owner, profile, component, hull, stamp and counter before mix
            // scrambles it, so the same inputs always reproduce the same sample point.
            int sampleSeed = mix(owner.func_145782_y() * 31
                    ^ profile.getWeaponPath().hashCode() * 17
                    ^ component.getId().hashCode()
                    ^ hull.getId().hashCode() * 13
                    ^ (int) emissionStamp * 101
                    ^ counter * 0x9E3779B9);
            SurfaceSample sample = sampleSurface(hull, sampleSeed);
            // Pushes the surface point out along its normal by the hull's inflation plus a 0.006
            // skin, so the particle sits just outside the inflated surface.
            Vector3d localPosition = sample.position.func_178787_e(
                    sample.normal.func_186678_a(hull.getInflation() + 0.006D));
            Vector3d position = transformPoint(
                    localPosition, pose, renderSpace, transformContext);
            // Non-finite positions, for instance from a degenerate pose, are skipped rather than
            // spawned.
            if (finite(position)) {
                Particle spawned = InfernoSwordFlameParticle.spawnAttached(
                        owner, renderSpace == RenderSpace.FIRST_PERSON,
                        position.field_72450_a, position.field_72448_b, position.field_72449_c);
                // Only first-person particles are tracked, and only when the spawn call returned
                // one; world-space particles are left alone once spawned.
                if (renderSpace == RenderSpace.FIRST_PERSON && spawned != null) {
                    registerFirstPersonWisp(
                            emitterKey, spawned, localPosition, position,
                            owner.func_145782_y(), profile.getWeaponPath(),
                            component.getId());
                }
            }
        }
    }

    /**
     * Picks an area-weighted point on the hull triangles and interpolates the
     * vertex normals with the same barycentric weights, falling back to the
     * triangle normal when the interpolated normal degenerates.
     */
    static SurfaceSample sampleSurface(InfernoFlameHull hull, int rng) {
        // Null or empty hulls throw instead of returning a default point.
        if (hull == null || hull.getTriangles().isEmpty()) {
            throw new IllegalArgumentException(
                    "Inferno emission surfaces require at least one triangle.");
        }
        double totalArea = 0.0D;
        for (InfernoFlameHull.Triangle triangle : hull.getTriangles()) {
            totalArea += triangleArea(hull, triangle);
        }
        // Written as !(totalArea > 0) so a NaN total is rejected as well as zero or negative.
        if (!(totalArea > 0.0D) || !Double.isFinite(totalArea)) {
            throw new IllegalArgumentException(
                    "Inferno emission surfaces require finite positive triangle area.");
        }
        // Area-weighted pick on random channel 1: for areas 1 and 3 (total 4) and a random value
        // of 0.5, selected is 2; the running sum is 1 after the first triangle and 4 after the
        // second, so the second is chosen.
        double selected = random01(rng, 1) * totalArea;
        // Defaults to the last triangle in case rounding leaves selected just above the final
        // running sum.
        InfernoFlameHull.Triangle triangle =
                hull.getTriangles().get(hull.getTriangles().size() - 1);
        double area = 0.0D;
        for (InfernoFlameHull.Triangle candidate : hull.getTriangles()) {
            area += triangleArea(hull, candidate);
            if (selected <= area) { triangle = candidate; break; }
        }
        // The square root of one random value together with a second value places the point
        // uniformly inside the triangle; the weights a, b and c are non-negative and sum to 1.
        double r = Math.sqrt(random01(rng, 2));
        double s = random01(rng, 3);
        double a = 1.0D - r;
        double b = r * (1.0D - s);
        double c = r * s;
        InfernoFlameHull.Point v1 = hull.getVertices().get(triangle.getFirst());
        InfernoFlameHull.Point v2 = hull.getVertices().get(triangle.getSecond());
        InfernoFlameHull.Point v3 = hull.getVertices().get(triangle.getThird());
        Vector3d position = weighted(v1, v2, v3, a, b, c);
        InfernoFlameHull.Point n1 = hull.getVertexNormals().get(triangle.getFirst());
        InfernoFlameHull.Point n2 = hull.getVertexNormals().get(triangle.getSecond());
        InfernoFlameHull.Point n3 = hull.getVertexNormals().get(triangle.getThird());
        // Vertex normals are blended with the same weights as the position, so the normal varies
        // smoothly across the triangle.
        Vector3d normal = weighted(n1, n2, n3, a, b, c);
        // Falls back to the triangle's stored face normal when the blend is non-finite or nearly
        // zero, as when neighbouring vertex normals cancel out.
        normal = safeNormalize(normal, new Vector3d(
                triangle.getNormalX(), triangle.getNormalY(), triangle.getNormalZ()));
        return new SurfaceSample(position, normal);
    }

    /** Number of particles one component emits in the given render substep. */
    static int emissionCount(int componentCount, int componentIndex,
            boolean attacking, RenderSpace renderSpace, double distanceSq,
            ParticleStatus particleStatus, long gameTick, int sampleOrdinal) {
        // Any invalid input, including a sampleOrdinal outside 0..2 or a distance beyond 64
        // blocks, yields zero particles.
        if (componentCount <= 0 || componentIndex < 0
                || componentIndex >= componentCount
                || renderSpace == null || particleStatus == null
                || sampleOrdinal < 0 || sampleOrdinal >= EMISSION_SUBSTEPS
                || distanceSq < 0.0D || !Double.isFinite(distanceSq)
                || distanceSq > WEAPON_RENDER_DISTANCE_SQ) return 0;
        // Beyond 48 blocks: at most one particle, on the first sampled substep of every 2nd, 4th
        // or 8th tick for normal, decreased and minimal particle settings respectively.
        if (distanceSq > QUARTER_DENSITY_DISTANCE_SQ) {
            long keepEvery = particleStatus == ParticleStatus.MINIMAL
                    ? 8L
                    : particleStatus == ParticleStatus.DECREASED ? 4L : 2L;
            return sampleOrdinal == 0 && gameTick % keepEvery == 0L ? 1 : 0;
        }
        // Per-tick budget for the whole profile: 12, or 18 when attacking, with one component; 18,
        // or 30 when attacking, with several.
        int target = componentCount == 1
                ? attacking ? 18 : 12 : attacking ? 30 : 18;
        double distanceScale = distanceSq <= FULL_DENSITY_DISTANCE_SQ
                ? 1.0D : distanceSq <= HALF_DENSITY_DISTANCE_SQ ? 0.5D : 0.25D;
        double graphicsScale = particleStatus == ParticleStatus.MINIMAL
                ? 0.25D : particleStatus == ParticleStatus.DECREASED ? 0.5D : 1.0D;
        // At least one particle survives the scaling. Example: two components, attacking, 20
        // blocks away (400, half density), all particles: ceil(30 * 0.5 * 1.0) = 15.
        int scaled = Math.max(1, (int) Math.ceil(
                target * distanceScale * graphicsScale));
        // Spreads the remainder: a component whose rotated index is below scaled % componentCount
        // gets one extra, and the rotation shifts each tick. For the example at tick 7, component
        // 1: rotate = (1 + 7 mod 2) mod 2 = 0 and 15 % 2 = 1, so substepCount = 7 + 1 = 8.
        int rotate = Math.floorMod(componentIndex + Math.floorMod(
                gameTick, componentCount), componentCount);
        int substepCount = scaled / componentCount
                + (rotate < scaled % componentCount ? 1 : 0);
        // Splits the component's tick budget over three substeps, largest first: 8 gives 4, then
        // (8 - 4 + 1) / 2 = 2, then 8 - 4 - 2 = 2; the three shares always sum to substepCount.
        int firstStep = (substepCount + 1) / 2;
        int secondStep = (substepCount - firstStep + 1) / 2;
        return sampleOrdinal == 0 ? firstStep
                : sampleOrdinal == 1 ? secondStep
                : substepCount - firstStep - secondStep;
    }

    /** Maps a 20 Hz Minecraft partial-tick value to one 60 Hz render substep. */
    static int emissionSubstep(float partialTicks) {
        // NaN or infinite partial ticks map to substep 0.
        if (Float.isNaN(partialTicks) || Float.isInfinite(partialTicks)) return 0;
        // Clamped below 1 so the product stays under 3: 0.5 gives 1.5, which truncates to substep
        // 1; 1.2 is clamped and gives substep 2; negative values give 0.
        float clamped = Math.max(0.0F, Math.min(0.999999F, partialTicks));
        return Math.min(EMISSION_SUBSTEPS - 1,
                (int) (clamped * EMISSION_SUBSTEPS));
    }

    public static void clientTick() {
        Minecraft minecraft = Minecraft.func_71410_x();
        ClientWorld world = minecraft == null ? null : minecraft.field_71441_e;
        // Also reached with a null world when none is loaded, which clears both maps once the
        // previous world is gone.
        synchronizeWorld(world);
        if (world == null) return;
        long now = world.func_82737_E();
        Iterator<Map.Entry<String, EmissionObservation>> iterator =
                EMITTERS.entrySet().iterator();
        while (iterator.hasNext()) {
            EmissionObservation observation = iterator.next().getValue();
            // Drops emitters whose entity is no longer in the world or that have not been rendered
            // for more than two game ticks.
            if (world.func_73045_a(observation.entityId) == null
                    || now - observation.lastSeenTick > 2L) iterator.remove();
        }
        Iterator<Map.Entry<String, List<FirstPersonWisp>>> wispIterator =
                FIRST_PERSON_WISPS.entrySet().iterator();
        while (wispIterator.hasNext()) {
            List<FirstPersonWisp> wisps = wispIterator.next().getValue();
            Iterator<FirstPersonWisp> perParticle = wisps.iterator();
            while (perParticle.hasNext()) {
                // Forgets particles that are no longer alive, then drops lists left empty.
                if (!perParticle.next().particle.func_187113_k()) perParticle.remove();
            }
            if (wisps.isEmpty()) wispIterator.remove();
        }
    }

    public static void clearEntityEmission(int entityId) {
        // Removes every observation and wisp list of the entity, across all profiles, components,
        // attachments and render spaces; wisp lists are matched through their first element.
        Iterator<Map.Entry<String, EmissionObservation>> iterator =
                EMITTERS.entrySet().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getValue().entityId == entityId) iterator.remove();
        }
        Iterator<Map.Entry<String, List<FirstPersonWisp>>> wisps =
                FIRST_PERSON_WISPS.entrySet().iterator();
        while (wisps.hasNext()) {
            List<FirstPersonWisp> list = wisps.next().getValue();
            if (!list.isEmpty() && list.get(0).entityId == entityId) wisps.remove();
        }
    }

    /**
     * Stops emission for one profile component of an entity, in every render
     * space, leaving its other components untouched.
     */
    public static void clearComponentEmission(int entityId, String profileId,
            String componentId) {
        Iterator<Map.Entry<String, EmissionObservation>> iterator =
                EMITTERS.entrySet().iterator();
        while (iterator.hasNext()) {
            EmissionObservation observation = iterator.next().getValue();
            // Matches entity, profile and component but not attachment or render space, so every
            // key variant of this component is removed.
            if (observation.entityId == entityId
                    && observation.profileId.equals(profileId)
                    && observation.componentId.equals(componentId)) iterator.remove();
        }
        Iterator<Map.Entry<String, List<FirstPersonWisp>>> wisps =
                FIRST_PERSON_WISPS.entrySet().iterator();
        while (wisps.hasNext()) {
            List<FirstPersonWisp> list = wisps.next().getValue();
            if (!list.isEmpty() && list.get(0).entityId == entityId
                    && list.get(0).profileId.equals(profileId)
                    && list.get(0).componentId.equals(componentId)) {
                wisps.remove();
            }
        }
    }

    public static void clearMismatchedProfile(int entityId, String activeProfileId) {
        Iterator<Map.Entry<String, EmissionObservation>> iterator =
                EMITTERS.entrySet().iterator();
        // emitAttached calls this each frame with the profile it is rendering; state for the same
        // entity under any other profile is removed, and other entities are untouched.
        while (iterator.hasNext()) {
            EmissionObservation observation = iterator.next().getValue();
            if (observation.entityId == entityId
                    && !observation.profileId.equals(activeProfileId)) iterator.remove();
        }
        Iterator<Map.Entry<String, List<FirstPersonWisp>>> wisps =
                FIRST_PERSON_WISPS.entrySet().iterator();
        while (wisps.hasNext()) {
            List<FirstPersonWisp> list = wisps.next().getValue();
            if (!list.isEmpty() && list.get(0).entityId == entityId
                    && !list.get(0).profileId.equals(activeProfileId)) wisps.remove();
        }
    }

    public static void clearAll() {
        // Only the bookkeeping is dropped; particles already spawned are not expired, just no
        // longer tracked.
        EMITTERS.clear();
        FIRST_PERSON_WISPS.clear();
    }

    /** Switches through the full local flame-surface texture set over time. */
    public static ResourceLocation flameFrame(long gameTick, int seed) {
        // The frame advances every two game ticks and the seed offsets the phase: tick 10 with
        // seed 1 gives 5 + 1 = 6, which wraps to frame 0; floorMod keeps negative seeds in range.
        return BODY_FLAME_FRAMES[Math.floorMod((int) (gameTick / 2L) + seed,
                BODY_FLAME_FRAMES.length)];
    }

    private static void registerFirstPersonWisp(String emitterKey, Particle particle,
            Vector3d localPosition, Vector3d worldPosition, int entityId,
            String profileId, String componentId) {
        // Creates the list for the key on first use; the particle's pose-local point and its spawn
        // position become its anchor.
        List<FirstPersonWisp> wisps = FIRST_PERSON_WISPS.get(emitterKey);
        if (wisps == null) {
            wisps = new ArrayList<>();
            FIRST_PERSON_WISPS.put(emitterKey, wisps);
        }
        wisps.add(new FirstPersonWisp(particle, localPosition, worldPosition,
                entityId, profileId, componentId));
    }

    /**
     * Keeps individual hand-space smoke particles on their hull coordinates.
     * Only the delta for the already emitted particle is applied; particles that
     * cannot be shifted are expired.
     */
    private static void reanchorFirstPersonWisps(String emitterKey, Matrix4f pose,
            EmissionTransformContext transformContext) {
        List<FirstPersonWisp> wisps = FIRST_PERSON_WISPS.get(emitterKey);
        if (wisps == null || wisps.isEmpty()) return;
        Iterator<FirstPersonWisp> iterator = wisps.iterator();
        while (iterator.hasNext()) {
            FirstPersonWisp wisp = iterator.next();
            // Dead particles are simply dropped from tracking.
            if (!wisp.particle.func_187113_k()) {
                iterator.remove();
                continue;
            }
            // Where the wisp's hull point sits under this frame's pose and camera.
            Vector3d nextAnchor = transformPoint(
                    wisp.localPoint, pose, RenderSpace.FIRST_PERSON,
                    transformContext);
            // The delta from the previously applied anchor adds only the frame-to-frame hand
            // motion to the particle, leaving its own drift intact.
            Vector3d delta = nextAnchor.func_178788_d(wisp.worldAnchor);
            // When the numbers are not finite or the smoke particle refuses the shift, the
            // particle is expired and forgotten instead of being left behind.
            if (finite(nextAnchor) && finite(delta)
                    && ChakraChargeSmokeParticle.shiftInfernoAnchor(
                            wisp.particle, delta.field_72450_a, delta.field_72448_b, delta.field_72449_c)) {
                wisp.worldAnchor = nextAnchor;
            } else {
                wisp.particle.func_187112_i();
                iterator.remove();
            }
        }
        // Removes the emptied list so the map does not keep dead keys.
        if (wisps.isEmpty()) FIRST_PERSON_WISPS.remove(emitterKey);
    }

    private static EmissionTransformContext createTransformContext(RenderSpace renderSpace,
            Minecraft minecraft, float partialTicks) {
        // World-space emission uses a unit scale; only first-person needs the hand-to-world
        // projection ratio and the inverse view base.
        Vector3d projection = renderSpace == RenderSpace.FIRST_PERSON
                ? firstPersonProjectionScale(minecraft, partialTicks)
                : new Vector3d(1.0D, 1.0D, 1.0D);
        Matrix4f inverseViewBase = renderSpace == RenderSpace.FIRST_PERSON
                ? InfernoSwordFlameFirstPersonQueue.inverseViewBase() : null;
        // Camera rotation and position are read from the renderer's active camera at this moment.
        return new EmissionTransformContext(
                minecraft.field_71460_t.func_215316_n().func_227995_f_(),
                minecraft.field_71460_t.func_215316_n().func_216785_c(),
                projection.field_72450_a, projection.field_72448_b, inverseViewBase);
    }

    public static Vector3d attachmentPointToWorld(Matrix4f matrix,
            RenderSpace renderSpace, float partialTicks) {
        Minecraft minecraft = Minecraft.func_71410_x();
        // Returns null instead of throwing when there is no matrix, render space, renderer or
        // camera.
        if (matrix == null || renderSpace == null || minecraft == null
                || minecraft.field_71460_t == null
                || minecraft.field_71460_t.func_215316_n() == null) return null;
        // The attachment point is the pose origin, run through the same transform as emitted
        // particles.
        return transformPoint(
                Vector3d.field_186680_a, matrix, renderSpace,
                createTransformContext(renderSpace, minecraft, partialTicks));
    }

    private static Vector3d transformPoint(Vector3d local, Matrix4f matrix,
            RenderSpace renderSpace, EmissionTransformContext transformContext) {
        // Unpacks the snapshot into the full overload.
        return transformPoint(local, matrix, renderSpace,
                transformContext.cameraRotation, transformContext.cameraPosition,
                transformContext.projectionScaleX, transformContext.projectionScaleY,
                transformContext.inverseViewBase);
    }

    /** World-space transform without first-person projection correction. */
    static Vector3d transformPoint(Vector3d local, Matrix4f matrix,
            RenderSpace renderSpace, Quaternion cameraRotation, Vector3d cameraPosition) {
        // Unit scales and no inverse view base turn the first-person branch into a pass-through of
        // X and Y.
        return transformPoint(local, matrix, renderSpace, cameraRotation,
                cameraPosition, 1.0D, 1.0D, null);
    }

    /** Transforms a pose-local point into world space relative to the camera. */
    static Vector3d transformPoint(Vector3d local, Matrix4f matrix,
            RenderSpace renderSpace, Quaternion cameraRotation, Vector3d cameraPosition,
            double projectionScaleX, double projectionScaleY, Matrix4f inverseViewBase) {
        // Null inputs throw here, unlike attachmentPointToWorld, which returns null.
        if (local == null || matrix == null || renderSpace == null || cameraPosition == null) {
            throw new IllegalArgumentException(
                    "Inferno emission transforms require local, matrix, render space, and camera position.");
        }
        // Homogeneous point with w = 1, so the translation part of the pose is applied.
        Vector4f pose = new Vector4f((float) local.field_72450_a, (float) local.field_72448_b,
                (float) local.field_72449_c, 1.0F);
        pose.func_229372_a_(matrix);
        Vector3f position = new Vector3f(pose.func_195910_a(), pose.func_195913_b(), pose.func_195914_c());
        if (cameraRotation == null) {
            throw new IllegalArgumentException(
                    "Inferno emission requires the active camera rotation.");
        } else if (renderSpace == RenderSpace.FIRST_PERSON) {
            // Zero, negative or non-finite scales would collapse or corrupt the point, so they
            // throw; projectionScale itself only returns positive finite values.
            if (!Double.isFinite(projectionScaleX) || !Double.isFinite(projectionScaleY)
                    || projectionScaleX <= 0.0D || projectionScaleY <= 0.0D) {
                throw new IllegalArgumentException(
                        "First-person Inferno projection scales must be positive and finite.");
            } else {
                // Rescales X and Y from the hand projection's field of view to the world one, then
                // applies the inverse view base when supplied; Z is left as it is.
                Vector4f hand = new Vector4f(
                        (float) (position.func_195899_a() * projectionScaleX),
                        (float) (position.func_195900_b() * projectionScaleY),
                        position.func_195902_c(), 1.0F);
                if (inverseViewBase != null) hand.func_229372_a_(inverseViewBase);
                position = new Vector3f(hand.func_195910_a(), hand.func_195913_b(), hand.func_195914_c());
            }
        }
        // Rotates 180 degrees about a fixed axis and then by the camera rotation, giving an offset
        // that is added to the camera position to reach world coordinates.
        position.func_214905_a(Vector3f.field_229181_d_.func_229187_a_(180.0F));
        position.func_214905_a(cameraRotation);
        return cameraPosition.func_72441_c(position.func_195899_a(), position.func_195900_b(),
                position.func_195902_c());
    }

    /**
     * Converts vanilla's hand-space and world-space projection focal lengths into
     * Minecraft's normalized view-plane extent. Multiplying view-space X/Y by
     * this ratio removes the FOV and aspect difference between the two passes.
     */
    static Vector3d projectionScale(Matrix4f handProjection, Matrix4f worldProjection) {
        // Missing matrices leave points unscaled.
        if (handProjection == null || worldProjection == null) {
            return new Vector3d(1.0D, 1.0D, 1.0D);
        }
        // Multiplying direction vectors (w = 0) picks out the X term of the first column and the Y
        // term of the second column, the horizontal and vertical focal scales of each projection.
        Vector4f handX = new Vector4f(1.0F, 0.0F, 0.0F, 0.0F);
        Vector4f handY = new Vector4f(0.0F, 1.0F, 0.0F, 0.0F);
        Vector4f worldX = new Vector4f(1.0F, 0.0F, 0.0F, 0.0F);
        Vector4f worldY = new Vector4f(0.0F, 1.0F, 0.0F, 0.0F);
        handX.func_229372_a_(handProjection);
        handY.func_229372_a_(handProjection);
        worldX.func_229372_a_(worldProjection);
        worldY.func_229372_a_(worldProjection);
        // Hand over world per axis, for example a hand focal of 1.5 against a world focal of 1.2
        // scales X by 1.25.
        double x = safeProjectionRatio(handX.func_195910_a(), worldX.func_195910_a());
        double y = safeProjectionRatio(handY.func_195913_b(), worldY.func_195913_b());
        return new Vector3d(x, y, 1.0D);
    }

    private static Vector3d firstPersonProjectionScale(Minecraft minecraft, float partialTicks) {
        try {
            // Builds two projections that differ only in the boolean flag passed to the renderer;
            // the false one serves as the hand projection and the true one as the world
            // projection.
            Matrix4f handProjection = minecraft.field_71460_t.func_228382_a_(
                    minecraft.field_71460_t.func_215316_n(), partialTicks, false);
            Matrix4f worldProjection = minecraft.field_71460_t.func_228382_a_(
                    minecraft.field_71460_t.func_215316_n(), partialTicks, true);
            return projectionScale(handProjection, worldProjection);
        } catch (Throwable ignored) {
            return new Vector3d(1.0D, 1.0D, 1.0D);
        }
    }

    private static double safeProjectionRatio(double handFocal, double worldFocal) {
        // Non-finite inputs or a world focal near zero give 1; otherwise a positive ratio is
        // clamped to 0.25..4, and a negative or non-finite ratio also gives 1.
        if (!Double.isFinite(handFocal) || !Double.isFinite(worldFocal)
                || Math.abs(worldFocal) < 1.0e-6D) return 1.0D;
        double ratio = handFocal / worldFocal;
        return Double.isFinite(ratio) && ratio > 0.0D
                ? Math.max(0.25D, Math.min(4.0D, ratio)) : 1.0D;
    }

    private static Vector3d weighted(InfernoFlameHull.Point a, InfernoFlameHull.Point b,
            InfernoFlameHull.Point c, double wa, double wb, double wc) {
        // Barycentric blend of three points; callers pass weights that sum to 1.
        return new Vector3d(
                a.getX() * wa + b.getX() * wb + c.getX() * wc,
                a.getY() * wa + b.getY() * wb + c.getY() * wc,
                a.getZ() * wa + b.getZ() * wb + c.getZ() * wc);
    }

    private static double triangleArea(InfernoFlameHull hull,
            InfernoFlameHull.Triangle triangle) {
        InfernoFlameHull.Point a = hull.getVertices().get(triangle.getFirst());
        InfernoFlameHull.Point b = hull.getVertices().get(triangle.getSecond());
        InfernoFlameHull.Point c = hull.getVertices().get(triangle.getThird());
        // Differences are taken in double before the cross product, whose length halved is the
        // triangle's area.
        Vector3d ab = new Vector3d((double) b.getX() - a.getX(), (double) b.getY() - a.getY(),
                (double) b.getZ() - a.getZ());
        Vector3d ac = new Vector3d((double) c.getX() - a.getX(), (double) c.getY() - a.getY(),
                (double) c.getZ() - a.getZ());
        return ab.func_72431_c(ac).func_72433_c() * 0.5D;
    }

    private static Vector3d safeNormalize(Vector3d vector, Vector3d fallback) {
        // Requires a squared length above 1e-12, a length above 1e-6, before normalising.
        if (vector != null && finite(vector) && vector.func_189985_c() > 1.0e-12D) {
            return vector.func_72432_b();
        }
        return fallback;
    }

    private static boolean finite(Vector3d vector) {
        return vector != null && Double.isFinite(vector.field_72450_a)
                && Double.isFinite(vector.field_72448_b) && Double.isFinite(vector.field_72449_c);
    }

    private static String emissionKey(ClientWorld world, int entityId,
            String profileId, String componentId, String attachment,
            RenderSpace renderSpace) {
        // Includes the world's identity hash alongside entity, profile, component, attachment and
        // render space, so two attachments of the same component are tracked separately.
        return System.identityHashCode(world) + ":" + entityId + ":" + profileId
                + ":" + componentId + ":" + attachment + ":" + renderSpace.name();
    }

    private static void synchronizeWorld(ClientWorld world) {
        // Identity comparison: any different world object, including null, clears both maps.
        if (world != activeWorld) {
            activeWorld = world;
            EMITTERS.clear();
            FIRST_PERSON_WISPS.clear();
        }
    }

    private static void evictObservationIfNeeded() {
        // Acts only at the cap; below it new entries are simply added.
        if (EMITTERS.size() < MAX_EMITTER_OBSERVATIONS) return;
        String evictedKey = null;
        long oldest = Long.MAX_VALUE;
        // Linear scan for the smallest lastSeenTick; on ties the first entry in HashMap order
        // wins.
        for (Map.Entry<String, EmissionObservation> entry : EMITTERS.entrySet()) {
            if (entry.getValue().lastSeenTick < oldest) {
                oldest = entry.getValue().lastSeenTick;
                evictedKey = entry.getKey();
            }
        }
        if (evictedKey != null) {
            EMITTERS.remove(evictedKey);
            // Wisps under the evicted key are forgotten too, although the particles themselves are
            // not expired.
            FIRST_PERSON_WISPS.remove(evictedKey);
        }
    }

    private static ResourceLocation particleTexture(String fileName) {
        // Textures live under the iceeramen namespace in textures/particle.
        return new ResourceLocation("iceeramen", "textures/particle/" + fileName);
    }

    private static int mix(int value) {
        // Integer scrambler of alternating xor-shifts and multiplications; equal inputs always
        // give equal outputs.
        value ^= value >>> 16;
        value *= 0x7FEB352D;
        value ^= value >>> 15;
        value *= 0x846CA68B;
        return value ^ (value >>> 16);
    }

    private static double random01(int rng, int channel) {
        // Different channels derive independent values from one seed; only the low 16 bits are
        // kept and divided by 65535, so the result lies in 0..1 inclusive, in steps of about
        // 0.000015.
        return (mix(rng ^ (channel * 0x9E3779B9)) & 0xFFFF) / 65535.0D;
    }

    /**
     * Records when an emitter was last rendered and which substeps have already emitted in the
     * current tick.
     */
    private static final class EmissionObservation {
        private final int entityId;
        private final String profileId;
        private final String componentId;
        private final RenderSpace renderSpace;
        /**
         * Starts at Long.MIN_VALUE so the first emitAttached call treats the tick as new.
         */
        private long lastEmissionTick = Long.MIN_VALUE;
        /**
         * Read by clientTick, which drops entries unseen for more than two ticks, and by eviction,
         * which removes the oldest.
         */
        private long lastSeenTick = Long.MIN_VALUE;
        /**
         * Bit i set means substep i has already emitted this tick.
         */
        private int observedSubsteps;
        /**
         * Number of substeps seen this tick, handed to emissionCount as sampleOrdinal.
         */
        private int observedSampleCount;

        private EmissionObservation(int entityId, String profileId,
                String componentId, RenderSpace renderSpace) {
            this.entityId = entityId;
            this.profileId = profileId;
            this.componentId = componentId;
            this.renderSpace = renderSpace;
        }
    }

    /**
     * One tracked first-person particle together with the hull point it belongs to.
     */
    private static final class FirstPersonWisp {
        private final Particle particle;
        /**
         * Pose-local point, the surface sample plus its outward offset, transformed again each
         * frame.
         */
        private final Vector3d localPoint;
        private final int entityId;
        private final String profileId;
        private final String componentId;
        /**
         * World position last applied to the particle; the next delta is measured from it.
         */
        private Vector3d worldAnchor;

        private FirstPersonWisp(Particle particle, Vector3d localPoint, Vector3d worldAnchor, int entityId,
                String profileId, String componentId) {
            this.particle = particle;
            this.localPoint = localPoint;
            this.worldAnchor = worldAnchor;
            this.entityId = entityId;
            this.profileId = profileId;
            this.componentId = componentId;
        }
    }

    /**
     * Camera and projection snapshot passed to transformPoint.
     */
    private static final class EmissionTransformContext {
        private final Quaternion cameraRotation;
        private final Vector3d cameraPosition;
        private final double projectionScaleX;
        private final double projectionScaleY;
        private final Matrix4f inverseViewBase;

        private EmissionTransformContext(Quaternion cameraRotation, Vector3d cameraPosition,
                double projectionScaleX, double projectionScaleY, Matrix4f inverseViewBase) {
            this.cameraRotation = cameraRotation;
            this.cameraPosition = cameraPosition;
            this.projectionScaleX = projectionScaleX;
            this.projectionScaleY = projectionScaleY;
            this.inverseViewBase = inverseViewBase;
        }
    }

    /** A sampled hull surface point with its outward normal. */
    static final class SurfaceSample {
        /**
         * Position on the hull surface before the outward push; the normal is unit length unless
         * the face-normal fallback was used.
         */
        private final Vector3d position;
        private final Vector3d normal;

        private SurfaceSample(Vector3d position, Vector3d normal) {
            this.position = position;
            this.normal = normal;
        }

        Vector3d getPosition() { return position; }
        Vector3d getNormal() { return normal; }
    }
}
