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
     * Puts the extended time stamp in place of the elapsed milliseconds and colors the first level
     * name found in the output.
     */
    @Override
    public String format(LoggingEvent event) {
        String res = super.format(event);
        res = (res.replaceFirst(
                "<td>-?\\d+</td>", "<td>" + dateTimeFormat.format(((LoggingEntry) event).getExtendedTimeStamp()) + "</td>"));
        if (res.contains("TRACE")) {
            res = res.replaceFirst("TRACE", "<font color=\"#333333\">TRACE</font>");
        } else if (res.contains("DEBUG")) {
            res = res.replaceFirst("DEBUG", "<font color=\"#339933\">DEBUG</font>");
        } else if (res.contains("INFO")) {
            res = res.replaceFirst("INFO", "<font color=\"#0000FF\">INFO</font>");
        } else if (res.contains("WARN")) {
            res = res.replaceFirst("WARN", "<font color=\"#996600\">WARN</font>");
        } else if (res.contains("ERROR")) {
            res = res.replaceFirst("ERROR", "<font color=\"#FF0000\">ERROR</font>");
        } else if (res.contains("FATAL")) {
            res = res.replaceFirst("FATAL", "<font color=\"#FF00FF\">FATAL</font>");
        }
        return res;
    }
}
