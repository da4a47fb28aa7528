package com.draredex.mimgulf;

import java.util.HashMap;

/**
 * Mutable record for the state flags of one extension, filled in and read directly through its
 * public fields.
 */
public class ExtensionEntry {
    public boolean active;
    public boolean busy;
    public boolean failed;
    public HashMap extras;
    public boolean hidden;
    public boolean locked;
    public boolean muted;
    public boolean pending;
    public boolean ready;
    public boolean registered;
    public int status;
    
    /**
     * Every flag starts false and status starts at 1, except ready, which the last line sets back
     * to true.
     */
    public ExtensionEntry() {
        this.muted = false;
        this.hidden = false;
        this.busy = false;
        this.ready = false;
        this.locked = false;
        this.status = 1;
        this.registered = false;
        this.pending = false;
        this.active = false;
        this.failed = false;
        this.ready = true;
    }
    
    /**
     * Unlike the no-argument constructor, this one leaves ready false and takes extras and
     * registered from the caller.
     */
    public ExtensionEntry(final HashMap extras, final boolean registered) {
        this.muted = false;
        this.hidden = false;
        this.busy = false;
        this.ready = false;
        this.locked = false;
        this.status = 1;
        this.extras = extras;
        this.registered = registered;
        this.pending = false;
        this.active = false;
        this.failed = false;
    }
    
    @Override
    public String toString() {
        return "";
    }
}
