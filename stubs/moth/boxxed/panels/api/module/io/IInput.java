// Stand-in for Dashpanels: a module giving one analog (0..15) signal.
package moth.boxxed.panels.api.module.io;

public interface IInput {
    int getAnalog();
}
