package net.calvevan.lumberjack4logs.io;

import net.calvevan.lumberjack4logs.entry.LoggingEntry;
import net.calvevan.lumberjack4logs.time.DisplayedTimeStampFormat;

import org.apache.log4j.HTMLLayout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Introduces a picosecond resolution for HTML printouts
 */
public class ExtendedHTMLLayout extends HTMLLayout {

    private static final DisplayedTimeStampFormat dateTimeFormat = new DisplayedTimeStampFormat();
   
    /**
     * Puts the extended time stamp in place of the elapsed milliseconds and colors the event's
     * level name where it first occurs in the output, normally its level cell.
     */
    @Override
    public String format(LoggingEvent event) {
        String res = super.format(event);
        res = res.replaceFirst(
                "<td>-?\\d+</td>", "<td>" + dateTimeFormat.format(((LoggingEntry) event).getExtendedTimeStamp()) + "</td>");
        String level = String.valueOf(event.getLevel());
        if (level.equals("TRACE")) {
            res = res.replaceFirst("TRACE", "<font color=\"#333333\">TRACE</font>");
        } else if (level.equals("DEBUG")) {
            res = res.replaceFirst("DEBUG", "<font color=\"#339933\">DEBUG</font>");
        } else if (level.equals("INFO")) {
            res = res.replaceFirst("INFO", "<font color=\"#0000FF\">INFO</font>");
        } else if (level.equals("WARN")) {
            res = res.replaceFirst("WARN", "<font color=\"#996600\">WARN</font>");
        } else if (level.equals("ERROR")) {
            res = res.replaceFirst("ERROR", "<font color=\"#FF0000\">ERROR</font>");
        } else if (level.equals("FATAL")) {
            res = res.replaceFirst("FATAL", "<font color=\"#FF00FF\">FATAL</font>");
        }
        return res;
    }
}
