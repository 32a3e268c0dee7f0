// Stand-in for the emulator that loads the plug-in: only what the plug-in and the start call.
package com.eu.habbo;

import com.eu.habbo.habbohotel.commands.CommandHandler;
import com.eu.habbo.habbohotel.gameclients.GameClient;
import com.eu.habbo.habbohotel.users.Habbo;
import com.eu.habbo.plugin.HabboPlugin;
import com.eu.habbo.plugin.PluginManager;
import com.eu.habbo.plugin.events.emulator.EmulatorConfigUpdatedEvent;
import com.eu.habbo.plugin.events.emulator.EmulatorLoadedEvent;
import com.eu.habbo.plugin.events.users.UserTalkEvent;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.sql.DataSource;
import org.mariadb.jdbc.MariaDbDataSource;

public class Emulator {
    public static boolean isReady = false;
    public static boolean isShuttingDown = false;
    private static final Texts TEXTS = new Texts();
    private static final PluginManager PLUGIN_MANAGER = new PluginManager();
    private static final GameEnvironment GAME_ENVIRONMENT = new GameEnvironment();
    private static Database database;

    public static Texts getTexts() { return TEXTS; }
    public static PluginManager getPluginManager() { return PLUGIN_MANAGER; }
    public static GameEnvironment getGameEnvironment() { return GAME_ENVIRONMENT; }
    public static int getIntUnixTimestamp() { return (int) (System.currentTimeMillis() / 1000); }

    public static synchronized Database getDatabase() throws SQLException {
        if (database == null) database = new Database();
        return database;
    }

    /** The texts, read from the file that the setting "texts" names. */
    public static class Texts {
        private final Properties texts = new Properties();

        public Texts() { this.load(); }

        public void load() {
            try (FileReader reader = new FileReader(System.getProperty("texts", "stubs/texts.properties"))) {
                this.texts.load(reader);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        public String getValue(String key) { return this.texts.getProperty(key); }
        public String getValue(String key, String defaultValue) { return this.texts.getProperty(key, defaultValue); }
        public void register(String key, String value) { this.texts.putIfAbsent(key, value); }
    }

    /** The database on MariaDB, at the JDBC URL that the setting "db.url" names. */
    public static class Database {
        private final MariaDbDataSource dataSource = new MariaDbDataSource(System.getProperty("db.url", "jdbc:mariadb://localhost:3306/test?user=root"));

        Database() throws SQLException {
            try (Connection connection = this.dataSource.getConnection()) {
                connection.createStatement().execute("CREATE TABLE IF NOT EXISTS `permissions` (`id` int PRIMARY KEY)");
            }
        }

        public DataSource getDataSource() { return this.dataSource; }
    }

    public static class GameEnvironment {
        private final PermissionsManager permissionsManager = new PermissionsManager();
        public PermissionsManager getPermissionsManager() { return this.permissionsManager; }
    }

    public static class PermissionsManager {
        /**
         * In this stub it only prints a line; the emulator's permissions manager reads the
         * permissions and ranks again.
         */
        public void reload() { System.out.println("Permissions reloaded"); }
    }

    /** The start: loads the plug-in as the emulator does, then reads "USERID RANKID MESSAGE" or "reload" lines. */
    public static void main(String[] args) throws Exception {
        String descriptor = new String(Emulator.class.getResourceAsStream("/plugin.json").readAllBytes());
        Matcher main = Pattern.compile("\"main\"\\s*:\\s*\"([^\"]+)\"").matcher(descriptor);
        main.find();
        HabboPlugin plugin = (HabboPlugin) Class.forName(main.group(1)).getDeclaredConstructor().newInstance();
        plugin.onEnable();
        isReady = true;
        PLUGIN_MANAGER.fireEvent(new EmulatorLoadedEvent());

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.equals("reload")) {
                TEXTS.load();
                PLUGIN_MANAGER.fireEvent(new EmulatorConfigUpdatedEvent());
                continue;
            }
            String[] parts = line.split(" ", 3);
            Habbo habbo = new Habbo(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
            UserTalkEvent event = new UserTalkEvent(habbo, parts[2]);
            PLUGIN_MANAGER.fireEvent(event);
            if (!event.isCancelled() && !CommandHandler.handleCommand(new GameClient(habbo), parts[2])) {
                System.out.println(parts[0] + ": " + parts[2]);
            }
        }
    }
}
