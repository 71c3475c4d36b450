/*
 * Adds the fields stored in pending_scores. id is the row key used by deletePendingScore, and
 * completed is stored as 0 or 1.
 */
package no.melmeren.aldente.ivar.dontdoit.model;

public class ScoreExtended extends Score {
    public int id;
    public String email;
    public String platform;
    public String deviceInfo;
    public long timestamp;
    public String deviceId;
    public int playTime;
    public int allowedIn;
    public int allowedOut;
    public int unallowedOut;
    public boolean completed;
    public String digest;
}
