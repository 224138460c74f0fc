package com.elrora.mmm.listener;

/**
 * Told when a widget has been measured and is about to be placed, so it can work out its own
 * position.
 */
public interface InitializedListener {
    void onInitialized();
}
