// Stand-in for NeoForge 21.1: extra data handed to a model (ModelData).
package net.neoforged.neoforge.client.model.data;

public final class ModelData {
    public static final ModelData EMPTY = new ModelData();

    private ModelData() {}
}
