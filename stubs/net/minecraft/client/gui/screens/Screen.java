// Stand-in for Minecraft 1.21.1: a GUI screen holding its title and widgets (Screen).
package net.minecraft.client.gui.screens;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class Screen {
    protected final Component title;
    protected final List<Object> children = new ArrayList<>();

    protected Screen(Component title) { this.title = title; }


    protected <T> T addWidget(T widget) {
        children.add(widget);
        return widget;
    }

    public void removed() {}

    public static boolean hasControlDown() {
        // Checks only the Control keys, where the game checks the Command keys on macOS.
        long w = Minecraft.getInstance().getWindow().getWindow();
        return InputConstants.isKeyDown(w, InputConstants.KEY_LCONTROL) || InputConstants.isKeyDown(w, InputConstants.KEY_RCONTROL);
    }
}
