/*
 * One cooldown rule from a table row: command name, wait in seconds, and the rank ids it applies
 * to.
 */
package beny.plugins.commandcooldowns;

import gnu.trove.set.hash.THashSet;

public class CooldownConfig {
    public String command;
    public int cooldownTime;
    public THashSet<Integer> ranks;

    public CooldownConfig(String command, int cooldownTime, THashSet<Integer> ranks) {
        this.command = command;
        this.cooldownTime = cooldownTime;
        this.ranks = ranks;
    }
}
