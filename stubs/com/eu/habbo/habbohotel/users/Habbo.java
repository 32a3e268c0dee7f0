// Stand-in for the emulator's user: its id, its rank, and whispers printed with its id.
package com.eu.habbo.habbohotel.users;

public class Habbo {
    private final HabboInfo habboInfo;

    public Habbo(int id, int rankId) { this.habboInfo = new HabboInfo(id, new Rank(rankId)); }

    public HabboInfo getHabboInfo() { return this.habboInfo; }

    public void whisper(String text) { System.out.println("whisper to " + this.habboInfo.getId() + ": " + text); }

    public record HabboInfo(int id, Rank rank) {
        public int getId() { return this.id; }
        public Rank getRank() { return this.rank; }
    }

    public record Rank(int id) {
        public int getId() { return this.id; }
    }
}
