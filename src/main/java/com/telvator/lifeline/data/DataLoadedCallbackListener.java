/*
 * A single-method callback interface that takes no arguments and returns nothing.
 */
package com.telvator.lifeline.data;

public interface DataLoadedCallbackListener {
    void execute();
}
