package dev.torbevia.content;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.torbevia.ModContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.api.module.io.IInput;
import moth.boxxed.panels.api.module.io.IMultiInput;
import moth.boxxed.panels.api.panel.AbstractPanelBlock;
import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;
import moth.boxxed.panels.api.panel.PanelType;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector2i;

public class ControlDeskBlockEntity extends AbstractPanelBlockEntity implements CordEnd {

    public static final int PORTS = 10;

  private static final float TOP = 13f / 16f;

  public static final String VALUE = "\u0001";
    public static final String ARM = VALUE + "\u0002arm";

    private final Ports ports = new Ports(this, PORTS, this::changed);

    private final String[] sources = new String[PORTS];

    private static final String FROM = "\u0003";

    public ControlDeskBlockEntity(BlockPos pos, BlockState state) {
        super(PanelType.DEFAULT, ModContent.CONTROL_DESK_BE.get(), pos, state);
    }

    @Override public Ports cords() { return ports; }
    @Override public Quaternionf portTurn() { return ControlBoardBlockEntity.turn(facing()); }

      // Per port: x, y, z in pixels, then the outward x and z direction.
      private static final double[][] AT = {
        {17,10,13, 1,0},{13,10,17, 0,1},{ 8,10,17, 0,1},{ 3,10,17, 0,1},{-1,10,13,-1,0},
        {17, 5,13, 1,0},{13, 5,17, 0,1},{ 8, 5,17, 0,1},{ 3, 5,17, 0,1},{-1, 5,13,-1,0}};

    private Direction facing() { return getBlockState().getValue(AbstractPanelBlock.FACING); }

    // Side ports only exist on the outer ends of a row of desks.
    public boolean present(int i) {
        AbstractPanelBlock.Shape shape = getBlockState().getValue(AbstractPanelBlock.SHAPE);
        if (i == 0 || i == 5) return shape == AbstractPanelBlock.Shape.SINGLE || shape == AbstractPanelBlock.Shape.LEFT;
        if (i == 4 || i == 9) return shape == AbstractPanelBlock.Shape.SINGLE || shape == AbstractPanelBlock.Shape.RIGHT;
        return true;
    }

    @Override
    public CordLinks.Port[] cordPorts() {
        Quaternionf turn = portTurn();
        CordLinks.Port[] out = new CordLinks.Port[PORTS];
        for (int i = 0; i < PORTS; i++) {
            if (present(i)) out[i] = CordEnd.port(turn, AT[i][0], AT[i][1], AT[i][2],
                    (int) AT[i][3], (int) AT[i][4]);
        }
        return out;
    }

    public List<ControlDeskBlockEntity> row() {
        List<ControlDeskBlockEntity> out = new ArrayList<>();
        if (level == null) { out.add(this); return out; }
        Direction f = facing();
        Direction left = f.getClockWise();
        BlockPos start = worldPosition;
        for (int n = 0; n < 64 && level.getBlockEntity(start.relative(left)) instanceof ControlDeskBlockEntity d
                && d.facing() == f; n++) start = start.relative(left);
        BlockPos at = start;
        for (int n = 0; n < 64 && level.getBlockEntity(at)
                instanceof ControlDeskBlockEntity d && d.facing() == f; n++, at = at.relative(left.getOpposite())) out.add(d);
        if (!out.contains(this)) out.add(this);
        return out;
    }

    public List<Integer> numbered() { List<Integer> out = new ArrayList<>(); for (int i = 0; i < PORTS; i++) if (present(i)) out.add(i); return out; }

    public int slot(int port) {
        int before = 0;
        for (ControlDeskBlockEntity d : row()) {
            if (d == this) break;
            before += d.numbered().size();
        }
        int at = numbered().indexOf(port);
        return at < 0 ? 0 : before + at + 1;
    }

    public int slots() { int n = 0; for (ControlDeskBlockEntity d : row()) n += d.numbered().size(); return n; }

    @Override
    public Component portLabel(int port) {
        Component place = Component.translatable("let_it_walk.control_desk.port", slot(port));
        String source = port >= 0 && port < PORTS ? sources[port] : null;
        if (source == null) return place;
        String own = own(source);
        if (own.endsWith(ARM)) {
            return place.copy()
                    .append(Component.literal(": " + own.substring(0, own.length() - ARM.length()) + " / ")
                            .withStyle(ChatFormatting.GRAY))
                    .append(Component.translatable("let_it_walk.control_desk.arm").withStyle(ChatFormatting.GRAY));
        }
        return place.copy().append(Component.literal(": " + describe(own)).withStyle(ChatFormatting.GRAY));
    }

    public static String describe(String source) {
        int at = source.indexOf(VALUE);
        return at < 0 ? source : source.substring(0, at) + " / " + source.substring(at + VALUE.length());
    }

    // Strips the prefix naming the desk the source sits on.
    private static String own(String stored) {
        int at = stored.indexOf(FROM);
        return at < 0 ? stored : stored.substring(at + FROM.length());
    }

    @Nullable
    private ControlDeskBlockEntity deskOf(String stored) {
        int at = stored.indexOf(FROM);
        if (at < 0) return this;
        String[] parts = stored.substring(0, at).split(",");
        if (parts.length != 3 || level == null) return null;
        try {
            BlockPos pos = worldPosition.offset(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
            return level.getBlockEntity(pos) instanceof ControlDeskBlockEntity d ? d : null;
        } catch (NumberFormatException e) { return null; }
    }

    private String stored(ControlDeskBlockEntity from, String source) {
        if (from == this) return source;
        var offset = from.getBlockPos().subtract(worldPosition);
        return offset.getX() + "," + offset.getY() + "," + offset.getZ() + FROM + source;
    }

  public int portValue(int port) {
    String stored = port >= 0 && port < PORTS && present(port) ? sources[port] : null;
        if (stored == null) return 0;
        ControlDeskBlockEntity from = deskOf(stored);
        if (from == null) return 0;
    String source = own(stored);
    int at = source.indexOf(VALUE);
    Module module = from.getModule(at < 0 ? source : source.substring(0, at));
    if (at < 0) return module instanceof IInput in ? Mth.clamp(in.getAnalog(), 0, 15) : 0;
        if (!(module instanceof IMultiInput multi)) return 0;
        Map<String, IMultiInput.AnalogResult> values = new HashMap<>();
        multi.getValues(values::put);
        IMultiInput.AnalogResult value = values.get(source.substring(at + VALUE.length()));
        return value == null ? 0 : Mth.clamp(value.getAnalog(), 0, 15);
    }

    public static boolean isJoystick(@Nullable Module module) {
        List<String> v = module == null ? List.of() : values(module);
        return v.contains("top") && v.contains("bottom") && v.contains("left") && v.contains("right");
    }

    public int[] armInput(int port) {
        String stored = port >= 0 && port < PORTS && present(port) ? sources[port] : null;
        if (stored == null || !own(stored).endsWith(ARM)) return null;
        ControlDeskBlockEntity from = deskOf(stored);
        if (from == null) return null;
        String source = own(stored);
        Module module = from.getModule(source.substring(0, source.length() - ARM.length()));
        if (!(module instanceof IMultiInput multi) || !isJoystick(module)) return null;
        Map<String, IMultiInput.AnalogResult> values = new HashMap<>();
        multi.getValues(values::put);
        int[] out = new int[4];
        String[] ways = {"top", "bottom", "left", "right"};
        for (int i = 0; i < 4; i++) {
            IMultiInput.AnalogResult v = values.get(ways[i]);
            out[i] = v == null ? 0 : Mth.clamp(v.getAnalog(), 0, 15);
        }
        return out;
    }

    public int slotOf(String source) {
        for (ControlDeskBlockEntity d : row())
            for (int i = 0; i < PORTS; i++)
                if (d.sources[i] != null && d.present(i) && d.deskOf(d.sources[i]) == this
                        && own(d.sources[i]).equals(source)) return d.slot(i);
        return 0;
    }

    public void assignSlot(String source, int slot) {
        List<ControlDeskBlockEntity> row = row();
        for (ControlDeskBlockEntity d : row) for (int i = 0; i < PORTS; i++)
            if (d.sources[i] != null && d.deskOf(d.sources[i]) == this && own(d.sources[i]).equals(source)) { d.sources[i] = null; d.changed(); }
        int n = 0;
        for (ControlDeskBlockEntity d : row) for (int i : d.numbered()) { if (++n != slot) continue; d.sources[i] = d.stored(this, source); d.changed(); return; }
    }

  public void assign(String source, int port) { assignSlot(source, port < 0 ? 0 : slot(port)); }

    @Override
    public void tick(Level level, BlockPos pos, BlockState state) {
        super.tick(level, pos, state);
        if (level.isClientSide) return;
        for (int i = 0; i < PORTS; i++) {
            if (!present(i) && ports.cord(i) != null) CordLinks.cut(this, i);
        }
    }

    public static List<String> values(Module module) {
        List<String> out = new ArrayList<>();
        if (module instanceof IInput) out.add(null);
        else if (module instanceof IMultiInput multi) multi.getValues((name, value) -> out.add(name));
        return out;
    }

    public static String source(String module, @Nullable String value) {
        return value == null ? module : module + VALUE + value;
    }

    private void changed() { setChanged(); blockChanged(); }

    @Override public void transformPanelClipping(com.mojang.blaze3d.vertex.PoseStack pose) {
        pose.translate(0f, TOP, 0f);
        pose.rotateAround(com.mojang.math.Axis.YP.rotationDegrees(turnDegrees()), 0.5f, 0f, 0.5f);
    }

    public float turnDegrees() {
        Direction f = facing();
        return f.toYRot() + (f.getAxis() == Direction.Axis.Z ? 0 : 180);
    }

  @Override
  public boolean canPlaceModuleOnSurface(Vec3 position, Direction face) {
    return face == Direction.UP && Math.abs(position.y - TOP) < 1.0E-3 && position.z <= 4.0 / 16.0 + 1.0E-3;
  }

  @Override
  public Vector2i getPosForModule(Vec3 local) {
    return new Vector2i((int) Math.round(Mth.map(local.x, -0.5, 0.5, 0.0, 16.0)),
        (int) Math.round(Mth.map(local.z, -0.5, 4.0 / 16.0, 0.0, 12.0)));
  }

  @Override
  public BiConsumer<Module, PoseStack> getIndividualModuleTransform() {
    return (module, pose) -> {
      float epsilon = 0;
      if (module.getPos().x == 0) epsilon = 1.0E-4F;
      else if (module.getPos().x + module.getSize().x == 16) epsilon = -1.0E-4F;
      pose.translate(module.getPos().x / 16.0F + epsilon, 0, module.getPos().y / 16.0F);
    };
  }

  @Override public void renderTransform(com.mojang.blaze3d.vertex.PoseStack pose) { pose.translate(0f, TOP, 0f); }
    @Override public Vector2i getContentArea() { return new Vector2i(16, 12); }

    @Override public void onLoad() { super.onLoad(); ports.register(); if (level != null && level.isClientSide)
            CLIENT_LOADED.add(this); }

    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        CompoundTag own = new CompoundTag();
        ports.save(own);
        for (int i = 0; i < PORTS; i++) if (sources[i] != null) own.putString("src" + i, sources[i]);
        tag.put("let_it_walk", own);
    }

    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        CompoundTag own = tag.getCompound("let_it_walk");
        ports.load(own);
        for (int i = 0; i < PORTS; i++) sources[i] = own.contains("src" + i) ? own.getString("src" + i) : null;
    }
}
