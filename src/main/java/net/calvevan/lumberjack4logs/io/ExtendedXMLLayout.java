package net.calvevan.lumberjack4logs.io;

import net.calvevan.lumberjack4logs.entry.LoggingEntry;

import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.xml.XMLLayout;

/**
 * Introduces a picosecond resolution for XML printouts
 */
public class ExtendedXMLLayout extends XMLLayout {

    /**
     * Inserts a new attribute "picos", which holds the picosecond part of the current time stamp.
     *
     * @param event the LoggingEvent to be printed out.
     */
    @Override
    public String format(LoggingEvent event) {
        return super.format(event).replaceFirst("level=",
                "picos=\"" + ((LoggingEntry) event).getExtendedTimeStamp().picos() + "\" level=");
    }
}
