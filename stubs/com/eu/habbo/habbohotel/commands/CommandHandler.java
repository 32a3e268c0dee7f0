// Stand-in for the emulator's command handler: runs the command one of whose keys a chat line names.
package com.eu.habbo.habbohotel.commands;

import com.eu.habbo.habbohotel.gameclients.GameClient;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommandHandler {
    private static final Map<String, Command> COMMANDS = new LinkedHashMap<>();

    /** A command with the permission of an earlier one replaces it. */
    public static void addCommand(Command command) {
        COMMANDS.put(command.permission, command);
    }

    /** Runs the command that the line's first word after ':' names; false when none does. */
    public static boolean handleCommand(GameClient gameClient, String line) throws Exception {
        if (!line.startsWith(":")) return false;
        String[] params = line.substring(1).split(" ");
        for (Command command : COMMANDS.values()) {
            for (String key : command.keys) {
                if (key.equalsIgnoreCase(params[0])) return command.handle(gameClient, params);
            }
        }
        return false;
    }
}
