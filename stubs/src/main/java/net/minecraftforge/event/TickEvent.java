// Stand-in for Forge, which no registry here serves: only what TorbeRia uses.
package net.minecraftforge.event;

public class TickEvent {

    public enum Phase {
        START, END
    }

    public final Phase phase;

    public TickEvent(Phase phase) {
        this.phase = phase;
    }

    /**
     * Posted twice each server tick: START before the worlds tick, END after.
     */
    public static class ServerTickEvent extends TickEvent {
        public ServerTickEvent(Phase phase) {
            super(phase);
        }
    }
}
