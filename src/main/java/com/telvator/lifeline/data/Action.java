/*
 * Holds one choice a player can pick: a display title, an identifier and a destructive flag.
 * Nested classes carry no data except StoryDataNotificationEvent, which wraps a list of
 * LifeLineNotification objects.
 */
package com.telvator.lifeline.data;

import java.util.List;

public class Action {
    public boolean destructive;
    public String identifier;
    public String title;

    /**
     * Parameter order (title, identifier, destructive) differs from the field order.
     */
    public Action(String title, String identifier, boolean destructive) {
        this.destructive = destructive;
        this.title = title;
        this.identifier = identifier;
    }

    public static class DataLoaded {
    }

    public static class StoryDataNotificationEvent {
        public List<LifeLineNotification> lifeLineNotifications;

        public StoryDataNotificationEvent(List<LifeLineNotification> lifeLineNotifications) {
            this.lifeLineNotifications = lifeLineNotifications;
        }
    }

    public static class StoryDataUpdated {
    }
}
