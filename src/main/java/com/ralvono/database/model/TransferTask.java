/*
 * Plain holder for a url, local path, progress and byte total; finished starts false.
 */
package com.ralvono.database.model;

public final class TransferTask {

    public String url;
    public String localPath;
    public int progress;
    public long totalBytes;

    public boolean finished = false;

}
