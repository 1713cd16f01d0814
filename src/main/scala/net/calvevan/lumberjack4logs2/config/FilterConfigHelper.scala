/*
 * Copies a log-filter setup between an XML config file and the live Swing-side objects: named
 * history combo-box models and the filter sets of a SimpleFilter or a single SimpleFilterSet.
 * Loading reads an XMLFilterConfig through XMLFilterConfigHelper, refills each combo model by
 * name, and rebuilds one filter set per XML filter set by dispatching each filter to a per-kind
 * loader that turns string flags into booleans. Saving runs the other way, turning each non-empty
 * field into an XMLFilter with its set flags. Lists are built by prepending, so several save steps
 * reverse or pre-order them to keep the original order in the file.
 */
package net.calvevan.lumberjack4logs2.config

import java.io.File
import net.calvevan.lumberjack4logs.filter.{SimpleFilter, SimpleFilterSet}
import net.calvevan.lumberjack4logs.io.LogLevelHelper
import scala.collection.JavaConversions._
import net.calvevan.lumberjack4logs.{HistoryComboBoxItem, HistoryComboBoxModel}

object FilterConfigHelper {
  /**
   * Maps a combo name, the same string stored as XMLCombo.name, to the history model holding that
   * combo's entries.
   */
  type ComboBoxModelMap = java.util.Map[String, HistoryComboBoxModel]

  /**
   * Either target may be null, and that part of the file is then skipped. Entries are appended to
   * the existing combo models and sets to the filter, so calling this twice loads the file's
   * content twice.
   */
  def loadConfig(file: File, comboModels: ComboBoxModelMap, filter: SimpleFilter): Unit = {
    val xmlFilterConfig = XMLFilterConfigHelper.loadConfig(file)

    if (comboModels != null) {
      xmlFilterConfig.combos foreach (xmlCombo => loadCombo(comboModels, xmlCombo))
    }

    if (filter != null) {
      // Defined inside the null check so it can capture filter; each XML filter set becomes one
      // new set obtained from filter.getNewFilterSet.
      def loadFilterSet(xmlFilterSet: XMLFilterSet) {
        val filterSet = filter.getNewFilterSet
        // The or-group marker is copied before any field is set, so it holds even for a set whose
        // filters are all unknown.
        filterSet.setPartOfOrGroup(xmlFilterSet.partOfOrGroup)

        def loadFilter(xmlFilter: XMLFilter) {
          // old and new names of the time and trace filters are both accepted
          xmlFilter.name match {
            case "Level" =>
              loadLevel(filterSet, xmlFilter)

            case "Thread" =>
              loadThread(filterSet, xmlFilter)

            case "Logger" =>
              loadLogger(filterSet, xmlFilter)

            case "Context" =>
              loadContext(filterSet, xmlFilter)

            case "Message1" =>
              loadMessage1(filterSet, xmlFilter)
            case "Message2" =>
              loadMessage2(filterSet, xmlFilter)
            case "Message3" =>
              loadMessage3(filterSet, xmlFilter)

            case "FromTime" | "TimeFrom" =>
              loadTimeFrom(filterSet, xmlFilter)
            case "ToTime" | "TimeTo" =>
              loadTimeTo(filterSet, xmlFilter)

            case "Location" =>
              loadLocation(filterSet, xmlFilter)

            case "Stack" | "Trace" =>
              loadTrace(filterSet, xmlFilter)

            // Filter names not listed above are ignored, so a file holding an unknown kind still
            // loads its other filters.
            case _ =>
          }
        }
        xmlFilterSet.filters foreach loadFilter _
      }
      // Sets are created in file order, which saveFilterSets keeps equal to the filter's index
      // order.
      xmlFilterConfig.filterSets foreach loadFilterSet _
    }
  }

  /**
   * The model is looked up by the combo's name, and each entry is appended with its value and
   * flags as stored in the file.
   */
  private def loadCombo(comboModels: ComboBoxModelMap, xmlCombo: XMLCombo) {
    val comboModel = comboModels.get(xmlCombo.name)

    def loadComboEntry(entry: XMLComboEntry) {
      comboModel.addElement(new HistoryComboBoxItem(entry.value, entry.flags))
    }
    xmlCombo.entries foreach loadComboEntry _
  }

  /**
   * Flags are matched one by one, so their order in the file does not matter, repeats only set the
   * same boolean again, and unknown flags are ignored; every loader below works the same way.
   */
  private def loadLevel(filterSet: SimpleFilterSet, xmlFilter: XMLFilter) {
    var inverseFlag = false
    var singleFlag = false

    for (flag <- xmlFilter.flags)
      flag match {
        case "inv" =>
          inverseFlag = true
        case "sgl" =>
          singleFlag = true
        case _ =>
      }

    // The level text is turned back into a level by LogLevelHelper.string2Level; saveLevel writes
    // it with getLevel.toString.
    filterSet.setLevelWithFlags(LogLevelHelper.string2Level(xmlFilter.value),
      inverseFlag, singleFlag)
  }

  /**
   * Thread, logger, context and location filters share the same three flags: "inv", "reg" and
   * "aA".
   */
  private def loadThread(filterSet: SimpleFilterSet, xmlFilter: XMLFilter) {
    var inverseFlag = false
    var regExprFlag = false
    var caseFlag = false

    for (flag <- xmlFilter.flags)
      flag match {
        case "inv" =>
          inverseFlag = true
        case "reg" =>
          regExprFlag = true
        case "aA" =>
          caseFlag = true
        case _ =>
      }

    filterSet.setThreadWithFlags(xmlFilter.value, inverseFlag, regExprFlag, caseFlag)
  }

  private def loadLogger(filterSet: SimpleFilterSet, xmlFilter: XMLFilter) {
    var inverseFlag = false
    var regExprFlag = false
    var caseFlag = false

    for (flag <- xmlFilter.flags)
      flag match {
        case "inv" =>
          inverseFlag = true
        case "reg" =>
          regExprFlag = true
        case "aA" =>
          caseFlag = true
        case _ =>
      }

    filterSet.setLoggerWithFlags(xmlFilter.value, inverseFlag, regExprFlag, caseFlag)
  }

  private def loadContext(filterSet: SimpleFilterSet, xmlFilter: XMLFilter) {
    var inverseFlag = false
    var regExprFlag = false
    var caseFlag = false

    for (flag <- xmlFilter.flags)
      flag match {
        case "inv" =>
          inverseFlag = true
        case "reg" =>
          regExprFlag = true
        case "aA" =>
          caseFlag = true
        case _ =>
      }

    filterSet.setContextWithFlags(xmlFilter.value, inverseFlag, regExprFlag, caseFlag)
  }

  /**
   * The three message filters add an "or" flag to the thread-style flags and pass it as the last
   * argument.
   */
  private def loadMessage1(filterSet: SimpleFilterSet, xmlFilter: XMLFilter) {
    var inverseFlag = false
    var regExprFlag = false
    var caseFlag = false
    var orFlag = false

    for (flag <- xmlFilter.flags)
      flag match {
        case "inv" =>
          inverseFlag = true
        case "reg" =>
          regExprFlag = true
        case "aA" =>
          caseFlag = true
        case "or" =>
          orFlag = true
        case _ =>
      }

    filterSet.setMessage1WithFlags(xmlFilter.value, inverseFlag, regExprFlag, caseFlag, orFlag)
  }

  private def loadMessage2(filterSet: SimpleFilterSet, xmlFilter: XMLFilter) {
    var inverseFlag = false
    var regExprFlag = false
    var caseFlag = false
    var orFlag = false

    for (flag <- xmlFilter.flags)
      flag match {
        case "inv" =>
          inverseFlag = true
        case "reg" =>
          regExprFlag = true
        case "aA" =>
          caseFlag = true
        case "or" =>
          orFlag = true
        case _ =>
      }

    filterSet.setMessage2WithFlags(xmlFilter.value, inverseFlag, regExprFlag, caseFlag, orFlag)
  }

  private def loadMessage3(filterSet: SimpleFilterSet, xmlFilter: XMLFilter) {
    var inverseFlag = false
    var regExprFlag = false
    var caseFlag = false
    var orFlag = false

    for (flag <- xmlFilter.flags)
      flag match {
        case "inv" =>
          inverseFlag = true
        case "reg" =>
          regExprFlag = true
        case "aA" =>
          caseFlag = true
        case "or" =>
          orFlag = true
        case _ =>
      }

    filterSet.setMessage3WithFlags(xmlFilter.value, inverseFlag, regExprFlag, caseFlag, orFlag)
  }

  /**
   * Time bounds keep their value as the stored string and take only "inv" and "exc" flags.
   */
  private def loadTimeFrom(filterSet: SimpleFilterSet, xmlFilter: XMLFilter) {
    var inverseFlag = false
    var exclusiveFlag = false

    for (flag <- xmlFilter.flags)
      flag match {
        case "inv" =>
          inverseFlag = true
        case "exc" =>
          exclusiveFlag = true
        case _ =>
      }

    filterSet.setTimeFromWithFlags(xmlFilter.value, inverseFlag, exclusiveFlag)
  }

  private def loadTimeTo(filterSet: SimpleFilterSet, xmlFilter: XMLFilter) {
    var inverseFlag = false
    var exclusiveFlag = false

    for (flag <- xmlFilter.flags)
      flag match {
        case "inv" =>
          inverseFlag = true
        case "exc" =>
          exclusiveFlag = true
        case _ =>
      }

    filterSet.setTimeToWithFlags(xmlFilter.value, inverseFlag, exclusiveFlag)
  }

  private def loadLocation(filterSet: SimpleFilterSet, xmlFilter: XMLFilter) {
    var inverseFlag = false
    var regExprFlag = false
    var caseFlag = false

    for (flag <- xmlFilter.flags)
      flag match {
        case "inv" =>
          inverseFlag = true
        case "reg" =>
          regExprFlag = true
        case "aA" =>
          caseFlag = true
        case _ =>
      }

    filterSet.setLocationWithFlags(xmlFilter.value, inverseFlag, regExprFlag, caseFlag)
  }

  /**
   * The stack filter has no value: only its three flags are read, and xmlFilter.value is not
   * passed on.
   */
  private def loadTrace(filterSet: SimpleFilterSet, xmlFilter: XMLFilter) {
    var inverseFlag = false
    var yesFlag = false
    var msgFlag = false

    for (flag <- xmlFilter.flags)
      flag match {
        case "inv" =>
          inverseFlag = true
        case "yes" =>
          yesFlag = true
        case "msg" =>
          msgFlag = true
        case _ =>
      }

    filterSet.setTraceFlags(inverseFlag, yesFlag, msgFlag)
  }

  /**
   * Saves only the one given set. When it is null or empty and no combo has entries, nothing is
   * written and any existing file is left as it was.
   */
  def saveConfig(file: File, comboModels: ComboBoxModelMap, filterSet: SimpleFilterSet) {
    val xmlFilterConfig = new XMLFilterConfig

    if (comboModels != null) {
      saveCombos(comboModels, xmlFilterConfig)
    }

    if ((filterSet != null) && !filterSet.isEmpty) {
      // Prepending to the list made by saveCombos leaves the filterSets list holding exactly this
      // one set.
      xmlFilterConfig.filterSets = saveFilterSet(filterSet) :: xmlFilterConfig.filterSets
    }

    // The file is written only if at least one combo or filter set was collected.
    if (!xmlFilterConfig.combos.isEmpty || !xmlFilterConfig.filterSets.isEmpty) {
      XMLFilterConfigHelper.saveConfig(xmlFilterConfig, file)
    }
  }

  /**
   * Same as the single-set variant but saves every non-empty set of the filter, keeping their
   * index order.
   */
  def saveConfig(file: File, comboModels: ComboBoxModelMap, filter: SimpleFilter) {
    val xmlFilterConfig = new XMLFilterConfig

    if (comboModels != null) {
      saveCombos(comboModels, xmlFilterConfig)
    }

    if (filter != null) {
      saveFilterSets(filter, xmlFilterConfig)
    }

    if (!xmlFilterConfig.combos.isEmpty || !xmlFilterConfig.filterSets.isEmpty) {
      XMLFilterConfigHelper.saveConfig(xmlFilterConfig, file)
    }
  }

  /**
   * Combos whose models hold no non-empty entry are left out. Keys are visited in the map's
   * iteration order.
   */
  private def saveCombos(comboModels: ComboBoxModelMap, xmlFilterConfig: XMLFilterConfig) {
    val iter = comboModels.keySet.iterator
    while (iter.hasNext) {
      val name = iter.next()
      val xmlCombo = saveCombo(name, comboModels.get(name))
      if (!xmlCombo.entries.isEmpty) {
        // Combos are prepended, so the reverse below puts them back into key iteration order; for
        // keys A, B the list grows as [A] then [B, A] and ends [A, B].
        xmlFilterConfig.combos = saveCombo(name, comboModels.get(name)) :: xmlFilterConfig.combos
      }
    }
    xmlFilterConfig.combos = xmlFilterConfig.combos.reverse
  }

  /**
   * Walks the model by index from 0 to getSize - 1, building one XMLComboEntry per entry.
   */
  private def saveCombo(name: String, comboModel: HistoryComboBoxModel): XMLCombo = {
    val xmlCombo = new XMLCombo()

    xmlCombo.name = name

    var n = 0
    while (n < comboModel.getSize) {
      val entry = comboModel.getElementAt(n)
      // Entries with an empty value are dropped, so blank history items are never written.
      if (!entry.getValue.isEmpty) {
        val xmlComboEntry = new XMLComboEntry
        xmlComboEntry.value = entry.getValue
        // The entry's flags are copied into an immutable Scala List for the XML model.
        xmlComboEntry.flags = (for (u <- entry.getFlags) yield u).toList
        // Prepending leaves the entries in reverse model order: a model holding x, y, z is saved
        // as z, y, x, and loadCombo appends them in that order.
        xmlCombo.entries = xmlComboEntry :: xmlCombo.entries
      }
      n += 1
    }
    xmlCombo
  }

  private def saveFilterSets(filter: SimpleFilter, xmlFilterConfig: XMLFilterConfig) {
    // An empty filter yields no sets at all; otherwise empty sets are skipped one by one.
    if (!filter.isEmpty) {
      var n = 0
      while (n < filter.getNumOfFilterSets) {
        if (!filter.getFilterSet(n).isEmpty) {
          xmlFilterConfig.filterSets = saveFilterSet(filter.getFilterSet(n)) :: xmlFilterConfig.filterSets
        }
        n += 1
      }
      // Restores index order after prepending: for sets 0, 1, 2 with set 1 empty the list becomes
      // [2, 0], then [0, 2].
      xmlFilterConfig.filterSets = xmlFilterConfig.filterSets.reverse
    }
  }

  /**
   * Each field that is set becomes one XMLFilter; empty fields add nothing.
   */
  private def saveFilterSet(filterSet: SimpleFilterSet): XMLFilterSet = {
    val xmlFilterSet = new XMLFilterSet

    // Stored so that loadFilterSet can restore the or-group marker with setPartOfOrGroup.
    xmlFilterSet.partOfOrGroup = filterSet.isPartOfOrGroup

    // filters are prepended, so they are added in reverse order
    saveFilter(xmlFilterSet, saveTrace(filterSet))
    saveFilter(xmlFilterSet, saveLocation(filterSet))
    saveFilter(xmlFilterSet, saveTimeTo(filterSet))
    saveFilter(xmlFilterSet, saveTimeFrom(filterSet))
    saveFilter(xmlFilterSet, saveMessage3(filterSet))
    saveFilter(xmlFilterSet, saveMessage2(filterSet))
    saveFilter(xmlFilterSet, saveMessage1(filterSet))
    saveFilter(xmlFilterSet, saveContext(filterSet))
    saveFilter(xmlFilterSet, saveLogger(filterSet))
    saveFilter(xmlFilterSet, saveThread(filterSet))
    saveFilter(xmlFilterSet, saveLevel(filterSet))
    // The resulting order is Level, Thread, Logger, Context, Message1 to 3, FromTime, ToTime,
    // Location, Stack.
    xmlFilterSet
  }

  /**
   * None means the field was empty, and the list is then left unchanged.
   */
  private def saveFilter(xmlFilterSet: XMLFilterSet, xmlFilter: Option[XMLFilter]) {
    xmlFilter match {
      case Some(value) =>
        xmlFilterSet.filters = value :: xmlFilterSet.filters
      case _ =>
    }
  }

  /**
   * Returns None for an empty level, so no filter entry is written for it.
   */
  private def saveLevel(filterSet: SimpleFilterSet): Option[XMLFilter] = {
    if (!filterSet.isLevelEmpty) {
      val xmlFilter = new XMLFilter

      xmlFilter.name = "Level"
      xmlFilter.value = filterSet.getLevel.toString

      // Flags are prepended only when true, so with both set the list ends as ["sgl", "inv"];
      // loading does not depend on this order.
      saveFilterFlag(xmlFilter, filterSet.isLevelInverse, "inv")
      saveFilterFlag(xmlFilter, filterSet.isLevelSingle, "sgl")

      Some(xmlFilter)

    } else {
      None
    }
  }

  /**
   * Each remaining save method follows the same pattern: check the field's empty test, store the
   * name and current value, then add one flag per true boolean.
   */
  private def saveThread(filterSet: SimpleFilterSet): Option[XMLFilter] = {
    if (!filterSet.isThreadEmpty) {
      val xmlFilter = new XMLFilter

      xmlFilter.name = "Thread"
      xmlFilter.value = filterSet.getThread

      saveFilterFlag(xmlFilter, filterSet.isThreadInverse, "inv")
      saveFilterFlag(xmlFilter, filterSet.isThreadRegExpr, "reg")
      saveFilterFlag(xmlFilter, filterSet.isThreadCase, "aA")

      Some(xmlFilter)

    } else {
      None
    }
  }

  private def saveLogger(filterSet: SimpleFilterSet): Option[XMLFilter] = {
    if (!filterSet.isLoggerEmpty) {
      val xmlFilter = new XMLFilter

      xmlFilter.name = "Logger"
      xmlFilter.value = filterSet.getLogger

      saveFilterFlag(xmlFilter, filterSet.isLoggerInverse, "inv")
      saveFilterFlag(xmlFilter, filterSet.isLoggerRegExpr, "reg")
      saveFilterFlag(xmlFilter, filterSet.isLoggerCase, "aA")

      Some(xmlFilter)

    } else {
      None
    }
  }

  private def saveContext(filterSet: SimpleFilterSet): Option[XMLFilter] = {
    if (!filterSet.isContextEmpty) {
      val xmlFilter = new XMLFilter

      xmlFilter.name = "Context"
      xmlFilter.value = filterSet.getContext

      saveFilterFlag(xmlFilter, filterSet.isContextInverse, "inv")
      saveFilterFlag(xmlFilter, filterSet.isContextRegExpr, "reg")
      saveFilterFlag(xmlFilter, filterSet.isContextCase, "aA")

      Some(xmlFilter)

    } else {
      None
    }
  }

  private def saveMessage1(filterSet: SimpleFilterSet): Option[XMLFilter] = {
    if (!filterSet.isMessage1Empty) {
      val xmlFilter = new XMLFilter

      xmlFilter.name = "Message1"
      xmlFilter.value = filterSet.getMessage1

      saveFilterFlag(xmlFilter, filterSet.isMessage1Inverse, "inv")
      saveFilterFlag(xmlFilter, filterSet.isMessage1RegExpr, "reg")
      saveFilterFlag(xmlFilter, filterSet.isMessage1Case, "aA")
      saveFilterFlag(xmlFilter, filterSet.isMessage1Or, "or")

      Some(xmlFilter)

    } else {
      None
    }
  }

  private def saveMessage2(filterSet: SimpleFilterSet): Option[XMLFilter] = {
    if (!filterSet.isMessage2Empty) {
      val xmlFilter = new XMLFilter

      xmlFilter.name = "Message2"
      xmlFilter.value = filterSet.getMessage2

      saveFilterFlag(xmlFilter, filterSet.isMessage2Inverse, "inv")
      saveFilterFlag(xmlFilter, filterSet.isMessage2RegExpr, "reg")
      saveFilterFlag(xmlFilter, filterSet.isMessage2Case, "aA")
      saveFilterFlag(xmlFilter, filterSet.isMessage2Or, "or")

      Some(xmlFilter)

    } else {
      None
    }
  }

  private def saveMessage3(filterSet: SimpleFilterSet): Option[XMLFilter] = {
    if (!filterSet.isMessage3Empty) {
      val xmlFilter = new XMLFilter

      xmlFilter.name = "Message3"
      xmlFilter.value = filterSet.getMessage3

      saveFilterFlag(xmlFilter, filterSet.isMessage3Inverse, "inv")
      saveFilterFlag(xmlFilter, filterSet.isMessage3RegExpr, "reg")
      saveFilterFlag(xmlFilter, filterSet.isMessage3Case, "aA")
      saveFilterFlag(xmlFilter, filterSet.isMessage3Or, "or")

      Some(xmlFilter)

    } else {
      None
    }
  }

  private def saveTimeFrom(filterSet: SimpleFilterSet): Option[XMLFilter] = {
    if (!filterSet.isTimeFromEmpty) {
      val xmlFilter = new XMLFilter

      // Written under the name "FromTime", one of the two names that loadConfig accepts for this
      // filter.
      xmlFilter.name = "FromTime"
      xmlFilter.value = filterSet.getTimeFrom

      saveFilterFlag(xmlFilter, filterSet.isTimeFromInverse, "inv")
      saveFilterFlag(xmlFilter, filterSet.isTimeFromExclusive, "exc")

      Some(xmlFilter)

    } else {
      None
    }
  }

  private def saveTimeTo(filterSet: SimpleFilterSet): Option[XMLFilter] = {
    if (!filterSet.isTimeToEmpty) {
      val xmlFilter = new XMLFilter

      // Written as "ToTime"; loadConfig also accepts "TimeTo".
      xmlFilter.name = "ToTime"
      xmlFilter.value = filterSet.getTimeTo

      saveFilterFlag(xmlFilter, filterSet.isTimeToInverse, "inv")
      saveFilterFlag(xmlFilter, filterSet.isTimeToExclusive, "exc")

      Some(xmlFilter)

    } else {
      None
    }
  }

  private def saveLocation(filterSet: SimpleFilterSet): Option[XMLFilter] = {
    if (!filterSet.isLocationEmpty) {
      val xmlFilter = new XMLFilter

      xmlFilter.name = "Location"
      xmlFilter.value = filterSet.getLocation

      saveFilterFlag(xmlFilter, filterSet.isLocationInverse, "inv")
      saveFilterFlag(xmlFilter, filterSet.isLocationRegExpr, "reg")
      saveFilterFlag(xmlFilter, filterSet.isLocationCase, "aA")

      Some(xmlFilter)

    } else {
      None
    }
  }

  /**
   * Only the flags carry the stack filter's settings, so value is left unset.
   */
  private def saveTrace(filterSet: SimpleFilterSet): Option[XMLFilter] = {
    if (!filterSet.isTraceEmpty) {
      val xmlFilter = new XMLFilter

      // Written as "Stack"; loadConfig also accepts "Trace".
      xmlFilter.name = "Stack"

      saveFilterFlag(xmlFilter, filterSet.isTraceInverse, "inv")
      saveFilterFlag(xmlFilter, filterSet.isTraceYes, "yes")
      saveFilterFlag(xmlFilter, filterSet.isTraceMsg, "msg")

      Some(xmlFilter)

    } else {
      None
    }
  }

  /**
   * Prepends flagName when filterFlag is true and leaves the list unchanged when it is false.
   */
  private def saveFilterFlag(xmlFilter: XMLFilter, filterFlag: Boolean, flagName: String) {
    xmlFilter.flags = if (filterFlag) flagName :: xmlFilter.flags else xmlFilter.flags
  }
}
