package dev.torbevia.content;

/** A block entity that is (or belongs to) a walker. Lets shared rendering and logic
 *  work for every such block. */
public interface WalkerHost {
    /** The walker this block belongs to. */
    WalkerCoreBlockEntity walker();
}
