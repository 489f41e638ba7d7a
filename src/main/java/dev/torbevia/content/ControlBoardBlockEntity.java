/*
 * Gathers walker controls for a connector: nine cord ports, where port 0 faces the connector and
 * ports 1-8 each feed one control. controls() follows each control port's cord to its far end and
 * reads a desk's port value or a plunger's input. Port positions are rotated with the block's
 * facing for cord placement. Any port change marks the board dirty and, on the server, pushes a
 * block update whose tag carries the whole saved port state.
 */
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
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Quaternionf;

/**
 * The control board's block entity: port 0 is its input towards a connector, ports 1-8 each carry one control.
 */
public class ControlBoardBlockEntity extends BlockEntity implements CordEnd {
    /**
     * INPUT is a port index, while FORWARD to JUMP index the controls() array; control i sits on
     * port i+1, so CONTROLS is PORTS minus one.
     */
    public static final int INPUT = 0;
    public static final int PORTS = 9;
    public static final int FORWARD = 0;
    public static final int BACK = 1;
    public static final int LEFT = 2;
    public static final int RIGHT = 3;
    public static final int LOWER = 4;
    public static final int HIGHER = 5;
    public static final int CRAB = 6;
    public static final int JUMP = 7;
    public static final int CONTROLS = 8;

    /** Every port in block space for a north-facing board, turned with the block. */
    private static final double[][] // { x, y, z, edge, slot }
        AT = {
            {8, 3, -1, 0, -1}, {8, 8, 17, 0, 1}, {8, 3, 17, 0, 1}, {3, 3, 17, 0, 1}, {13, 3, 17, 0, 1},
            {17, 3, 8, 1, 0}, {17, 3, 13, 1, 0},
            {-1, 3, 8, -1, 0}, {-1, 3, 13, -1, 0},
        };
    private final Ports ports = new Ports(this, PORTS, this::changed);
    public ControlBoardBlockEntity(BlockPos pos, BlockState state) { super(ModContent.CONTROL_BOARD_BE.get(), pos, state); }

    @Override public Ports cords() { return ports; }
    @Override public Quaternionf portTurn() { return turn(getBlockState().getValue(SimpleFacingBlock.FACING)); }

    /** The rotation that carries the ports with a board of the given facing. */
    public static Quaternionf turn(Direction facing) {
        // Up, down and north all fall to 0, so only the three other horizontal facings turn the
        // ports.
        int y = switch (facing) { case EAST -> 90; case SOUTH -> 180; case WEST -> 270; default -> 0; };
        return new Quaternionf().rotationY((float) Math.toRadians(-y));
    }

    @Override public CordLinks.Port[] cordPorts() {
        var t = portTurn();
        var out = new CordLinks.Port[PORTS];
        // Row i of AT is port i, so AT must keep exactly PORTS rows; the edge and slot columns are
        // stored as doubles and cast back to int here.
        for (int i = 0; i < PORTS; i++)
            out[i] = CordEnd.port(t, AT[i][0], AT[i][1], AT[i][2], (int) AT[i][3], (int) AT[i][4]);
        return out;
    }

    @Override public Component portLabel(int port) { return Component.translatable("let_it_walk.control_board.port." + port); }

    /** Each control's value, read from the desk or plunger wired to its port, or 0. */
    public int[] controls() {
        int[] out = new int[CONTROLS];
        for (int i = 0; i < CONTROLS; i++) {
            // The offset skips the input port; for example BACK (1) reads port 2.
            var id = ports.cord(i + 1);
            var end = id == null ? null : CordLinks.other(this, id);
            // An unwired port, or a cord ending at anything other than a desk or plunger, leaves
            // the control at 0.
            if (end != null && end.be() instanceof ControlDeskBlockEntity desk)
                out[i] = desk.portValue(end.port());
            else if (end != null && end.be() instanceof RedstonePlungerBlockEntity socket) out[i] = socket.input();
        }
        return out;
    }

    private void changed() {
        setChanged();
        // Only the server sends the update, which carries getUpdateTag to clients so they see the
        // new cords.
        if (level != null && !level.isClientSide) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
    }

    /**
     * Registering the ports on load lets cords found through CordLinks resolve to this board.
     */
    @Override public void onLoad() { super.onLoad(); ports.register(); if (level != null && level.isClientSide) CLIENT_LOADED.add(this); }

    /**
     * The update tag is the full saved data, so clients receive the same port state that
     * saveAdditional writes.
     */
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) { return saveWithoutMetadata(registries); }
    public Packet<ClientGamePacketListener> getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }

    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) { super.saveAdditional(tag, registries); ports.save(tag); }
    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) { super.loadAdditional(tag, registries); ports.load(tag); }
}
