package net.calvevan.lumberjack4logs2.config

import java.io.File
import scala.xml._
import net.calvevan.lumberjack4logs.resource.ResourceFinder

object XMLParserConfigHelper {

  private val oldCfgFile = new File(".", "lumberjack4logs.xml")
  private val cfgFile = new File(".", "lumberjack4logs_parsers.xml")
  private var config = new XMLConfig

  def cfgFileExists = cfgFile.exists()
  def loadDefault() {
    config.fromXML(XML.load((new ResourceFinder).getTextResource("defaultparsers.xml")))
  }
  def loadOldConfig() { // todo save immediately
    config.fromXML(XML.loadFile(oldCfgFile))
  }
  def loadConfig() {
    config.fromXML(XML.loadFile(cfgFile))
  }
  def saveConfig() {
    XMLConfigHelper.writeXML(config.toXML, cfgFile)
  }

  def version: String = config.version
  def updateVersion(version: String) {
    if(config.version != version) {
      config.version = version
      saveConfig()
    }
  }
  def log4jParsers = config.log4jParsers

  class XMLConfig {
    var version: String = "unknown"
    var log4jParsers: List[(String, String)] = Nil

    def fromXML(node: Node) {
      log4jParsers = Nil
      fromXMLRecursive(node)
      log4jParsers = log4jParsers.reverse
    }

    private def fromXMLRecursive(node: Node) {
      node match {
        case <lumberJack4Logs>{children @ _*}</lumberJack4Logs> => children.foreach(fromXMLRecursive)
        case <version>{_*}</version> => version = node.text.trim
        case <parsers>{children @ _*}</parsers> => children.foreach(fromXMLRecursive)
        case <log4jTextParser>{_*}</log4jTextParser> =>
          log4jParsers ::= ((node \ "title").text.trim, (node \ "layoutPattern").text.trim)
        case _ => //skip
      }
    }

    def toXML = {
      <lumberJack4Logs>
        <version>{version}</version>
        <parsers>{log4jParsers.map(p =>
            <log4jTextParser>
              <title>{p._1}</title>
              <layoutPattern>{p._2}</layoutPattern>
            </log4jTextParser>)}</parsers>
      </lumberJack4Logs>
    }
  }

}
