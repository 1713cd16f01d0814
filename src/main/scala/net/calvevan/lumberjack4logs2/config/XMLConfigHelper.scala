package net.calvevan.lumberjack4logs2.config

import java.io.{File, FileOutputStream}
import java.nio.channels.Channels
import javax.xml.parsers.SAXParserFactory
import scala.xml.{Elem, Node, PrettyPrinter, XML}
import net.calvevan.lumberjack4logs.resource.ResourceFinder

object XMLConfigHelper {
  private val cfgFile = new File(".", "lumberjack4logs.xml")
  private var config = new XMLConfig
  private val beautifier = new PrettyPrinter(80, 4)

  class XMLConfig {
    var version = "unknown"
    var levelSchema = "log4j"
    var charset = "US-ASCII"
    var encodings: List[String] = List()

    var mainFrameBounds = (0, 0, 1024, 768)
    var loadDialogSize = (500, 326)

    var loadPath = "."
    var loadFiles: List[String] = List()
    var remoteLocations: List[(String, String)] = List()
    var recentFiles: List[String] = List()
    var strictHostKeyChecking = true
    var keyPath = "."
    var savePath = "."

    var filterLoadPath = "."
    var filterSavePath = "."
    var filterAutoReload = false

    var tableHeight = 300
    var tableLayout: List[(String, Int)] = List()
    var wordwrap = true

    var customCopyLayout = "%d{HH:mm:ss.SSS}  %m%n"

    def fromXML(node: Node) {
      encodings = List()
      loadFiles = List()
      remoteLocations = List()
      recentFiles = List()
      tableLayout = List()
      fromXMLRecursive(node)
      encodings = encodings.reverse
      loadFiles = loadFiles.reverse
      remoteLocations = remoteLocations.reverse
      recentFiles = recentFiles.reverse
      tableLayout = tableLayout.reverse
      savePath = if (savePath == ".") loadPath else savePath
      filterLoadPath = if (filterLoadPath == ".") loadPath else filterLoadPath
      filterSavePath = if (filterSavePath == ".") filterLoadPath else filterSavePath
    }

    private def fromXMLRecursive(node: Node) {
      node match {
        case <lumberJack4Logs>{children @ _*}</lumberJack4Logs> => children.foreach(fromXMLRecursive(_))
        case e@Elem(_, "version", _, _, _*) => version = e.text.trim
        case e@Elem(_, "levelSchema", _, _, _*) => levelSchema = e.text.trim
        case e@Elem(_, "charset", _, _, _*) => charset = e.text.trim
        case Elem(_, "encodings", _, _, children @ _*) => children.foreach(fromXMLRecursive(_))
        case e@Elem(_, "encoding", _, _, _*) => encodings ::= e.text.trim
        case e@Elem(_, "mainFrameBounds", _, _, _*) => mainFrameBounds = (
          (e \ "x").text.trim.toInt,
          (e \ "y").text.trim.toInt,
          (e \ "width").text.trim.toInt,
          (e \ "height").text.trim.toInt)
        case e@Elem(_, "loadDialogSize", _, _, _*) => loadDialogSize = (
          (e \ "width").text.trim.toInt,
          (e \ "height").text.trim.toInt)
        case e@Elem(_, "loadPath", _, _, _*) => loadPath = e.text.trim
        case Elem(_, "loadFiles", _, _, children @ _*) => children.foreach(fromXMLRecursive(_))
        case e@Elem(_, "loadFile", _, _, _*) => loadFiles ::= e.text.trim
        case Elem(_, "remoteLocations", _, _, children @ _*) => children.foreach(fromXMLRecursive(_))
        case e@Elem(_, "remoteLocation", _, _, _*) => remoteLocations ::= ((e \ "uri").text.trim, (e \ "key").text.trim)
        case Elem(_, "recentFiles", _, _, children @ _*) => children.foreach(fromXMLRecursive(_))
        case e@Elem(_, "recentFile", _, _, _*) => recentFiles ::= e.text.trim
        case e@Elem(_, "strictHostKeyChecking", _, _, _*) => strictHostKeyChecking = e.text.trim.toBoolean
        case e@Elem(_, "keyPath", _, _, _*) => keyPath = e.text.trim
        case e@Elem(_, "savePath", _, _, _*) => savePath = e.text.trim
        case e@Elem(_, "filterLoadPath", _, _, _*) => filterLoadPath = e.text.trim
        case e@Elem(_, "filterSavePath", _, _, _*) => filterSavePath = e.text.trim
        case e@Elem(_, "filterAutoReload", _, _, _*) => filterAutoReload = e.text.trim.toBoolean
        case e@Elem(_, "tableHeight", _, _, _*) => tableHeight = e.text.trim.toInt
        case Elem(_, "tableLayout", _, _, children @ _*) => children.foreach(fromXMLRecursive(_))
        case e@Elem(_, "columnLayout", _, _, _*) => tableLayout ::= ((e \ "name").text.trim, (e \ "width").text.trim.toInt)
        case e@Elem(_, "wordwrap", _, _, _*) => wordwrap = e.text.trim.toBoolean
        case e@Elem(_, "customCopyLayout", _, _, _*) => customCopyLayout = e.text.trim
        case _ => 
      }
    }
    
    def toXML: Elem = {
      <lumberJack4Logs>
        <version>{version}</version>
        <levelSchema>{levelSchema}</levelSchema>
        <charset>{charset}</charset>
        <encodings>{for (e <- encodings) yield <encoding>{e}</encoding>}</encodings>
        <mainFrameBounds>
          <x>{mainFrameBounds._1}</x>
          <y>{mainFrameBounds._2}</y>
          <width>{mainFrameBounds._3}</width>
          <height>{mainFrameBounds._4}</height>
        </mainFrameBounds>
        <loadDialogSize>
          <width>{loadDialogSize._1}</width>
          <height>{loadDialogSize._2}</height>
        </loadDialogSize>
        <loadPath>{loadPath}</loadPath>
        <loadFiles>{for (f <- loadFiles) yield <loadFile>{f}</loadFile>}</loadFiles>
        <remoteLocations>{for (t <- remoteLocations) yield
            <remoteLocation>
              <uri>{t._1}</uri>
              <key>{t._2}</key>
            </remoteLocation>
        }</remoteLocations>
        <recentFiles>{for (f <- recentFiles) yield <recentFile>{f}</recentFile>}</recentFiles>
        <strictHostKeyChecking>{strictHostKeyChecking}</strictHostKeyChecking>
        <keyPath>{keyPath}</keyPath>
        <savePath>{savePath}</savePath>
        <filterLoadPath>{filterLoadPath}</filterLoadPath>
        <filterSavePath>{filterSavePath}</filterSavePath>
        <filterAutoReload>{filterAutoReload}</filterAutoReload>
        <tableHeight>{tableHeight}</tableHeight>
        <tableLayout>{for (t <- tableLayout) yield
            <columnLayout>
              <name>{t._1}</name>
              <width>{t._2}</width>
            </columnLayout>
        }</tableLayout>
        <wordwrap>{wordwrap}</wordwrap>
        <customCopyLayout>{customCopyLayout}</customCopyLayout>
      </lumberJack4Logs>
    }
  }

  // XML loader that does not resolve external entities or DTDs
  private[config] def xmlLoader = {
    val factory = SAXParserFactory.newInstance()
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
    XML.withSAXParser(factory.newSAXParser())
  }

  def cfgFileExists: Boolean = cfgFile.exists
  
  def loadDefault() {
    config.fromXML(xmlLoader.load(new ResourceFinder().getTextResource("defaultconfig.xml")))
  }
  
  def loadConfig() {
    config.fromXML(xmlLoader.loadFile(cfgFile))
  }
  
  def saveConfig() {
    writeXML(config.toXML, cfgFile)
  }

  /**
   * Writes a config document as UTF-8; the file is closed even when a write fails. The parser and
   * filter files are written through here too.
   */
  def writeXML(node: Node, file: File) {
    val fos = new FileOutputStream(file)
    val out = Channels.newWriter(fos.getChannel, "UTF-8")
    try {
      out.write("<?xml version='1.0' encoding='UTF-8' standalone='yes'?>\n")
      out.write(beautifier.format(node))
    } finally {
      out.close
    }
  }
  
  // main section
  
  def version = config.version
  
  def updateVersion(version: String) {
    if (config.version != version) {
      config.version = version
      saveConfig
    }
  }

  def levelSchema = config.levelSchema
  
  def updateLevelSchema(levelSchema: String) {
    if (config.levelSchema != levelSchema) {
      config.levelSchema = levelSchema
      saveConfig
    }
  }

  def charset = config.charset
  
  def updateCharset(charset: String) {
    if (config.charset != charset) {
      config.charset = charset
      saveConfig
    }
  }

  def encodings = config.encodings
  
  def updateEncodings(encodings: List[String]) {
    if (config.encodings != encodings) {
      config.encodings = encodings
      saveConfig
    }
  }
   
  // main frame section

  def mainFrameBounds = config.mainFrameBounds
  
  def updateMainFrameBounds(bounds: (Int, Int, Int, Int)) {
    if (config.mainFrameBounds != bounds) {
      config.mainFrameBounds = bounds
      saveConfig
    }
  }

  def loadDialogSize = config.loadDialogSize
  
  def updateLoadDialogSize(size: (Int, Int)) {
    if (config.loadDialogSize != size) {
      config.loadDialogSize = size
      saveConfig
    }
  }
  
  def loadPath = config.loadPath
  
  def updateLoadPath(path: String) {
    if (config.loadPath != path) {
      if (path.startsWith("file")) {
        if (config.savePath == config.loadPath) config.savePath = path
        if (config.filterLoadPath == config.loadPath) config.filterLoadPath = path
        if (config.filterSavePath == config.loadPath) config.filterSavePath = path
      }
      config.loadPath = path
      saveConfig
    }
  }
  
  def loadFiles = config.loadFiles
  
  def updateLoadFiles(loadFiles: List[String]) {
    if (config.loadFiles != loadFiles) {
      config.loadFiles = loadFiles
      saveConfig
    }
  }
  
  def remoteLocations = config.remoteLocations
  
  def updateRemoteLocations (list: List[(String, String)]) {
    if (config.remoteLocations != list) {
      config.remoteLocations = list
      saveConfig
    }
  }
  
  def recentFiles = config.recentFiles
  
  def updateRecentFiles(recentFiles: List[String]) {
    if (config.recentFiles != recentFiles) {
      config.recentFiles = recentFiles
      saveConfig
    }
  }  

  def strictHostKeyChecking = config.strictHostKeyChecking
  
  def updateStrictHostKeyChecking(flag: Boolean) {
    if (config.strictHostKeyChecking != flag) {
      config.strictHostKeyChecking = flag
      saveConfig
    }
  }  

  def keyPath = config.keyPath
  
  def updateKeyPath(path: String) {
    if (config.keyPath != path) {
      config.keyPath = path
      saveConfig
    }
  }
  
  def savePath = config.savePath
  
  def updateSavePath(path: String) {
    if (config.savePath != path) {
      config.savePath = path
      saveConfig
    }
  }
  
  def filterLoadPath = config.filterLoadPath
  
  def updateFilterLoadPath(path: String) {
    if (config.filterLoadPath != path) {
      if (config.filterSavePath == config.filterLoadPath) config.filterSavePath = path
      config.filterLoadPath = path
      saveConfig
    }
  }
  
  def filterSavePath = config.filterSavePath
  
  def updateFilterSavePath(path: String) {
    if (config.filterSavePath != path) {
      config.filterSavePath = path
      saveConfig
    }
  }
  
  def filterAutoReload = config.filterAutoReload
  
  def updateFilterAutoReload(flag: Boolean) {
    if (config.filterAutoReload != flag) {
      config.filterAutoReload = flag
      saveConfig
    }
  }
  
  // table section

  def tableHeight = config.tableHeight
  
  def updateTableHeight(height: Int) {
    if (config.tableHeight != height) {
      config.tableHeight = height
      saveConfig
    }
  }  

  def tableLayout = config.tableLayout
  
  def updateTableLayout(list: List[(String, Int)]) {
    if (config.tableLayout != list) {
      config.tableLayout = list
      saveConfig
    }
  }
  
  def wordwrap = config.wordwrap
  
  def updateWordwrap(flag: Boolean) {
    if (config.wordwrap != flag) {
      config.wordwrap = flag
      saveConfig
    }
  }
  
  // custom copy section

  def customCopyLayout = config.customCopyLayout
  
  def updateCustomCopyLayout(layout: String) {
    if (config.customCopyLayout != layout) {
      config.customCopyLayout = layout
      saveConfig
    }
  }
  
}
