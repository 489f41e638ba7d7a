// Stand-in for Minecraft 1.21.1: a jukebox's song playback state (JukeboxSongPlayer); nothing plays here.
package net.minecraft.world.item;

public class JukeboxSongPlayer {
    /**
     * A bare flag; no song is held.
     */
    private boolean playing;

    public boolean isPlaying() { return playing; }

    /** Starts (true) or stops the song; the tests play one. */
    public void setPlaying(boolean playing) { this.playing = playing; }
}
