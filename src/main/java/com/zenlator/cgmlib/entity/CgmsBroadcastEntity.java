package com.zenlator.cgmlib.entity;

/**
 * A transmitter broadcast; filled by CgmParser, completed by CgmMode.
 */
public class CgmsBroadcastEntity {
    /**
     * Transmitter clock in seconds.
     */
    public long dateTime;
    public int state;
    public float glucose;
    /**
     * The newest event record.
     */
    public CgmsHistoryEntity history;
    /**
     * These three are not set by the parser; CgmMode fills them in.
     */
    public int warmUpRemainTime;
    public int remainDays;
    public int glucoseTread;

    @Override
    public String toString() {
        // Leaves out the fields that CgmMode fills in.
        return "CgmsBroadcastEntity{dateTime=" + dateTime + ", state=" + state + ", glucose=" + glucose
                + ", history=" + history + "}";
    }
}
