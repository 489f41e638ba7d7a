/*
 * Stores a cord anchor's identity, pixel offset (u, v) and quarter-turn spin, and converts between
 * model pixels and block coordinates. The model is first spun about z, then moved by the offset,
 * then turned to the block's facing. offsetFor runs these steps in reverse to turn a point in the
 * block into an offset. fit keeps every offset inside the block, and bounds uses the same
 * transform to build the outline. The state is saved to NBT and sent to clients, and the anchor
 * registers with CordLinks whenever it loads.
 */
package dev.torbevia.content;

import dev.torbevia.ModContent;
import dev.torbevia.walker.WalkerCopy;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class CordAnchorBlockEntity extends BlockEntity {
  /**
   * A point in model pixels; offsetFor uses only its x and y as the part of the model to place at
   * the target point.
   */
  public static final Vec3 REST = new Vec3(8.0, 8.5, 5.0);

  /**
   * The model's boxes in pixels (0 to 16); fit and bounds both read every box.
   */
  public static final AABB[] BOXES = {
      new AABB(3.0, 6.0, 0.0, 13.0, 11.0, 9.0)
  };

  /**
   * A new anchor gets a random id; loading replaces it with the saved one when the tag holds one.
   */
  private UUID id = UUID.randomUUID();
  private int offsetU;
  private int offsetV;
  private int spin;

  public CordAnchorBlockEntity(BlockPos pos, BlockState state) {
    super(ModContent.CORD_ANCHOR_BE.get(), pos, state);
  }

  public UUID id() { return id; }
  public int offsetU() { return offsetU; }
  public int offsetV() { return offsetV; }
  public int spin() { return spin; }

  public void place(int u, int v, int spin) {
    // floorMod keeps spin in 0 to 3, so -1 becomes 3.
    this.spin = Math.floorMod(spin, 4);
    int[] clamped = fit(u, v, this.spin);
    offsetU = clamped[0];
    offsetV = clamped[1];
    setChanged();
    // Only the server sends the update, so clients receive the new offset and spin.
    if (level != null && !level.isClientSide) {
      level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
    }
  }

  // Clamps the pixel offset so the spun model boxes stay inside the block.
  public static int[] fit(int u, int v, int spin) {
    double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
    double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
    // Rounding cos and sin gives exact -1, 0 or 1 for quarter turns, so the corner values stay
    // whole pixels.
    double angle = spin * Math.PI / 2.0;
    double cosZ = Math.round(Math.cos(angle));
    double sinZ = Math.round(Math.sin(angle));
    for (AABB box : BOXES) {
      for (double x : new double[] {box.minX - 8.0, box.maxX - 8.0}) {
        for (double y : new double[] {box.minY - 8.0, box.maxY - 8.0}) {
          double rotatedX = x * cosZ - y * sinZ;
          double rotatedY = x * sinZ + y * cosZ;
          minX = Math.min(minX, rotatedX); maxX = Math.max(maxX, rotatedX);
          minY = Math.min(minY, rotatedY); maxY = Math.max(maxY, rotatedY);
        }
      }
    }
    // Worked case, spin 0: the box spans x -5 to 5 and y -2 to 3 about the center, so u is held to
    // -3..3 and v to -6..5. An input of u = 10 becomes 3. Depth (z) is not limited.
    return new int[] {
        (int) Math.max(Math.ceil(-8.0 - minX), Math.min(Math.floor(8.0 - maxX), u)),
        (int) Math.max(Math.ceil(-8.0 - minY), Math.min(Math.floor(8.0 - maxY), v))
    };
  }

  public static Quaternionf facingTurn(Direction facing) {
    return switch (facing) {
      case NORTH -> new Quaternionf().rotationY((float) Math.PI);
      case EAST -> new Quaternionf().rotationY((float) (Math.PI / 2.0));
      case WEST -> new Quaternionf().rotationY(-(float) (Math.PI / 2.0));
      case UP -> new Quaternionf().rotationX(-(float) (Math.PI / 2.0));
      case DOWN -> new Quaternionf().rotationX((float) (Math.PI / 2.0));
      // SOUTH, and any other direction not listed, uses no turn.
      default -> new Quaternionf();
    };
  }

  public static Vec3 toBlock(Direction facing, int u, int v, int spin, Vec3 modelPixels) {
    Vector3f point = new Vector3f(
        (float) modelPixels.x / 16f - 0.5f,
        (float) modelPixels.y / 16f - 0.5f,
        (float) modelPixels.z / 16f - 0.5f);
    // The spin is applied before the offset, so u and v always move the anchor across the face it
    // sits on, whatever the spin.
    new Quaternionf().rotationZ((float) (spin * Math.PI / 2.0)).transform(point);
    point.add(u / 16f, v / 16f, 0f);
    facingTurn(facing).transform(point);
    return new Vec3(point.x + 0.5, point.y + 0.5, point.z + 0.5);
  }

  public Vec3 toBlock(Vec3 modelPixels) {
    return toBlock(getBlockState().getValue(CordAnchorBlock.FACING), offsetU, offsetV, spin, modelPixels);
  }

  public static int[] offsetFor(Direction facing, int spin, Vec3 blockPosition) {
    Vector3f point = new Vector3f((float) blockPosition.x - 0.5f, (float) blockPosition.y - 0.5f,
        (float) blockPosition.z - 0.5f);
    // The conjugate undoes the facing turn, which takes the point back into the anchor's own
    // frame.
    facingTurn(facing).conjugate().transform(point);
    Vector3f rest = new Vector3f((float) (REST.x / 16.0 - 0.5), (float) (REST.y / 16.0 - 0.5), 0f);
    new Quaternionf().rotationZ((float) (spin * Math.PI / 2.0)).transform(rest);
    // The spun rest point is subtracted so that REST lands on the target point. The result is
    // rounded to whole pixels and then clamped by fit.
    return fit(Math.round((point.x - rest.x) * 16), Math.round((point.y - rest.y) * 16), spin);
  }

  public static AABB bounds(Direction facing, int u, int v, int spin) {
    AABB result = null;
    for (AABB box : BOXES) {
      for (int bit = 0; bit < 8; bit++) {
        // Each of the eight corners of a box is picked by bits 0 to 2 of bit (x, y, z), and each
        // corner is transformed.
        Vec3 point = toBlock(facing, u, v, spin, new Vec3(
            (bit & 1) == 0 ? box.minX : box.maxX,
            (bit & 2) == 0 ? box.minY : box.maxY,
            (bit & 4) == 0 ? box.minZ : box.maxZ));
        // The outline is the smallest box around every transformed corner.
        result = result == null ? new AABB(point, point) : result.minmax(new AABB(point, point));
      }
    }
    return result;
  }

  @Override
  public void onLoad() {
    super.onLoad();
    CordLinks.registerAnchor(this);
  }

  @Override
  public CompoundTag getUpdateTag(net.minecraft.core.HolderLookup.Provider registries) {
    // The full saved state goes to clients, including id, offset and spin.
    return saveWithoutMetadata(registries);
  }

  @Override
  public Packet<ClientGamePacketListener> getUpdatePacket() {
    return ClientboundBlockEntityDataPacket.create(this);
  }

  @Override
  protected void saveAdditional(CompoundTag tag, net.minecraft.core.HolderLookup.Provider registries) {
    super.saveAdditional(tag, registries);
    tag.putUUID("anchor", id);
    tag.putInt("offsetU", offsetU);
    tag.putInt("offsetV", offsetV);
    tag.putInt("spin", spin);
  }

  @Override
  protected void loadAdditional(CompoundTag tag, net.minecraft.core.HolderLookup.Provider registries) {
    super.loadAdditional(tag, registries);
    WalkerCopy.placedIds(tag);
    if (tag.hasUUID("anchor")) id = tag.getUUID("anchor");
    // Loaded values are normalized and clamped the same way as in place, so out-of-range saved
    // data still stays inside the block.
    spin = Math.floorMod(tag.getInt("spin"), 4);
    int[] clamped = fit(tag.getInt("offsetU"), tag.getInt("offsetV"), spin);
    offsetU = clamped[0];
    offsetV = clamped[1];
    // This also runs when a client receives an update, so the registration follows the latest id
    // and offset.
    CordLinks.registerAnchor(this);
  }
}
