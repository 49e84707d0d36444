/*
 * Holds one timer window as an id plus start and end times, and compares by all three values, so a
 * list can find and remove a window that is equal to, but not the same object as, the stored one.
 */
package com.caldaza.model;

/**
 * One countdown window [startTime, endTime) in epoch milliseconds.
 */
public class TimerObject {

    private int id;
    private long startTime;
    private long endTime;

    public TimerObject() {

    }

    public TimerObject(int id, long startTime, long endTime) {
        this.id = id;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public int getId() {
        return id;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TimerObject)) {
            return false;
        }
        TimerObject other = (TimerObject) o;
        return id == other.id && startTime == other.startTime && endTime == other.endTime;
    }

    @Override
    public int hashCode() {
        // Mixes the same three fields that equals compares, keeping both consistent; for example
        // id 1, start 2, end 3 gives 31 * (31 * 1 + 2) + 3 = 1026.
        return (int) (31 * (31 * id + startTime) + endTime);
    }
}
