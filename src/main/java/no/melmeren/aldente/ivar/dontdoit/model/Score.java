/*
 * Plain holder for one leaderboard entry: points, nick, rank and whether it is this player's own.
 */
package no.melmeren.aldente.ivar.dontdoit.model;

public class Score {

    public int score;
    public String nick;
    public int position;
    public boolean isSelf;
}
