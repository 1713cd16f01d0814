/*
 * Holds the version string and an optional expiry date; with no date set, isOutDated is false.
 */
package net.calvevan.lumberjack4logs2.config

import java.text.SimpleDateFormat

object VersionHelper {
  val version = "1.14.1"
  private val bestBefore:Option[String] = None

  def isOutDated = bestBefore match {
    case Some(date) => System.currentTimeMillis() > new SimpleDateFormat("yyyy-MM-dd").parse(date).getTime
    case _ => false
  }
}
