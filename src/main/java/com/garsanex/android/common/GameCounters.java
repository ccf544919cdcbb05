package com.garsanex.android.common;

/**
 * The name the game calls its shared counters by; all of it is Counters, reached through
 * GameCounters.instance().
 */
public class GameCounters extends Counters {
}
