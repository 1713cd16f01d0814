/*
 * Callback that receives a progress value and time stamp while a file is read.
 */
package net.calvevan.lumberjack4logs.io;

import net.calvevan.lumberjack4logs2.time.TimeStamp;

public interface FileProgressListener {
    void update(int value, TimeStamp ts);
}
