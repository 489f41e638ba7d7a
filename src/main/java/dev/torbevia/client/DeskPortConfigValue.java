package dev.torbevia.client;

import dev.torbevia.content.ControlDeskBlockEntity;
import dev.torbevia.network.DeskPortPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import moth.boxxed.panels.api.module.config.ModuleConfigValue;
import moth.boxxed.panels.api.module.config.gui.ConfigFrameBuilder;
import moth.boxxed.panels.api.module.config.gui.widgets.ValuesButtonFrameWidget;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.util.StringRepresentable;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The "place" row for a control-desk module: which desk slot an output of this module occupies,
 * picked with the widget's button or the scroll wheel. Applying a change updates the local desk,
 * if loaded, and sends it to the server.
 */
public class DeskPortConfigValue extends ModuleConfigValue<DeskPortConfigValue.Place, DeskPortConfigValue> {
    private final BlockPos pos;
    private final String module;
    /** The output being placed, or {@code null} for a whole-module place. */
    @Nullable private final String valueName;
    private final Place[] places;
    private Place sent; // cache to not send redundant payloads

    /** {@code 0} is "unplaced"; {@code 1..} the slots. */
    public record Place(int n) implements StringRepresentable {
        @Override
        public String getSerializedName() {
            return n == 0 ? "\u2014" : String.valueOf(n);
        }
    }

    private DeskPortConfigValue(BlockPos pos, String module, @Nullable String valueName, int slot, int slots) {
        super("let_it_walk_desk_port", new Place(0));
        this.pos = pos;
        this.module = module;
        this.valueName = valueName;
        places = new Place[slots + 1];
        for (int i = 0; i < places.length; i++) places[i] = new Place(i);
        value = places[Math.min(slot, slots)];
        sent = value;
        setRevertable(false);
    }

    public void apply() {
        if (value.equals(sent)) return;
        sent = value;
        send(value);
    }

    /** One place row per assignable output of the module. Empty for anything that is not a module on
     *  a control desk. */
    public static List<DeskPortConfigValue> of(moth.boxxed.panels.api.module.Module module, BlockPos pos) {
        List<DeskPortConfigValue> out = new ArrayList<>();
        if (!(module.parentBlockEntity instanceof ControlDeskBlockEntity desk)) return out;
        int slots = desk.slots();
        for (String value : ControlDeskBlockEntity.values(module))
            out.add(new DeskPortConfigValue(pos, module.getName(), value,
                    desk.slotOf(ControlDeskBlockEntity.source(module.getName(), value)), slots));
        // Joysticks get an extra row for their arm slot.
        if (ControlDeskBlockEntity.isJoystick(module))
            out.add(new DeskPortConfigValue(pos, module.getName(), "\u0002arm",
                    desk.slotOf(ControlDeskBlockEntity.source(module.getName(), "\u0002arm")), slots));
        return out;
    }

    private void send(Place place) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null && mc.level.getBlockEntity(pos) instanceof ControlDeskBlockEntity desk)
            desk.assignSlot(ControlDeskBlockEntity.source(module, valueName), place.n());
        PacketDistributor.sendToServer(new DeskPortPayload(pos, module, valueName == null ? "" : valueName,
                place.n()));
    }

    @Override
    public Component getName() {
        if (valueName == null) return Component.translatable("let_it_walk.control_desk.place");
        if ("\u0002arm".equals(valueName))
            return Component.translatable("let_it_walk.control_desk.arm_slot");
        return Component.translatable("let_it_walk.control_desk.place_of", valueName(valueName));
    }

    /** Known value names run through the language; any other name passes through as-is. */
    private static Component valueName(String value) {
        return switch (value) {
            case "top", "bottom", "left", "right", "trigger", "turned",
                    "in slot", "Selected Button" ->
                    Component.translatable("let_it_walk.control_desk.value." + value.replace(' ', '_').toLowerCase(Locale.ROOT));
            default -> Component.literal(value);
        };
    }

    @Override
    public void buildGuiFrame(ConfigFrameBuilder builder) {
        builder.addWidget(new Button(this, places));
        builder.nextRow();
        builder.addLabel(Component.translatable("let_it_walk.control_desk.place_hint"));
    }

    private static final class Button extends ValuesButtonFrameWidget<Place, DeskPortConfigValue> {
        private final Place[] places;

        Button(DeskPortConfigValue value, Place[] places) {
            super(value, () -> places, Minecraft.getInstance().font, 32, 16, value.getName());
            this.places = places;
        }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
            if (scrollY != 0 && isMouseOver(mouseX, mouseY)) {
                valueIndex = Mth.positiveModulo(valueIndex + (scrollY > 0 ? 1 : -1), places.length);
                configValue.set(places[valueIndex]);
                return true;
            }
            return false;
        }
    }

    @Override
    public void save(CompoundTag tag, HolderLookup.Provider registries) {}

    @Override
    public void load(CompoundTag tag, HolderLookup.Provider registries) {}
}
