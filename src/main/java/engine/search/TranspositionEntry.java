/*
 * Holds one cached search result's bound, move, depth, score, stamp.
 */
package engine.search;

public final class TranspositionEntry
{
    byte bound;
    int move;
    byte depth;
    short score;
    int stamp;
}
