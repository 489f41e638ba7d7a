package dev.torbevia.content;

import dev.torbevia.ModContent;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Redstone plunger: reads the redstone input at its position and, when a cord
 * joins it to another plunger or to a control desk port, outputs the signal of
 * that far end.
 */
public class RedstonePlungerBlockEntity extends BlockEntity implements CordEnd {
    /** Bounds of the cord port, in port-local block coordinates. */
    private static final AABB BOX = new AABB(0.375, 0.125, 0.375, 0.625, 0.1875, 0.625);

    /**
     * One cord port, index 0. changed() runs when the port's cords change.
     */
    private final Ports ports = new Ports(this, 1, this::changed);

    /** Redstone input at this position, refreshed each server tick. */
    private int input;

    public RedstonePlungerBlockEntity(BlockPos pos, BlockState state) {
        super(ModContent.REDSTONE_PLUNGER_BE.get(), pos, state);
    }

    /** The current input — read by the other end of our cord. */
    public int input() { return input; }

    /* ---- cord ports ---- */

    @Override
    public Ports cords() { return ports; }

    /** Rotation from the model's local +Y onto the block's facing. */
    public Quaternionf portTurn() {
        Direction f = getBlockState().getValue(RedstonePlungerBlock.FACING);
        // This is the shortest rotation from +Y onto the facing normal; for UP it is the identity.
        return new Quaternionf().rotationTo(new Vector3f(0, 1, 0), new Vector3f(f.getStepX(), f.getStepY(), f.getStepZ()));
    }

    @Override
    public CordLinks.Port[] cordPorts() {
        Quaternionf turn = portTurn();
        // The port sits on the face centre, turned to the facing, with its
        // frame turned a further quarter turn about X.
        Vec3 face = CordLinks.turned(turn, new Vec3(0.5, 0.1875, 0.5));
        Direction f = getBlockState().getValue(RedstonePlungerBlock.FACING);
        Quaternionf rot = new Quaternionf(turn).mul(new Quaternionf().rotationX(Mth.HALF_PI));
        // The port's outward direction is the facing normal, and its hit box is BOX.
        return new CordLinks.Port[] {new CordLinks.Port(face, Vec3.atLowerCornerOf(f.getNormal()), rot, BOX)};
    }

    @Override
    public Component portLabel(int port) { return Component.empty(); }

    /* ---- ticking ---- */

    /** Read our input, take the signal from whatever is at the other end of
     *  the cord, and show the result. Server only. */
    public void tick() {
        // The client skips ticking, so input() is only kept up to date on the server.
        if (level == null || level.isClientSide) return;
        // Input is refreshed before the far end is read. A far plunger's input() holds the value
        // from its own latest tick, so it can lag by one tick depending on tick order.
        input = RedstonePlungerBlock.inputAt(level, worldPosition);
        // Output stays 0 when there is no cord, no entity at the far end, or an end that is
        // neither a plunger nor a control desk.
        int out = 0;
        UUID id = ports.cord(0);
        CordLinks.End end = id == null ? null : CordLinks.other(this, id);
        if (end != null && end.be() instanceof RedstonePlungerBlockEntity other) out = other.input();
        else if (end != null && end.be() instanceof ControlDeskBlockEntity desk) out = desk.portValue(end.port());
        // Shown as active while either the input or the output is above 0.
        RedstonePlungerBlock.show(level, worldPosition, getBlockState(), out, input > 0 || out > 0);
    }

    /** Ports changed: save, and send a block update to clients. */
    private void changed() {
        setChanged();
        // Clients only mark the entity dirty; the server sends the update.
        if (level != null && !level.isClientSide)
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
    }

    /* ---- loading / saving ---- */

    @Override
    public void onLoad() {
        super.onLoad();
        ports.register();
        if (level != null && level.isClientSide) CLIENT_LOADED.add(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients get the full saved data, which holds the cord ports.
        return saveWithoutMetadata(registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        ports.save(tag);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        ports.load(tag);
    }
}
