/*
 * Reads and writes the application's stored settings for Java callers, after loading them once
 * when this object is first used. On first access it loads the parser definitions, then the
 * general settings. Each path either reads an existing XML file or builds defaults, importing
 * older files where they exist. After loading, each accessor pair converts between AWT, URI and
 * Java list types and the tuples and Scala lists kept by XMLConfigHelper or XMLParserConfigHelper.
 */
package net.calvevan.lumberjack4logs2.config

import java.awt.Dimension
import java.awt.Rectangle
import java.io.File
import java.net.URI

import scala.collection.JavaConversions._

import net.calvevan.lumberjack4logs.io.Log4jTextParser
import net.calvevan.lumberjack4logs.io.RemoteLocation

object ConfigHelper {

  /**
   * Limit on recent-file entries, applied both when reading the list and when storing it.
   */
  private val maxRecentFiles = 10

  /**
   * Reads the saved parser XML if it exists. Otherwise it migrates parsers from the general XML
   * config, falls back to defaults if none were found, and writes the result so the next start
   * reads it directly. The version is stamped in either case.
   */
  private def loadParserConfig = {
    if(XMLParserConfigHelper.cfgFileExists) {
      XMLParserConfigHelper.loadConfig()
    }
    else {
      if(XMLConfigHelper.cfgFileExists)
        XMLParserConfigHelper.loadOldConfig()

      if(XMLParserConfigHelper.log4jParsers.isEmpty)
        XMLParserConfigHelper.loadDefault()

      XMLParserConfigHelper.saveConfig()
    }

    XMLParserConfigHelper.updateVersion(VersionHelper.version)
  }

  /**
   * Reads the general XML config if present. Otherwise it starts from defaults, then copies only
   * the load and save paths from a properties file if one exists; the defaults are written out
   * only when no properties file is found.
   */
  private def loadConfig = {
    if(XMLConfigHelper.cfgFileExists) {
      XMLConfigHelper.loadConfig()
    }
    else {
      XMLConfigHelper.loadDefault()

      if(PropertiesConfigHelper.cfgFileExists) {
        PropertiesConfigHelper.loadConfig

        XMLConfigHelper.updateLoadPath(PropertiesConfigHelper.loadPath)
        XMLConfigHelper.updateSavePath(PropertiesConfigHelper.savePath)
      } else {
        XMLConfigHelper.saveConfig()
      }
    }

    XMLConfigHelper.updateVersion(VersionHelper.version)
  }

  // The parser step runs first, so its check for the general XML file happens before loadConfig
  // may save one.
  loadParserConfig
  loadConfig

  def getLevelSchema: String =
    XMLConfigHelper.levelSchema

  def updateLevelSchema(levelSchema: String) : Unit =
    XMLConfigHelper.updateLevelSchema(levelSchema)

  def getCharset: String =
    XMLConfigHelper.charset

  def updateCharset(charset: String) : Unit =
    XMLConfigHelper.updateCharset(charset)

  def getEncodings: java.util.List[String] =
    XMLConfigHelper.encodings

  def updateEncodings(list: java.util.List[String]) : Unit =
    XMLConfigHelper.updateEncodings(list.toList)

  def getMainFrameBounds: Rectangle = {
    val bounds = XMLConfigHelper.mainFrameBounds
    // The stored tuple is taken as x, y, width, height, in that order.
    new Rectangle(bounds._1, bounds._2, bounds._3, bounds._4)
  }

  def updateMainFrameBounds(bounds: Rectangle) : Unit =
    // The double coordinates are truncated to Int, so 10.9 is stored as 10.
    XMLConfigHelper.updateMainFrameBounds(
      ( bounds.getX.toInt,
        bounds.getY.toInt,
        bounds.getWidth.toInt,
        bounds.getHeight.toInt ) )

  def getLoadDialogSize: Dimension = {
    val size = XMLConfigHelper.loadDialogSize
    new Dimension(size._1, size._2)
  }

  def updateLoadDialogSize(size: Dimension) : Unit =
    XMLConfigHelper.updateLoadDialogSize((size.getWidth.toInt, size.getHeight.toInt))

  def getLoadPath: String =
    XMLConfigHelper.loadPath

  def updateLoadPath(dir: URI) : Unit =
    XMLConfigHelper.updateLoadPath(dir.toString)

  def getLoadFiles: java.util.List[String] =
    XMLConfigHelper.loadFiles

  def updateLoadFiles(list: java.util.List[URI]) : Unit =
    XMLConfigHelper.updateLoadFiles(list.map(_.toString).toList)

  def getRemoteLocations: java.util.List[RemoteLocation] =
    // Each stored pair becomes a RemoteLocation built from root URI string and private key.
    XMLConfigHelper.remoteLocations.map(t => new RemoteLocation(t._1, t._2) )

  def updateRemoteLocations(list: java.util.List[RemoteLocation]): Unit =
    XMLConfigHelper.updateRemoteLocations(list.map { u => (u.getRootUriString, u.getOpenSSHPrivateKey) }.toList)

  def getRecentFiles: java.util.List[String] =
    // Entries stored beyond the first ten are never returned.
    XMLConfigHelper.recentFiles.take(maxRecentFiles)

  def updateRecentFiles(list: java.util.List[URI]) : Unit = {
    val newList = list.map(_.toString).toList
    // New entries go first, and older entries that were passed again are dropped to avoid
    // duplicates: stored [a, b, c] plus new [c, d] gives [c, d, a, b].
    val combinedList = newList ::: XMLConfigHelper.recentFiles.filter(!newList.contains(_))

    XMLConfigHelper.updateRecentFiles(combinedList.take(maxRecentFiles))
  }

  def reduceRecentFiles(negativeList: java.util.List[String]) : Unit = {
    // Removes every stored entry equal to a string in negativeList and keeps the order of the
    // rest.
    val reducedList = XMLConfigHelper.recentFiles.filter(!negativeList.contains(_))

    XMLConfigHelper.updateRecentFiles(reducedList.take(maxRecentFiles))
  }

  def isStrictHostKeyChecking: Boolean =
    XMLConfigHelper.strictHostKeyChecking

  def updateStrictHostKeyChecking(flag: Boolean) : Unit =
    XMLConfigHelper.updateStrictHostKeyChecking(flag)

  def getKeyPath: String =
    XMLConfigHelper.keyPath

  def updateKeyPath(dir: File) : Unit =
    XMLConfigHelper.updateKeyPath(dir.getPath)

  def getSavePath: String =
    XMLConfigHelper.savePath

  def updateSavePath(dir: URI) : Unit =
    XMLConfigHelper.updateSavePath(dir.toString)

  def getFilterLoadPath: String =
    XMLConfigHelper.filterLoadPath

  def updateFilterLoadPath(dir: URI) : Unit =
    XMLConfigHelper.updateFilterLoadPath(dir.toString)

  def getFilterSavePath: String =
    XMLConfigHelper.filterSavePath

  def updateFilterSavePath(dir: URI) : Unit =
    XMLConfigHelper.updateFilterSavePath(dir.toString)

  def isFilterAutoReload: Boolean =
    XMLConfigHelper.filterAutoReload

  def updateFilterAutoReload(flag: Boolean) : Unit =
    XMLConfigHelper.updateFilterAutoReload(flag)

  /**
   * Holds a column name and its width, used to pass table layout to and from Java callers.
   */
  class ColumnLayout(val name: String, val width: Int)

  def getLog4jParsers: java.util.List[Log4jTextParser] =
    XMLParserConfigHelper.log4jParsers map { p =>
      // The suffix marks parsers loaded from this config.
      new Log4jTextParser(p._1 + " (from config)", p._2)
    }

  def getTableHeight: Int = 
    XMLConfigHelper.tableHeight

  def updateTableHeight(height: Int) : Unit =
    XMLConfigHelper.updateTableHeight(height)

  def getTableLayout: java.util.List[ColumnLayout] =
    XMLConfigHelper.tableLayout.map(t => new ColumnLayout(t._1, t._2))

  def updateTableLayout(list: java.util.List[AnyRef]) : Unit =
    // Each element must be a ColumnLayout; any other element throws a MatchError, and nothing is
    // stored.
    XMLConfigHelper.updateTableLayout(list map { case layout: ColumnLayout => (layout.name, layout.width) } toList)

  def isWordwrap: Boolean =
    XMLConfigHelper.wordwrap

  def updateWordwrap(flag: Boolean) : Unit =
    XMLConfigHelper.updateWordwrap(flag)

  def getCustomCopyLayout: String =
    XMLConfigHelper.customCopyLayout

  def updateCustomCopyLayout(layout: String) : Unit =
    XMLConfigHelper.updateCustomCopyLayout(layout)

  /**
   * A fixed log4j pattern containing a timestamp, padded level, thread and truncated category,
   * then the message.
   */
  def ownLog4jPatternLayout: String =
    "%d{yyyy-MM-dd HH:mm:ss,SSS} %-5p [%-10t] [%-20.20c] %m%n"

}
