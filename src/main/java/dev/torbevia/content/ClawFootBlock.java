package dev.torbevia.content;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Claw foot: neighbouring claw feet fuse into 2x2 or 3x3 groups, regrouped whenever one is placed
 * or removed.
 */
public class ClawFootBlock extends LegFootBlock {

	/** A single foot, or a cell of a 2x2 or 3x3 group: dx/dz are the offsets from the group's NW corner. */
	public enum Part implements net.minecraft.util.StringRepresentable {
		SINGLE(0, 0, 1),
		NW(0, 0, 2), NE(1, 0, 2), SW(0, 1, 2), SE(1, 1, 2),
		X3_NW(0, 0, 3), X3_N(1, 0, 3), X3_NE(2, 0, 3),
		X3_W(0, 1, 3), X3_C(1, 1, 3), X3_E(2, 1, 3),
		X3_SW(0, 2, 3), X3_S(1, 2, 3), X3_SE(2, 2, 3);

		public final int dx, dz, size;

		Part(final int dx, final int dz, final int size) {
			this.dx = dx; this.dz = dz; this.size = size;
		}

		public String getSerializedName() { return name().toLowerCase(java.util.Locale.ROOT); }

		/** The part at (dx, dz) of a group of the given size. */
		static Part of(int size, int dx, int dz) {
			// Throws for a combination that is not listed, e.g. size 2 with dx 2.
			for (Part p : values()) if (p.size == size && p.dx == dx && p.dz == dz) return p;
			throw new IllegalArgumentException(size + " " + dx + " " + dz);
		}
	}

	public static final EnumProperty<Part> PART = EnumProperty.create("part", Part.class);

	public ClawFootBlock(BlockBehaviour.Properties properties) {
		super(properties);
		registerDefaultState(stateDefinition.any().setValue(PART, Part.SINGLE));
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		super.createBlockStateDefinition(builder);
		builder.add(PART);
	}

	// always a full block
	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return Shapes.block();
	}

	/** Whether this is a claw foot fused into a 2x2 or 3x3 group. */
	public static boolean big(BlockState state) {
		return state.getBlock() instanceof ClawFootBlock && state.getValue(PART) != Part.SINGLE;
	}

	/** The part of a claw foot, null for any other block. */
	private static Part part(BlockState state) {
		return state.getBlock() instanceof ClawFootBlock ? state.getValue(PART) : null;
	}

	/** Regroups the feet nearby when one is placed or removed, except while moving. */
	@Override
	protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moving) {
		super.onPlace(state, level, pos, old, moving);
		// Skipped when the old state was already a claw foot, so the PART changes made by join and
		// apart never start another reform.
		if (!level.isClientSide && !moving && !old.is(this)) reform(level, pos);
	}

	@Override
	protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState now, boolean moving) {
		super.onRemove(state, level, pos, now, moving);
		// Likewise, a claw foot replaced by another claw foot state does not count as a removal.
		if (!level.isClientSide && !moving && !now.is(this)) reform(level, pos);
	}

	/** Breaks up the groups around {@code at} that are no longer whole, then forms 3x3 groups,
	 *  then 2x2 groups out of single feet. */
	private static void reform(Level level, BlockPos at) {
		// First pass: a group that is missing a cell, or whose cell was replaced, is split back
		// into single feet.
		for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
			BlockPos p = at.offset(dx, 0, dz);
			Part part = part(level.getBlockState(p));
			if (part == null || part == Part.SINGLE) continue;
			BlockPos corner = p.offset(-part.dx, 0, -part.dz);
			if (!whole(level, corner, part.size)) apart(level, corner, part.size);
		}
		// form 3x3 groups, breaking up any 2x2 groups inside them first
		for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
			BlockPos p = at.offset(dx, 0, dz);
			Part part = part(level.getBlockState(p));
			if (part == null || part.size == 3) continue;
			// Corner offsets from -2 to 0 cover every 3x3 square that contains p.
			for (int cx = -2; cx <= 0; cx++) for (int cz = -2; cz <= 0; cz++) {
				BlockPos corner = p.offset(cx, 0, cz);
				// Every cell must be a single foot or part of a 2x2 group.
				if (!free(level, corner, 3)) continue;
				for (int i = 0; i < 3; i++) for (int k = 0; k < 3; k++) {
					BlockPos q = corner.offset(i, 0, k);
					Part two = part(level.getBlockState(q));
					// A 2x2 group that reaches outside the square is split whole, so its outside
					// cells become single feet.
					if (two != null && two.size == 2) apart(level, q.offset(-two.dx, 0, -two.dz), 2);
				}
				// Once joined, the square's cells hold size 3, so the later corners for them fail
				// free.
				join(level, corner, 3);
			}
		}
		// form 2x2 groups out of single feet
		for (int dx = -3; dx <= 3; dx++) for (int dz = -3; dz <= 3; dz++) {
			BlockPos p = at.offset(dx, 0, dz);
			// 2x2 groups form only from four single feet, never by regrouping existing groups.
			if (part(level.getBlockState(p)) != Part.SINGLE) continue;
			for (int cx = -1; cx <= 0; cx++) for (int cz = -1; cz <= 0; cz++) {
				BlockPos corner = p.offset(cx, 0, cz);
				if (plain(level, corner, 2)) join(level, corner, 2);
			}
		}
	}

	private static boolean whole(Level level, BlockPos corner, int size) {
		for (int i = 0; i < size; i++) for (int k = 0; k < size; k++)
			if (part(level.getBlockState(corner.offset(i, 0, k))) != Part.of(size, i, k)) return false;
		return true;
	}

	private static boolean plain(Level level, BlockPos corner, int size) {
		for (int i = 0; i < size; i++) for (int k = 0; k < size; k++)
			if (part(level.getBlockState(corner.offset(i, 0, k))) != Part.SINGLE) return false;
		return true;
	}

	/** Every cell a claw foot in a group smaller than {@code size}. */
	private static boolean free(Level level, BlockPos corner, int size) {
		for (int i = 0; i < size; i++) for (int k = 0; k < size; k++) {
			Part p = part(level.getBlockState(corner.offset(i, 0, k)));
			if (p == null || p.size >= size) return false;
		}
		return true;
	}

	/** Sets every cell to its part of a group of the given size. */
	private static void join(Level level, BlockPos corner, int size) {
		for (int i = 0; i < size; i++) for (int k = 0; k < size; k++) {
			BlockPos p = corner.offset(i, 0, k);
			// Each setBlock calls onPlace with a claw foot as the old state, which skips reform.
			level.setBlock(p, level.getBlockState(p).setValue(PART, Part.of(size, i, k)), Block.UPDATE_ALL);
		}
	}

	private static void apart(Level level, BlockPos corner, int size) {
		for (int i = 0; i < size; i++) for (int k = 0; k < size; k++) {
			BlockPos p = corner.offset(i, 0, k);
			BlockState s = level.getBlockState(p);
			// Cells that no longer hold their part of this group, such as feet since taken by
			// another group, are left as they are.
			if (part(s) == Part.of(size, i, k)) level.setBlock(p, s.setValue(PART, Part.SINGLE), Block.UPDATE_ALL);
		}
	}
}
