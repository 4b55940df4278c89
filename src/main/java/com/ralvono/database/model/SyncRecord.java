/*
 * Plain mutable holder of record type, count, timestamp, status, priority, checksum, payload and
 * retry count.
 */
package com.ralvono.database.model;

public final class SyncRecord {
    public int recordType;
    public int count;
    public long timestamp;
    public int status;
    public int priority;
    public String checksum;
    public String payload;
    public int retryCount;
}
