// Stand-in for Dashpanels: a module giving several named analog signals.
package moth.boxxed.panels.api.module.io;

import java.util.function.BiConsumer;

public interface IMultiInput {
    void getValues(BiConsumer<String, AnalogResult> values);

    @FunctionalInterface
    interface AnalogResult {
        int getAnalog();
    }
}
