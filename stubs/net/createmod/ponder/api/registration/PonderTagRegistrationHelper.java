// Stand-in for Ponder: registers tags and the components filed under them.
package net.createmod.ponder.api.registration;

public interface PonderTagRegistrationHelper<T> {
    void addTag(T tag, String title, String description);

    void addToTag(T tag, T component);
}
