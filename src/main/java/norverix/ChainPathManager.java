/*
 * Keeps, for each active chain between two players, a list of pivot points that bends the chain
 * around block edges, and sends the chain payload to every online player when the pivots, the
 * dimension or the block-interaction rule change. tick uses the players' waist positions as
 * endpoints and replays their movement in steps of at most 0.2 blocks. Each step revalidates
 * stored pivots, slides them along their edges, releases end pivots the chain has unwound from and
 * removes cancelling folds; a route is committed only if all its straight segments miss block
 * collisions. New pivots are exposed box edges found near ray hits.
 */
package norverix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class ChainPathManager {
	/**
	 * Distance a pivot sits outside its box corner on both perpendicular axes, so it rests in open
	 * air. Segments no longer than this are never tested for collisions.
	 */
	private static final double PIVOT_CLEARANCE = 0.08;
	/**
	 * Rays are shortened by this much at each end, so a segment that starts or ends at a pivot
	 * does not hit the block that pivot wraps. It is also the side of the free cube a pivot needs
	 * and the largest release-sweep step.
	 */
	private static final double RAY_ENDPOINT_INSET = 0.04;
	/**
	 * Minimum distance between a new pivot and the segment's endpoints, and between a new pivot
	 * and other pivots inserted during the same route search.
	 */
	private static final double MIN_PIVOT_SPACING = 0.12;
	/**
	 * A candidate edge must see at least this much free line toward the far endpoint before it is
	 * accepted.
	 */
	private static final double MIN_FORWARD_CLEARANCE = 0.05;
	private static final double PROJECTED_DIRECTION_EPSILON = 1.0E-6;
	/**
	 * Tolerance on the normalized turn, which is the sine of the bend angle: a pivot counts as
	 * unwound only when its turn opposes its winding sign by more than this.
	 */
	private static final double UNWRAP_TURN_HYSTERESIS = 0.02;
	/**
	 * Tolerance for comparing coordinates along an edge and for deciding whether a box fills a
	 * whole block.
	 */
	private static final double EDGE_MATCH_EPSILON = 0.001;
	private static final double SLIDE_DISTANCE_EPSILON = 1.0E-4;
	/**
	 * Half-width, 0.02, by which a pivot's slide path is widened when it is tested against block
	 * collisions.
	 */
	private static final double PIVOT_COLLISION_RADIUS = PIVOT_CLEARANCE * 0.25;
	/**
	 * Largest endpoint displacement per substep: 0.5 blocks of movement becomes ceil(0.5 / 0.2) =
	 * 3 substeps.
	 */
	private static final double MAX_SWEPT_ENDPOINT_STEP = 0.2;
	/**
	 * Endpoint jumps longer than this are solved in one step at the new positions instead of being
	 * swept.
	 */
	private static final double MAX_SWEPT_ENDPOINT_MOVEMENT = 4.0;
	private static final double MAX_RELEASE_SWEEP_STEP = RAY_ENDPOINT_INSET;
	/**
	 * Cap on sweep samples: at 0.04 per step the sweep keeps full resolution up to 256 × 0.04 =
	 * 10.24 blocks of collapse, and longer collapses use longer steps.
	 */
	private static final int MAX_RELEASE_SWEEP_STEPS = 256;
	/**
	 * One block more than the longest chain (10). It bounds every block-by-block walk along an
	 * edge, column or face.
	 */
	private static final int EDGE_SEARCH_BLOCKS = 11;

	/**
	 * Puts the two UUIDs in a fixed order, so a chain maps to the same key whichever player it
	 * lists first.
	 */
	private record ChainKey(UUID first, UUID second) {
		/**
		 * Equal UUIDs give a key with the same value in both slots.
		 */
		private static ChainKey of(UUID first, UUID second) {
			return first.compareTo(second) <= 0 ? new ChainKey(first, second) : new ChainKey(second, first);
		}
	}

	/**
	 * A chain corner: block is the supporting block, position is offset outward from the box
	 * corner, edgeMinimum and edgeMaximum bound the supporting edge along edgeAxis, seamCompatible
	 * marks an edge from a full-block box, and windingSign is 0 until known and then ±1 for the
	 * side the chain bends around.
	 */
	private record Pivot(BlockPos block, Vec3 position, Direction.Axis edgeAxis, double edgeMinimum, double edgeMaximum, boolean seamCompatible, int windingSign) {}
	/**
	 * An edge of one collision box; position lies on the edge line and minimum and maximum span
	 * the box along edgeAxis.
	 */
	private record EdgeCandidate(Vec3 position, Direction.Axis edgeAxis, double minimum, double maximum, boolean seamCompatible) {}
	/**
	 * An edge chosen on a block, with its score and whether the line from it to the far endpoint
	 * is unobstructed; closerEdge compares these.
	 */
	private record ScoredEdge(BlockPos block, EdgeCandidate edge, double score, boolean reachesEnd) {}
	/**
	 * One block's piece of a continuous run of collinear edges, used when a pivot slides past the
	 * end of its own block.
	 */
	private record SupportedEdge(BlockPos block, double minimum, double maximum, boolean seamCompatible) {}
	/**
	 * NONE means the pivot list was restored to its prior contents, RELEASED means an end pivot
	 * was dropped, and HANDOFF means an end pivot was replaced by an edge the chain caught while
	 * unwinding.
	 */
	private enum ReleaseOutcome {
		NONE,
		RELEASED,
		HANDOFF
	}
	/**
	 * Why an end pivot may be released: its sliding target runs off the edge or past a full-block
	 * column, or the chain now turns the other way around the edge.
	 */
	private enum UnwrapReason {
		NONE,
		SUPPORT_LOST,
		TURN_REVERSED
	}

	/**
	 * Per-chain route. The pivots run from the waist of key.first's player to that of key.second's
	 * player; lastStart and lastEnd stay null until the first tick that computes endpoints.
	 */
	private static final class PathState {
		private ResourceKey<Level> dimension;
		private boolean blockInteractions;
		private Vec3 lastStart;
		private Vec3 lastEnd;
		private final List<Pivot> pivots = new ArrayList<>();

		private PathState(ResourceKey<Level> dimension, boolean blockInteractions) {
			this.dimension = dimension;
			this.blockInteractions = blockInteractions;
		}
	}

	private static final Map<ChainKey, PathState> paths = new HashMap<>();

	private ChainPathManager() {}

	/**
	 * Processes only chains whose two players are both alive and in this level; chains with a
	 * missing, dead or split pair lose their stored route.
	 */
	public static void tick(ServerLevel level) {
		for (PlayerChain chain : ChainManager.activeChains) {
			ChainKey key = ChainKey.of(chain.player1, chain.player2);
			ServerPlayer first = level.getServer().getPlayerList().getPlayer(key.first);
			ServerPlayer second = level.getServer().getPlayerList().getPlayer(key.second);
			// getPlayer yields null for a player not on the server, so an absent or dead player
			// drops the route; clearPath broadcasts only if that route had pivots.
			if (first == null
				|| second == null
				|| !first.isAlive()
				|| !second.isAlive()) {
				clearPath(level.getServer(), key, chain);
				continue;
			}
			if (first.level() != second.level()) {
				clearPath(level.getServer(), key, chain);
				continue;
			}
			// Both players are in another level, so the chain is left untouched here.
			if (first.level() != level) {
				continue;
			}

			boolean blockInteractions = level.getGameRules().get(ModGameRules.CHAIN_BLOCK_INTERACTIONS);
			// A new state starts in the current dimension, so its first tick is not a dimension
			// change, but lastStart is null, so it still counts as movement.
			PathState state = paths.computeIfAbsent(key, ignored -> new PathState(level.dimension(), blockInteractions));
			// Snapshot of the pivot positions, compared after solving to decide whether clients
			// need an update.
			List<Vec3> before = positions(state.pivots);
			boolean dimensionChanged = !state.dimension.equals(level.dimension());
			boolean gameRuleChanged = state.blockInteractions != blockInteractions;
			state.blockInteractions = blockInteractions;
			if (dimensionChanged) {
				state.dimension = level.dimension();
				state.pivots.clear();
			}

			Vec3 start = waistPosition(first);
			Vec3 end = waistPosition(second);
			// A squared threshold of 1.0E-8 means a movement above 1.0E-4 blocks counts.
			boolean endpointsMoved = dimensionChanged
				|| state.lastStart == null
				|| state.lastEnd == null
				|| state.lastStart.distanceToSqr(start) > 1.0E-8
				|| state.lastEnd.distanceToSqr(end) > 1.0E-8;
			if (blockInteractions) {
				solveMovement(level, state, start, end, endpointsMoved, dimensionChanged);
			} else {
				// With the rule off the chain is a straight line, so any pivots are dropped.
				state.pivots.clear();
			}
			state.lastStart = start;
			state.lastEnd = end;

			// Clients learn of dimension and rule changes even when the pivot list is unchanged,
			// for example empty both before and after.
			if (dimensionChanged || gameRuleChanged || !before.equals(positions(state.pivots))) {
				broadcast(level.getServer(), chain);
			}
		}
	}

	/**
	 * Chooses between a single solve and a swept one. For a swept solve it interpolates both
	 * endpoints from their last positions, so obstacles between the old and new positions are
	 * still wrapped.
	 */
	private static void solveMovement(ServerLevel level, PathState state, Vec3 start, Vec3 end, boolean endpointsMoved, boolean dimensionChanged) {
		// Still endpoints, a dimension change or a fresh state get one solve at the current
		// positions; passing endpointsMoved as false here keeps fold simplification from running
		// on a still chain.
		if (!endpointsMoved || dimensionChanged || state.lastStart == null || state.lastEnd == null) {
			solve(level, start, end, state.pivots, endpointsMoved, true, false);
			return;
		}

		Vec3 startMovement = start.subtract(state.lastStart);
		Vec3 endMovement = end.subtract(state.lastEnd);
		double movement = Math.max(startMovement.length(), endMovement.length());
		if (movement > MAX_SWEPT_ENDPOINT_MOVEMENT) {
			solve(level, start, end, state.pivots, true, true, false);
			return;
		}

		// Winding changes are allowed only when neither endpoint moves more vertically than
		// horizontally; for example, start moving (0.1, 0.3, 0) and end still gives horizontal
		// 0.1, vertical 0.3 and no winding changes.
		double horizontalMovement = Math.max(Math.hypot(startMovement.x, startMovement.z), Math.hypot(endMovement.x, endMovement.z));
		double verticalMovement = Math.max(Math.abs(startMovement.y), Math.abs(endMovement.y));
		boolean allowWindingChanges = verticalMovement <= horizontalMovement + 1.0E-4;
		// One substep per started 0.2 blocks of the larger endpoint movement, with at least one.
		int steps = Math.max(1, (int) Math.ceil(movement / MAX_SWEPT_ENDPOINT_STEP));
		boolean suppressTopologyChanges = false;
		for (int step = 1; step <= steps; step++) {
			double progress = step / (double) steps;
			// Once a substep returns a handoff, the remaining substeps of this tick run with
			// topology changes suppressed, so a freshly caught edge is not released again within
			// the same tick.
			suppressTopologyChanges |= solve(
				level,
				state.lastStart.add(startMovement.scale(progress)),
				state.lastEnd.add(endMovement.scale(progress)),
				state.pivots,
				true,
				allowWindingChanges,
				suppressTopologyChanges);
		}
	}

	/**
	 * The payload carries the rule as read from whichever player's level is found first and the
	 * pivots in the chain's own player order.
	 */
	public static ChainPayload payloadFor(MinecraftServer server, PlayerChain chain) {
		return new ChainPayload(chain.player1, chain.player2, chain.length, blockInteractions(server, chain), getPivots(chain));
	}

	/**
	 * Returns an immutable list ordered from chain.player1 to chain.player2, or an empty list if
	 * no route is stored.
	 */
	public static List<Vec3> getPivots(PlayerChain chain) {
		ChainKey key = ChainKey.of(chain.player1, chain.player2);
		PathState state = paths.get(key);
		if (state == null || state.pivots.isEmpty()) {
			return List.of();
		}

		List<Vec3> result = positions(state.pivots);
		// Stored pivots run from key.first to key.second, so they are reversed when player1 sorted
		// second.
		if (!chain.player1.equals(key.first)) {
			Collections.reverse(result);
		}
		return List.copyOf(result);
	}

	public static void remove(PlayerChain chain) {
		paths.remove(ChainKey.of(chain.player1, chain.player2));
	}

	/**
	 * Drops the stored routes of every active chain that involves the player; the next tick then
	 * rebuilds each from scratch because lastStart is null again.
	 */
	public static void invalidatePlayer(MinecraftServer server, UUID playerId) {
		for (PlayerChain chain : ChainManager.activeChains) {
			if (!chain.player1.equals(playerId) && !chain.player2.equals(playerId)) {
				continue;
			}

			PathState removed = paths.remove(ChainKey.of(chain.player1, chain.player2));
			if (removed != null && !removed.pivots.isEmpty()) {
				broadcast(server, chain);
			}
		}
	}

	public static void clear() {
		paths.clear();
	}

	/**
	 * Feet position raised by half the bounding box height, capped at 0.9: a 1.8-tall box gives
	 * 0.9, and a 1.5-tall box gives 0.75.
	 */
	static Vec3 waistPosition(ServerPlayer player) {
		return player.position().add(0.0, Math.min(0.9, player.getBbHeight() * 0.5), 0.0);
	}

	/**
	 * Advances the route to the given endpoints and returns true only when an end pivot was handed
	 * off to a new edge. If the updated route cannot be made clear, the previous pivots stay in
	 * place, unless one lost its support, in which case the list is emptied so the next solve
	 * rediscovers the route.
	 */
	private static boolean solve(
		ServerLevel level,
		Vec3 start,
		Vec3 end,
		List<Pivot> pivots,
		boolean endpointsMoved,
		boolean allowWindingChanges,
		boolean suppressTopologyChanges) {
		// With no pivots the route is built from nothing; an obstruction with no usable edge
		// leaves the list empty.
		if (pivots.isEmpty()) {
			pivots.addAll(discoverRoute(level, start, end));
			slidePivots(level, start, pivots, end);
			return false;
		}

		List<Pivot> candidate = new ArrayList<>(pivots);
		boolean supportChanged = false;
		// Each pivot is checked against the current blocks; one that cannot be kept or moved to a
		// neighbour block is removed and index is stepped back so the next pivot is not skipped.
		for (int index = 0; index < candidate.size(); index++) {
			Pivot supported = supportedPivot(level, candidate.get(index));
			if (supported == null) {
				candidate.remove(index--);
				supportChanged = true;
			} else {
				candidate.set(index, supported);
			}
		}
		slidePivots(level, start, candidate, end);
		int releases = 0;
		if (!isRouteClear(level, start, candidate, end) && !repairRoute(level, start, candidate, end)) {
			if (supportChanged) {
				pivots.clear();
			}
			return false;
		}
		// Pivots added by repair have winding sign 0 and get one here, before the turn tests below
		// rely on it.
		assignMissingWindingSigns(start, candidate, end);

		boolean handoff = false;
		// The first pass releases only pivots whose support ran out; with winding changes
		// disallowed it touches only vertical edges. Each iteration changes at most one end pivot
		// and there are at most MAX_PIVOTS iterations.
		while (!suppressTopologyChanges && releases < ChainPayload.MAX_PIVOTS) {
			ReleaseOutcome outcome = releaseEndpointPivot(level, start, end, candidate, true, !allowWindingChanges);
			if (outcome == ReleaseOutcome.NONE) {
				break;
			}

			releases++;
			if (outcome == ReleaseOutcome.HANDOFF) {
				handoff = true;
				break;
			}
		}
		// The second pass also releases pivots whose turn reversed; it runs only when winding may
		// change and no handoff happened in this call.
		if (allowWindingChanges && !suppressTopologyChanges && !handoff) {
			while (releases < ChainPayload.MAX_PIVOTS) {
				ReleaseOutcome outcome = releaseEndpointPivot(level, start, end, candidate, false, false);
				if (outcome == ReleaseOutcome.NONE) {
					break;
				}

				releases++;
				if (outcome == ReleaseOutcome.HANDOFF) {
					handoff = true;
					break;
				}
			}
		}

		slidePivots(level, start, candidate, end);
		if (endpointsMoved && allowWindingChanges && !suppressTopologyChanges && !handoff) {
			simplifyCancellingFolds(level, start, candidate, end);
		}
		// Releases, slides and fold removal may leave a blocked segment, so the candidate is
		// committed only after this final check.
		if (!isRouteClear(level, start, candidate, end)) {
			if (supportChanged) {
				pivots.clear();
			}
			return false;
		}

		pivots.clear();
		pivots.addAll(candidate);
		return handoff;
	}

	private static boolean repairRoute(ServerLevel level, Vec3 start, List<Pivot> pivots, Vec3 end) {
		return repairRoute(level, start, pivots, end, List.of());
	}

	/**
	 * Works on a copy and writes back only a fully clear route. An empty list is rebuilt by
	 * discoverRoute; otherwise missing pivots are inserted, and existingContacts seeds the spacing
	 * list, so a handoff's position keeps new pivots at least MIN_PIVOT_SPACING away.
	 */
	private static boolean repairRoute(ServerLevel level, Vec3 start, List<Pivot> pivots, Vec3 end, List<Vec3> existingContacts) {
		List<Pivot> repaired = new ArrayList<>(pivots);
		if (repaired.isEmpty()) {
			repaired.addAll(discoverRoute(level, start, end));
		} else if (!completeRoute(level, start, end, repaired, new ArrayList<>(existingContacts))) {
			return false;
		}
		if (!isRouteClear(level, start, repaired, end)) {
			return false;
		}

		pivots.clear();
		pivots.addAll(repaired);
		return true;
	}

	/**
	 * Searches greedily from each end and keeps the shorter route whose segments all ended clear,
	 * taking the forward route on a tie; if neither search ended clear the result is empty. The
	 * backward route is reversed so both run start to end.
	 */
	private static List<Pivot> discoverRoute(ServerLevel level, Vec3 start, Vec3 end) {
		List<Pivot> forward = new ArrayList<>();
		boolean forwardClear = completeRoute(level, start, end, forward, new ArrayList<>());
		List<Pivot> backward = new ArrayList<>();
		boolean backwardClear = completeRoute(level, end, start, backward, new ArrayList<>());
		Collections.reverse(backward);

		List<Pivot> route = new ArrayList<>();
		if (forwardClear && (!backwardClear || routedLength(start, forward, end) <= routedLength(start, backward, end))) {
			route.addAll(forward);
		} else if (backwardClear) {
			route.addAll(backward);
		}
		assignMissingWindingSigns(start, route, end);
		return route;
	}

	/**
	 * Tries the first pivot, then the last one, and returns the first outcome that changes the
	 * list. When only one pivot exists it is both first and last, so its result is returned
	 * without a second try.
	 */
	private static ReleaseOutcome releaseEndpointPivot(
		ServerLevel level,
		Vec3 start,
		Vec3 end,
		List<Pivot> pivots,
		boolean terminalOnly,
		boolean verticalEdgesOnly) {
		if (pivots.isEmpty()) {
			return ReleaseOutcome.NONE;
		}

		Pivot first = pivots.getFirst();
		Vec3 next = pivots.size() == 1 ? end : pivots.get(1).position;
		UnwrapReason firstReason = unwrapReason(level, start, first, next, terminalOnly);
		if ((!verticalEdgesOnly || first.edgeAxis == Direction.Axis.Y) && firstReason != UnwrapReason.NONE) {
			ReleaseOutcome outcome = removeEndpointPivot(level, start, end, pivots, true, firstReason);
			if (outcome != ReleaseOutcome.NONE || pivots.size() == 1) {
				return outcome;
			}
		}

		Pivot last = pivots.getLast();
		Vec3 previous = pivots.size() == 1 ? start : pivots.get(pivots.size() - 2).position;
		UnwrapReason lastReason = unwrapReason(level, previous, last, end, terminalOnly);
		// Reads as (verticalEdgesOnly and not vertical) or no reason: either case keeps the last
		// pivot.
		if (verticalEdgesOnly && last.edgeAxis != Direction.Axis.Y || lastReason == UnwrapReason.NONE) {
			return ReleaseOutcome.NONE;
		}

		return removeEndpointPivot(level, start, end, pivots, false, lastReason);
	}

	/**
	 * Replaces the chosen end pivot with a handoff edge when the unwinding chain would catch one,
	 * otherwise removes it; the change is kept only if the repaired route is clear and differs in
	 * position from before, else the list is restored from the snapshot.
	 */
	private static ReleaseOutcome removeEndpointPivot(
		ServerLevel level,
		Vec3 start,
		Vec3 end,
		List<Pivot> pivots,
		boolean first,
		UnwrapReason reason) {
		List<Pivot> before = new ArrayList<>(pivots);
		int index = first ? 0 : pivots.size() - 1;
		Pivot released = pivots.get(index);
		Vec3 previous = index == 0 ? start : pivots.get(index - 1).position;
		Vec3 next = index + 1 == pivots.size() ? end : pivots.get(index + 1).position;
		Pivot handoff = findReleaseHandoff(level, previous, released, next, reason);
		// A handoff closer than MIN_PIVOT_SPACING to a neighbour would make a near-zero segment,
		// so it is discarded and plain removal is tried instead.
		if (handoff != null && (handoff.position.distanceTo(previous) < MIN_PIVOT_SPACING || handoff.position.distanceTo(next) < MIN_PIVOT_SPACING)) {
			handoff = null;
		}
		if (handoff != null) {
			pivots.set(index, handoff);
			// The handoff position is passed as an existing contact so repair does not insert
			// another pivot next to it.
			if (!repairRoute(level, start, pivots, end, List.of(handoff.position))) {
				pivots.clear();
				pivots.addAll(before);
				return ReleaseOutcome.NONE;
			}

			assignMissingWindingSigns(start, pivots, end);
			slidePivots(level, start, pivots, end);
			if (isRouteClear(level, start, pivots, end) && !positions(pivots).equals(positions(before))) {
				return ReleaseOutcome.HANDOFF;
			}

			pivots.clear();
			pivots.addAll(before);
			return ReleaseOutcome.NONE;
		}

		if (first) {
			pivots.removeFirst();
		} else {
			pivots.removeLast();
		}
		if (!repairRoute(level, start, pivots, end)) {
			pivots.clear();
			pivots.addAll(before);
			return ReleaseOutcome.NONE;
		}

		assignMissingWindingSigns(start, pivots, end);
		slidePivots(level, start, pivots, end);
		if (isRouteClear(level, start, pivots, end) && !positions(pivots).equals(positions(before))) {
			return ReleaseOutcome.RELEASED;
		}

		pivots.clear();
		pivots.addAll(before);
		return ReleaseOutcome.NONE;
	}

	/**
	 * Moves the released pivot in small steps straight toward the shortcut line between its
	 * neighbours and returns the first edge either leg hits along the way, or null if both legs
	 * stay clear.
	 */
	private static Pivot findReleaseHandoff(ServerLevel level, Vec3 previous, Pivot released, Vec3 next, UnwrapReason reason) {
		Vec3 shortcut = next.subtract(previous);
		double shortcutLengthSqr = shortcut.lengthSqr();
		// Target is the released point projected onto the segment previous-next and clamped to it:
		// previous (0,0,0), next (4,0,0), released (1,2,0) gives t = 4/16 = 0.25 and target
		// (1,0,0). A near-zero segment uses previous.
		Vec3 target = shortcutLengthSqr < PROJECTED_DIRECTION_EPSILON
			? previous
			: previous.add(shortcut.scale(
				Math.clamp(released.position.subtract(previous).dot(shortcut) / shortcutLengthSqr, 0.0, 1.0)));
		Vec3 collapse = target.subtract(released.position);
		double collapseDistance = collapse.length();
		if (collapseDistance <= SLIDE_DISTANCE_EPSILON) {
			return null;
		}

		boolean turnsOwnVertex = reason == UnwrapReason.SUPPORT_LOST;
		// Collapse length over 0.04, rounded up and kept within 1 to 256: a 0.3-block collapse
		// takes 8 steps.
		int steps = Math.min(MAX_RELEASE_SWEEP_STEPS, Math.max(1, (int) Math.ceil(collapseDistance / MAX_RELEASE_SWEEP_STEP)));
		for (int step = 0; step < steps; step++) {
			// Samples sit at step midpoints, (step + 0.5) / steps of the way, so neither the
			// released point nor the target itself is tested.
			Vec3 transientPivot = released.position.add(collapse.scale((step + 0.5) / steps));
			Pivot handoff = sweptHandoff(level, previous, transientPivot, released, turnsOwnVertex);
			if (handoff != null) {
				return handoff;
			}

			handoff = sweptHandoff(level, transientPivot, next, released, turnsOwnVertex);
			if (handoff != null) {
				return handoff;
			}
		}

		return null;
	}

	/**
	 * Tests one leg of the moving chain. The released pivot's own support run is ignored so the
	 * chain does not catch on the edge it is leaving; when support was lost the leg is tested once
	 * more with nothing ignored, letting the chain catch on its former block.
	 */
	private static Pivot sweptHandoff(ServerLevel level, Vec3 transientStart, Vec3 transientEnd, Pivot released, boolean turnsOwnVertex) {
		BlockHitResult collision = firstCollision(level, transientStart, transientEnd, released);
		if (collision == null && turnsOwnVertex) {
			collision = firstCollision(level, transientStart, transientEnd);
		}
		if (collision == null) {
			return null;
		}

		// The released seam is excluded so the same edge line cannot be chosen again as its own
		// handoff.
		Pivot pivot = findPivot(level, transientStart, transientEnd, collision, List.of(), released, released);
		if (pivot == null) {
			return null;
		}

		// The winding comes from the transient legs, recording the side on which the chain met the
		// new edge.
		int windingSign = windingSign(transientStart, pivot.position, transientEnd, pivot.edgeAxis);
		return new Pivot(
			pivot.block,
			pivot.position,
			pivot.edgeAxis,
			pivot.edgeMinimum,
			pivot.edgeMaximum,
			pivot.seamCompatible,
			windingSign);
	}

	/**
	 * Returns NONE whenever the direct line from previous to next is blocked, since the pivot is
	 * then still needed. terminalOnly limits the result to lost support and skips the turn test.
	 */
	private static UnwrapReason unwrapReason(ServerLevel level, Vec3 previous, Pivot pivot, Vec3 next, boolean terminalOnly) {
		if (!isLineClear(level, previous, next)) {
			return UnwrapReason.NONE;
		}

		double equilibrium = equilibriumCoordinate(previous, pivot, next);
		List<SupportedEdge> supports = reachableEdges(level, pivot, equilibrium);
		// The pivot is lost when its equilibrium lies beyond the whole run of connected edges,
		// past the first run's minimum or the last run's maximum by more than the tolerance.
		if (equilibrium < supports.getFirst().minimum - EDGE_MATCH_EPSILON
			|| equilibrium > supports.getLast().maximum + EDGE_MATCH_EPSILON) {
			return UnwrapReason.SUPPORT_LOST;
		}
		if (hasVerticalEscapePastPivot(level, previous, pivot, next)) {
			return UnwrapReason.SUPPORT_LOST;
		}
		if (terminalOnly) {
			return UnwrapReason.NONE;
		}

		// Incoming and outgoing are taken perpendicular to the edge; their cross product along the
		// edge divided by both lengths is the sine of the bend, signed by its side.
		Vec3 incoming = projectPerpendicular(previous.subtract(pivot.position), pivot.edgeAxis);
		Vec3 outgoing = projectPerpendicular(next.subtract(pivot.position), pivot.edgeAxis);
		double incomingLengthSqr = incoming.lengthSqr();
		double outgoingLengthSqr = outgoing.lengthSqr();
		// A leg lying along the edge gives no bend direction and counts as reversed.
		if (incomingLengthSqr < PROJECTED_DIRECTION_EPSILON || outgoingLengthSqr < PROJECTED_DIRECTION_EPSILON) {
			return UnwrapReason.TURN_REVERSED;
		}
		double divisor = Math.sqrt(incomingLengthSqr * outgoingLengthSqr);
		double turn = axisComponent(incoming.cross(outgoing), pivot.edgeAxis) / divisor;
		// A pivot with winding sign 0 never reverses.
		return pivot.windingSign != 0 && pivot.windingSign * turn < -UNWRAP_TURN_HYSTERESIS
			? UnwrapReason.TURN_REVERSED
			: UnwrapReason.NONE;
	}

	/**
	 * For a vertical full-block seam, reports whether either neighbour point lies above the top or
	 * below the bottom of the column of full blocks the pivot is part of.
	 */
	private static boolean hasVerticalEscapePastPivot(ServerLevel level, Vec3 previous, Pivot pivot, Vec3 next) {
		if (!pivot.seamCompatible || pivot.edgeAxis != Direction.Axis.Y) {
			return false;
		}

		return clearsVerticalSupport(level, pivot.block, previous.y, 1)
			|| clearsVerticalSupport(level, pivot.block, previous.y, -1)
			|| clearsVerticalSupport(level, pivot.block, next.y, 1)
			|| clearsVerticalSupport(level, pivot.block, next.y, -1);
	}

	/**
	 * Slides each pivot in order, so later pivots already see the moved positions of earlier ones.
	 * A slide is kept only if its swept box, both new segments and the windings of both neighbour
	 * pivots allow it.
	 */
	private static void slidePivots(ServerLevel level, Vec3 start, List<Pivot> pivots, Vec3 end) {
		for (int index = 0; index < pivots.size(); index++) {
			Pivot pivot = pivots.get(index);
			Vec3 previous = index == 0 ? start : pivots.get(index - 1).position;
			Vec3 next = index == pivots.size() - 1 ? end : pivots.get(index + 1).position;
			Pivot slid = slidePivot(level, previous, pivot, next);
			if (slid.position.distanceToSqr(pivot.position) <= 1.0E-8) {
				continue;
			}
			if (!isSlidePathClear(level, pivot.position, slid.position)) {
				continue;
			}
			if (isLineClear(level, previous, slid.position)
				&& isLineClear(level, slid.position, next)
				&& preservesAdjacentWindings(start, pivots, end, index, slid)) {
				pivots.set(index, slid);
			}
		}
	}

	/**
	 * Each removal replaces two pivots with at most one, so the list shrinks every round and the
	 * loop ends. The scan restarts after each removal because indices and positions have changed.
	 */
	private static void simplifyCancellingFolds(ServerLevel level, Vec3 start, List<Pivot> pivots, Vec3 end) {
		boolean simplified;
		do {
			simplified = false;
			for (int index = 0; index + 1 < pivots.size(); index++) {
				if (simplifyCancellingFold(level, start, pivots, end, index)) {
					slidePivots(level, start, pivots, end);
					simplified = true;
					break;
				}
			}
		} while (simplified);
	}

	/**
	 * Replaces two adjacent full-block pivots whose windings cancel with a shorter route of at
	 * most one full-block pivot. They must be two vertical edges, or one vertical and one
	 * horizontal, whose blocks are joined by a straight line of full blocks.
	 */
	private static boolean simplifyCancellingFold(ServerLevel level, Vec3 start, List<Pivot> pivots, Vec3 end, int index) {
		Pivot first = pivots.get(index);
		Pivot second = pivots.get(index + 1);
		boolean sameAxis = first.edgeAxis == second.edgeAxis;
		boolean firstIsVertical = first.edgeAxis == Direction.Axis.Y;
		boolean secondIsVertical = second.edgeAxis == Direction.Axis.Y;
		if (!first.seamCompatible
			|| !second.seamCompatible
			|| (sameAxis && !firstIsVertical)
			|| (!sameAxis && firstIsVertical == secondIsVertical)
			|| !hasCancellingFoldWinding(first, second)) {
			return false;
		}
		if (!hasStraightFullBlockConnection(level, first.block, second.block)) {
			return false;
		}
		if (sameAxis && !hasVerticalEscapePastFold(level, start, pivots, end, index)) {
			return false;
		}
		if (!sameAxis) {
			Pivot horizontal = firstIsVertical ? second : first;
			// In a mixed pair the horizontal pivot must lie at least PIVOT_CLEARANCE above its
			// block's top face, on an upper edge.
			if (horizontal.position.y < horizontal.block.getY() + 1.0 + PIVOT_CLEARANCE - EDGE_MATCH_EPSILON) {
				return false;
			}
		}

		Vec3 previous = index == 0 ? start : pivots.get(index - 1).position;
		Vec3 next = index + 2 == pivots.size() ? end : pivots.get(index + 2).position;
		// The replacement is searched between the fold's outer neighbours and rejected if it needs
		// two or more pivots or one that is not on a full block.
		List<Pivot> replacement = discoverRoute(level, previous, next);
		if (replacement.size() > 1 || (!replacement.isEmpty() && !replacement.getFirst().seamCompatible)) {
			return false;
		}
		slidePivots(level, previous, replacement, next);
		if (!replacement.isEmpty()) {
			Pivot replacementPivot = replacement.getFirst();
			if (!hasStraightFullBlockConnection(level, first.block, replacementPivot.block)
				&& !hasStraightFullBlockConnection(level, second.block, replacementPivot.block)) {
				return false;
			}
		}
		// The replacement must be clear, shorter by more than 1.0E-4 than the route through the
		// fold, and leave the windings of the pivots on each side of the fold intact.
		if (!isRouteClear(level, previous, replacement, next)
			|| routedLength(previous, replacement, next) >= routedLength(previous, List.of(first, second), next) - 1.0E-4
			|| !preservesFoldBoundaryWindings(start, pivots, end, index, replacement)) {
			return false;
		}

		pivots.subList(index, index + 2).clear();
		pivots.addAll(index, replacement);
		return true;
	}

	/**
	 * Checks the pivot just before and the pivot just after the fold as they would sit next to the
	 * replacement; with an empty replacement they become direct neighbours.
	 */
	private static boolean preservesFoldBoundaryWindings(Vec3 start, List<Pivot> pivots, Vec3 end, int index, List<Pivot> replacement) {
		if (index > 0) {
			Pivot before = pivots.get(index - 1);
			Vec3 previous = index == 1 ? start : pivots.get(index - 2).position;
			Vec3 next = !replacement.isEmpty() ? replacement.getFirst().position : index + 2 == pivots.size() ? end : pivots.get(index + 2).position;
			if (!preservesWinding(before, previous, next)) {
				return false;
			}
		}
		if (index + 2 < pivots.size()) {
			Pivot after = pivots.get(index + 2);
			Vec3 previous = !replacement.isEmpty()
				? replacement.getLast().position
				: index == 0 ? start : pivots.get(index - 1).position;
			Vec3 next = index + 3 == pivots.size() ? end : pivots.get(index + 3).position;
			return preservesWinding(after, previous, next);
		}
		return true;
	}

	/**
	 * Tries the side toward start, walking indices down to 0 against the second pivot's block,
	 * then the side toward end, walking up to the last index against the first pivot's block.
	 */
	private static boolean hasVerticalEscapePastFold(ServerLevel level, Vec3 start, List<Pivot> pivots, Vec3 end, int index) {
		Pivot first = pivots.get(index);
		Pivot second = pivots.get(index + 1);
		if (routeSideCanEscape(level, pivots, index, 0, -1, second.block, start.y)) {
			return true;
		}

		return routeSideCanEscape(level, pivots, index + 1, pivots.size() - 1, 1, first.block, end.y);
	}

	/**
	 * True only when the endpoint's height clears the full-block column at otherFoldSupport and
	 * every pivot from foldIndex to endpointIndex is a vertical full-block seam in that column's x
	 * and z, each joined to the previous block by straight full blocks.
	 */
	private static boolean routeSideCanEscape(
		ServerLevel level,
		List<Pivot> pivots,
		int foldIndex,
		int endpointIndex,
		int step,
		BlockPos otherFoldSupport,
		double endpointY) {
		if (!clearsVerticalSupport(level, otherFoldSupport, endpointY, 1)
			&& !clearsVerticalSupport(level, otherFoldSupport, endpointY, -1)) {
			return false;
		}

		BlockPos previous = otherFoldSupport;
		for (int index = foldIndex;; index += step) {
			Pivot pivot = pivots.get(index);
			if (!pivot.seamCompatible
				|| pivot.edgeAxis != Direction.Axis.Y
				|| pivot.block.getX() != otherFoldSupport.getX()
				|| pivot.block.getZ() != otherFoldSupport.getZ()
				|| !hasStraightFullBlockConnection(level, previous, pivot.block)) {
				return false;
			}
			if (index == endpointIndex) {
				return true;
			}

			previous = pivot.block;
		}
	}

	/**
	 * Walks up to EDGE_SEARCH_BLOCKS blocks from support in direction along Y until a block with
	 * no collision; unloaded or partial shapes stop the walk with false. Example: full blocks at y
	 * 64 and 65 and air at 66, direction up: the boundary is 66 and endpointY must be at least
	 * 66.08.
	 */
	private static boolean clearsVerticalSupport(ServerLevel level, BlockPos support, double endpointY, int direction) {
		BlockPos block = support;
		for (int step = 0; step < EDGE_SEARCH_BLOCKS; step++) {
			if (!level.isLoaded(block)) {
				return false;
			}

			VoxelShape shape = level.getBlockState(block).getCollisionShape(level, block, CollisionContext.empty());
			if (shape.isEmpty()) {
				double boundary = direction > 0 ? block.getY() : block.getY() + 1.0;
				return direction > 0
					? endpointY >= boundary + PIVOT_CLEARANCE
					: endpointY <= boundary - PIVOT_CLEARANCE;
			}
			if (shape.toAabbs().stream().noneMatch(ChainPathManager::isFullBlockBox)) {
				return false;
			}

			block = block.offset(0, direction, 0);
		}
		return false;
	}

	/**
	 * turn is the winding sign times the side of the other pivot along each pivot's own axis.
	 * Pivots on the same axis cancel when their turns are opposite; pivots on different axes
	 * cancel when the turns are equal. An unknown winding or a zero offset rules the pair out.
	 */
	private static boolean hasCancellingFoldWinding(Pivot first, Pivot second) {
		Vec3 between = second.position.subtract(first.position);
		double firstDirection = axisCoordinate(between, first.edgeAxis);
		double secondDirection = -axisCoordinate(between, second.edgeAxis);
		if (first.windingSign == 0
			|| second.windingSign == 0
			|| Math.abs(firstDirection) <= EDGE_MATCH_EPSILON
			|| Math.abs(secondDirection) <= EDGE_MATCH_EPSILON) {
			return false;
		}

		int firstTurn = first.windingSign * (firstDirection < 0.0 ? -1 : 1);
		int secondTurn = second.windingSign * (secondDirection < 0.0 ? -1 : 1);
		return first.edgeAxis == second.edgeAxis ? firstTurn == -secondTurn : firstTurn == secondTurn;
	}

	/**
	 * True when the blocks differ on at most one axis and every block from first to second
	 * inclusive holds a full-block box: (0,64,0) to (0,66,0) checks three blocks. Identical
	 * positions check that block alone.
	 */
	private static boolean hasStraightFullBlockConnection(ServerLevel level, BlockPos first, BlockPos second) {
		int xDistance = Math.abs(first.getX() - second.getX());
		int yDistance = Math.abs(first.getY() - second.getY());
		int zDistance = Math.abs(first.getZ() - second.getZ());
		int changedAxes = (xDistance > 0 ? 1 : 0) + (yDistance > 0 ? 1 : 0) + (zDistance > 0 ? 1 : 0);
		if (changedAxes > 1) {
			return false;
		}
		Direction.Axis axis = xDistance > 0 ? Direction.Axis.X : yDistance > 0 ? Direction.Axis.Y : Direction.Axis.Z;
		int distance = Math.max(xDistance, Math.max(yDistance, zDistance));
		if (distance > EDGE_SEARCH_BLOCKS) {
			return false;
		}

		int direction = axisCoordinate(Vec3.atCenterOf(second), axis) < axisCoordinate(Vec3.atCenterOf(first), axis) ? -1 : 1;
		BlockPos block = first;
		for (int step = 0; step <= distance; step++) {
			if (!hasFullBlockCollision(level, block)) {
				return false;
			}
			block = offset(block, axis, direction);
		}
		return true;
	}

	private static boolean preservesAdjacentWindings(Vec3 start, List<Pivot> pivots, Vec3 end, int movedIndex, Pivot moved) {
		if (movedIndex > 0) {
			Pivot previousPivot = pivots.get(movedIndex - 1);
			Vec3 previous = movedIndex == 1 ? start : pivots.get(movedIndex - 2).position;
			if (!preservesWinding(previousPivot, previous, moved.position)) {
				return false;
			}
		}

		if (movedIndex + 1 < pivots.size()) {
			Pivot nextPivot = pivots.get(movedIndex + 1);
			Vec3 next = movedIndex + 2 == pivots.size() ? end : pivots.get(movedIndex + 2).position;
			return preservesWinding(nextPivot, moved.position, next);
		}

		return true;
	}

	/**
	 * A zero winding accepts any bend; a leg lying along the edge is rejected, while otherwise the
	 * bend may oppose the sign by up to UNWRAP_TURN_HYSTERESIS.
	 */
	private static boolean preservesWinding(Pivot pivot, Vec3 previous, Vec3 next) {
		if (pivot.windingSign == 0) {
			return true;
		}

		Vec3 incoming = projectPerpendicular(previous.subtract(pivot.position), pivot.edgeAxis);
		Vec3 outgoing = projectPerpendicular(next.subtract(pivot.position), pivot.edgeAxis);
		double incomingLengthSqr = incoming.lengthSqr();
		double outgoingLengthSqr = outgoing.lengthSqr();
		if (incomingLengthSqr < PROJECTED_DIRECTION_EPSILON || outgoingLengthSqr < PROJECTED_DIRECTION_EPSILON) {
			return false;
		}

		double divisor = Math.sqrt(incomingLengthSqr * outgoingLengthSqr);
		double turn = axisComponent(incoming.cross(outgoing), pivot.edgeAxis) / divisor;
		return pivot.windingSign * turn >= -UNWRAP_TURN_HYSTERESIS;
	}

	/**
	 * Moves the pivot along its edge to the shortest-path coordinate, clamped to the reachable
	 * run. It rebinds to the block that supports the new coordinate and keeps its winding; without
	 * a supporting edge it returns the pivot unchanged.
	 */
	private static Pivot slidePivot(ServerLevel level, Vec3 previous, Pivot pivot, Vec3 next) {
		double target = equilibriumCoordinate(previous, pivot, next);
		List<SupportedEdge> edges = reachableEdges(level, pivot, target);
		double minimum = edges.getFirst().minimum;
		double maximum = edges.getLast().maximum;
		target = Math.clamp(target, minimum, maximum);

		SupportedEdge support = supportingEdgeAt(edges, pivot, target);
		if (support == null) {
			return pivot;
		}
		return new Pivot(
			support.block,
			withAxisCoordinate(pivot.position, pivot.edgeAxis, target),
			pivot.edgeAxis,
			support.minimum,
			support.maximum,
			support.seamCompatible,
			pivot.windingSign);
	}

	/**
	 * Point on the edge line where a taut chain crosses, weighting each neighbour's coordinate by
	 * the other neighbour's perpendicular distance: previous at coordinate 0 and distance 1, next
	 * at 4 and distance 3 give (3·0 + 1·4) / 4 = 1. If both distances are near zero the pivot
	 * keeps its coordinate.
	 */
	private static double equilibriumCoordinate(Vec3 previous, Pivot pivot, Vec3 next) {
		double previousDistance = projectPerpendicular(previous.subtract(pivot.position), pivot.edgeAxis).length();
		double nextDistance = projectPerpendicular(next.subtract(pivot.position), pivot.edgeAxis).length();
		double totalDistance = previousDistance + nextDistance;
		if (totalDistance < PROJECTED_DIRECTION_EPSILON) {
			return axisCoordinate(pivot.position, pivot.edgeAxis);
		}

		double previousCoordinate = axisCoordinate(previous, pivot.edgeAxis);
		double nextCoordinate = axisCoordinate(next, pivot.edgeAxis);
		return (nextDistance * previousCoordinate + previousDistance * nextCoordinate) / totalDistance;
	}

	/**
	 * Returns the pivot's own edge alone when target is within it; otherwise extends toward
	 * target, block by block along the edge axis, with continuations kept in axis order, stopping
	 * at target, at a gap or after EDGE_SEARCH_BLOCKS blocks.
	 */
	private static List<SupportedEdge> reachableEdges(ServerLevel level, Pivot pivot, double target) {
		List<SupportedEdge> edges = new ArrayList<>();
		edges.add(new SupportedEdge(pivot.block, pivot.edgeMinimum, pivot.edgeMaximum, pivot.seamCompatible));

		int direction;
		double boundary;
		if (target < pivot.edgeMinimum - EDGE_MATCH_EPSILON) {
			direction = -1;
			boundary = pivot.edgeMinimum;
		} else if (target > pivot.edgeMaximum + EDGE_MATCH_EPSILON) {
			direction = 1;
			boundary = pivot.edgeMaximum;
		} else {
			return edges;
		}

		BlockPos block = pivot.block;
		for (int step = 0; step < EDGE_SEARCH_BLOCKS; step++) {
			boolean reachedTarget = direction < 0
				? target >= boundary - EDGE_MATCH_EPSILON
				: target <= boundary + EDGE_MATCH_EPSILON;
			if (reachedTarget) {
				break;
			}

			block = offset(block, pivot.edgeAxis, direction);
			SupportedEdge continuation = findContinuation(level, block, pivot, boundary, direction);
			if (continuation == null) {
				break;
			}
			if (direction < 0) {
				edges.addFirst(continuation);
				boundary = continuation.minimum;
			} else {
				edges.add(continuation);
				boundary = continuation.maximum;
			}
		}
		return edges;
	}

	/**
	 * Among the block's collision boxes, picks an exposed edge on the same axis and line as the
	 * pivot that touches the boundary and reaches past it, preferring the one that reaches
	 * farthest; null if the block is unloaded or has none.
	 */
	private static SupportedEdge findContinuation(ServerLevel level, BlockPos block, Pivot pivot, double boundary, int direction) {
		if (!level.isLoaded(block)) {
			return null;
		}

		VoxelShape shape = level.getBlockState(block).getCollisionShape(level, block, CollisionContext.empty());
		SupportedEdge best = null;
		for (AABB localBox : shape.toAabbs()) {
			AABB box = localBox.move(block);
			boolean seamCompatible = isFullBlockBox(localBox);
			for (EdgeCandidate candidate : edgeCandidates(box, pivot.position, seamCompatible)) {
				if (candidate.edgeAxis != pivot.edgeAxis || !isExposedEdge(level, block, candidate)) {
					continue;
				}
				if (perpendicularDistanceToSqr(candidate.position, pivot.position, pivot.edgeAxis) > PROJECTED_DIRECTION_EPSILON) {
					continue;
				}

				boolean connects = direction < 0
					? candidate.maximum >= boundary - EDGE_MATCH_EPSILON && candidate.minimum < boundary - EDGE_MATCH_EPSILON
					: candidate.minimum <= boundary + EDGE_MATCH_EPSILON && candidate.maximum > boundary + EDGE_MATCH_EPSILON;
				if (!connects) {
					continue;
				}
				if (best == null
					|| (direction < 0 && candidate.minimum < best.minimum)
					|| (direction > 0 && candidate.maximum > best.maximum)) {
					best = new SupportedEdge(block.immutable(), candidate.minimum, candidate.maximum, candidate.seamCompatible);
				}
			}
		}
		return best;
	}

	/**
	 * An edge whose interior holds the coordinate wins at once. A coordinate on a shared end point
	 * prefers the pivot's current block, then the first matching edge; null if no edge covers it.
	 */
	private static SupportedEdge supportingEdgeAt(List<SupportedEdge> edges, Pivot pivot, double coordinate) {
		SupportedEdge fallback = null;
		for (SupportedEdge edge : edges) {
			if (coordinate < edge.minimum - EDGE_MATCH_EPSILON || coordinate > edge.maximum + EDGE_MATCH_EPSILON) {
				continue;
			}
			if (coordinate > edge.minimum + EDGE_MATCH_EPSILON && coordinate < edge.maximum - EDGE_MATCH_EPSILON) {
				return edge;
			}
			if (edge.block.equals(pivot.block)) {
				fallback = edge;
			} else if (fallback == null) {
				fallback = edge;
			}
		}
		return fallback;
	}

	private static BlockPos offset(BlockPos block, Direction.Axis edgeAxis, int amount) {
		return switch (edgeAxis) {
			case X -> block.offset(amount, 0, 0);
			case Y -> block.offset(0, amount, 0);
			case Z -> block.offset(0, 0, amount);
		};
	}

	/**
	 * Repeatedly finds the first blocked segment from start, inserts a pivot there, and rescans,
	 * until every segment is clear or MAX_PIVOTS pivots exist. Returns false as soon as a blocked
	 * segment yields no pivot, leaving earlier insertions in the list.
	 */
	private static boolean completeRoute(ServerLevel level, Vec3 start, Vec3 end, List<Pivot> pivots, List<Vec3> insertedThisSolve) {
		while (pivots.size() < ChainPayload.MAX_PIVOTS) {
			boolean inserted = false;
			for (int segment = 0; segment <= pivots.size(); segment++) {
				Vec3 segmentStart = segment == 0 ? start : pivots.get(segment - 1).position;
				Vec3 segmentEnd = segment == pivots.size() ? end : pivots.get(segment).position;
				BlockHitResult obstruction = firstCollision(level, segmentStart, segmentEnd);
				if (obstruction == null) {
					continue;
				}

				Pivot pivot = findPivot(level, segmentStart, segmentEnd, obstruction, insertedThisSolve);
				if (pivot == null) {
					return false;
				}

				pivots.add(segment, pivot);
				// Each inserted position is recorded so later insertions in this search keep
				// MIN_PIVOT_SPACING from it.
				insertedThisSolve.add(pivot.position);
				inserted = true;
				break;
			}

			if (!inserted) {
				return true;
			}
		}

		return isRouteClear(level, start, pivots, end);
	}

	/**
	 * Fills only zero signs; a known sign is kept, so a pivot keeps the side it wraps even when
	 * its current bend is flat.
	 */
	private static void assignMissingWindingSigns(Vec3 start, List<Pivot> pivots, Vec3 end) {
		for (int index = 0; index < pivots.size(); index++) {
			Pivot pivot = pivots.get(index);
			if (pivot.windingSign != 0) {
				continue;
			}
			Vec3 previous = index == 0 ? start : pivots.get(index - 1).position;
			Vec3 next = index == pivots.size() - 1 ? end : pivots.get(index + 1).position;
			int windingSign = windingSign(previous, pivot.position, next, pivot.edgeAxis);
			if (windingSign != 0) {
				pivots.set(index, new Pivot(
					pivot.block,
					pivot.position,
					pivot.edgeAxis,
					pivot.edgeMinimum,
					pivot.edgeMaximum,
					pivot.seamCompatible,
					windingSign));
			}
		}
	}

	/**
	 * Sign of the bend seen along the edge axis, 0 when the unnormalized cross component is under
	 * 1.0E-6. For a Y edge, incoming (1,0,0) and outgoing (0,0,1) give a cross of (0,-1,0), so the
	 * sign is -1.
	 */
	private static int windingSign(Vec3 previous, Vec3 pivot, Vec3 next, Direction.Axis edgeAxis) {
		Vec3 incoming = projectPerpendicular(previous.subtract(pivot), edgeAxis);
		Vec3 outgoing = projectPerpendicular(next.subtract(pivot), edgeAxis);
		double turn = axisComponent(incoming.cross(outgoing), edgeAxis);
		if (Math.abs(turn) < PROJECTED_DIRECTION_EPSILON) {
			return 0;
		}
		return turn > 0.0 ? 1 : -1;
	}

	/**
	 * Drops the component along the edge axis, leaving the part in the plane across the edge.
	 */
	private static Vec3 projectPerpendicular(Vec3 vector, Direction.Axis edgeAxis) {
		return switch (edgeAxis) {
			case X -> new Vec3(0.0, vector.y, vector.z);
			case Y -> new Vec3(vector.x, 0.0, vector.z);
			case Z -> new Vec3(vector.x, vector.y, 0.0);
		};
	}

	private static double axisComponent(Vec3 vector, Direction.Axis edgeAxis) {
		return switch (edgeAxis) {
			case X -> vector.x;
			case Y -> vector.y;
			case Z -> vector.z;
		};
	}

	private static double axisCoordinate(Vec3 position, Direction.Axis edgeAxis) {
		return switch (edgeAxis) {
			case X -> position.x;
			case Y -> position.y;
			case Z -> position.z;
		};
	}

	private static Vec3 withAxisCoordinate(Vec3 position, Direction.Axis edgeAxis, double coordinate) {
		return switch (edgeAxis) {
			case X -> new Vec3(coordinate, position.y, position.z);
			case Y -> new Vec3(position.x, coordinate, position.z);
			case Z -> new Vec3(position.x, position.y, coordinate);
		};
	}

	private static double perpendicularDistanceToSqr(Vec3 first, Vec3 second, Direction.Axis edgeAxis) {
		return projectPerpendicular(first.subtract(second), edgeAxis).lengthSqr();
	}

	private static boolean isRouteClear(ServerLevel level, Vec3 start, List<Pivot> pivots, Vec3 end) {
		Vec3 previous = start;
		for (Pivot pivot : pivots) {
			if (!isLineClear(level, previous, pivot.position)) {
				return false;
			}
			previous = pivot.position;
		}
		return isLineClear(level, previous, end);
	}

	private static double routedLength(Vec3 start, List<Pivot> pivots, Vec3 end) {
		double length = 0.0;
		Vec3 previous = start;
		for (Pivot pivot : pivots) {
			length += previous.distanceTo(pivot.position);
			previous = pivot.position;
		}
		return length + previous.distanceTo(end);
	}

	/**
	 * Looks for an edge on the hit block first, then on blocks beside it along the hit face. The
	 * returned pivot has winding 0 for the caller to fill.
	 */
	private static Pivot findPivot(ServerLevel level, Vec3 start, Vec3 end, BlockHitResult obstruction, List<Vec3> insertedThisSolve) {
		return findPivot(level, start, end, obstruction, insertedThisSolve, null, null);
	}

	private static Pivot findPivot(
		ServerLevel level,
		Vec3 start,
		Vec3 end,
		BlockHitResult obstruction,
		List<Vec3> insertedThisSolve,
		Pivot ignoredSupport,
		Pivot excludedSeam) {
		BlockPos block = obstruction.getBlockPos();
		Vec3 hit = obstruction.getLocation();
		ScoredEdge best = bestEdge(level, start, end, block, hit, insertedThisSolve, ignoredSupport, excludedSeam);

		if (best == null) {
			best = bestSurfaceEdge(level, start, end, block, hit, obstruction.getDirection(), insertedThisSolve, ignoredSupport, excludedSeam);
		}

		return best == null ? null : new Pivot(best.block, best.edge.position, best.edge.edgeAxis, best.edge.minimum, best.edge.maximum, best.edge.seamCompatible, 0);
	}

	/**
	 * For each of the four directions lying in the hit face's plane, walks up to
	 * EDGE_SEARCH_BLOCKS blocks while they are loaded and solid, taking the first block with a
	 * usable edge; the best of the four directions wins.
	 */
	private static ScoredEdge bestSurfaceEdge(
		ServerLevel level,
		Vec3 start,
		Vec3 end,
		BlockPos obstructed,
		Vec3 hit,
		Direction face,
		List<Vec3> insertedThisSolve,
		Pivot ignoredSupport,
		Pivot excludedSeam) {
		ScoredEdge best = null;
		for (Direction direction : Direction.values()) {
			if (direction.getAxis() == face.getAxis()) {
				continue;
			}

			BlockPos block = obstructed;
			for (int step = 0; step < EDGE_SEARCH_BLOCKS; step++) {
				block = block.relative(direction);
				if (!level.isLoaded(block)
					|| level.getBlockState(block).getCollisionShape(level, block, CollisionContext.empty()).isEmpty()) {
					break;
				}

				ScoredEdge candidate = bestEdge(level, start, end, block, hit, insertedThisSolve, ignoredSupport, excludedSeam);
				if (candidate != null) {
					best = closerEdge(best, candidate);
					break;
				}
			}
		}
		return best;
	}

	/**
	 * Scores all edges of all boxes in the block. An edge needs pivot clearance, a seam other than
	 * the excluded one, spacing from start, end and earlier inserts, a clear line from start and
	 * at least MIN_FORWARD_CLEARANCE of free line onward.
	 */
	private static ScoredEdge bestEdge(
		ServerLevel level,
		Vec3 start,
		Vec3 end,
		BlockPos block,
		Vec3 hit,
		List<Vec3> insertedThisSolve,
		Pivot ignoredSupport,
		Pivot excludedSeam) {
		VoxelShape shape = level.getBlockState(block).getCollisionShape(level, block, CollisionContext.empty());
		if (shape.isEmpty()) {
			return null;
		}

		ScoredEdge best = null;
		for (AABB localBox : shape.toAabbs()) {
			AABB box = localBox.move(block);
			boolean seamCompatible = isFullBlockBox(localBox);
			for (EdgeCandidate edgeCandidate : edgeCandidates(box, hit, seamCompatible)) {
				Vec3 candidate = edgeCandidate.position;
				if (!isExposedEdge(level, block, edgeCandidate) || isSameSeam(excludedSeam, edgeCandidate) || candidate.distanceTo(start) < MIN_PIVOT_SPACING || candidate.distanceTo(end) < MIN_PIVOT_SPACING) {
					continue;
				}
				if (insertedThisSolve.stream().anyMatch(inserted -> inserted.distanceTo(candidate) < MIN_PIVOT_SPACING)) {
					continue;
				}

				if (firstCollision(level, start, candidate, ignoredSupport) != null) {
					continue;
				}
				BlockHitResult onward = firstCollision(level, candidate, end, ignoredSupport);
				double clearDistance = onward == null
					? candidate.distanceTo(end)
					: candidate.distanceTo(onward.getLocation());
				if (clearDistance < MIN_FORWARD_CLEARANCE) {
					continue;
				}
				boolean reachesEnd = onward == null;
				// An edge with a clear line to end scores the full path length through it;
				// otherwise only the distance from start, so such partial routes compare among
				// themselves.
				double score = reachesEnd
					? start.distanceTo(candidate) + candidate.distanceTo(end)
					: start.distanceTo(candidate);

				best = closerEdge(best, new ScoredEdge(block.immutable(), edgeCandidate, score, reachesEnd));
			}
		}
		return best;
	}

	/**
	 * An edge that reaches the end beats one that does not; otherwise the lower score wins, and a
	 * tie keeps the earlier edge.
	 */
	private static ScoredEdge closerEdge(ScoredEdge best, ScoredEdge candidate) {
		if (best == null) {
			return candidate;
		} else if (candidate.reachesEnd != best.reachesEnd) {
			return candidate.reachesEnd ? candidate : best;
		} else {
			return candidate.score < best.score ? candidate : best;
		}
	}

	/**
	 * Same axis and same perpendicular line within 1.0E-3 blocks as the released pivot; a null
	 * pivot excludes nothing.
	 */
	private static boolean isSameSeam(Pivot released, EdgeCandidate candidate) {
		return released != null
			&& candidate.edgeAxis == released.edgeAxis
			&& perpendicularDistanceToSqr(candidate.position, released.position, released.edgeAxis) <= PROJECTED_DIRECTION_EPSILON;
	}

	/**
	 * Builds the box's 12 edges, four per axis. Each edge point takes the hit's coordinate clamped
	 * to the box along the edge and sits PIVOT_CLEARANCE outside both faces: for a full block at
	 * the origin a Y edge corner lies at x -0.08 or 1.08.
	 */
	private static List<EdgeCandidate> edgeCandidates(AABB box, Vec3 hit, boolean seamCompatible) {
		List<EdgeCandidate> candidates = new ArrayList<>(12);
		double[] xs = {box.minX, box.maxX};
		double[] ys = {box.minY, box.maxY};
		double[] zs = {box.minZ, box.maxZ};

		double edgeY = Math.clamp(hit.y, box.minY, box.maxY);
		for (double x : xs) {
			for (double z : zs) {
				candidates.add(new EdgeCandidate(new Vec3(
					x + outsideOffset(x, box.minX, box.maxX),
					edgeY,
					z + outsideOffset(z, box.minZ, box.maxZ)), Direction.Axis.Y, box.minY, box.maxY, seamCompatible));
			}
		}

		double edgeX = Math.clamp(hit.x, box.minX, box.maxX);
		for (double y : ys) {
			for (double z : zs) {
				candidates.add(new EdgeCandidate(new Vec3(
					edgeX,
					y + outsideOffset(y, box.minY, box.maxY),
					z + outsideOffset(z, box.minZ, box.maxZ)), Direction.Axis.X, box.minX, box.maxX, seamCompatible));
			}
		}

		double edgeZ = Math.clamp(hit.z, box.minZ, box.maxZ);
		for (double x : xs) {
			for (double y : ys) {
				candidates.add(new EdgeCandidate(new Vec3(
					x + outsideOffset(x, box.minX, box.maxX),
					y + outsideOffset(y, box.minY, box.maxY),
					edgeZ), Direction.Axis.Z, box.minZ, box.maxZ, seamCompatible));
			}
		}

		return candidates;
	}

	/**
	 * A partial box's edge needs only free space at its point; a full-block edge must also pass
	 * the neighbour test below.
	 */
	private static boolean isExposedEdge(ServerLevel level, BlockPos block, EdgeCandidate edge) {
		if (!hasPivotClearance(level, edge.position)) {
			return false;
		}

		if (!edge.seamCompatible) {
			return true;
		}

		// A full-block edge is hidden when a full block sits next to it on either perpendicular side.
		for (Direction.Axis axis : Direction.Axis.values()) {
			if (axis == edge.edgeAxis) {
				continue;
			}
			double blockCenter = axisCoordinate(Vec3.atCenterOf(block), axis);
			int direction = axisCoordinate(edge.position, axis) < blockCenter ? -1 : 1;
			if (hasFullBlockCollision(level, offset(block, axis, direction))) {
				return false;
			}
		}

		return true;
	}

	/**
	 * True when a cube of side RAY_ENDPOINT_INSET centred on the point overlaps no block
	 * collision.
	 */
	private static boolean hasPivotClearance(ServerLevel level, Vec3 position) {
		AABB clearance = AABB.ofSize(
			position,
			RAY_ENDPOINT_INSET,
			RAY_ENDPOINT_INSET,
			RAY_ENDPOINT_INSET);
		return !level.getBlockCollisions(null, clearance).iterator().hasNext();
	}

	private static boolean isSlidePathClear(ServerLevel level, Vec3 start, Vec3 end) {
		AABB swept = new AABB(start, end).inflate(PIVOT_COLLISION_RADIUS);
		return !level.getBlockCollisions(null, swept).iterator().hasNext();
	}

	private static boolean hasFullBlockCollision(ServerLevel level, BlockPos block) {
		if (!level.isLoaded(block)) {
			return false;
		}
		VoxelShape shape = level.getBlockState(block).getCollisionShape(level, block, CollisionContext.empty());
		return shape.toAabbs().stream().anyMatch(ChainPathManager::isFullBlockBox);
	}

	/**
	 * True when the box in block-local coordinates spans 0 to 1 on every axis within
	 * EDGE_MATCH_EPSILON.
	 */
	private static boolean isFullBlockBox(AABB localBox) {
		return Math.abs(localBox.minX) <= EDGE_MATCH_EPSILON
			&& Math.abs(localBox.minY) <= EDGE_MATCH_EPSILON
			&& Math.abs(localBox.minZ) <= EDGE_MATCH_EPSILON
			&& Math.abs(localBox.maxX - 1.0) <= EDGE_MATCH_EPSILON
			&& Math.abs(localBox.maxY - 1.0) <= EDGE_MATCH_EPSILON
			&& Math.abs(localBox.maxZ - 1.0) <= EDGE_MATCH_EPSILON;
	}

	/**
	 * Picks the outward side of whichever face the value lies on; a value equally near both faces
	 * goes negative.
	 */
	private static double outsideOffset(double value, double minimum, double maximum) {
		return Math.abs(value - minimum) <= Math.abs(value - maximum)
			? -PIVOT_CLEARANCE
			: PIVOT_CLEARANCE;
	}

	/**
	 * A pivot stays valid only if its block still produces an exposed edge with the same axis,
	 * line, range and seam type that contains the pivot's coordinate.
	 */
	private static boolean isSupported(ServerLevel level, Pivot pivot) {
		if (!level.isLoaded(pivot.block)) {
			return false;
		}
		VoxelShape shape = level.getBlockState(pivot.block).getCollisionShape(level, pivot.block, CollisionContext.empty());
		if (shape.isEmpty()) {
			return false;
		}

		for (AABB localBox : shape.toAabbs()) {
			AABB box = localBox.move(pivot.block);
			boolean seamCompatible = isFullBlockBox(localBox);
			for (EdgeCandidate edge : edgeCandidates(box, pivot.position, seamCompatible)) {
				if (edge.edgeAxis == pivot.edgeAxis
					&& isExposedEdge(level, pivot.block, edge)
					&& edge.seamCompatible == pivot.seamCompatible
					&& axisCoordinate(pivot.position, pivot.edgeAxis) >= edge.minimum - EDGE_MATCH_EPSILON
					&& axisCoordinate(pivot.position, pivot.edgeAxis) <= edge.maximum + EDGE_MATCH_EPSILON
					&& Math.abs(edge.minimum - pivot.edgeMinimum) <= EDGE_MATCH_EPSILON
					&& Math.abs(edge.maximum - pivot.edgeMaximum) <= EDGE_MATCH_EPSILON
					&& perpendicularDistanceToSqr(edge.position, pivot.position, pivot.edgeAxis)
						<= PROJECTED_DIRECTION_EPSILON) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * An unsupported pivot resting on an end of its edge is moved to the neighbouring block's
	 * continuing edge, lower side first; its position and winding are kept.
	 */
	private static Pivot supportedPivot(ServerLevel level, Pivot pivot) {
		if (isSupported(level, pivot)) {
			return pivot;
		}

		double coordinate = axisCoordinate(pivot.position, pivot.edgeAxis);
		Pivot rehomed = rehomeSeamPivot(level, pivot, coordinate, -1);
		return rehomed != null ? rehomed : rehomeSeamPivot(level, pivot, coordinate, 1);
	}

	/**
	 * Only applies when the coordinate is within EDGE_MATCH_EPSILON of the edge end in that
	 * direction.
	 */
	private static Pivot rehomeSeamPivot(ServerLevel level, Pivot pivot, double coordinate, int direction) {
		double boundary = direction < 0 ? pivot.edgeMinimum : pivot.edgeMaximum;
		if (Math.abs(coordinate - boundary) > EDGE_MATCH_EPSILON) {
			return null;
		}

		BlockPos neighbor = offset(pivot.block, pivot.edgeAxis, direction);
		SupportedEdge support = findContinuation(level, neighbor, pivot, boundary, direction);
		if (support == null) {
			return null;
		}
		return new Pivot(
			support.block,
			pivot.position,
			pivot.edgeAxis,
			support.minimum,
			support.maximum,
			support.seamCompatible,
			pivot.windingSign);
	}

	private static boolean isLineClear(ServerLevel level, Vec3 start, Vec3 end) {
		return firstCollision(level, start, end) == null;
	}

	private static BlockHitResult firstCollision(ServerLevel level, Vec3 start, Vec3 end) {
		return firstCollision(level, start, end, null);
	}

	/**
	 * Returns the first block hit on the segment, or null. With ignoredSupport set, blocks on that
	 * pivot's connected support run are skipped so the ray passes through the edge being released.
	 */
	private static BlockHitResult firstCollision(ServerLevel level, Vec3 start, Vec3 end, Pivot ignoredSupport) {
		Vec3 difference = end.subtract(start);
		double length = difference.length();
		if (length <= PIVOT_CLEARANCE) {
			return null;
		}

		Vec3 direction = difference.scale(1.0 / length);
		// Both ends are pulled in by RAY_ENDPOINT_INSET so a segment resting on a pivot's own
		// corner does not hit it.
		Vec3 rayStart = start.add(direction.scale(RAY_ENDPOINT_INSET));
		Vec3 rayEnd = end.subtract(direction.scale(RAY_ENDPOINT_INSET));
		ClipContext context = new ClipContext(
			rayStart,
			rayEnd,
			ClipContext.Block.COLLIDER,
			ClipContext.Fluid.NONE,
			CollisionContext.empty());
		// A plain clip reports a miss as a result of type MISS, so only BLOCK results are
		// returned.
		if (ignoredSupport == null) {
			BlockHitResult hit = level.clip(context);
			return hit.getType() == HitResult.Type.BLOCK ? hit : null;
		}

		return BlockGetter.traverseBlocks(rayStart, rayEnd, context, (clipContext, mutableBlock) -> {
			BlockPos block = mutableBlock.immutable();
			if (isReleasedSupportBlock(level, ignoredSupport, block)) {
				return null;
			}
			BlockState state = level.getBlockState(block);
			VoxelShape shape = clipContext.getBlockShape(state, level, block);
			return level.clipWithInteractionOverride(rayStart, rayEnd, block, shape, state);
		}, ignored -> null);
	}

	/**
	 * A block counts as part of the pivot's support when it is the pivot's block, or lies on the
	 * edge line within EDGE_SEARCH_BLOCKS and every block from the pivot to it continues the edge.
	 */
	private static boolean isReleasedSupportBlock(ServerLevel level, Pivot pivot, BlockPos block) {
		if (pivot.block.equals(block)) {
			return true;
		}

		boolean aligned = switch (pivot.edgeAxis) {
			case X -> pivot.block.getY() == block.getY() && pivot.block.getZ() == block.getZ();
			case Y -> pivot.block.getX() == block.getX() && pivot.block.getZ() == block.getZ();
			case Z -> pivot.block.getX() == block.getX() && pivot.block.getY() == block.getY();
		};
		if (!aligned) {
			return false;
		}

		int offset = switch (pivot.edgeAxis) {
			case X -> block.getX() - pivot.block.getX();
			case Y -> block.getY() - pivot.block.getY();
			case Z -> block.getZ() - pivot.block.getZ();
		};
		int distance = Math.abs(offset);
		if (distance > EDGE_SEARCH_BLOCKS) {
			return false;
		}

		int direction = offset < 0 ? -1 : 1;
		double boundary = direction < 0 ? pivot.edgeMinimum : pivot.edgeMaximum;
		BlockPos supportBlock = pivot.block;
		for (int step = 0; step < distance; step++) {
			supportBlock = offset(supportBlock, pivot.edgeAxis, direction);
			SupportedEdge continuation = findContinuation(level, supportBlock, pivot, boundary, direction);
			if (continuation == null) {
				return false;
			}
			boundary = direction < 0 ? continuation.minimum : continuation.maximum;
		}
		return true;
	}

	private static List<Vec3> positions(List<Pivot> pivots) {
		List<Vec3> result = new ArrayList<>(pivots.size());
		for (Pivot pivot : pivots) {
			result.add(pivot.position);
		}
		return result;
	}

	/**
	 * Reads the rule from the level of whichever chained player is found first, falling back to
	 * the overworld when neither is online.
	 */
	private static boolean blockInteractions(MinecraftServer server, PlayerChain chain) {
		ServerPlayer player = server.getPlayerList().getPlayer(chain.player1);
		if (player == null) {
			player = server.getPlayerList().getPlayer(chain.player2);
		}
		ServerLevel level = player == null ? server.overworld() : player.level();
		return level.getGameRules().get(ModGameRules.CHAIN_BLOCK_INTERACTIONS);
	}

	private static void clearPath(MinecraftServer server, ChainKey key, PlayerChain chain) {
		PathState removed = paths.remove(key);
		if (removed != null && !removed.pivots.isEmpty()) {
			broadcast(server, chain);
		}
	}

	/**
	 * Every online player gets the update, whatever level they are in.
	 */
	private static void broadcast(MinecraftServer server, PlayerChain chain) {
		ChainPayload payload = payloadFor(server, chain);
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			ServerPlayNetworking.send(player, payload);
		}
	}
}
