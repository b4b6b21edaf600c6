package net.mcreator.iceeramen.systems.facilities;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.mcreator.iceeramen.systems.diagnostics.IceeServerDiagnostics;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

/**
 * Server-side handling of facility interaction packets and management requests. Each player has at
 * most one interaction session and one management session, keyed by the player's UUID.
 */
public final class MiningFacilityService
{
	private static final Map<UUID, InteractionSession> SESSIONS = new HashMap<>();
	private static final Map<UUID, ManagementSession> MANAGEMENT_SESSIONS = new HashMap<>();

	private enum InteractionMode
	{
		FRIENDLY,
		ADMIN_PENDING,
		HOSTILE
	}

	/** Result of a collection attempt — carries the player message, the amount collected and whether state changed. */
	private static final class CollectionResult
	{
		private final String message;
		private final long amount;
		private final boolean mutated;

		private CollectionResult(String message, long amount, boolean mutated)
		{
			this.message = message;
			this.amount = amount;
			this.mutated = mutated;
		}

		private static CollectionResult collected(String message, long amount)
		{
			// A negative amount is clamped, so collected(msg, -5) reports 0 collected while still
			// marking the state as changed.
			return new CollectionResult(message, Math.max(0L, amount), true);
		}

		private static CollectionResult denied(String message)
		{
			return new CollectionResult(message, 0L, false);
		}

		/**
		 * The collection has already been applied, but mutated is false, so callers treat it as
		 * not committed while still reporting the amount.
		 */
		private static CollectionResult indexPersistenceRejected(long amount)
		{
			return new CollectionResult(
					"The collection was applied, but its recovery snapshot could not be confirmed. "
							+ "Reopen the facility before collecting again.",
					Math.max(0L, amount),
					false
			);
		}
	}

	public static void handleInteraction(
			ServerPlayerEntity player,
			UUID facilityId,
			BlockPos claimedRoot,
			MiningFacilityNetwork.InteractionAction action,
			int sequence
	)
	{
		if (
				player == null
						|| facilityId == null
						|| claimedRoot == null
						|| action == null
						|| !(player.field_70170_p instanceof ServerWorld)
		)
		{
			return;
		}

		ServerWorld world = (ServerWorld) player.field_70170_p;
		boolean starting = action == MiningFacilityNetwork.InteractionAction.START;
		// The START sequence is checked before quarantine or eligibility. A rejected start gets
		// both an inactive-session reply and a deny message.
		if (starting && !acceptInteractionStartSequence(player.func_110124_au(), sequence))
		{
			sendInactiveSession(
					player,
					facilityId,
					sequence,
					"A replayed or out-of-order facility interaction was rejected."
			);
			deny(
					player,
					facilityId,
					"A replayed or out-of-order facility interaction was rejected."
			);
			return;
		}
		if (starting)
		{
			// A new START discards the previous interaction session before any other check, so a
			// START rejected later on still leaves no session.
			removeInteractionSession(player.func_110124_au());
		}
		MiningFacilityWorldData quarantinedData = MiningFacilityWorldData.get(world);
		if (quarantinedData.isQuarantined())
		{
			// Clear in-memory session state so a player cannot resume a pre-quarantine
			// session.
			removeInteractionSession(player.func_110124_au());
			MANAGEMENT_SESSIONS.remove(player.func_110124_au());
			if (starting)
			{
				sendInactiveSession(
						player, facilityId, sequence,
						"Mining facility data is read-only because it uses a newer schema."
				);
			}
			deny(
					player, facilityId,
					"Mining facility data is read-only because it uses a newer schema."
			);
			return;
		}

		// Ineligible players and other dimensions get no deny message. Only a START receives an
		// inactive-session reply, so the client can close its pending view.
		if (!isEligibleManager(player) || !World.field_234918_g_.equals(world.func_234923_W_()))
		{
			removeInteractionSession(player.func_110124_au());
			MANAGEMENT_SESSIONS.remove(player.func_110124_au());
			if (starting)
			{
				sendInactiveSession(
						player,
						facilityId,
						sequence,
						"The facility interaction is not available here."
				);
			}
			return;
		}

		// Creative administration is a one-off destructive request, unlike the
		// lifecycle-managed survival interaction paths below.
		if (action == MiningFacilityNetwork.InteractionAction.CREATIVE_REMOVE)
		{
			handleCreativeRemovalRequest(player, facilityId, claimedRoot, sequence);
			return;
		}

		// CANCEL is idempotent and does not resolve the facility tile.
		if (action == MiningFacilityNetwork.InteractionAction.CANCEL)
		{
			InteractionSession current = SESSIONS.get(player.func_110124_au());
			if (current == null)
			{
				// A CANCEL with no session still replies, so the client clears its state. A CANCEL
				// for a different facility, root or sequence is ignored silently.
				cancelSession(player, sequence, "");
			}
			else if (current.matches(facilityId, claimedRoot, sequence))
			{
				cancelSession(player, sequence, "");
			}
			return;
		}

		long now = world.func_82737_E();

		// The START rate guard precedes target resolution.
		if (starting && !acceptInteractionStartRate(player.func_110124_au(), now))
		{
			sendInactiveSession(
					player,
					facilityId,
					sequence,
					"The facility interaction was started too quickly. Try again."
			);
			return;
		}

		InteractionSession session = null;
		if (!starting)
		{
			session = SESSIONS.get(player.func_110124_au());
			if (session == null)
			{
				sendInactiveSession(
						player,
						facilityId,
						sequence,
						"The facility interaction expired."
				);
				return;
			}

			// Packets from an older or different session are dropped without a reply, so the
			// current session stays untouched.
			if (!session.matches(facilityId, claimedRoot, sequence))
			{
				return;
			}

			if (action == MiningFacilityNetwork.InteractionAction.KEEPALIVE)
			{
				// Keepalives are throttled to one per 5 ticks. With one accepted at tick 100, the
				// next is accepted at 105. Throttled keepalives are dropped without refreshing
				// lastHeartbeatTick.
				if (now < session.nextKeepaliveAllowedTick)
				{
					return;
				}

				session.nextKeepaliveAllowedTick = now + 5L;
			}
		}

		MiningFacilityTileEntity tile;
		// START picks the target from what the player is actually looking at and requires it to
		// match the claimed id and root. Other actions resolve the claimed id and root, then check
		// reach.
		if (action == MiningFacilityNetwork.InteractionAction.START)
		{
			MiningFacilityTileEntity selected = resolveInteractionTarget(world, player);
			if (
					selected == null
							|| !facilityId.equals(selected.getFacilityId())
							|| !claimedRoot.equals(selected.func_174877_v())
			)
			{
				sendInactiveSession(
						player,
						facilityId,
						sequence,
						"The selected facility is out of reach."
				);
				return;
			}
			tile = selected;
		}
		else
		{
			tile = resolveTile(world, facilityId, claimedRoot);
			if (tile == null || !validateReachAndSight(player, tile))
			{
				cancelSession(player, sequence, "The facility is out of reach.");
				return;
			}
		}

		if (action == MiningFacilityNetwork.InteractionAction.START)
		{
			startSession(player, tile, sequence);
			return;
		}

		if (!validateInteractionSessionRelation(player, tile, session, world.func_82737_E()))
		{
			cancelSession(player, sequence, "The facility interaction is no longer valid.");
			return;
		}

		if (action == MiningFacilityNetwork.InteractionAction.KEEPALIVE)
		{
			session.lastHeartbeatTick = world.func_82737_E();
			return;
		}

		if (action == MiningFacilityNetwork.InteractionAction.RELEASE)
		{
			// A quick release of a friendly or pending-admin interaction opens the
			// management view; any other release just ends the interaction.
			if (
					(session.mode != InteractionMode.FRIENDLY
							&& session.mode != InteractionMode.ADMIN_PENDING)
					|| world.func_82737_E() - session.startTick >= 40L
			)
			{
				removeInteractionSession(player.func_110124_au());
				sendSessionProgress(player, tile, session, false, "");
			}
			else
			{
				removeInteractionSession(player.func_110124_au());
				sendSessionProgress(player, tile, session, false, "");
				openManagementSession(player, tile);
				sendSnapshot(player, tile, true);
			}
		}
	}

	public static void handleAction(
			ServerPlayerEntity player,
			UUID facilityId,
			BlockPos claimedRoot,
			String dimensionId,
			UUID managementSessionId,
			long snapshotRevision,
			int requestNonce,
			MiningFacilityNetwork.FacilityAction action
	)
	{
		// This overload passes an empty argument, so ASSIGN_VILLAGE and HIRE_GUARD_BOSS sent
		// through it always fail the argument check.
		handleAction(
				player,
				facilityId,
				claimedRoot,
				dimensionId,
				managementSessionId,
				snapshotRevision,
				requestNonce,
				action,
				""
		);
	}

	public static void handleAction(
			ServerPlayerEntity player,
			UUID facilityId,
			BlockPos claimedRoot,
			String dimensionId,
			UUID managementSessionId,
			long snapshotRevision,
			int requestNonce,
			MiningFacilityNetwork.FacilityAction action,
			String actionArgument
	)
	{
		// Malformed requests are dropped without any reply. Valid nonces lie in 1..1000000000, and
		// a negative snapshot revision is rejected.
		if (
				player == null
						|| facilityId == null
						|| claimedRoot == null
						|| dimensionId == null
						|| managementSessionId == null
						|| snapshotRevision < 0L
						|| requestNonce <= 0
						|| requestNonce > 1000000000
						|| action == null
						|| !(player.field_70170_p instanceof ServerWorld)
		)
		{
			return;
		}

		ServerWorld world = (ServerWorld) player.field_70170_p;

		// The outer scope times the whole request; the nested scope covers ore
		// transfer actions only.
		String diagnosticContext = IceeServerDiagnostics.isEnabled()
				? IceeServerDiagnostics.dimension(world) + "|action=" + action.name()
				: "";
		try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics.begin(
				"facility.mine.management_action", 1L, diagnosticContext))
		{
			// This is null for actions that are not ore transfers. Otherwise it is closed in the
			// finally block below.
			IceeServerDiagnostics.Scope oreTransfer = beginOreTransferAction(
					action, diagnosticContext);
			// Any ore reconciliation still pending is persisted on every exit path.
			MiningFacilityTileEntity tile = null;
			boolean deferredOreIndexSnapshot = false;
			try
			{
			UUID playerId = player.func_110124_au();
			MiningFacilityWorldData quarantinedData = MiningFacilityWorldData.get(world);
			if (quarantinedData.isQuarantined())
			{
				MANAGEMENT_SESSIONS.remove(playerId);
				sendStandaloneActionRejection(
						player, facilityId, claimedRoot, managementSessionId, snapshotRevision,
						requestNonce, action,
						"Mining facility data is read-only because it uses a newer schema."
				);
				deny(
						player,
						facilityId,
						"Mining facility data is read-only because it uses a newer schema."
				);
				return;
			}

			ManagementSession session = MANAGEMENT_SESSIONS.get(playerId);

			if (
					!isEligibleManager(player)
							|| !World.field_234918_g_.equals(world.func_234923_W_())
							|| !"minecraft:overworld".equals(dimensionId)
			)
			{
				MANAGEMENT_SESSIONS.remove(playerId);
				sendStandaloneActionRejection(
						player, facilityId, claimedRoot, managementSessionId, snapshotRevision,
						requestNonce, action,
						"The facility management session is no longer valid."
				);
				deny(
						player,
						facilityId,
						"The facility management session is no longer valid."
				);
				return;
			}

			// An unauthenticated request does not remove the stored session, so a mismatched id
			// leaves the player's real session intact.
			if (
					session == null
							|| !session.matches(facilityId, claimedRoot, dimensionId, managementSessionId)
			)
			{
				sendStandaloneActionRejection(
						player, facilityId, claimedRoot, managementSessionId, snapshotRevision,
						requestNonce, action,
						"The facility management request was not authenticated."
				);
				deny(
						player,
						facilityId,
						"The facility management request was not authenticated."
				);
				return;
			}

			long now = world.func_82737_E();
			// The expired session is always removed. A snapshot is sent only if the index entry's
			// root still matches the claimed root.
			if (session.isExpired(now))
			{
				MANAGEMENT_SESSIONS.remove(playerId);
				MiningFacilityWorldData.FacilityIndexEntry expiredEntry =
						MiningFacilityWorldData.get(world).get(facilityId);
				MiningFacilityTileEntity expiredTile = expiredEntry != null
						&& expiredEntry.rootPos.equals(claimedRoot)
						? resolveTile(world, facilityId, claimedRoot)
						: null;
				if (expiredTile != null)
				{
					sendActionSnapshot(
							player,
							expiredTile,
							session,
							requestNonce,
							action,
							ActionOutcome.rejected(
									"The facility management session expired."
							).terminal()
					);
				}
				else
				{
					sendStandaloneActionRejection(
							player, facilityId, claimedRoot, managementSessionId, snapshotRevision,
							requestNonce, action,
							"The facility management session expired."
					);
				}
				deny(
						player,
						facilityId,
						"The facility management session expired."
				);
				return;
			}

			// The nonce is consumed before CLOSE and before any tile lookup. A replay is rejected
			// but does not end the session.
			if (!session.acceptRequestNonce(requestNonce))
			{
				MiningFacilityTileEntity replayTile = resolveTile(world, facilityId, claimedRoot);
				if (replayTile != null)
				{
					sendActionSnapshot(
							player,
							replayTile,
							session,
							requestNonce,
							action,
							ActionOutcome.rejected(
									"A replayed or out-of-order facility request was rejected."
							)
					);
				}
				else
				{
					sendStandaloneActionRejection(
							player, facilityId, claimedRoot, managementSessionId, snapshotRevision,
							requestNonce, action,
							"A replayed or out-of-order facility request was rejected."
					);
				}
				deny(
						player,
						facilityId,
						"A replayed or out-of-order facility request was rejected."
				);
				return;
			}

			// CLOSE ends the session without a reply and without resolving the facility.
			if (action == MiningFacilityNetwork.FacilityAction.CLOSE)
			{
				MANAGEMENT_SESSIONS.remove(playerId);
				return;
			}

			MiningFacilityWorldData.FacilityIndexEntry entry =
					MiningFacilityWorldData.get(world).get(facilityId);
			// The tile is resolved only when the index still places this facility at the claimed
			// root.
			tile = entry != null && entry.rootPos.equals(claimedRoot)
					? resolveTile(world, facilityId, claimedRoot)
					: null;
			if (tile == null || !validateReachAndSight(player, tile))
			{
				MANAGEMENT_SESSIONS.remove(playerId);
				if (tile != null)
				{
					sendActionSnapshot(
							player,
							tile,
							session,
							requestNonce,
							action,
							ActionOutcome.rejected(
									"The facility is no longer in management range."
							).terminal()
					);
				}
				else
				{
					sendStandaloneActionRejection(
							player, facilityId, claimedRoot, managementSessionId, snapshotRevision,
							requestNonce, action,
							"The facility is no longer in management range."
					);
				}
				deny(
						player,
						facilityId,
						"The facility is no longer in management range."
				);
				return;
			}

			MiningFacilityWorldData actionData = MiningFacilityWorldData.get(world);
			// Mutations proceed only once the root index has reconciled. Otherwise the session is
			// ended, so the client must reopen it.
			if (!ensureRootIndexReconciledBeforeMutation(world, actionData, tile))
			{
				MANAGEMENT_SESSIONS.remove(playerId);
				String recoveryMessage = "The facility state is still reconciling. Try again shortly.";
				sendActionSnapshot(
						player,
						tile,
						session,
						requestNonce,
						action,
						ActionOutcome.rejected(recoveryMessage).terminal()
				);
				deny(player, facilityId, recoveryMessage);
				return;
			}

			// Refresh the village authorization immediately before the authority checks.
			session.lastValidationTick = now;
			MiningFacilityVillageAccess.refreshAuthoritative(player);
			// This returns true when an ore index snapshot was deferred. Every exit after this
			// point persists it, and the finally block repeats the call in case an exception
			// skipped it.
			deferredOreIndexSnapshot = reconcileForManagementAction(world, tile, action);
			MiningFacilityDomainState state = tile.state();
			// A null argument is treated the same as an empty one, and surrounding whitespace
			// never counts.
			String normalizedActionArgument = actionArgument == null
					? ""
					: actionArgument.trim();
			boolean requiresArgument =
					action == MiningFacilityNetwork.FacilityAction.ASSIGN_VILLAGE
							|| action == MiningFacilityNetwork.FacilityAction.HIRE_GUARD_BOSS;
			// The argument must be present exactly when the action needs one. ASSIGN_VILLAGE with
			// "" is rejected, as is COLLECT with "x". At most 64 characters are allowed after
			// trimming.
			if (
					requiresArgument != !normalizedActionArgument.isEmpty()
							|| normalizedActionArgument.length() > 64
			)
			{
				deferredOreIndexSnapshot =
						persistDeferredOreReconciliation(
								world, tile, action, deferredOreIndexSnapshot);
				sendActionSnapshot(
						player,
						tile,
						session,
						requestNonce,
						action,
						ActionOutcome.rejected("That facility action argument is invalid.")
				);
				deny(player, facilityId, "That facility action argument is invalid.");
				return;
			}
			// NPC-managed facilities are refused before any ownership check, so even an owner or
			// administrator cannot manage them.
			if (MiningFacilityOwnership.isNpcManaged(state))
			{
				deferredOreIndexSnapshot =
						persistDeferredOreReconciliation(
								world, tile, action, deferredOreIndexSnapshot);
				MANAGEMENT_SESSIONS.remove(playerId);
				String npcManagementMessage =
						"The Stormsteel Facility is operated by the Rain NPC faction and cannot be managed by players.";
				sendActionSnapshot(
						player,
						tile,
						session,
						requestNonce,
						action,
						ActionOutcome.rejected(npcManagementMessage).terminal()
				);
				deny(player, facilityId, npcManagementMessage);
				return;
			}

			boolean administratorAction = isAdministratorAction(action);
			boolean repairAction = action == MiningFacilityNetwork.FacilityAction.REPAIR;
			// Administrator actions require the village assignment permission, even from the
			// owner.
			boolean authorized = administratorAction
					? MiningFacilityVillageAccess.canAssignVillage(player)
					// Repairs are open to the owner and to village administrators; every
					// other action is owner-only.
					: repairAction
					? MiningFacilityOwnership.isOwnedBy(player, state)
					|| MiningFacilityVillageAccess.canAssignVillage(player)
					: MiningFacilityOwnership.isOwnedBy(player, state);
			if (!authorized)
			{
				deferredOreIndexSnapshot =
						persistDeferredOreReconciliation(
								world, tile, action, deferredOreIndexSnapshot);
				MANAGEMENT_SESSIONS.remove(playerId);
				String authorizationMessage = administratorAction
						? "Creative mode and the facility village assignment permission are required."
						: repairAction
						? "Only the facility owner, assigned village, or an authorized administrator can repair this facility."
						: "Only the facility owner can manage this facility.";
				sendActionSnapshot(
						player,
						tile,
						session,
						requestNonce,
						action,
						ActionOutcome.rejected(authorizationMessage).terminal()
				);
				deny(player, facilityId, authorizationMessage);
				return;
			}

			// The revision must match both the one this session last saw and the tile's current
			// one. A stale view is refreshed but keeps the session open.
			if (
					snapshotRevision != session.snapshotRevision
							|| snapshotRevision != tile.getManagementRevision()
			)
			{
				deferredOreIndexSnapshot =
						persistDeferredOreReconciliation(
								world, tile, action, deferredOreIndexSnapshot);
				// The returned snapshot refreshes the client's stale view.
				sendActionSnapshot(
						player,
						tile,
						session,
						requestNonce,
						action,
						ActionOutcome.rejected(
								"That facility view was stale; it has been refreshed."
						)
				);
				deny(
						player,
						facilityId,
						"That facility view was stale; it has been refreshed."
				);
				return;
			}

			// REFRESH also skips the operational, raid-lock and cooldown checks, and it does not
			// record an action time.
			if (action == MiningFacilityNetwork.FacilityAction.REFRESH)
			{
				deferredOreIndexSnapshot =
						persistDeferredOreReconciliation(
								world, tile, action, deferredOreIndexSnapshot);
				// Refresh bypasses the action cooldown below.
				sendActionSnapshot(
						player,
						tile,
						session,
						requestNonce,
						action,
						ActionOutcome.success("Facility data refreshed.", 0L, false)
				);
				return;
			}

			// A non-operational facility accepts only a repair, and only while it is
			// awaiting one.
			if (
					!state.isOperational()
							&& (
							!state.isAwaitingRepair()
									|| action != MiningFacilityNetwork.FacilityAction.REPAIR
					)
			)
			{
				deferredOreIndexSnapshot =
						persistDeferredOreReconciliation(
								world, tile, action, deferredOreIndexSnapshot);
				sendActionSnapshot(
						player,
						tile,
						session,
						requestNonce,
						action,
						ActionOutcome.rejected(
								"This facility must be repaired before it can be managed."
						)
				);
				deny(
						player,
						facilityId,
						"This facility must be repaired before it can be managed."
				);
				return;
			}

			// A raid phase that locks management ends the session, not just this request.
			if (state.getRaidState().getPhase().locksManagement())
			{
				deferredOreIndexSnapshot =
						persistDeferredOreReconciliation(
								world, tile, action, deferredOreIndexSnapshot);
				MANAGEMENT_SESSIONS.remove(playerId);
				sendActionSnapshot(
						player,
						tile,
						session,
						requestNonce,
						action,
						ActionOutcome.rejected(
								"Facility management is locked during capture or vulnerability."
						).terminal()
				);
				deny(
						player,
						facilityId,
						"Facility management is locked during capture or vulnerability."
				);
				return;
			}

			if (!session.canActAt(now))
			{
				deferredOreIndexSnapshot =
						persistDeferredOreReconciliation(
								world, tile, action, deferredOreIndexSnapshot);
				// This rejected request has consumed its nonce but does not update the
				// cooldown baseline.
				sendActionSnapshot(
						player,
						tile,
						session,
						requestNonce,
						action,
						ActionOutcome.rejected(
								"Facility management requests are arriving too quickly."
						)
				);
				deny(
						player,
						facilityId,
						"Facility management requests are arriving too quickly."
				);
				return;
			}

			// The cooldown baseline is recorded before the action runs, so failed and no-op
			// actions also count toward the rate limit.
			session.recordAction(now);
			// These baselines let the UPGRADE check and finalizeActionMutation see what this
			// action changed.
			long managementRevisionBefore = tile.getManagementRevision();
			long interactionRevisionBefore = tile.getInteractionRevision();
			long domainRevisionBefore = state.getRevision();

			ActionOutcome outcome;
			switch (action)
			{
				case COLLECT:
					CollectionResult collection = collectOutput(player, tile);
					outcome = collection.mutated
							? ActionOutcome.success(
							collection.message, collection.amount, true
					)
							: ActionOutcome.noOp(collection.message);
					break;
				case DEPOSIT_ONE:
					outcome = depositFuel(player, tile, 1);
					break;
				case DEPOSIT_ALL:
					// The largest int count is passed as the deposit limit for a deposit-all.
					outcome = depositFuel(player, tile, Integer.MAX_VALUE);
					break;
				case WITHDRAW:
					outcome = withdrawFuel(player, tile);
					break;
				case UPGRADE:
					upgrade(player, tile);
					// An upgrade counts as successful only if it advanced the domain state
					// revision.
					boolean upgraded = tile.state().getRevision() != domainRevisionBefore;
					outcome = upgraded
							? ActionOutcome.success("Facility upgrade completed.", 0L, true)
							: ActionOutcome.noOp(
									"The facility upgrade did not change the current tier."
							);
					break;
				case ASSIGN_VILLAGE:
					outcome = reassignVillageOwner(player, tile, normalizedActionArgument);
					break;
				case UNASSIGN_VILLAGE:
					outcome = reassignVillageOwner(player, tile, null);
					break;
				case REPAIR:
					outcome = repairFacility(player, tile);
					break;
				case GUARD_UPGRADE:
					outcome = purchaseGuardUpgrade(player, tile);
					break;
				case HIRE_GUARD_BOSS:
					outcome = hireGuardBoss(player, tile, normalizedActionArgument);
					break;
				default:
					outcome = ActionOutcome.rejected("That facility action is not supported.");
					break;
			}

			// A committed mutation writes its own index snapshot, which replaces any deferred one,
			// so the deferred flag is cleared. If the index write is rejected, the mutation stays
			// applied but the session ends.
			if (outcome.mutated)
			{
				finalizeActionMutation(
						tile,
						action,
						managementRevisionBefore,
						interactionRevisionBefore
				);
				boolean indexAccepted =
						persistIndexSnapshotForAction(world, tile, action);
				deferredOreIndexSnapshot = false;
				if (!indexAccepted)
				{
					MANAGEMENT_SESSIONS.remove(playerId);
					outcome = ActionOutcome.indexPersistenceRejected(outcome.acceptedAmount);
				}
			}
			else
			{
				deferredOreIndexSnapshot =
						persistDeferredOreReconciliation(
								world, tile, action, deferredOreIndexSnapshot);
			}
			// The recorded workload is the accepted amount, including when index persistence was
			// rejected.
			if (oreTransfer != null)
			{
				oreTransfer.workload(outcome.acceptedAmount);
			}
			sendActionSnapshot(player, tile, session, requestNonce, action, outcome);
			}
			finally
			{
				// The nested finally closes the ore transfer scope even if persisting the deferred
				// reconciliation throws.
				try
				{
					deferredOreIndexSnapshot =
							persistDeferredOreReconciliation(
									world, tile, action, deferredOreIndexSnapshot);
				}
				finally
				{
					if (oreTransfer != null)
					{
						oreTransfer.close();
					}
				}
			}
		}
	}

	/**
	 * This returns null for actions with no ore transfer operation name.
	 */
	private static IceeServerDiagnostics.Scope beginOreTransferAction(
			MiningFacilityNetwork.FacilityAction action, String boundedContext)
	{
		String operation = oreTransferOperation(action, null);
		return operation.isEmpty()
				? null
				: IceeServerDiagnostics.beginCritical(
				operation, 1L, boundedContext == null ? "" : boundedContext);
	}

	/**
	 * This returns true only when ore transfer reconciliation deferred its index snapshot. Access
	 * reconciliation never defers one.
	 */
	private static boolean reconcileForManagementAction(
			ServerWorld world, MiningFacilityTileEntity tile,
			MiningFacilityNetwork.FacilityAction action)
	{
		if (isOreTransferAction(action))
		{
			return reconcileForOreTransfer(world, tile, action, "management_action");
		}
		reconcileForAccess(world, tile, action);
		return false;
	}
}
