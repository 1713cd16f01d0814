/*
 * Reads key/value settings from lumberjack4logs.cfg in the working directory into one shared
 * Properties object; loadConfig must run first, or loadPath and savePath return null.
 */
package net.calvevan.lumberjack4logs2.config

import java.util.Properties
import java.io.{FileInputStream, IOException, File}

object PropertiesConfigHelper {
  
  private val LOAD_PATH = "loadPath"
  private val SAVE_PATH = "savePath"
  
  private val cfgFile = new File(".", "lumberjack4logs.cfg")
  private val properties = new Properties()
  
  def cfgFileExists = cfgFile.exists()
  def loadConfig {
    var inp: FileInputStream = null
    try {
      inp = new FileInputStream(cfgFile)
      properties.load(inp)
    } catch {
      // Failures only print a warning; keys read before the error stay, and the others read as
      // null.
      case e: IOException => println("WARN: Can't load config file: " + cfgFile)
    } finally {
      try {
        if (inp != null) inp.close()
      } catch {
        case e: IOException => {}
      }
    }
  }
  
  def loadPath = properties.getProperty(LOAD_PATH)
  
  def savePath = properties.getProperty(SAVE_PATH)
  
}
