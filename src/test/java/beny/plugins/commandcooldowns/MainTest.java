/*
 * Tests the cooldown plug-in's Main against the stub emulator and a live MariaDB database. Before
 * all tests, it drops the cooldown table and the permission column, sets isReady, and then enables
 * Main; the first test selects from both, so enabling has to create them again. Rules are inserted
 * with rule() and are loaded either by firing EmulatorLoadedEvent or by running the update
 * command. Chat lines are fired as UserTalkEvents, and the event's cancelled flag shows whether
 * the line was held. The plug-in's handlers, the command map, the texts and the whispers are
 * static, so they carry over from one test to the next.
 */
package beny.plugins.commandcooldowns;

import static org.junit.jupiter.api.Assertions.*;

import com.eu.habbo.Emulator;
import com.eu.habbo.habbohotel.commands.CommandHandler;
import com.eu.habbo.habbohotel.gameclients.GameClient;
import com.eu.habbo.habbohotel.users.Habbo;
import com.eu.habbo.plugin.events.emulator.EmulatorConfigUpdatedEvent;
import com.eu.habbo.plugin.events.emulator.EmulatorLoadedEvent;
import com.eu.habbo.plugin.events.users.UserTalkEvent;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The plug-in's jobs, run in the emulator's stand-in against the local MariaDB server. */
class MainTest {
    /**
     * Collects, in order, each text whispered to a user made by user(). It is cleared before each
     * test, and some tests clear it again just before they check it.
     */
    static final List<String> whispers = new ArrayList<>();

    @BeforeAll
    static void load() throws Exception {
        sql("DROP TABLE IF EXISTS `command_cooldowns`");
        // DROP COLUMN IF EXISTS is MariaDB syntax, so the drop does not fail when the column is
        // absent.
        sql("ALTER TABLE `permissions` DROP COLUMN IF EXISTS `cmd_updatecooldowns`");
        // isReady is set before onEnable, so the plug-in is enabled into an emulator that has
        // already loaded.
        Emulator.isReady = true;
        new Main().onEnable();
    }

    @BeforeEach
    void clear() throws Exception {
        // Empties the table so that rules inserted by one test are not loaded by the next.
        sql("DELETE FROM `command_cooldowns`");
        whispers.clear();
    }

    static void sql(String sql, Object... params) throws Exception {
        try (Connection connection = Emulator.getDatabase().getDataSource().getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            // JDBC parameters are 1-based, so params[0] binds the first ?.
            for (int i = 0; i < params.length; i++) statement.setObject(i + 1, params[i]);
            statement.execute();
        }
    }

    /**
     * ranks is stored as given, and it may be null.
     */
    static void rule(String command, int seconds, String ranks) throws Exception {
        sql("INSERT INTO `command_cooldowns` (`command`, `cooldown_time`, `ranks`) VALUES (?, ?, ?)", command, seconds, ranks);
    }

    static Habbo user(int id, int rank) {
        // This anonymous subclass sends whispers to the list instead of printing them.
        return new Habbo(id, rank) {
            @Override
            public void whisper(String text) { whispers.add(text); }
        };
    }

    /** Fires the chat line as the emulator does; true when the plug-in cancelled it. */
    static boolean held(int id, int rank, String message) throws Exception {
        // Only the event listeners run here, not CommandHandler, so the command itself never
        // executes.
        UserTalkEvent event = new UserTalkEvent(user(id, rank), message);
        Emulator.getPluginManager().fireEvent(event);
        return event.isCancelled();
    }

    static boolean command(String line) throws Exception {
        // The command always runs as user 1 with rank 1, and the result is false when no
        // registered key matches the first word.
        return CommandHandler.handleCommand(new GameClient(user(1, 1)), line);
    }

    static void setText(String key, String value) throws Exception {
        // Uses reflection into the stub's private Properties, because register uses putIfAbsent
        // and cannot overwrite a key.
        Field texts = Emulator.Texts.class.getDeclaredField("texts");
        texts.setAccessible(true);
        ((Properties) texts.get(Emulator.getTexts())).setProperty(key, value);
    }

    @Test
    void enableWhenReadyLoadsAndLoadingAgainIsFine() throws Exception {
        sql("SELECT `command`, `cooldown_time`, `ranks` FROM `command_cooldowns`");
        sql("SELECT `cmd_updatecooldowns` FROM `permissions`");
        // Firing the loaded event a second time, with the table and column already present, must
        // not throw.
        Emulator.getPluginManager().fireEvent(new EmulatorLoadedEvent());
    }

    @Test
    void loadReadsRulesTextsAndRegistersTheCommand() throws Exception {
        rule("cmd_commands", 30, null);
        rule("cmd_about", 30, "1,x,,3");
        Emulator.getPluginManager().fireEvent(new EmulatorLoadedEvent());
        for (String key : new String[] {"commands.description.cmd_updatecooldowns", "commands.keys.cmd_updatecooldowns", "cmd_updatecooldowns.message.completed", "command_cooldowns.timeout.message"}) {
            assertNotNull(Emulator.getTexts().getValue(key), key);
        }
        // The entries that do not parse are skipped: ranks 1 and 3 are held, rank 2 is not. NULL ranks hold no rank.
        assertFalse(held(1, 1, ":cmds"));
        assertFalse(held(1, 1, ":cmds"));
        assertFalse(held(1, 1, ":about"));
        // The second :about by user 1 within 30 seconds is held.
        assertTrue(held(1, 1, ":about"));
        assertFalse(held(3, 3, ":info"));
        // User 3's first :about is held right after :info, so :info has to be a key of the same
        // command as :about.
        assertTrue(held(3, 3, ":about"));
        assertFalse(held(2, 2, ":about"));
        assertFalse(held(2, 2, ":about"));
        // The update command answers to its default key.
        assertTrue(command(":update_cooldowns"));
    }

    @Test
    void repeatWithinTheCooldownIsHeldUntilItEnds() throws Exception {
        rule("cmd_about", 1, "1");
        rule("cmd_kiss", 30, "1");
        command(":update_cooldowns");
        whispers.clear();
        assertFalse(held(1, 1, ":about"));
        // Matching ignores case and the words after the key.
        assertTrue(held(1, 1, ":ABOUT now"));
        assertEquals(List.of("Timed out! 1s"), whispers);
        // Waits 1100 ms, past the one-second rule.
        Thread.sleep(1100);
        assertFalse(held(1, 1, ":about"));

        // Both text namespaces give keys: the end of the first list and the start of the second are keys.
        setText("essentials.cmd_kiss.keys", "kiss;smooch");
        setText("commands.keys.cmd_kiss", "peck");
        assertFalse(held(1, 1, ":smooch"));
        assertTrue(held(1, 1, ":smooch"));
        assertTrue(held(1, 1, ":peck"));
    }

    @Test
    void othersAreLeftAlone() throws Exception {
        rule("cmd_about", 30, "1");
        command(":update_cooldowns");
        assertFalse(held(1, 1, ":about"));
        // A different id with the same rank is not held, so cooldowns are kept per user.
        assertFalse(held(2, 1, ":about"));
        // Rank 2 is not in the rule's ranks "1".
        assertFalse(held(3, 2, ":about"));
        assertFalse(held(3, 2, ":about"));
        // A line that starts with "!" is not treated as a command.
        assertFalse(held(1, 1, "!about"));
        UserTalkEvent cancelled = new UserTalkEvent(user(4, 1), ":about");
        cancelled.setCancelled(true);
        Emulator.getPluginManager().fireEvent(cancelled);
        assertFalse(held(4, 1, ":about"));
    }

    @Test
    void updateCooldownsReloadsRulesAndDropsCooldowns() throws Exception {
        // Loads the empty rule set first, so the rule inserted next is not active until a later
        // reload.
        command(":update_cooldowns");
        rule("cmd_about", 30, "1");
        assertFalse(held(1, 1, ":about"));
        assertFalse(held(1, 1, ":about"));
        whispers.clear();
        // reload_cooldown is another key of the same update command.
        assertTrue(command(":reload_cooldown"));
        assertEquals(List.of("Cooldowns updated!"), whispers);
        // The first use after the reload passes and the second is held.
        assertFalse(held(1, 1, ":about"));
        assertTrue(held(1, 1, ":about"));
        command(":update_cooldowns");
        // Passes just after a reload, because running the update command drops the cooldowns in
        // progress.
        assertFalse(held(1, 1, ":about"));
    }

    @Test
    void configUpdateRegistersTheCommandWithTheNewKeysOnceReady() throws Exception {
        // Keeps the default keys so that they can be restored later.
        String keys = Emulator.getTexts().getValue("commands.keys.cmd_updatecooldowns");
        setText("commands.keys.cmd_updatecooldowns", "cd_reload");
        Emulator.getPluginManager().fireEvent(new EmulatorConfigUpdatedEvent());
        assertTrue(command(":cd_reload"));
        // addCommand replaces a command that has the same permission, so the old key no longer
        // works.
        assertFalse(command(":update_cooldowns"));

        Emulator.isReady = false;
        setText("commands.keys.cmd_updatecooldowns", keys);
        Emulator.getPluginManager().fireEvent(new EmulatorConfigUpdatedEvent());
        Emulator.isReady = true;
        assertTrue(command(":cd_reload"));
        assertFalse(command(":update_cooldowns"));
        // Once the emulator is ready again, the event picks up the restored keys.
        Emulator.getPluginManager().fireEvent(new EmulatorConfigUpdatedEvent());
        assertTrue(command(":update_cooldowns"));
    }
}
