package com.elrora.mmm.listener;

/**
 * To get the number of the step at each step counter.
 */
public interface StepListener {
    /**
     * For get number step at step counter.
     */
    public void onStep();
}
