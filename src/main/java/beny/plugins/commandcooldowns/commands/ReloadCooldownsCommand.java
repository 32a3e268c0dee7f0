/*
 * Chat command added by Main under the cmd_updatecooldowns permission; running it reloads the
 * rules from the database, which also clears all running cooldowns, then whispers the completion
 * text and reports success.
 */
package beny.plugins.commandcooldowns.commands;

import beny.plugins.commandcooldowns.Main;

import com.eu.habbo.Emulator;
import com.eu.habbo.habbohotel.commands.Command;
import com.eu.habbo.habbohotel.gameclients.GameClient;

public class ReloadCooldownsCommand extends Command {
    private final Main _main;

    public ReloadCooldownsCommand(Main main, String permission, String[] keys) {
        super(permission, keys);
        _main = main;
    }

    @Override
    public boolean handle(GameClient gameClient, String[] args) throws Exception {
        this._main.reloadCooldowns();
        gameClient.getHabbo().whisper(Emulator.getTexts().getValue("cmd_updatecooldowns.message.completed"));
        return true;
    }
}
