// Stand-in for Dashpanels: the kind of a panel.
package moth.boxxed.panels.api.panel;

public enum PanelType {
    DEFAULT
}
