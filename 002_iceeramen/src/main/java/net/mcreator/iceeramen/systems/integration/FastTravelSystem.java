/*
 * Teleports a village-assigned player on a dedicated server to a random safe spot in a ring around
 * a registered village warp, and builds an NBT snapshot of the player's fast-travel status. A
 * request passes through arena, tailed-beast-hunt, post-travel lock, PvP lock and permission
 * checks, then findSafeDestination, the teleport, an arrival check and arming of the post-travel
 * lock. Landing searches share two static stores behind their own monitors: a bounded per-column
 * cache that also keeps unsafe results, and per-village pools of known safe spots. A server tick
 * hook fills those pools one probe at a time and prunes expired entries, so most requests can draw
 * a ready landing.
 */
package net.mcreator.iceeramen.systems.integration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.mcreator.iceeramen.config.IceeRamenConfig;
import net.mcreator.iceeramen.systems.diagnostics.IceeServerDiagnostics;
import net.mcreator.iceeramen.systems.integration.xaero.XaeroVillageIconSymbols;
import net.mcreator.iceeramen.systems.missions.ShinobiPvpArenaSystem;
import net.mcreator.iceeramen.systems.protection.PlayerPvpCombatTracker;
import net.mcreator.iceeramen.systems.protection.XaeroFastTravelRaidLock;
import net.mcreator.iceeramen.systems.tailedbeasthunt.TailedBeastHuntArena;
import net.minecraft.block.BlockState;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.World;
import net.minecraft.world.gen.Heightmap;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class FastTravelSystem {
		/**
		 * Number of fallback probes in the last search stage. Each probe is a fixed direction and
		 * band, and it may load a chunk for its first column.
		 */
		private static final int RANDOM_ATTEMPTS = 12;
		/**
		 * Evenly spaced angles per ring in the second search stage, each 22.5 degrees apart.
		 */
		private static final int RING_DIRECTIONS = 16;
		/**
		 * Lifetime of cache and pool entries in world game ticks, measured from when the column
		 * was probed.
		 */
		private static final int LANDING_CACHE_TTL_TICKS = 12000;
		/**
		 * Once the per-column cache holds more than this many entries, its least recently accessed
		 * entry is evicted.
		 */
		private static final int LANDING_CACHE_MAX_ENTRIES = 4096;
		/**
		 * Hard cap per pool. When it is full, the oldest entries at index 0 are dropped before a
		 * new landing is appended.
		 */
		private static final int LANDING_POOL_MAX_ENTRIES = 32;
		/**
		 * Warmup only probes for a village whose pool has fewer than this many fresh, non-null
		 * landings.
		 */
		private static final int LANDING_POOL_WARM_TARGET = 16;
		/**
		 * One warmup probe runs every 20 counted server ticks, and the same counter sets the
		 * 1200-tick prune cadence.
		 */
		private static final int LANDING_POOL_WARM_INTERVAL_TICKS = 20;
		/**
		 * The Rain village's outer search radius is widened by this many blocks. Mist gets the
		 * constant below. The inner radius is kept.
		 */
		private static final int RAIN_EXTRA_RADIUS_BLOCKS = 800;
		private static final int MIST_EXTRA_RADIUS_BLOCKS = 1000;
		private static final int FORCED_CHUNK_CANDIDATE_LIMIT = 12;
		/**
		 * Column offsets tried around a fallback candidate, four blocks apart. Only the first
		 * entry, the candidate itself, may force a chunk load.
		 */
		private static final int[][] LANDING_COLUMN_OFFSETS = {{0, 0}, {4, 0}, {-4, 0}, {0, 4}, {0, -4}, {4, 4}, {4, -4}, {-4, 4}, {-4, -4}};
		/**
		 * Maps a dimension plus column to the result of probing it, including null for a column
		 * found unsafe, so repeat probes skip the block checks. Access order is true, so reads as
		 * well as writes refresh an entry's place in the eviction order.
		 */
		private static final Map<LandingCacheKey, CachedLanding> LANDING_CACHE = new LinkedHashMap<LandingCacheKey, CachedLanding>(128, 0.75F, true) {
				protected boolean removeEldestEntry(Map.Entry<LandingCacheKey, CachedLanding> eldest) {
						return this.size() > LANDING_CACHE_MAX_ENTRIES;
				}
		};
		/**
		 * Safe landings grouped by dimension, village, radii and warp center, in insertion order.
		 * Every access is synchronized on this map.
		 */
		private static final Map<LandingPoolKey, ArrayList<CachedLanding>> LANDING_POOLS = new LinkedHashMap<>();
		/**
		 * Round-robin cursor into the village list. It is kept modulo the list size and survives
		 * between warmup calls.
		 */
		private static int warmupVillageIndex;
		/**
		 * Counts only the ticks where the hook actually runs, so on an empty server the warm and
		 * prune schedule pauses.
		 */
		private static int warmupTick;
		/**
		 * Pre-incremented per warmup candidate so each seed is different.
		 */
		private static long warmupSequence;

		private FastTravelSystem() {
		}

		@SubscribeEvent
		public static void onServerTick(TickEvent.ServerTickEvent event) {
				if (event.phase == TickEvent.Phase.END) {
						MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
						if (isDedicatedServerRuntime(server) && server.func_71233_x() > 0) {
								// The diagnostics figure is cache entries plus pool count. The
								// try, catch and finally blocks below close the scope and attach
								// any close failure to the original throwable as a suppressed
								// exception.
								IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics.begin("fast_travel.server_tick", (long) LANDING_CACHE.size() + (long) LANDING_POOLS.size());
								Throwable failure = null;

								try {
										// The counter advances before the modulo test, so the
										// first warmup happens on the 20th counted tick.
										++warmupTick;
										if (warmupTick % LANDING_POOL_WARM_INTERVAL_TICKS != 0) {
												return;
										}

										ServerWorld overworld = server.func_71218_a(World.field_234918_g_);
										if (overworld == null) {
												return;
										}

										// Warmup always uses the base radii. warmOneLanding widens
										// them per village the same way a request does, so the
										// pool keys match.
										warmOneLanding(overworld, getTravelRadii());
										// Multiples of 1200 are also multiples of 20, so pruning
										// only happens on a tick that also ran a warmup probe.
										if (warmupTick % 1200 == 0) {
												pruneLandingPools(overworld.func_82737_E());
										}
								} catch (Throwable thrown) {
										failure = thrown;
										throw thrown;
								} finally {
										if (ignored != null) {
												if (failure != null) {
														try {
																ignored.close();
														} catch (Throwable closeFailure) {
																failure.addSuppressed(closeFailure);
														}
												} else {
														ignored.close();
												}
										}

								}
						}

				}
		}

		/**
		 * A null player throws IllegalArgumentException. Outside a dedicated server the caller
		 * gets the zeroed snapshot with a fixed status. Otherwise every field is filled from the
		 * live lock, permission and arena state.
		 */
		public static CompoundNBT createSnapshot(ServerPlayerEntity player) {
				player = requirePlayer(player, "fast travel snapshot");
				CompoundNBT tag = new CompoundNBT();
				if (!isDedicatedServerRuntime(player)) {
						return disabledSnapshot("Multiplayer server only");
				} else {
						FastTravelSystem.TravelRadii radii = getTravelRadii();
						long postTravelRemainingTicks = XaeroFastTravelRaidLock.getRemainingTicks(player);
						long pvpRemainingTicks = PlayerPvpCombatTracker.getFastTravelLockRemainingTicks(player);
						// The larger of the two locks is reported. For example, 400 post-travel
						// ticks and 900 PvP ticks give remaining_ticks 900 and remaining_seconds
						// 45.
						long remainingTicks = Math.max(postTravelRemainingTicks, pvpRemainingTicks);
						LuckPermsVillageIntegration.PlayerVillageSnapshot village = LuckPermsVillageIntegration.inspect(player);
						boolean inPvpArenaMatch = ShinobiPvpArenaSystem.isInMatch(player);
						boolean inTailedBeastHunt = TailedBeastHuntArena.isLocked(player);
						// Eligibility ignores both timed locks. can_travel then also needs the
						// combined remaining time to be at or below zero.
						boolean eligibleWithoutCooldown = !inPvpArenaMatch && !inTailedBeastHunt && village.luckPermsDetected && village.userLoaded && village.isInVillage();
						// The advertised cooldown is the fixed literal 6000 ticks, which
						// ticksToDisplaySeconds turns into 300 seconds.
						tag.func_74768_a("cooldown_seconds", ticksToDisplaySeconds(6000L));
						tag.func_74768_a("radius_blocks", radii.maxRadius);
						tag.func_74768_a("min_radius_blocks", radii.minRadius);
						tag.func_74772_a("remaining_ticks", remainingTicks);
						tag.func_74768_a("remaining_seconds", ticksToDisplaySeconds(remainingTicks));
						tag.func_74757_a("luckperms_detected", village.luckPermsDetected);
						tag.func_74757_a("user_loaded", village.userLoaded);
						tag.func_74757_a("has_village", village.isInVillage());
						tag.func_74778_a("player_village", village.isInVillage() ? village.village : "");
						// The tailed-beast-hunt message overrides every status from getStatus,
						// including the arena and cooldown ones.
						tag.func_74778_a("status", inTailedBeastHunt ? "Fast travel is blocked after entering a tailed beast hunt." : getStatus(village, inPvpArenaMatch, postTravelRemainingTicks, pvpRemainingTicks));
						tag.func_74757_a("eligible_without_cooldown", eligibleWithoutCooldown);
						tag.func_74757_a("can_travel", eligibleWithoutCooldown && remainingTicks <= 0L);
						// The warp list is always attached, even for a player who is not eligible.
						tag.func_218657_a("warps", createWarpSnapshot());
						return tag;
				}
		}

		/**
		 * Returns true only after the player has been moved and has arrived. Each refusal sends
		 * the player one chat line and returns false, so the order of the checks decides which
		 * message is shown.
		 */
		public static boolean requestFastTravel(ServerPlayerEntity player, String requestedVillage) {
				player = requirePlayer(player, "fast travel request");
				if (!isDedicatedServerRuntime(player)) {
						player.func_146105_b(new StringTextComponent("Fast travel is only available on multiplayer servers."), false);
						return false;
				} else if (ShinobiPvpArenaSystem.isInMatch(player)) {
						player.func_146105_b(new StringTextComponent("Fast travel is blocked during PvP arena matches."), false);
						return false;
				} else {
						long postTravelRemainingTicks = XaeroFastTravelRaidLock.getRemainingTicks(player);
						long pvpRemainingTicks = PlayerPvpCombatTracker.getFastTravelLockRemainingTicks(player);
						// The post-travel cooldown message wins only when it is at least as long
						// as the PvP lock. Otherwise a hunt lock or the longer PvP lock is
						// reported first.
						if (postTravelRemainingTicks > 0L && postTravelRemainingTicks >= pvpRemainingTicks) {
								player.func_146105_b(new StringTextComponent("Fast travel cooldown: " + formatDuration(ticksToDisplaySeconds(postTravelRemainingTicks)) + " remaining."), false);
								return false;
						} else if (TailedBeastHuntArena.isLocked(player)) {
								player.func_146105_b(new StringTextComponent("You cannot leave a tailed beast hunt after entering."), false);
								return false;
						} else if (pvpRemainingTicks > 0L) {
								player.func_146105_b(new StringTextComponent("Fast travel is blocked for " + formatDuration(ticksToDisplaySeconds(pvpRemainingTicks)) + " after PvP combat."), false);
								return false;
						} else {
								// An unknown or blank name canonicalizes to something that either
								// is empty or has no warp, and both cases end in the not-available
								// message.
								String village = LuckPermsVillageIntegration.canonicalVillageName(requestedVillage);
								if (!village.isEmpty() && VillageWarpRegistry.get(village) != null) {
										// The permission lookup is timed in its own diagnostics
										// scope. The world is passed only when the player's world
										// is a ServerWorld.
										IceeServerDiagnostics.Scope lookup = IceeServerDiagnostics.begin("fast_travel.permission_lookup", 1L, player.field_70170_p instanceof ServerWorld ? (ServerWorld) player.field_70170_p : null);
										Throwable lookupFailure = null;

										LuckPermsVillageIntegration.PlayerVillageSnapshot snapshot;
										try {
												snapshot = LuckPermsVillageIntegration.inspect(player);
										} catch (Throwable thrown) {
												lookupFailure = thrown;
												throw thrown;
										} finally {
												if (lookup != null) {
														if (lookupFailure != null) {
																try {
																		lookup.close();
																} catch (Throwable closeFailure) {
																		lookupFailure.addSuppressed(closeFailure);
																}
														} else {
																lookup.close();
														}
												}

										}

										// These three checks mirror the eligibility flags in
										// createSnapshot, so a snapshot marked eligible should
										// pass them.
										if (!snapshot.luckPermsDetected) {
												player.func_146105_b(new StringTextComponent("Fast travel is waiting on LuckPerms detection."), false);
												return false;
										} else if (!snapshot.userLoaded) {
												player.func_146105_b(new StringTextComponent("Fast travel is waiting on your LuckPerms user data."), false);
												return false;
										} else if (!snapshot.isInVillage()) {
												player.func_146105_b(new StringTextComponent("Fast travel requires a village assignment."), false);
												return false;
										} else {
												// Landings are always searched in the overworld,
												// whatever dimension the player is in now.
												ServerWorld overworld = VillageWarpRegistry.getOverworld(player);
												if (overworld == null) {
														player.func_146105_b(new StringTextComponent("Fast travel could not find the overworld."), false);
														return false;
												} else {
														FastTravelSystem.TravelRadii radii = getTravelRadii();
														IceeServerDiagnostics.Scope landing = IceeServerDiagnostics.begin("fast_travel.safe_destination", 1L, overworld);
														Throwable landingFailure = null;

														Vector3d destination;
														try {
																// The player's own random source drives the search,
																// so candidate picks vary from player to player and
																// from call to call.
																destination = findSafeDestination(overworld, village, radii, player.func_70681_au());
														} catch (Throwable thrown) {
																landingFailure = thrown;
																throw thrown;
														} finally {
																if (landing != null) {
																		if (landingFailure != null) {
																				try {
																						landing.close();
																				} catch (Throwable closeFailure) {
																						landingFailure.addSuppressed(closeFailure);
																				}
																		} else {
																				landing.close();
																		}
																}

														}

														// A null result means the pool, the random probes,
														// the rings and the fallback probes all came up
														// empty.
														if (destination == null) {
																player.func_146105_b(new StringTextComponent("No safe landing point was found near " + village + "."), false);
																return false;
														} else {
																IceeServerDiagnostics.Scope teleport = IceeServerDiagnostics.begin("fast_travel.teleport", 1L, overworld);
																Throwable teleportFailure = null;

																try {
																		// The player's yaw and pitch are kept across the
																		// teleport.
																		player.func_200619_a(overworld, destination.field_72450_a, destination.field_72448_b, destination.field_72449_c, player.field_70177_z, player.field_70125_A);
																} catch (Throwable thrown) {
																		teleportFailure = thrown;
																		throw thrown;
																} finally {
																		if (teleport != null) {
																				if (teleportFailure != null) {
																						try {
																								teleport.close();
																						} catch (Throwable closeFailure) {
																								teleportFailure.addSuppressed(closeFailure);
																						}
																				} else {
																						teleport.close();
																				}
																		}

																}

																// The teleport can leave the player elsewhere, so
																// the lock is armed and success reported only after
																// the arrival check passes.
																if (!arrivedAtDestination(player, overworld, destination)) {
																		player.func_146105_b(new StringTextComponent("Fast travel was cancelled before you reached the destination."), false);
																		return false;
																} else {
																		XaeroFastTravelRaidLock.arm(player);
																		player.func_146105_b(new StringTextComponent("Fast traveled near the " + village + " village."), false);
																		return true;
																}
														}
												}
										}
								} else {
										player.func_146105_b(new StringTextComponent("That village is not available for fast travel."), false);
										return false;
								}
						}
				}
		}

		/**
		 * False for a null player, and otherwise decided by the player's server.
		 */
		public static boolean isDedicatedServerRuntime(ServerPlayerEntity player) {
				return player != null && isDedicatedServerRuntime(player.func_184102_h());
		}

		/**
		 * A null server counts as not dedicated, so the tick hook and every entry point fall back
		 * safely when no server is running.
		 */
		public static boolean isDedicatedServerRuntime(MinecraftServer server) {
				return server != null && server.func_71262_S();
		}

		/**
		 * Throws if the player or the player's world is null. Otherwise returns the longer of the
		 * post-travel and PvP locks in ticks, without the arena and hunt checks.
		 */
		public static long getRemainingCooldownTicks(ServerPlayerEntity player) {
				requirePlayerWithWorld(player, "fast travel cooldown lookup");
				return Math.max(XaeroFastTravelRaidLock.getRemainingTicks(player), PlayerPvpCombatTracker.getFastTravelLockRemainingTicks(player));
		}

		/**
		 * Rounds ticks up to whole seconds, with zero or negative ticks giving 0. For example, 20
		 * ticks gives 1 and 21 ticks gives 1 + 20/20 = 2. The result is capped at
		 * Integer.MAX_VALUE.
		 */
		static int ticksToDisplaySeconds(long ticks) {
				if (ticks <= 0L) {
						return 0;
				} else {
						long seconds = 1L + (ticks - 1L) / 20L;
						return (int) Math.min(2147483647L, seconds);
				}
		}

		/**
		 * Formats seconds as minutes and two-digit seconds, with negative input shown as 0m 00s.
		 * For example, 65 gives "1m 05s" and 600 gives "10m 00s".
		 */
		static String formatDuration(int seconds) {
				int safeSeconds = Math.max(0, seconds);
				return safeSeconds / 60 + "m " + (safeSeconds % 60 < 10 ? "0" : "") + safeSeconds % 60 + "s";
		}

		/**
		 * Arrival means the player is in the same world object and within two blocks of the
		 * target, since the squared distance must be at most 4.0.
		 */
		private static boolean arrivedAtDestination(ServerPlayerEntity player, ServerWorld destinationWorld, Vector3d destination) {
				return player != null && player.field_70170_p == destinationWorld && destination != null && player.func_70092_e(destination.field_72450_a, destination.field_72448_b, destination.field_72449_c) <= 4.0;
		}

		/**
		 * Searches in four stages, each returning the first hit: a random pooled landing, 24
		 * area-uniform random probes, 16-direction rings, then 12 fixed-direction fallback probes.
		 * Only the fallback may force chunk loads. The random and ring probes skip columns in
		 * chunks that are not loaded. Null is returned for any null argument or unknown village.
		 */
		private static Vector3d findSafeDestination(ServerWorld world, String villageName, FastTravelSystem.TravelRadii radii, Random random) {
				VillageWarpRegistry.VillageWarp warp = VillageWarpRegistry.get(villageName);
				if (world != null && warp != null && radii != null && random != null) {
						// The widened radii are used for sampling and also for the pool key, so
						// Rain and Mist pools stay separate from base-radius pools.
						FastTravelSystem.TravelRadii searchRadii = expandedTravelRadii(villageName, radii);
						int centerX = MathHelper.func_76128_c(warp.x);
						int centerZ = MathHelper.func_76128_c(warp.z);
						double minDistanceSq = (double) searchRadii.minRadius * (double) searchRadii.minRadius;
						double maxDistanceSq = (double) searchRadii.maxRadius * (double) searchRadii.maxRadius;
						// A pooled landing is returned without re-checking its distance from the
						// current center. This relies on the pool key already including the center
						// and radii.
						Vector3d cachedDestination = findPooledDestination(world, villageName, searchRadii, random);
						if (cachedDestination != null) {
								return cachedDestination;
						} else {
								int attempt;
								// This is the literal 24, not RANDOM_ATTEMPTS. The same attempt
								// variable is reused by the fallback loop below.
								for (attempt = 0; attempt < 24; ++attempt) {
										double angle = random.nextDouble() * 3.141592653589793 * 2.0;
										// Taking the square root of a value uniform in squared
										// distance spreads picks evenly over the ring's area. For
										// example, min 100, max 200 and a draw of 0.5 give
										// sqrt(10000 + 15000), about 158 blocks. The max(1.0, ...)
										// keeps the span above zero.
										double distance = Math.sqrt(minDistanceSq + random.nextDouble() * Math.max(1.0, maxDistanceSq - minDistanceSq));
										int x = centerX + (int) Math.round(Math.cos(angle) * distance);
										int z = centerZ + (int) Math.round(Math.sin(angle) * distance);
										Vector3d destination = safeDestinationAt(world, villageName, x, z, centerX, centerZ, searchRadii, false);
										if (destination != null) {
												return destination;
										}
								}

								// The ring spacing is the radius span divided by 12, and at least
								// 1. For example, min 100 and max 1000 give a step of 75, rings at
								// 100, 175 and so on up to 1000 (13 rings), and 208 probes.
								int step = Math.max(1, Math.max(1, searchRadii.maxRadius - searchRadii.minRadius) / 12);

								// Rings run from the inner radius outward, so when several columns
								// qualify, landings nearer the inner edge are returned first.
								for (int distance = searchRadii.minRadius; distance <= searchRadii.maxRadius; distance += step) {
										for (int direction = 0; direction < RING_DIRECTIONS; ++direction) {
												double angle = 6.283185307179586 * (double) direction / 16.0;
												int x = centerX + (int) Math.round(Math.cos(angle) * (double) distance);
												int z = centerZ + (int) Math.round(Math.sin(angle) * (double) distance);
												Vector3d destination = safeDestinationAt(world, villageName, x, z, centerX, centerZ, searchRadii, false);
												if (destination != null) {
														return destination;
												}
										}
								}

								// Both direction arrays have eight entries. Mist alternates sides
								// starting from angle 0, and the others step around the circle at
								// 45 degrees.
								double[] directions = searchDirections(villageName);

								for (attempt = 0; attempt < RANDOM_ATTEMPTS; ++attempt) {
										double angle = directions[attempt % directions.length];
										int band = attempt / directions.length;
										// With eight directions, attempts 0 to 7 use band 0 and
										// attempts 8 to 11 use band 1, and the divisor is
										// ceil(12/8) + 1 = 3. So the fractions are 1/3, then 2/3
										// for the first four directions.
										double fraction = directions.length >= 12 ? (double) (attempt + 1) / 13.0 : (double) (band + 1) / (Math.ceil(12.0 / (double) directions.length) + 1.0);
										// For example, min 100, max 1000 and fraction 1/3 place
										// the candidate at 400 blocks, and 2/3 places it at 700.
										double distance = (double) searchRadii.minRadius + Math.max(1.0, (double) (searchRadii.maxRadius - searchRadii.minRadius)) * fraction;
										int x = centerX + (int) Math.round(Math.cos(angle) * distance);
										int z = centerZ + (int) Math.round(Math.sin(angle) * distance);
										Vector3d destination = safeDestinationNearCandidate(world, villageName, x, z, centerX, centerZ, searchRadii);
										if (destination != null) {
												return destination;
										}
								}

								return null;
						}
				} else {
						return null;
				}
		}

		/**
		 * Tries the candidate column and then its eight neighbours four blocks away, returning the
		 * first safe one. Only the first column may force a chunk load, so each fallback probe
		 * loads at most one chunk.
		 */
		private static Vector3d safeDestinationNearCandidate(ServerWorld world, String villageName, int x, int z, int centerX, int centerZ, FastTravelSystem.TravelRadii radii) {
				for (int index = 0; index < LANDING_COLUMN_OFFSETS.length; ++index) {
						int[] offset = LANDING_COLUMN_OFFSETS[index];
						// Each offset column is still checked against the ring by
						// safeDestinationAt, so offsets that leave the ring are skipped.
						Vector3d destination = safeDestinationAt(world, villageName, x + offset[0], z + offset[1], centerX, centerZ, radii, index == 0);
						if (destination != null) {
								return destination;
						}
				}

				return null;
		}

		/**
		 * Matches the exact strings "Rain" and "Mist" case-sensitively. Any other village gets the
		 * base radii object back unchanged.
		 */
		private static FastTravelSystem.TravelRadii expandedTravelRadii(String villageName, FastTravelSystem.TravelRadii base) {
				if ("Rain".equals(villageName)) {
						return new FastTravelSystem.TravelRadii(base.minRadius, base.maxRadius + RAIN_EXTRA_RADIUS_BLOCKS);
				} else if ("Mist".equals(villageName)) {
						return new FastTravelSystem.TravelRadii(base.minRadius, base.maxRadius + MIST_EXTRA_RADIUS_BLOCKS);
				} else {
						return base;
				}
		}

		/**
		 * Returns a new array on each call, with angles in radians.
		 */
		private static double[] searchDirections(String villageName) {
				return "Mist".equals(villageName) ? new double[]{0.0, 0.7853981633974483, -0.7853981633974483, 1.5707963267948966, -1.5707963267948966, 2.356194490192345, -2.356194490192345, 3.141592653589793} : new double[]{0.0, 0.7853981633974483, 1.5707963267948966, 2.356194490192345, 3.141592653589793, 3.9269908169872414, 4.71238898038469, 5.497787143782138};
		}

		/**
		 * Returns a landing half a block into the column's center at the heightmap top, or null.
		 * Each lookup and probe passes through the shared cache, and any safe result, new or
		 * cached, is added to this village's pool.
		 */
		private static Vector3d safeDestinationAt(ServerWorld world, String villageName, int x, int z, int centerX, int centerZ, FastTravelSystem.TravelRadii radii, boolean allowChunkLoad) {
				// The warp column itself is never used as a landing, even when the inner radius is
				// 0.
				if (x == centerX && z == centerZ) {
						return null;
				} else {
						// Distances use long arithmetic so squaring large coordinate differences
						// cannot overflow int.
						long dx = (long) x - (long) centerX;
						long dz = (long) z - (long) centerZ;
						long distanceSq = dx * dx + dz * dz;
						long minDistanceSq = (long) radii.minRadius * (long) radii.minRadius;
						long maxDistanceSq = (long) radii.maxRadius * (long) radii.maxRadius;
						if (distanceSq >= minDistanceSq && distanceSq <= maxDistanceSq) {
								// Without permission to load, a column whose chunk is not reported
								// loaded is skipped and is not cached either way.
								if (!allowChunkLoad && !world.func_175667_e(new BlockPos(x, 0, z))) {
										return null;
								} else {
										// A cached null means the column was found unsafe within
										// the TTL, and it is returned as null without re-reading
										// blocks.
										FastTravelSystem.CachedLanding cached = getCachedLanding(world, x, z);
										if (cached != null) {
												if (cached.destination != null) {
														// A cached safe column found while searching another
														// village's ring is still added to this village's
														// pool.
														rememberSafeLanding(world, villageName, radii, cached);
												}

												return cached.destination;
										} else {
												// The MOTION_BLOCKING_NO_LEAVES heightmap gives the
												// first free y above the column's solid or fluid
												// top, ignoring leaves, so canopies do not hide the
												// ground below.
												int y = world.func_201676_a(Heightmap.Type.MOTION_BLOCKING_NO_LEAVES, x, z);
												BlockPos pos = new BlockPos(x, y, z);
												if (!isLandingSafe(world, pos)) {
														// Caching the unsafe result stops later probes of
														// this column from re-reading blocks until the entry
														// expires.
														putCachedLanding(world, x, z, null);
														return null;
												} else {
														Vector3d destination = new Vector3d((double) x + 0.5, (double) y, (double) z + 0.5);
														rememberSafeLanding(world, villageName, radii, putCachedLanding(world, x, z, destination));
														return destination;
												}
										}
								}
						} else {
								return null;
						}
				}
		}

		/**
		 * The position must be inside the world border. Feet and head must be non-blocking by
		 * material, the block below must block movement, and all three must hold no fluid.
		 */
		private static boolean isLandingSafe(ServerWorld world, BlockPos pos) {
				if (world != null && pos != null && world.func_175723_af().func_177746_a(pos)) {
						BlockState feet = world.func_180495_p(pos);
						BlockState head = world.func_180495_p(pos.func_177984_a());
						BlockState ground = world.func_180495_p(pos.func_177977_b());
						// The fluid checks rule out landing in water or on top of it, even though
						// the heightmap may place y above a fluid surface.
						return !feet.func_185904_a().func_76230_c() && !head.func_185904_a().func_76230_c() && ground.func_185904_a().func_76230_c() && feet.func_204520_s().func_206888_e() && head.func_204520_s().func_206888_e() && ground.func_204520_s().func_206888_e();
				} else {
						return false;
				}
		}

		/**
		 * Checks run in a fixed order. The arena comes first. A post-travel cooldown beats the PvP
		 * lock only when it is at least as long. Then come the permission states, and "Ready" is
		 * returned only when everything passes. This mirrors the order of the refusals in
		 * requestFastTravel.
		 */
		private static String getStatus(LuckPermsVillageIntegration.PlayerVillageSnapshot village, boolean inPvpArenaMatch, long postTravelRemainingTicks, long pvpRemainingTicks) {
				if (inPvpArenaMatch) {
						return "Blocked in PvP arena";
				} else if (postTravelRemainingTicks > 0L && postTravelRemainingTicks >= pvpRemainingTicks) {
						return "Cooldown " + formatDuration(ticksToDisplaySeconds(postTravelRemainingTicks));
				} else if (pvpRemainingTicks > 0L) {
						return "Recently in PvP (" + formatDuration(ticksToDisplaySeconds(pvpRemainingTicks)) + ")";
				} else if (!village.luckPermsDetected) {
						return "LuckPerms unavailable";
				} else if (!village.userLoaded) {
						return "Loading player data";
				} else {
						return !village.isInVillage() ? "No village group" : "Ready";
				}
		}

		/**
		 * Reads both radii from config on each call, so edits take effect on the next search. A
		 * negative minimum is clamped to 0 and the maximum is clamped to at least 1.
		 */
		private static FastTravelSystem.TravelRadii getTravelRadii() {
				int minRadius = Math.max(0, IceeRamenConfig.getFastTravelMinRadiusBlocks());
				int maxRadius = Math.max(1, IceeRamenConfig.getFastTravelRadiusBlocks());
				// The maximum is kept strictly above the minimum. For example, config min 500 and
				// max 300 become 500 and 501, a one-block-wide ring.
				if (maxRadius <= minRadius) {
						maxRadius = minRadius + 1;
				}

				return new FastTravelSystem.TravelRadii(minRadius, maxRadius);
		}

		/**
		 * Lists every registered warp in registry order with its floored coordinates and its icon
		 * symbol and color. Names whose warp lookup returns null are skipped.
		 */
		private static ListNBT createWarpSnapshot() {
				ListNBT list = new ListNBT();
				Iterator<String> iterator = VillageWarpRegistry.villageNames().iterator();

				while (iterator.hasNext()) {
						String villageName = iterator.next();
						VillageWarpRegistry.VillageWarp warp = VillageWarpRegistry.get(villageName);
						if (warp != null) {
								CompoundNBT entry = new CompoundNBT();
								entry.func_74778_a("name", warp.name);
								entry.func_74768_a("x", MathHelper.func_76128_c(warp.x));
								entry.func_74768_a("y", MathHelper.func_76128_c(warp.y));
								entry.func_74768_a("z", MathHelper.func_76128_c(warp.z));
								entry.func_74778_a("symbol", getWaypointSymbol(warp.name));
								entry.func_74768_a("color", getWaypointColor(warp.name));
								list.add(entry);
						}
				}

				return list;
		}

		/**
		 * Carries the same keys as a full snapshot, with zero, false or empty values, so a reader
		 * never hits a missing key. A null status becomes an empty string.
		 */
		private static CompoundNBT disabledSnapshot(String status) {
				CompoundNBT tag = new CompoundNBT();
				tag.func_74768_a("cooldown_seconds", 0);
				tag.func_74768_a("radius_blocks", 0);
				tag.func_74768_a("min_radius_blocks", 0);
				tag.func_74772_a("remaining_ticks", 0L);
				tag.func_74768_a("remaining_seconds", 0);
				tag.func_74757_a("luckperms_detected", false);
				tag.func_74757_a("user_loaded", false);
				tag.func_74757_a("has_village", false);
				tag.func_74778_a("player_village", "");
				tag.func_74778_a("status", status == null ? "" : status);
				tag.func_74757_a("eligible_without_cooldown", false);
				tag.func_74757_a("can_travel", false);
				tag.func_218657_a("warps", new ListNBT());
				return tag;
		}

		/**
		 * An empty symbol from the icon lookup is replaced by "?" so every warp entry carries a
		 * visible marker.
		 */
		private static String getWaypointSymbol(String village) {
				String symbol = XaeroVillageIconSymbols.symbolForVillage(village);
				return symbol.isEmpty() ? "?" : symbol;
		}

		/**
		 * A fixed integer per exact village name. Any name not matched here gets 0.
		 */
		private static int getWaypointColor(String village) {
				if ("Leaf".equals(village)) {
						return 2;
				} else if ("Sand".equals(village)) {
						return 14;
				} else if ("Stone".equals(village)) {
						return 8;
				} else if ("Cloud".equals(village)) {
						return 15;
				} else if ("Mist".equals(village)) {
						return 3;
				} else {
						return "Rain".equals(village) ? 13 : 0;
				}
		}

		/**
		 * Returns the entry only while it is fresh. An expired entry is removed here rather than
		 * waiting for eviction. A fresh entry may still carry a null destination, which marks an
		 * unsafe column.
		 */
		private static FastTravelSystem.CachedLanding getCachedLanding(ServerWorld world, int x, int z) {
				FastTravelSystem.LandingCacheKey key = FastTravelSystem.LandingCacheKey.of(world, x, z);
				long gameTime = world.func_82737_E();
				synchronized (LANDING_CACHE) {
						FastTravelSystem.CachedLanding cached = LANDING_CACHE.get(key);
						if (cached == null) {
								return null;
						} else if (!cached.isFresh(gameTime)) {
								LANDING_CACHE.remove(key);
								return null;
						} else {
								return cached;
						}
				}
		}

		/**
		 * Stores a result, safe or null, that expires 12000 ticks from now. The same object is
		 * returned so the caller can add that exact entry to a pool.
		 */
		private static FastTravelSystem.CachedLanding putCachedLanding(ServerWorld world, int x, int z, Vector3d destination) {
				FastTravelSystem.LandingCacheKey key = FastTravelSystem.LandingCacheKey.of(world, x, z);
				long expiresAt = world.func_82737_E() + 12000L;
				FastTravelSystem.CachedLanding landing = new FastTravelSystem.CachedLanding(destination, expiresAt);
				synchronized (LANDING_CACHE) {
						LANDING_CACHE.put(key, landing);
						return landing;
				}
		}

		/**
		 * Picks pooled landings at random, removing stale or unsafe ones as it goes. Null is
		 * returned only when the pool is missing or ends up empty.
		 */
		private static Vector3d findPooledDestination(ServerWorld world, String villageName, FastTravelSystem.TravelRadii radii, Random random) {
				FastTravelSystem.LandingPoolKey key = FastTravelSystem.LandingPoolKey.of(world, villageName, radii);
				long gameTime = world.func_82737_E();
				synchronized (LANDING_POOLS) {
						ArrayList<FastTravelSystem.CachedLanding> landings = LANDING_POOLS.get(key);
						if (landings != null && !landings.isEmpty()) {
								// Keeps drawing until a usable landing is found; unusable ones are dropped from the pool.
								for (int attempts = 0; attempts < landings.size(); ++attempts) {
										int index = random.nextInt(landings.size());
										FastTravelSystem.CachedLanding landing = landings.get(index);
										if (isCachedLandingUsable(world, landing, gameTime)) {
												return landing.destination;
										}

										landings.remove(index);
										attempts--;
								}

								return null;
						} else {
								return null;
						}
				}
		}

		/**
		 * A landing counts as usable if it is fresh, non-null and inside the world border. In an
		 * unloaded chunk it is accepted without a block check, and in a loaded chunk the blocks
		 * must still pass isLandingSafe.
		 */
		private static boolean isCachedLandingUsable(ServerWorld world, FastTravelSystem.CachedLanding landing, long gameTime) {
				if (landing != null && landing.destination != null && landing.isFresh(gameTime)) {
						BlockPos pos = new BlockPos(landing.destination.field_72450_a, landing.destination.field_72448_b, landing.destination.field_72449_c);
						return !world.func_175723_af().func_177746_a(pos) ? false : !world.func_175667_e(pos) || isLandingSafe(world, pos);
				} else {
						return false;
				}
		}

		/**
		 * Adds a safe landing to its pool, creating the pool on first use. A landing whose floored
		 * block matches one already pooled is not added again. Null and empty inputs are ignored.
		 */
		private static void rememberSafeLanding(ServerWorld world, String villageName, FastTravelSystem.TravelRadii radii, FastTravelSystem.CachedLanding landing) {
				if (world != null && villageName != null && !villageName.isEmpty() && radii != null && landing != null && landing.destination != null) {
						FastTravelSystem.LandingPoolKey key = FastTravelSystem.LandingPoolKey.of(world, villageName, radii);
						synchronized (LANDING_POOLS) {
								ArrayList<FastTravelSystem.CachedLanding> landings = LANDING_POOLS.get(key);
								if (landings == null) {
										landings = new ArrayList<>();
										LANDING_POOLS.put(key, landings);
								}

								Iterator<FastTravelSystem.CachedLanding> iterator = landings.iterator();

								FastTravelSystem.CachedLanding existing;
								do {
										if (!iterator.hasNext()) {
												// Oldest-first eviction. For example, a pool of 32
												// loses its index-0 entry and then gains the new
												// one, staying at 32.
												while (landings.size() >= LANDING_POOL_MAX_ENTRIES) {
														landings.remove(0);
												}

												landings.add(landing);
												return;
										}

										existing = iterator.next();
								} while (!sameLanding(existing, landing));

						}
				}
		}

		/**
		 * Two landings are the same when their destinations floor to the same block coordinates. A
		 * null on either side never matches.
		 */
		private static boolean sameLanding(FastTravelSystem.CachedLanding first, FastTravelSystem.CachedLanding second) {
				if (first != null && first.destination != null && second != null && second.destination != null) {
						return MathHelper.func_76128_c(first.destination.field_72450_a) == MathHelper.func_76128_c(second.destination.field_72450_a) && MathHelper.func_76128_c(first.destination.field_72448_b) == MathHelper.func_76128_c(second.destination.field_72448_b) && MathHelper.func_76128_c(first.destination.field_72449_c) == MathHelper.func_76128_c(second.destination.field_72449_c);
				} else {
						return false;
				}
		}

		/**
		 * Makes at most one probe per call. It scans each village at most once, starting from the
		 * round-robin cursor, and probes the first one whose pool is under the warm target and
		 * whose warp exists.
		 */
		private static void warmOneLanding(ServerWorld world, FastTravelSystem.TravelRadii radii) {
				List<String> villages = VillageWarpRegistry.villageNames();
				if (!villages.isEmpty()) {
						// The cursor advances for every village checked, so a full pool does not
						// stall the rotation on one village.
						for (int scanned = 0; scanned < villages.size(); ++scanned) {
								String villageName = villages.get(warmupVillageIndex % villages.size());
								warmupVillageIndex = (warmupVillageIndex + 1) % villages.size();
								FastTravelSystem.TravelRadii villageRadii = expandedTravelRadii(villageName, radii);
								// Counting also drops stale entries from that pool, so the target
								// is measured against fresh landings only.
								if (getPooledLandingCount(world, villageName, villageRadii) < LANDING_POOL_WARM_TARGET) {
										VillageWarpRegistry.VillageWarp warp = VillageWarpRegistry.get(villageName);
										if (warp != null) {
												int centerX = MathHelper.func_76128_c(warp.x);
												int centerZ = MathHelper.func_76128_c(warp.z);
												FastTravelSystem.HorizontalLandingCandidate candidate = nextWarmupCandidate(villageName, centerX, centerZ, villageRadii);
												// The result is not used. Any safe landing found is
												// stored by safeDestinationAt in the cache and the
												// pool, and a column in a chunk that is not loaded
												// is skipped.
												safeDestinationAt(world, villageName, candidate.x, candidate.z, centerX, centerZ, villageRadii, false);
												return;
										}
								}
						}

				}
		}

		/**
		 * Samples one area-uniform point in the ring, the same way as the random search stage, but
		 * from a seeded Random instead of a player's.
		 */
		private static FastTravelSystem.HorizontalLandingCandidate nextWarmupCandidate(String villageName, int centerX, int centerZ, FastTravelSystem.TravelRadii radii) {
				// The seed mixes the global sequence with the village name's hash, so consecutive
				// calls produce different candidates, and a restart repeats the same sequence.
				long seed = ++warmupSequence * 341873128712L + (long) villageName.hashCode() * 132897987541L;
				Random random = new Random(seed);
				double minDistanceSq = (double) radii.minRadius * (double) radii.minRadius;
				double maxDistanceSq = (double) radii.maxRadius * (double) radii.maxRadius;
				double angle = random.nextDouble() * 3.141592653589793 * 2.0;
				double distance = Math.sqrt(minDistanceSq + random.nextDouble() * Math.max(1.0, maxDistanceSq - minDistanceSq));
				int x = centerX + (int) Math.round(Math.cos(angle) * distance);
				int z = centerZ + (int) Math.round(Math.sin(angle) * distance);
				return new FastTravelSystem.HorizontalLandingCandidate(x, z);
		}

		/**
		 * Counts fresh landings with non-null destinations. Null or expired entries are removed
		 * from the list during the count.
		 */
		private static int getPooledLandingCount(ServerWorld world, String villageName, FastTravelSystem.TravelRadii radii) {
				FastTravelSystem.LandingPoolKey key = FastTravelSystem.LandingPoolKey.of(world, villageName, radii);
				long gameTime = world.func_82737_E();
				synchronized (LANDING_POOLS) {
						ArrayList<FastTravelSystem.CachedLanding> landings = LANDING_POOLS.get(key);
						if (landings == null) {
								return 0;
						} else {
								int count = 0;

								for (Iterator<FastTravelSystem.CachedLanding> iterator = landings.iterator(); iterator.hasNext(); ) {
										FastTravelSystem.CachedLanding landing = iterator.next();
										if (landing != null && landing.isFresh(gameTime)) {
												if (landing.destination != null) {
														++count;
												}
										} else {
												// Removing through the iterator is required here,
												// since removing from the list directly would throw
												// a ConcurrentModificationException.
												iterator.remove();
										}
								}

								return count;
						}
				}
		}

		/**
		 * Drops null and expired landings from every pool, then removes pools left empty, so
		 * abandoned keys do not pile up.
		 */
		private static void pruneLandingPools(long gameTime) {
				synchronized (LANDING_POOLS) {
						Iterator<Map.Entry<FastTravelSystem.LandingPoolKey, ArrayList<FastTravelSystem.CachedLanding>>> poolIterator = LANDING_POOLS.entrySet().iterator();

						while (poolIterator.hasNext()) {
								Map.Entry<FastTravelSystem.LandingPoolKey, ArrayList<FastTravelSystem.CachedLanding>> entry = poolIterator.next();
								ArrayList<FastTravelSystem.CachedLanding> landings = entry.getValue();
								landings.removeIf((landing) -> {
										return landing == null || !landing.isFresh(gameTime);
								});
								if (landings.isEmpty()) {
										poolIterator.remove();
								}
						}
				}
		}

		/**
		 * Fails fast with IllegalArgumentException, naming the action in the message. Otherwise
		 * the player is returned unchanged.
		 */
		private static ServerPlayerEntity requirePlayer(ServerPlayerEntity player, String action) {
				if (player == null) {
						throw new IllegalArgumentException(action + " requires a server player.");
				} else {
						return player;
				}
		}

		/**
		 * Adds a world check on top of requirePlayer, throwing IllegalStateException when the
		 * player's world is null.
		 */
		private static ServerPlayerEntity requirePlayerWithWorld(ServerPlayerEntity player, String action) {
				ServerPlayerEntity owner = requirePlayer(player, action);
				if (owner.field_70170_p == null) {
						throw new IllegalStateException(action + " requires a player world.");
				} else {
						return owner;
				}
		}

		/**
		 * An inner and outer distance from a warp center, in blocks. getTravelRadii ensures the
		 * outer one is greater.
		 */
		private static final class TravelRadii {
				private final int minRadius;
				private final int maxRadius;

				private TravelRadii(int minRadius, int maxRadius) {
						this.minRadius = minRadius;
						this.maxRadius = maxRadius;
				}
		}

		/**
		 * One probe result plus the game tick after which it goes stale. The destination is null
		 * when the column was unsafe.
		 */
		private static final class CachedLanding {
				private final Vector3d destination;
				private final long expiresAtTick;

				private CachedLanding(Vector3d destination, long expiresAtTick) {
						this.destination = destination;
						this.expiresAtTick = expiresAtTick;
				}

				/**
				 * Fresh through the expiry tick itself, and stale from the next tick on.
				 */
				private boolean isFresh(long gameTime) {
						return gameTime <= this.expiresAtTick;
				}
		}

		/**
		 * A column position chosen by warmup, before any safety check.
		 */
		private static final class HorizontalLandingCandidate {
				private final int x;
				private final int z;

				private HorizontalLandingCandidate(int x, int z) {
						this.x = x;
						this.z = z;
				}
		}

		/**
		 * Identifies a column by dimension id and block x and z. The key is value-based so repeat
		 * probes of one column hit the same entry.
		 */
		private static final class LandingCacheKey {
				private final String dimension;
				private final int x;
				private final int z;

				private LandingCacheKey(String dimension, int x, int z) {
						this.dimension = dimension;
						this.x = x;
						this.z = z;
				}

				private static FastTravelSystem.LandingCacheKey of(ServerWorld world, int x, int z) {
						// The dimension is keyed by its registry id string, so worlds of different
						// dimensions never share entries.
						String dimension = world.func_234923_W_().func_240901_a_().toString();
						return new FastTravelSystem.LandingCacheKey(dimension, x, z);
				}

				public boolean equals(Object other) {
						if (this == other) {
								return true;
						} else if (!(other instanceof FastTravelSystem.LandingCacheKey)) {
								return false;
						} else {
								FastTravelSystem.LandingCacheKey that = (FastTravelSystem.LandingCacheKey) other;
								return this.x == that.x && this.z == that.z && this.dimension.equals(that.dimension);
						}
				}

				public int hashCode() {
						int result = this.dimension.hashCode();
						result = 31 * result + this.x;
						result = 31 * result + this.z;
						return result;
				}
		}

		/**
		 * Pools are split by dimension, village, radii and warp center. A config change to either
		 * radius, or a moved warp, therefore starts a new empty pool, and the old one is removed
		 * by pruning once its entries expire.
		 */
		private static final class LandingPoolKey {
				private final String dimension;
				private final String villageName;
				private final int minRadius;
				private final int maxRadius;
				private final int centerX;
				private final int centerZ;

				private LandingPoolKey(String dimension, String villageName, int minRadius, int maxRadius, int centerX, int centerZ) {
						this.dimension = dimension;
						this.villageName = villageName;
						this.minRadius = minRadius;
						this.maxRadius = maxRadius;
						this.centerX = centerX;
						this.centerZ = centerZ;
				}

				/**
				 * A village with no warp gets center 0, 0. This still yields a key, so lookups do
				 * not throw.
				 */
				private static FastTravelSystem.LandingPoolKey of(ServerWorld world, String villageName, FastTravelSystem.TravelRadii radii) {
						String dimension = world.func_234923_W_().func_240901_a_().toString();
						VillageWarpRegistry.VillageWarp warp = VillageWarpRegistry.get(villageName);
						int centerX = warp == null ? 0 : MathHelper.func_76128_c(warp.x);
						int centerZ = warp == null ? 0 : MathHelper.func_76128_c(warp.z);
						return new FastTravelSystem.LandingPoolKey(dimension, villageName, radii.minRadius, radii.maxRadius, centerX, centerZ);
				}

				public boolean equals(Object other) {
						if (this == other) {
								return true;
						} else if (!(other instanceof FastTravelSystem.LandingPoolKey)) {
								return false;
						} else {
								FastTravelSystem.LandingPoolKey that = (FastTravelSystem.LandingPoolKey) other;
								return this.minRadius == that.minRadius && this.maxRadius == that.maxRadius && this.centerX == that.centerX && this.centerZ == that.centerZ && this.dimension.equals(that.dimension) && this.villageName.equals(that.villageName);
						}
				}

				public int hashCode() {
						int result = this.dimension.hashCode();
						result = 31 * result + this.villageName.hashCode();
						result = 31 * result + this.minRadius;
						result = 31 * result + this.maxRadius;
						result = 31 * result + this.centerX;
						result = 31 * result + this.centerZ;
						return result;
				}
		}
}
