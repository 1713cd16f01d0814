package net.calvevan.lumberjack4logs2.time

/**
 * A point in time: milliseconds since the epoch plus the part below one millisecond in
 * picoseconds (0 <= picos < 10^9). Immutable; the plus methods return new stamps.
 */
@SerialVersionUID(1L)
class TimeStamp(val millis: Long, val picos: Int) extends Serializable {

  /** The current time, without digits below the millisecond. */
  def this() = this(System.currentTimeMillis(), 0)

  /** A stamp without digits below the millisecond. */
  def this(millis: Long) = this(millis, 0)

  /**
   * Orders by millis, then by picos. Every stamp is later than a null one, so a null second stamp
   * sorts first, as LoggingEntryTimeStampComparator expects.
   */
  def compare(other: TimeStamp): Int =
    if (other == null) 1
    else if (millis != other.millis) java.lang.Long.compare(millis, other.millis)
    else Integer.compare(picos, other.picos)

  def plusMillis(delta: Long): TimeStamp = new TimeStamp(millis + delta, picos)

  /** Adds picoseconds; whole milliseconds carry into millis. */
  def plusPicos(delta: Int): TimeStamp = {
    val sum = picos.toLong + delta
    new TimeStamp(millis + Math.floorDiv(sum, 1000000000L), Math.floorMod(sum, 1000000000L).toInt)
  }

  override def toString: String = millis + "ms+" + picos + "ps"
}
