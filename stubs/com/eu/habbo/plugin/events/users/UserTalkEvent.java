// Stand-in for the emulator's event fired when a user says a chat line.
package com.eu.habbo.plugin.events.users;

import com.eu.habbo.habbohotel.users.Habbo;
import com.eu.habbo.plugin.Event;

public class UserTalkEvent extends Event {
    public final Habbo habbo;
    public final ChatMessage chatMessage;

    public UserTalkEvent(Habbo habbo, String message) {
        this.habbo = habbo;
        this.chatMessage = new ChatMessage(habbo, message);
    }

    public record ChatMessage(Habbo habbo, String message) {
        public Habbo getHabbo() { return this.habbo; }
        public String getMessage() { return this.message; }
    }
}
