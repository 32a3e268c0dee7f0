/*
 * Throttles chat commands per user: rows in the command_cooldowns table name a command, the ranks
 * it applies to and a wait in seconds. Setup runs once the emulator has loaded, creating the table
 * and a permission column, registering texts and adding a reload command. Each chat line starting
 * with a colon is matched against each rule's command keys from the emulator texts; a first use
 * starts a cooldown entry, and repeats before it ends are cancelled with a whispered wait.
 */
package beny.plugins.commandcooldowns;

import beny.plugins.commandcooldowns.commands.ReloadCooldownsCommand;

import com.eu.habbo.Emulator;
import com.eu.habbo.habbohotel.commands.CommandHandler;
import com.eu.habbo.habbohotel.users.Habbo;
import com.eu.habbo.plugin.EventHandler;
import com.eu.habbo.plugin.EventListener;
import com.eu.habbo.plugin.HabboPlugin;
import com.eu.habbo.plugin.events.emulator.EmulatorConfigUpdatedEvent;
import com.eu.habbo.plugin.events.emulator.EmulatorLoadedEvent;
import com.eu.habbo.plugin.events.users.UserTalkEvent;

import gnu.trove.map.hash.THashMap;
import gnu.trove.set.hash.THashSet;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main extends HabboPlugin implements EventListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(Main.class);

    /**
     * Rules by table id; reloads build a new map and swap it in, so a failed load keeps the old
     * rules.
     */
    private THashMap<Integer, CooldownConfig> _cooldownConfigs = new THashMap<>();
    /**
     * CooldownEntry defines no equals, so each entry is a distinct member and lookups scan the
     * whole set.
     */
    private final THashSet<CooldownEntry> _cooldownEntries = new THashSet<>();

    /**
     * Raw properties behind the emulator texts, read only through containsKey to tell whether a
     * key text exists.
     */
    private Properties hackedTextsTable;

    // Reads the emulator's private texts properties via reflection so keys can be checked for existence.
    private void hackTextsTable() {
        try {
            Field f = Emulator.getTexts().getClass().getDeclaredField("texts");
            f.setAccessible(true);
            this.hackedTextsTable = (Properties) f.get(Emulator.getTexts());
        } catch (Exception e) {
            LOGGER.error("Error hacking texts table", e);
        }
    }

    /**
     * If the emulator is already up and not stopping, its loaded event has passed, so setup runs
     * now with a null event.
     */
    public void onEnable() throws Exception {
        Emulator.getPluginManager().registerEvents(this, this);
        if (Emulator.isReady && !Emulator.isShuttingDown) {
            this.onEmulatorLoaded(null);
        }
    }

    public void reloadCooldowns() {
        // Cleared before the query, so every reload resets all running cooldowns, even when
        // loading then fails.
        this._cooldownEntries.clear();

        THashMap<Integer, CooldownConfig> newConfigs = new THashMap<>();

        try (Connection connection = Emulator.getDatabase().getDataSource().getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT * FROM `command_cooldowns`")) {
            ResultSet set = statement.executeQuery();
            while (set.next()) {
                THashSet<Integer> ranks = new THashSet<>();

                // Rank entries that fail to parse, such as blanks or spaces around commas, are
                // skipped, so "1, 2" keeps only rank 1; NULL ranks give no rank.
                String rankList = set.getString("ranks");
                for (String s : (rankList == null ? "" : rankList).split(",")) {
                    try {
                        ranks.add(Integer.parseInt(s));
                    } catch (Exception ignored) {}
                }

                newConfigs.put(set.getInt("id"), new CooldownConfig(set.getString("command"), set.getInt("cooldown_time"), ranks));
            }
        } catch (SQLException e) {
            // The rules already loaded stay when the table can't be read.
            LOGGER.error("Error loading cooldowns", e);
            return;
        }

        this._cooldownConfigs = newConfigs;
    }

    /**
     * Creates the rules table with defaults of 5 seconds and ranks 1 to 4; any SQL error, such as
     * the table already existing, is swallowed.
     */
    private static void createTable() throws SQLException  {
        try (Connection connection = Emulator.getDatabase().getDataSource().getConnection();
             PreparedStatement statement = connection.prepareStatement("CREATE TABLE `command_cooldowns` (`id` int UNSIGNED NULL AUTO_INCREMENT, `command` varchar(255) NOT NULL, `cooldown_time` int NULL DEFAULT 5, `ranks` varchar(255) NULL DEFAULT '1,2,3,4', PRIMARY KEY (`id`));")) {
            statement.execute();
        } catch (SQLException ignored) {}
    }

    /**
     * Adds an ENUM column to the permissions table; returns true only when the ALTER succeeds,
     * false when it fails, for instance because the column exists.
     */
    private static boolean registerPermission(String name, String options, String defaultValue) {
        try (Connection connection = Emulator.getDatabase().getDataSource().getConnection();
             PreparedStatement statement = connection.prepareStatement("ALTER TABLE  `permissions` ADD  `" + name + "` ENUM(  " + options + " ) NOT NULL DEFAULT  '" + defaultValue + "'")) {
            statement.execute();
            return true;
        } catch (SQLException ignored) {}
        return false;
    }

    @EventHandler
    public void onUserTalkEvent(UserTalkEvent event) {
        final String message = event.chatMessage.getMessage();
        if (!message.toLowerCase().startsWith(":")) {
            return;
        }

        if (event.isCancelled()) {
            return;
        }

        // Lowercases the text after the colon and splits on spaces, so ":Foo bar" gives "foo" as
        // commandBits[0].
        String[] commandBits = event.chatMessage.getMessage().toLowerCase().substring(1).split(" ");
        int timenow = Emulator.getIntUnixTimestamp();
        // Drops entries whose end second has arrived, so with a 5-second rule started at 100, a
        // use at 105 is allowed again.
        this._cooldownEntries.removeIf(x -> x.expireAt <= timenow);

        // Only rules listing the speaker's rank id are tried; they are gathered into a set, so
        // when two rules share a key, which one applies depends on set order.
        for (CooldownConfig option : this._cooldownConfigs.values().stream().filter(el -> el.ranks.contains(event.habbo.getHabboInfo().getRank().getId())).collect(Collectors.toSet())) {
            String keys = "";

            // Keys come from two texts joined with semicolons, e.g. "a;b" and "c" give "a;b;c";
            // absent texts add nothing.
            if (this.hackedTextsTable.containsKey("essentials." + option.command + ".keys")) {
                keys += Emulator.getTexts().getValue("essentials." + option.command + ".keys", "") + ";";
            }
            if (this.hackedTextsTable.containsKey("commands.keys." + option.command)) {
                keys += Emulator.getTexts().getValue("commands.keys." + option.command, "");
            }

            for (String key : keys.split(";")) {
                // Empty pieces, such as the lone "" from a blank key list, never match.
                if (key != null && key.length() > 0 && commandBits[0].equalsIgnoreCase(key)) {
                    // Matches on user id and the rule's command name, so rules naming the same
                    // command share one cooldown.
                    Optional<CooldownEntry> found = this._cooldownEntries.stream().filter(el -> el.userId == event.habbo.getHabboInfo().getId() && el.expireAt > timenow && el.command.equals(option.command)).findFirst();
                    if (found.isPresent()) {
                        // Whispers the seconds left; with the default text, 2 seconds left turns
                        // "Timed out! %s%s" into "Timed out! 2s".
                        event.chatMessage.getHabbo().whisper(Emulator.getTexts().getValue("command_cooldowns.timeout.message").replace("%s%", (found.get().expireAt - timenow) + ""));
                        event.setCancelled(true);
                    } else {
                        // A first or expired use passes and starts the cooldown: at second 100
                        // with a 5-second rule, the entry ends at 105.
                        this._cooldownEntries.add(new CooldownEntry(event.habbo.getHabboInfo().getId(), timenow + option.cooldownTime, option.command));
                    }
                    // Stops at the first matching key, so one line triggers at most one rule.
                    return;
                }
            }
        }
    }

    @EventHandler
    public void onEmulatorLoaded(EmulatorLoadedEvent event) throws SQLException {
        // The table must exist before rules load, and the texts must be registered before
        // reloadCommands reads the reload command's keys.
        Main.createTable();
        this.reloadCooldowns();

        // Permissions are reloaded only when the ALTER succeeds, that is, when the column was
        // newly added.
        boolean reloadPermissions = Main.registerPermission("cmd_updatecooldowns", "'0', '1', '2'", "0");

        if (reloadPermissions) {
            Emulator.getGameEnvironment().getPermissionsManager().reload();
        }

        Emulator.getTexts().register("commands.description.cmd_updatecooldowns", ":update_cooldowns");
        Emulator.getTexts().register("commands.keys.cmd_updatecooldowns", "update_cooldowns;update_cooldown;reload_cooldowns;reload_cooldown");
        Emulator.getTexts().register("cmd_updatecooldowns.message.completed", "Cooldowns updated!");
        Emulator.getTexts().register("command_cooldowns.timeout.message", "Timed out! %s%s");

        this.hackTextsTable();
        this.reloadCommands();
    }

    @EventHandler
    public void onEmulatorConfigUpdatedEvent(EmulatorConfigUpdatedEvent event) {
        if (!Emulator.isReady) {
            return;
        }

        this.hackTextsTable();
        this.reloadCommands();
    }

    /**
     * Adds the reload command with its keys from the texts; any exception is only logged.
     */
    private void reloadCommands() {
        try {
            CommandHandler.addCommand(new ReloadCooldownsCommand(this, "cmd_updatecooldowns", Emulator.getTexts().getValue("commands.keys.cmd_updatecooldowns").split(";")));
        }
        catch (Exception ex) {
            LOGGER.error(ex.toString());
        }
    }

    public boolean hasPermission(Habbo habbo, String permission) {
        return false;
    }

    public void onDisable() throws Exception { }
}
