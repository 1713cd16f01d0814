package net.calvevan.lumberjack4logs.io;

/**
 * PlainTextParser2 is extension of {@link PlainTextParser}.
 *
 */
public interface PlainTextParser2 extends PlainTextParser {

    /**
     * Gets the maximal number of lines to skip.
     *
     * @return maximal number of lines to skip.
     */
    public int getMaxLinesToSkip();

}
