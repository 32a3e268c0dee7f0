/*
 * One running cooldown: the user, the command, and the Unix second at which it ends.
 */
package beny.plugins.commandcooldowns;

public class CooldownEntry {
    public int userId;
    public int expireAt;
    public String command;

    public CooldownEntry(int userId, int expireAt, String command) {
        this.userId = userId;
        this.expireAt = expireAt;
        this.command = command;
    }
}
