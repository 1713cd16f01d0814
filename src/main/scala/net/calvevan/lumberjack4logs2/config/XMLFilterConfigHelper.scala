package net.calvevan.lumberjack4logs2.config

import java.io.File
import scala.xml.{Elem, Node}

class XMLComboEntry {
  var value = ""
  var flags: List[String] = List()
}

class XMLCombo {
  var name = ""
  var entries: List[XMLComboEntry] = List()
}

class XMLFilter {
  var name = ""
  var value = ""
  var flags: List[String] = List()
}

class XMLFilterSet {
  var partOfOrGroup = false
  var filters: List[XMLFilter] = List()
}

class XMLFilterConfig {
  var combos: List[XMLCombo] = List()
  var filterSets: List[XMLFilterSet] = List()

  def fromXML(node: Node) {
    combos = List()
    filterSets = List()
    fromXMLRecursive(node)
    combos = combos.reverse
    filterSets = filterSets.reverse
  }

  private def flagsOf(node: Node) = (node \ "flag").map(_.text.trim).toList

  private def fromXMLRecursive(node: Node) {
    node match {
      case <lumberJack4Logs>{children @ _*}</lumberJack4Logs> => children.foreach(fromXMLRecursive(_))
      case Elem(_, "combos", _, _, children @ _*) => children.foreach(fromXMLRecursive(_))
      case e@Elem(_, "combo", _, _, _*) =>
        val combo = new XMLCombo
        combo.name = (e \ "name").text.trim
        combo.entries = (e \ "entry").map { n =>
          val entry = new XMLComboEntry
          entry.value = (n \ "value").text.trim
          entry.flags = flagsOf(n)
          entry
        }.toList
        combos ::= combo
      case Elem(_, "filterSets", _, _, children @ _*) => children.foreach(fromXMLRecursive(_))
      case e@Elem(_, "filterSet", _, _, _*) =>
        val filterSet = new XMLFilterSet
        filterSet.partOfOrGroup = (e \ "partOfOrGroup").text.trim == "true"
        filterSet.filters = (e \ "filter").map { n =>
          val filter = new XMLFilter
          filter.name = (n \ "name").text.trim
          filter.value = (n \ "value").text.trim
          filter.flags = flagsOf(n)
          filter
        }.toList
        filterSets ::= filterSet
      case _ =>
    }
  }

  def toXML: Elem = {
    <lumberJack4Logs>
      <combos>{for (c <- combos) yield
          <combo>
            <name>{c.name}</name>
            {for (e <- c.entries) yield
            <entry>
              <value>{e.value}</value>
              {for (f <- e.flags) yield <flag>{f}</flag>}
            </entry>}
          </combo>
      }</combos>
      <filterSets>{for (s <- filterSets) yield
          <filterSet>
            <partOfOrGroup>{s.partOfOrGroup}</partOfOrGroup>
            {for (f <- s.filters) yield
            <filter>
              <name>{f.name}</name>
              <value>{f.value}</value>
              {for (g <- f.flags) yield <flag>{g}</flag>}
            </filter>}
          </filterSet>
      }</filterSets>
    </lumberJack4Logs>
  }
}

/**
 * Reads and writes filter files: filter sets and combo box items.
 */
object XMLFilterConfigHelper {
  def loadConfig(file: File): XMLFilterConfig = {
    val config = new XMLFilterConfig
    config.fromXML(XMLConfigHelper.xmlLoader.loadFile(file))
    config
  }

  def saveConfig(config: XMLFilterConfig, file: File) {
    XMLConfigHelper.writeXML(config.toXML, file)
  }
}
