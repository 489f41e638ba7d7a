// Stand-in for Dashpanels: a category of the in-game wiki.
package moth.boxxed.panels.api.wiki;

public record WikiCategory(String id) {
}
