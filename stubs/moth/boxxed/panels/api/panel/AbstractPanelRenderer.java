// Stand-in for Dashpanels: renders a panel's modules in place (the modules draw nothing here).
package moth.boxxed.panels.api.panel;

import com.mojang.blaze3d.vertex.PoseStack;

import moth.boxxed.panels.api.module.Module;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;

public abstract class AbstractPanelRenderer<T extends AbstractPanelBlockEntity> implements BlockEntityRenderer<T> {
    @Override
    public void render(T be, float partialTick, PoseStack ps, MultiBufferSource buffers, int light, int overlay) {
        renderModules(be, partialTick, ps, buffers, light, overlay);
    }

    protected void renderModules(T be, float partialTick, PoseStack ps, MultiBufferSource buffers, int light, int overlay) {
        ps.pushPose();
        be.renderTransform(ps);
        for (Module module : be.getModules().values()) {
            ps.pushPose();
            be.getIndividualModuleTransform().accept(module, ps);
            module.render(be, ps, partialTick, buffers, light, overlay);
            ps.popPose();
        }
        ps.popPose();
    }

}
