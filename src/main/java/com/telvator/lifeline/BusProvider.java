package com.telvator.lifeline;

import com.squareup.otto.Bus;

/**
 * The one event bus of the app; events are posted and delivered on the main thread.
 */
public class BusProvider {

    private static Bus sBus = new Bus();

    public static Bus getInstance() {
        return sBus;
    }

    private BusProvider() {
    }
}
