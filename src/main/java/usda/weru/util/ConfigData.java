/*
 * Keeps the program's settings as string key/value pairs in three layered stores, searched user
 * first, then main, then built-in defaults, with "Rep-" report flags held in a separate map.
 * getDefault() gives one shared instance; load(main, user) must run before setData stores
 * anything, because writes go only to the user store and are dropped while it is absent. Every key
 * read from an XML file also records an access level, and setData refuses "CD-"/"Rep-" writes
 * unless that level is Write or Overridden. Accepted changes are sent to registered
 * PropertyChangeListeners. save() writes only the user store, leaving out values equal to the main
 * file. Annotations on the key constants are read by reflection to find file-path and measurable
 * options.
 */
package usda.weru.util;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;
import de.schlichtherle.truezip.file.TFileWriter;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;
import org.jdom2.DocType;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * Both a source and a sink of change events: other components may send it any event whose name
 * starts with "CD-" or "Rep-", and it copies the new value in through setData, marks itself
 * changed and passes the event on to its own listeners.
 */
public class ConfigData implements PropertyChangeListener {


    /**
     * Order used by higher() and lower(), from most to least permissive: Write, Read, Hidden,
     * Overridden. setData and save treat only Write and Overridden as writable, and a key with no
     * recorded level reads as Write.
     */
    public static enum AccessLevel {
        Write,
        Read,
        Hidden,
        Overridden;

        /**
         * Matches without regard to case, so "write", "WRITE" and "Write" all give Write. Null or
         * unknown text gives null, because equalsIgnoreCase returns false for every constant;
         * ConfigStorage.load takes that null to mean the file named no level.
         */
        public static final AccessLevel parse(String name) {
            for (AccessLevel level: values()) {
                if (level.toString().equalsIgnoreCase(name)) {
                    return level;
                }
            }
            return null;
        }
        
        /**
         * Null counts as "no level", so the other argument wins; with two levels the more
         * permissive one is returned, for example higher(Hidden, Read) is Read and
         * higher(Overridden, Write) is Write.
         */
        public static final AccessLevel higher(AccessLevel a, AccessLevel b) {
            if (a == null && b == null) return null;
            if (a == null) return b;
            if (b == null) return a;
            
            //Highest is Write
            if (Write.equals(a) || Write.equals(b)) return Write;
            
            //Next is Read
            if (Read.equals(a) || Read.equals(b)) return Read;
            
            //Next is Hidden
            if (Hidden.equals(a) || Hidden.equals(b)) return Hidden;
            
            //Then Overridden
            if (Overridden.equals(a) || Overridden.equals(b)) return Overridden;
            
            return null;
        }

        /**
         * Returns the more restrictive of the two, for example lower(Write, Read) is Read and
         * lower(Hidden, Read) stays Hidden. applyCompatibility uses this to cap a key at Read
         * without raising a key that is already Hidden.
         */
        public static final AccessLevel lower(AccessLevel a, AccessLevel b) {
            if (a == null && b == null) return null;
            if (a == null) return b;
            if (b == null) return a;
            //Highest is Overridden
            if (Overridden.equals(a) || Overridden.equals(b)) return Overridden;
            
            //Next is Hidden
            if (Hidden.equals(a) || Hidden.equals(b)) return Hidden;
            
            //Next is Read
            if (Read.equals(a) || Read.equals(b)) return Read;
            
            //Then Write
            if (Write.equals(a) || Write.equals(b)) return Write;
            return null;
        }
    }
    
    /**
     * Static monitor shared by every instance; it guards swapping and searching c_storage, writes
     * to the user store and the report maps in setData, and the main-file comparison in save.
     * ConfigStorage methods lock on the store object itself, which is a separate monitor.
     */
    private static final Object LOCK = new Object();

    private static final Logger LOGGER = Logger.getLogger(ConfigData.class);

    /**
     * Element names of the XML configuration format: a "configuration" root holding "parameter"
     * elements, each with "name", "value" and one or more access elements.
     */
    private static final String XML_CONFIGURATION = "configuration";
    private static final String XML_VERSION = "version";
    private static final String XML_PARAMETER = "parameter";
    private static final String XML_NAME = "name";
    private static final String XML_VALUE = "value";
    private static final String XML_ACCESS = "access";
    /**
     * The access element is chosen per mode in ConfigStorage.load: "accessNRCSdev" when both mode
     * flags are on, "accessNRCS" in the first mode only, plain "access" otherwise, each falling
     * back to the plainer one when missing.
     */
    private static final String XML_ACCESS_NRCS = XML_ACCESS + "NRCS";
    private static final String XML_ACCESS_NRCS_DEV = XML_ACCESS_NRCS + "dev";

    /**
     * Keys starting with CD live in the ConfigStorage maps and are checked against access levels;
     * keys starting with REP are routed to c_reportMap instead and never enter a store.
     */
    public static final String CD = "CD-";
    public static final String REP = "Rep-";
    /**
     * DefaultRunsLocation starts with this prefix rather than CD. The access check in setData only
     * covers CD and REP keys, so it never blocks this key, and save's export test needs the CD
     * prefix, so the value is stored in the user store but never written to disk.
     */
    private static final String RUNTIME_ONLY = "RUNTIME_ONLY";

    /**
     * Static flags set while ConfigStorage.load parses any file, so the last file that contains
     * the matching key decides them. They start out as shown before anything is loaded.
     */
    private static boolean NRMVVis = false;
    private static boolean SingleFileMode = true; // default is true
    private static boolean toCollapse = false; // default set to false

    /* Begin the Table of Keys for use with the Configuration API */
    public static final String exeWinExt = CD + "Exe Win ext";

    public static final String exeLinuxExt = CD + "Exe Linux ext";

    public static final String exeWinRdir = CD + "Exe Win rdir";

    public static final String exeLinuxRdir = CD + "Exe Linux rdir";

    public static final String wepsBname = CD + "weps bname";

    public static final String cligenBname = CD + "cligen bname";

    public static final String windgenBname = CD + "windgen bname";

    public static final String interp1Bname = CD + "interp1 bname";

    public static final String interp2Bname = CD + "interp2 bname";

    public static final String wepsdbRdir = CD + "weps db rdir";

    /**
     * Read in ConfigStorage.load: a value of "1" turns on the matching mode flag, which chooses
     * the access element for the parameters that follow it in the same file.
     */
    public static final String isNRCSmode = CD + "isNRCSmode";

    public static final String isDEVmode = CD + "isDEVmode";

    public static final String opRecordsCRLMOD = CD + "operation records crlmod";

    public static final String cropRecordsCRLMOD = CD + "crop records crlmod";

    public static final String residueRecordsCRLMOD = CD
            + "residue records crlmod";

    /**
     * The annotation makes fileOptions() list this key as a file path. Since required defaults to
     * true, isFileReferenceErrorInConfigData checks that its path exists unless the key is Hidden.
     */
    @ConfigData.FileConfigurationOption(defaultLocation = "db")
    public static final String localResidueRecords = CD + "shared_cropres_folder";

    @ConfigData.FileConfigurationOption(defaultLocation = "db")
    public static final String shopLocation = CD + "shared_oper_folder";

    public static final String cligenDataCRLMOD = CD + "cligen data crlmod";

    public static final String cligenIndexCRLMOD = CD + "cligen index crlmod";

    public static final String prismNormalsCRLMOD = CD + "prism normals crlmod";

    public static final String windgenDataCRLMOD = CD + "windgen data crlmod";

    public static final String windgenIndexCRLMOD = CD
            + "windgen index crlmod";

    //layers mode/vis/enabled/opacity parameters:
    public static final String layerModeSuf = "Mode";
    /**
     * Layer keys are built as base plus suffix, for example usStatesLayerBase plus layerModeSuf
     * gives "CD-imageryUsStatesLayerMode"; mode keys take "outline" or "fill" as values.
     */
    public static final String layersModeValOutline = "outline";
    public static final String layersModeValFill = "fill";
    public static final String layerVisibleSuf = "Visible";
    public static final String layerEnabledSuf = "Enabled";
    public static final String layerOpacitySuf = "Opacity";

    /**
     * Each cached layer has a Visible and an Enabled key, for example
     * "CD-imageryCachedSoilLayerVisible"; none of these keys has a built-in default, so they read
     * as null until a file or setData supplies one.
     */
    public static final String cachedSoilLayerBase = CD + "imageryCachedSoilLayer";
    public static final String cachedSoilLayerVisible = cachedSoilLayerBase + layerVisibleSuf;
    public static final String cachedSoilLayerEnabled = cachedSoilLayerBase + layerEnabledSuf;
    public static final String cachedPrismLayerBase = CD + "imageryCachedPrismLayer";
    public static final String cachedPrismLayerVisible = cachedPrismLayerBase + layerVisibleSuf;
    public static final String cachedPrismLayerEnabled = cachedPrismLayerBase + layerEnabledSuf;

    public static final String usStatesLayerBase = CD + "imageryUsStatesLayer";
    public static final String usStatesLayerMode = usStatesLayerBase + layerModeSuf;
    public static final String usStatesLayerVisible = usStatesLayerBase + layerVisibleSuf;
    public static final String usStatesLayeEnabled = usStatesLayerBase + layerEnabledSuf;
    public static final String usStatesLayerOpacity = usStatesLayerBase + layerOpacitySuf;

    public static final String usCountiesLayerBase = CD + "imageryCountiesLayer";
    public static final String usCountiesLayerVisible = usCountiesLayerBase + layerVisibleSuf;
    public static final String usCountiesLayerEnabled = usCountiesLayerBase + layerEnabledSuf;

    public static final String worldBordersLayerBase = CD + "imageryWorldBordersLayer";
    public static final String worldBordersLayerMode = worldBordersLayerBase + layerModeSuf;
    public static final String worldBordersLayerVisible = worldBordersLayerBase + layerVisibleSuf;
    public static final String worldBordersLayerEnabled = worldBordersLayerBase + layerEnabledSuf;

    public static final String chinaProvLayerBase = CD + "imageryChinaProvLayer";
    public static final String chinaProvLayerMode = chinaProvLayerBase + layerModeSuf;
    public static final String chinaProvLayerVisible = chinaProvLayerBase + layerVisibleSuf;
    public static final String chinaProvLayerEnabled = chinaProvLayerBase + layerEnabledSuf;
    public static final String chinaProvLayerOpacity = chinaProvLayerBase + layerOpacitySuf;

    public static final String wingenTriangulationLayerBase = CD + "wingenTriangulationLayer";
    public static final String wingenTriangulationLayerVisible = wingenTriangulationLayerBase + layerVisibleSuf;
    public static final String wingenTriangulationLayerEnabled = wingenTriangulationLayerBase + layerEnabledSuf;
    public static final String wingenReflectedLayerBase = CD + "wingenReflectedLayer";
    public static final String wingenReflectedLayerVisible = wingenReflectedLayerBase + layerVisibleSuf;
    public static final String wingenReflectedLayerEnabled = wingenReflectedLayerBase + layerEnabledSuf;
    public static final String wingenBoundaryLayerBase = CD + "wingenBoundaryLayer";
    public static final String wingenBoundaryLayerVisible = wingenBoundaryLayerBase + layerVisibleSuf;
    public static final String wingenBoundaryLayerEnabled = wingenBoundaryLayerBase + layerEnabledSuf;
    public static final String wingenRegionsLayerBase = CD + "wingenRegionsLayer";
    public static final String wingenRegionsLayerVisible = wingenRegionsLayerBase + layerVisibleSuf;
    public static final String wingenRegionsLayerEnabled = wingenRegionsLayerBase + layerEnabledSuf;
    public static final String wingenStationsLayerBase = CD + "wingenStationsLayer";
    public static final String wingenStationsLayerVisible = wingenStationsLayerBase + layerVisibleSuf;
    public static final String wingenStationsLayerEnabled = wingenStationsLayerBase + layerEnabledSuf;

    public static final String cligenBoundaryLayerBase = CD + "cligenBoundaryLayer";
    public static final String cligenBoundaryLayerVisible = cligenBoundaryLayerBase + layerVisibleSuf;
    public static final String cligenBoundaryLayerEnabled = cligenBoundaryLayerBase + layerEnabledSuf;
    public static final String cligenRegionsLayerBase = CD + "cligenRegionsLayer";
    public static final String cligenRegionsLayerVisible = cligenRegionsLayerBase + layerVisibleSuf;
    public static final String cligenRegionsLayerEnabled = cligenRegionsLayerBase + layerEnabledSuf;
    public static final String cligenStationsLayerBase = CD + "clienStationsLayer";
    public static final String cligenStationsLayerVisible = cligenStationsLayerBase + layerVisibleSuf;
    public static final String cligenStationsLayerEnabled = cligenStationsLayerBase + layerEnabledSuf;

    public static final String cmzLayerBase = CD + "cmzLayer";
    public static final String cmzLayerVisible = cmzLayerBase + layerVisibleSuf;
    public static final String cmzLayerEnabled = cmzLayerBase + layerEnabledSuf;

    public static final String imageryNationalmapLayerBase = CD + "imageryNationalmapLayer";
    public static final String imageryNationalmapLayerVisible = imageryNationalmapLayerBase + layerVisibleSuf;
    public static final String imageryNationalmapLayerEnabled = imageryNationalmapLayerBase + layerEnabledSuf;
    public static final String imageryNationalmapLayerOpacity = imageryNationalmapLayerBase + layerOpacitySuf;
    public static final String imageryArcgisLayerBase = CD + "imageryArcgisLayer";
    public static final String imageryArcgisLayerVisible = imageryArcgisLayerBase + layerVisibleSuf;
    public static final String imageryArcgisLayerEnabled = imageryArcgisLayerBase + layerEnabledSuf;
    public static final String imageryArcgisLayerOpacity = imageryArcgisLayerBase + layerOpacitySuf;
    public static final String imageryArcgisNatgeoLayerBase = CD + "imageryArcgisNatgeoLayer";
    public static final String imageryArcgisNatgeoLayerVisible = imageryArcgisNatgeoLayerBase + layerVisibleSuf;
    public static final String imageryArcgisNatgeoEnabled = imageryArcgisNatgeoLayerBase + layerEnabledSuf;
    public static final String imageryArcgisNatgeoLayerOpacity = imageryArcgisNatgeoLayerBase + layerOpacitySuf;
    public static final String topoArcgisLayerBase = CD + "topoArcgisLayer";
    public static final String topoArcgisLayerVisible = topoArcgisLayerBase + layerVisibleSuf;
    public static final String topoArcgisLayerEnabled = topoArcgisLayerBase + layerEnabledSuf;
    public static final String topoArcgisLayerOpacity = topoArcgisLayerBase + layerOpacitySuf;
    public static final String streetsArcgisLayerBase = CD + "streetsArcgisLayer";
    public static final String streetsArcgisLayerVisible = streetsArcgisLayerBase + layerVisibleSuf;
    public static final String streetsArcgisLayerEnabled = streetsArcgisLayerBase + layerEnabledSuf;
    public static final String streetsArcgisLayerOpacity = streetsArcgisLayerBase + layerOpacitySuf;
    public static final String transportOvlArcgisLayerBase = CD + "transportOvlArcgisLayer";
    public static final String transportOvlArcgisLayerVisible = transportOvlArcgisLayerBase + layerVisibleSuf;
    public static final String transportOvlArcgisLayerEnabled = transportOvlArcgisLayerBase + layerEnabledSuf;
    public static final String transportOvlArcgisLayerOpacity = transportOvlArcgisLayerBase + layerOpacitySuf;

    /**
     * No built-in default is set for this key or the viewer size and zoom keys below, so getData
     * returns null for them unless a file provides a value; getIntParm or getLongParm can supply a
     * caller-chosen fallback.
     */
    public static final String layerCacheSizeLimit = CD + "layerCacheSizeLimit";

    public static final String viewerDefaultZoom = CD + "ImageryViewerInitialZoom";

    public static final String viewerInitialSizeWidth = CD + "ImageryViewerInitialSizeWidth";
    public static final String viewerInitialSizeHeight = CD + "ImageryViewerInitialSizeHeight";

    public static final String viewerMaximumSizeWidth = CD + "ImageryViewerMaximumSizeWidth";
    public static final String viewerMaximumSizeHeight = CD + "ImageryViewerMaximumSizeHeight";

    public static final String geotoolsTileExtentCount = CD + "GeotoolsTileExtentCount";

    /* Begin the Table of Keys for use in the MCREW Memory Module */
    public static final String oldMessageDisplay = CD
            + "Out_of_date_mgt_message_display";

    /**
     * The out-of-date management and invalid-station keys default to "1" in DefaultConfigStorage,
     * which the boolean-style getters read as on.
     */
    public static final String oldMessageDefault = CD + "Out_of_date_mgt_default";

    public static final String oldMessageOptions = CD + "Out_of_date_mgt_options";

    public static final String invalidCligenDisplay = CD + "Cligen_invalid_mode_detection";

    public static final String invalidCligenStation = CD + "Cligen_invalid_station_detection";

    public static final String mcrewVersionDisplay = CD + "mcrew Display set mgt version no radio buttons";

    /**
     * The "_cb" keys are checkbox flags whose defaults are "1", except the shared management key
     * at "0"; the matching "_folder" keys hold the paths they switch.
     */
    public static final String manOpDbCheck = CD + "system_oper_cb";

    public static final String cropDbCheck = CD + "system_cropres_cb";

    public static final String sysManTemp = CD + "system_man_cb";

    public static final String locManTemp = CD + "local_man_cb";

    public static final String shaManTemp = CD + "shared_man_cb";

    public static final String crlmodEnabled = CD + "CrLmod_man_cb";

    public static final String locCropCheck = CD + "local_cropres_cb";

    public static final String shaCropCheck = CD + "shared_cropres_cb";

    public static final String crlmodCropCheck = CD + "CrLmod_cropres_cb";

    public static final String loopCheck = CD + "local_oper_cb";

    public static final String shopCheck = CD + "shared_oper_cb";

    public static final String cropCheck = CD + "CrLmod_oper_cb";

    public static final String auxRefresh = CD + "display-aux-refresh";

    public static final String noCat = CD + "crlmod-opr-nocat";

    /**
     * Listed as a file option with default location "images"; as a required option its path is
     * checked by isFileReferenceErrorInConfigData.
     */
    @ConfigData.FileConfigurationOption(defaultLocation = "images")
    public static final String ReportFileName = CD + "report file name";

    public static final String Units = CD + "measurement";

    public static final String OutputFreq = CD + "output report frequency";

    /* BEGIN MCREW MEMORY MODULE 
     * ADDITIONAL SETTINGS
     */

    public static String WindgenDecimal = "#0.00000";
    /**
     * Number of decimal places for the static WindgenDecimal pattern: setData and
     * ConfigStorage.load rebuild it as "#0." followed by that many zeros, so "3" gives "#0.000"
     * and the default "5" gives "#0.00000", the same as its initial value. DefaultConfigStorage
     * marks this key Hidden.
     */
    public static final String windDecNum = CD + "Windgen Decimal Precision";


    /**
     * The detailed and debug output flags below all default to "0".
     */
    public static final String OPHydroDet = CD + "detailed hydro output";

    public static final String OPSoilDet = CD + "detailed soil output";

    public static final String OPManageDet = CD + "detailed manage output";

    public static final String OPCropDet = CD + "detailed crop output";

    public static final String OPDecompDet = CD + "detailed decomp output";

    public static final String OPErosionDet = CD + "detailed erosion output";

    public static final String OPHydroDbg = CD + "debug hydro output";

    public static final String OPSoilDbg = CD + "debug soil output";

    public static final String OPManageDbg = CD + "debug manage output";

    public static final String OPCropDbg = CD + "debug crop output";

    public static final String OPDecompDbg = CD + "debug decomp output";

    public static final String OPErosionDbg = CD + "debug erosion output";

    /* END MCREW MEMORY MODULE 
     * ADDITIONAL SETTINGS
     */

    @ConfigData.FileConfigurationOption(defaultLocation = "db")
    public static final String LocalCropDB = CD + "local_cropres_folder";

    @ConfigData.FileConfigurationOption(defaultLocation = "db")
    public static final String SharedManDB = CD + "shared_man_folder";

    @ConfigData.FileConfigurationOption(defaultLocation = "db")
    public static final String LocalOpDB = CD + "local_oper_folder";

    @ConfigData.FileConfigurationOption(defaultLocation = "db")
    public static final String LocalSoilDB = CD + "LocalSoilDBLocation";

    /**
     * Its default is built when the defaults store loads, by expanding
     * "${weps.databases}/db/soil/SDM Archive" through Util.parse.
     */
    public static final String LocalSDMDB = CD + "LocalSDMDBLocation";

    /**
     * Allowed modes are the full comma-separated choice list; enabled modes have no default, so
     * initializeStationModes copies the allowed list into them the first time a configuration
     * lacks them.
     */
    public static final String WindgenAllowedModes = CD + "windgen.allowedmodes";

    public static final String WindgenEnabledModes = CD + "windgen.selectedmodes";

    @ConfigData.FileConfigurationOption(defaultLocation = "bin")
    public static final String WinExe = CD + "windgen generator";

    public static final String WinCmd = CD + "windgen cmdline";

    /**
     * When WinIndex is blank, fixUp derives it from this path by passing it through
     * Util.purgeExtensions with ".wdb" and appending ".idx".
     */
    @ConfigData.FileConfigurationOption(defaultLocation = "db/windgen")
    public static final String WinData = CD + "windgen database";

    @ConfigData.FileConfigurationOption(defaultLocation = "db/windgen")
    public static final String WinIndex = CD + "windgen index";

    @ConfigData.FileConfigurationOption(defaultLocation = "bin")
    public static final String WindInterp1EXE = CD + "windgen interpolate 1";

    @ConfigData.FileConfigurationOption(defaultLocation = "bin")
    public static final String WindInterp2EXE = CD + "windgen interpolate 2";

    @ConfigData.FileConfigurationOption(defaultLocation = "db/windgen")
    public static final String WindgenInterpolationBoundaryFile = CD + "windgen.interpolate.boundary";

    public static final String CligenAllowedModes = CD + "cligen.allowedmodes";

    public static final String CligenEnabledModes = CD + "cligen.selectedmodes";

    @ConfigData.FileConfigurationOption(defaultLocation = "bin")
    public static final String CliExe = CD + "cligen generator";

    public static final String CliCmd = CD + "cligen cmdline";

    /**
     * When CliIndex is blank, fixUp derives it from this path by passing it through
     * Util.purgeExtensions with ".par" and appending ".idx".
     */
    @ConfigData.FileConfigurationOption(defaultLocation = "db/cligen")
    public static final String CliData = CD + "cligen database";

    @ConfigData.FileConfigurationOption(defaultLocation = "db/cligen")
    public static final String CliIndex = CD + "cligen index";

    @ConfigData.FileConfigurationOption(defaultLocation = "bin")
    public static final String WepsExe = CD + "WEPS exe";

    /**
     * ConfigStorage.load sets the static toCollapse flag to true only when a file gives this key
     * exactly "1".
     */
    public static final String CollapseOp = CD + "collapse non zip";

    /**
     * Built from the WepsExe key, so its text is "CD-WEPS exe parameter", the same string the
     * defaults store sets to "".
     */
    public static final String WepsCmd = WepsExe + " parameter";
    
    public static final String CalWepsCmd = CD + "WEPS calibration exe parameter";

    public static final String UserFullName = CD + "user.fullname";

    public static final String EmailSender = CD + "SenderEmail";

    public static final String CommentAddr = CD + "Dest_email";

    public static final String BugsAddr = CD + "Dest_bug_email";

    public static final String MantisEmail = CD + "MantisEmail";

    public static final String AddDirectoryButton = CD + "AddDirectoryButton";

    public static final String MantisMaxSize = "CD-MantisMaxSize";
    public static final String MantisURL = CD + "Mantis URL";
    public static final String MantisUser = CD  + "Mantis user";
    /**
     * logConfiguration writes this key's value as asterisks, whatever its contents.
     */
    public static final String MantisPassword = CD + "Mantis password";
    public static final String MantisProject = CD + "Mantis project";

    /**Flags for displaying the reports tabs. */
    public static final String RunVis = REP + "Run"; // visibility flag for run tab
    /**
     * Like the run flag above, these report keys live only in c_reportMap. getReportVisibility
     * treats a missing entry as visible and otherwise shows the tab only for exactly "1".
     */
    public static final String ManVis = REP + "Man"; // visibility flag for mgt tab
    public static final String CropVis = REP + "Crop"; // visibility flag for crop tab - ** individual crop reports
    public static final String CCrVis = REP + "CCr"; // visibility flag for cover crop tab
    public static final String CIntVis = REP + "CInt"; // visibility flag for crop tab - ** crop intervals
    public static final String STIRVis = REP + "STIR"; // visibility flag for STIR tab
    public static final String DetVis = REP + "Det"; // visibility flag for details tab - summary crop params
    public static final String ConfVis = REP + "Conf"; // visibility flag for confidence tab - ** single crop intervals

    @ConfigData.FileConfigurationOption(defaultLocation = "db")
    public static final String ManTemp = CD + "system_man_folder";

    @ConfigData.FileConfigurationOption(defaultLocation = "db")
    public static final String LocalManDB = CD + "local_man_folder";

    @ConfigData.FileConfigurationOption(defaultLocation = "db")
    public static final String ManSkel = CD + "management skeleton";

    @ConfigData.FileConfigurationOption(defaultLocation = "db")
    public static final String SystemCropDB = CD + "system_cropres_folder";

    /**
     * Defaults to "mcrew_cfg". McrewDataConfigFile names this key as its parentOption, so the data
     * config path is checked relative to this folder.
     */
    @ConfigData.FileConfigurationOption(defaultLocation = ".")
    public static final String MCREW = CD + "MCREW";

    @ConfigData.FileConfigurationOption(defaultLocation = "db")
    public static final String SystemOpDB = CD + "system_oper_folder";

    @ConfigData.FileConfigurationOption(defaultLocation = "db")
    public static final String SoilDB = CD + "soil database";
    
    /**
     * SoilReadonly has the default "0", and isSoilReadonly returns true only for exactly "1".
     */
    public static final String SoilDBDisp = CD + "soil database display";

    public static final String SoilReadonly = CD + "soil.readonly";

    /**
     * required = false keeps this key out of the existence check in
     * isFileReferenceErrorInConfigData, even though its default text is not a real path.
     */
    @ConfigData.FileConfigurationOption(required = false, defaultLocation = "db/soil")
    public static final String SoilOrganicFile = CD + "soil.organicfile";

    public static final String SoilTestOrganic = CD + "soil.organictest";

    /**
     * The unit metadata is picked up by measureableOptions(); the default "101.6" is in mm, which
     * is 4 in, the alternative unit.
     */
    @ConfigData.MeasureableConfigurationOption(units = "mm", alternativeUnits = "in")
    public static final String SoilMaxOrganicDepth = CD + "soil.maxorganicdepth";

    public static final String SoilShowCsipCache = CD + "soilShowCsipCacheDir";

    /**
     * Takes the annotation defaults: required, no parent option and no default location.
     */
    @ConfigData.FileConfigurationOption
    public static final String ProjDir = CD + "projects path";

    /**
     * In isFileReferenceErrorInConfigData the parsed value of MCREW is put in front of this path,
     * so with the defaults it checks "mcrew_cfg/dataconfig.xml".
     */
    @ConfigData.FileConfigurationOption(parentOption = ConfigData.MCREW)
    public static final String McrewDataConfigFile = CD + "mcrew data config file name";

    /**
     * Defaults to "24" in the built-in store.
     */
    public static final String TimeSteps = CD + "time steps";

    public static final String UseMap = CD + "use map";

    public static final String DispLatLon = CD + "display latitude longitude";

    public static final String DispElevation = CD + "display elevation";

    public static final String DispStCty = CD + "display state county";

    public static final String ReadonlySlope = CD + "readonly region slope";

    public static final String ReadonlyRockFragments = CD + "readonly rock fragments";

    public static final String McrewEdit = CD + "mcrew edit";

    /**
     * isEnabledEmptyManagementFilePopupMessage returns true only when this key holds exactly "1";
     * it has no built-in default, so it reads as false until set.
     */
    public static final String EnableEmptyManagementFilePopupMessage = CD + "disable-MCREW-access-with-no-file-specified";

    public static final String MCREWAutosort = CD + "mcrew autosort";

    /**
     * ConfigStorage.load turns on the static SingleFileMode only when the value, trimmed, equals
     * "true" in any case; a value such as "1" turns it off.
     */
    public static final String SingleFileLock = CD + "Single File Lock";

    public static final String SoilEstimate = CD + "soil estimate";

    /**
     * Parsed like SingleFileLock, needing "true". When it ends up false after a file loads, that
     * store gets NRMV mode "off" and every visibility key set to "Not Visible".
     */
    public static final String NRMVVisibility = CD + "NRMV Visible";

    public static final String SoilAverageStratifiedLayers = CD + "soil.averagestratified";

    public static final String SoilSkipOrganicSurfaceLayers = CD + "soil.skiporganic";

    public static final String ShowWeatheFilerCheckboxes = CD + "showweatherfilecheckboxes";

    public static final String WindFlag = CD + "wind flag";

    /**
     * Distance in km with mi as the alternative unit, as listed by measureableOptions().
     */
    @ConfigData.MeasureableConfigurationOption(units = "km", alternativeUnits = "mi")
    public static final String WindRadius = CD + "wind radius";

    public static final String ClimateFlag = CD + "climate flag";

    @ConfigData.MeasureableConfigurationOption(units = "km", alternativeUnits = "mi")
    public static final String ClimateRadius = CD + "climate radius";

    public static final String SubDailyFlag = CD + "sub-daily flag";

    /**
     * Defaults to "cycle"; applyCompatibility replaces it with the NRCS value and caps its access
     * at Read when compatibility is on.
     */
    public static final String DefaultRunMode = CD + "defaultrunmode";

    /**
     * Both run lengths default to "50".
     */
    public static final String NRCSRunLen = CD + "nrcsrunlength";

    public static final String cycleRunLen = CD + "cyclerunlength";

    /**
     * Tooltip delays default to "2000".
     */
    public static final String TTInit = CD + "ToolTipInit";

    public static final String TTDismiss = CD + "ToolTipDismiss";

    /**
     * The access check in setData skips this key, and save always treats it as exportable. Setting
     * it recomputes DefaultRunsLocation from the template.
     */
    @ConfigData.FileConfigurationOption
    public static final String CurrentProj = CD + "current project";

    //Names of parameters for accessing characteristics of the SWEEP model
    public static final String SWEEP = CD + "SWEEP-";

    /**
     * Expands to "CD-SWEEP-exe"; the command line and work directory keys below share the same
     * "CD-SWEEP-" prefix.
     */
    @ConfigData.FileConfigurationOption(defaultLocation = "bin")
    public static final String SWEEPExe = SWEEP + "exe"; // the SWEEP Executable file
    
    public static final String SWEEPCmd = SWEEP + "cmdLine"; // the SWEEP command line
    
    public static final String SWEEPWorkDir = SWEEP + "work"; // the user-configured working directory for SWEEP

    /**
     * This name starts with neither CD nor REP, so propertyChange ignores events that carry it.
     */
    public static final String DataChanged = "data" + " changed " + CD;

    /**
     * Plain run-mode values rather than keys; NRCS is the value applyCompatibility writes into
     * DefaultRunMode.
     */
    public static final String Dates = "dates";

    public static final String Cycle = "cycle";

    public static final String NRCS = "NRCS";

    public static final String FormatOperationDate = CD + "operation date format";
    
    /**Template that directly modifies the value of "DefaultRunsLocation". */
    @ConfigData.FileConfigurationOption(required = false)
    public static final String DefaultRunsLocationTemplate = CD + "default runs location Template";
    
    /**Location that tracks the default system location for the user's run files*/
    public static final String DefaultRunsLocation = RUNTIME_ONLY + CD + "default runs location";
    
    /**
     * Colon-separated file names; getPurgeFilenames splits the default "win_gen.win:cli_gen.cli"
     * into two trimmed names.
     */
    public static final String PurgeRunFiles = CD + "purge.filefilter";

    public static final String PurgeRunFilesFlg = CD + "purge.flag"; 
    
    //path+name to the translation file to be used in translating SKELs
    @ConfigData.FileConfigurationOption
    public static final String SkelTranslationFile = CD + "skel translations file";
    
    public static final String DoNotWarnAboutSystemLocale = CD + "don't warn about system locale";

    public static final String DoNotEstimateMissingSurgoValues = CD + "do not estimate missing surgo values";

    /**
     * Defaults to "0.20"; read as text, so callers parse it, for example with getFloatParm.
     */
    public static final String OMFractionThreshold = CD + "organic material fraction threshold";

    public static final String UseDefaultMailClient = CD + "use default mail client";

    /**When set to true then do not review warnings after restoring a run and entering overview tab */ 
    public static final String DoNotReviewWarningsWhenRestoringRun = CD + "do not review warnings when restoring run";
    
    /**Filter file that specifies which columns of the detail table are displayed. */
    @ConfigData.FileConfigurationOption(defaultLocation = "tables")
    public static final String DetailTableFilterFile = CD + "detail table filter file";
    
    public static final String SingleProjectMode = CD + "single project mode";

    /** Hide the project file buttons */
    public static final String HideProjectFileButtons = CD + "hide project file buttons";

    /** Hide the template file buttons */
    public static final String HideTemplatetFileButtons = CD + "hide template file buttons";
    
    /** Number of days to keep logs. */
    public static final String DaysToKeepLogs = CD + "logs.daystokeep";
    
    /**
     * Defaults to "run".
     */
    public static final String ReportsView = CD + "reports.view";
    
    /**
     * Comma-separated list whose default ends in ",ci"; changeCI rewrites it with or without that
     * last item when the confidence-interval flag is set.
     */
    public static final String ReportsGeneratePDF = CD + "reports.generatepdf";

    /**
     * Setting this key through setData first calls changeCI, so "1" or "0" also rewrites
     * ReportsGeneratePDF before this key's own value is stored.
     */
    public static final String ReportsConfidenceIntervalEnabled = CD + "reports.ci.enabled";
    
    public static final String ReportsCropIntPerDetEnabled = CD + "reports.cipd.enabled";
    
    @ConfigData.FileConfigurationOption(required = false)
    public static final String ReportsDirectory = CD + "reports.directory";
    
    /**
     * Its built-in default is a null value, so getData skips the defaults store for it and returns
     * null unless the user or main file sets it; applyCompatibility sets "nrcs".
     */
    public static final String ReportsCustomized = CD + "reports.customized";
    
    public static final String AllowScriptCreation = CD + "script.allow";
    
    /**
     * Read once per load by applyCompatibility; a value of exactly "1" switches on the
     * compatibility settings.
     */
    public static final String CompatibilityNRCS = CD + "compatibility.nrcs";

    public static final String BarriersReadonly = CD + "barriers.readonly";
    @ConfigData.FileConfigurationOption
    public static final String BarriersFile = CD + "barriers.file";
    
    /**
     * Defaults to "db/gis" and is checked for existence as a required file option.
     */
    @ConfigData.FileConfigurationOption
    public static final String GISData = CD + "gis.data";
    
    public static final String SiteChooserShowCountry = CD + "sitechooser.showcountry";

    public static final String FormatsXML = CD + "formats.xml";

    /**
     * FuelDefault defaults to "diesel"; the database key holds placeholder text until a file gives
     * a path.
     */
    @ConfigData.FileConfigurationOption
    public static final String FuelDatabase = CD + "fuel.database";
    public static final String FuelDefault = CD + "fuel.default";
    
    
    //NRMV/mulcher keys:
    public static final String NRMVMode = CD + "NRMV mode";
    
    //output visibility keys:
    
    //tab visibility:
    public static final String SubmodelOutputs = CD + "Submodel outputs";
    
    //crop detail visibility:
    public static final String CropOutput             = CD + "visibility crop";
    /**
     * All visibility keys default to "Read Write"; ConfigStorage.load overwrites them in the store
     * it just read with "Not Visible" whenever NRMVVis is false.
     */
    public static final String DAboveOutput           = CD + "visibility dabove";
    public static final String DBelowOutput           = CD + "visibility dbelow";
    public static final String DecompOutput           = CD + "visibility decomp";
    public static final String HLayersOutput          = CD + "visibility hlayers";
    public static final String HydroOutput            = CD + "visibility hydro";
    public static final String PlotOutput             = CD + "visibility plot";
    public static final String SeasonOutput           = CD + "visibility season";
    public static final String ShootOutput            = CD + "visibility shoot";
    public static final String SoilLayOutput          = CD + "visibility soillay";

    /* End the Table for Keys */

    private class DefaultConfigStorage extends ConfigStorage {
        /**
         * Built without a file, so c_file stays null; the override of load below replaces the
         * file-reading version.
         */
        private DefaultConfigStorage() {
            super();
        }
        
        /**
         * Fills the built-in store; the ConfigData constructor calls it right away, and get, set
         * or keys would call it again if c_data were still null.
         */
        @Override
        protected void load() {
            //Set default values here
            synchronized (this) {
            	// The map is assigned before the set calls below, because ConfigStorage.set calls
            	// load() whenever c_data is null and would otherwise loop back into this method.
            	c_data = new HashMap<String,String>();
            }
            set("CD-weps db rdir", "db");
            set("CD-operation records crlmod", "No CRLMOD operation records folder specified yet");
            set("CD-crop records crlmod", "No CRLMOD crop records folder specified yet");
            set("CD-residue records crlmod", "No CRLMOD residue records folder specified yet");
            set("CD-shared_cropres_folder", "No local residue records folder specified yet");
            set("CD-cligen data crlmod", "No cligen data records (.par) file specified yet");
            set("CD-cligen index crlmod", "No cligen data records index (.idx) file specified yet");
            set("CD-prism normals crlmod", "No PRISM data file specified yet");
            set("CD-windgen data crlmod", "No windgen data records (.wdb) file specified yet");
            set("CD-windgen index crlmod", "No windgen data records index (.idx) file specified yet");
            set("CD-Out_of_date_mgt_message_display", "1");
            set("CD-Out_of_date_mgt_default", "1");
            set("CD-Out_of_date_mgt_options", "1");
            set("CD-Cligen_invalid_mode_detection", "1");
            set("CD-Cligen_invalid_station_detection", "1");
            set("CD-mcrew Display set mgt version no radio buttons", "1");
            set("CD-system_oper_cb", "1");
            set("CD-system_cropres_cb", "1");
            set("CD-system_man_cb", "1");
            set("CD-local_man_cb", "1");
            set("CD-shared_man_cb", "0");
            set("CD-CrLmod_man_cb", "1");
            set("CD-local_cropres_cb", "1");
            set("CD-shared_cropres_cb", "1");
            set("CD-CrLmod_cropres_cb", "1");
            set("CD-local_oper_cb", "1");
            set("CD-shared_oper_cb", "1");
            set("CD-CrLmod_oper_cb", "1");
            set("CD-shared_oper_folder", "No shared operations folder specified yet");
            set("CD-crlmod-opr-nocat", "1");
            set("CD-nrcsrunlength", "50");
            set("CD-cyclerunlength", "50");
            set("CD-display-aux-refresh", "1");
            set("CD-measurement", "SI");
            set("CD-output report frequency", "2");
            set("CD-Windgen Decimal Precision", "5");
            set("CD-detailed hydro output", "0");
            set("CD-detailed soil output", "0");
            set("CD-detailed manage output", "0");
            set("CD-detailed crop output", "0");
            set("CD-detailed decomp output", "0");
            set("CD-detailed erosion output", "0");
            set("CD-debug hydro output", "0");
            set("CD-debug soil output", "0");
            set("CD-debug manage output", "0");
            set("CD-debug crop output", "0");
            set("CD-debug decomp output", "0");
            set("CD-debug erosion output", "0");
            set("CD-windgen generator", "");
            set("CD-windgen cmdline", "");
            set("CD-windgen database", "No Windgen record data (.wdb) file specified yet");
            set("CD-windgen.interpolate.boundary", "No Windgen interpolation boundary (.pol) file specified yet");
            set("CD-cligen generator", "");
            set("CD-cligen cmdline", "");
            set("CD-cligen database", "No Cligen record data (.par) file specified yet");
            set("CD-WEPS exe", "");
            set("CD-WEPS exe parameter", "");
            set("CD-WEPS calibration exe parameter", "");
            set("CD-SenderEmail", "");
            set("CD-MantisMaxSize", "10");
            // show or hide the addDirectory button
            set("CD-AddDirectoryButton", "0");
            set("CD-Dest_email", "");
            set("CD-Dest_bug_email", "");
            set("CD-system_man_folder", "");
            set("CD-local_man_folder", "");
            set("CD-shared_man_folder", "");
            set("CD-management skeleton", "");
            set("CD-system_cropres_folder", "No crop records folder specified yet");
            set("CD-system_oper_folder", "");
            set("CD-local_oper_folder", "");
            set("CD-local_cropres_folder", "");
            set("CD-soil database", "");
            set("CD-soil.organicfile", "$" + "No substitute organic soil file (.ifc) specified yet");
            set("CD-soil.maxorganicdepth", "101.6");
            set("CD-soil.organictest", "1");
            set("CD-soilShowCsipCacheDir", "0");
            set("CD-projects path", "");
            set(ConfigData.MCREW, "mcrew_cfg");
            set("CD-mcrew data config file name", "dataconfig.xml");
            set("CD-time steps", "24");
            set("CD-wind flag", "0");
            set("CD-climate flag", "0");
            set("CD-sub-daily flag", "0");
            set("CD-defaultrunmode", "cycle");
            set("CD-ToolTipInit", "2000");
            set("CD-ToolTipDismiss", "2000");
            set("CD-readonly region slope", "1");
            set("CD-readonly rock fragments", "1");
            set("CD-operation date format", "MMM "+"dd, y");
            set("CD-purge.flag", "0");
            set("CD-purge.filefilter", "win_gen.win:cli_gen.cli");
            set("CD-default runs location Template", "${PROJECT_DIRECTORY}");
            set("CD-skel translations file", "No Translation file specified yet");
            set("CD-don't warn about system locale", "0");
            set("CD-do not estimate missing surgo values", "0");
            set("CD-use default mail client", "0");
            set("CD-do not review warnings when restoring run", "0");
            set("CD-soil estimate", "1");
            set("CD-soil.averagestratified", "0");
            set("CD-organic material fraction threshold", "0.20");
            set("CD-detail table filter file", "tables/detail_filters.xml");
            
            set("CD-hide project file buttons", "0");
            set("CD-hide template file buttons", "0");
            
            set("CD-logs.daystokeep", "2");
            set("CD-reports.view", "run");
            set("CD-reports.generatepdf", "run,management,cropdetail,cropsummary,cropintervalsum,stir,covercropsummary,covercropdetail,ci");
            set("CD-reports.directory", "reports/");
            set("CD-reports.customized", null);
            set("CD-reports.ci.enabled", "1");
            set("CD-reports.cipd.enabled", "1");
            set("CD-script.allow", "1");
            set("CD-compatibility.nrcs", "0");
            set("CD-barriers.file", "$" + "No wind barriers data file specified yet");
            set("CD-barriers.readonly", "0");
            set("CD-showweatherfilecheckboxes", "1");
            set("CD-windgen.allowedmodes", "choice,file,interpolated,gis,nearest,nrcs");
            set("CD-cligen.allowedmodes", "choice,nearest,gis,file,nrcs");
            set("CD-soil.averagestratified", "0");
            set("CD-soil.skiporganic", "0");
            set("CD-sitechooser.showcountry", "0");
            set("CD-collapse non zip", "0");
            set("CD-gis.data", "db/gis");
            set("CD-soil.readonly", "0");
            set("CD-formats.xml", "0");
            set("CD-fuel.database", "No fuel database file specified yet");
            set("CD-fuel.default", "diesel");
            set("CD-NRMV mode", "off");
            set("CD-mcrew autosort", "1");
            set("CD-Submodel outputs", "notVisible");
            
            // This calls the outer setAccessLevel. Because Hidden is neither Write nor Overridden,
            // setData ignores changes to the precision key and save skips it, unless a loaded file
            // records a writable level for it.
            setAccessLevel("CD-Windgen Decimal Precision", ConfigData.AccessLevel.Hidden);
            set("CD-visibility crop", "Read Write");
            set("CD-visibility dabove", "Read Write");
            set("CD-visibility dbelow", "Read Write");
            set("CD-visibility decomp", "Read Write");
            set("CD-visibility hlayers", "Read Write");
            set("CD-visibility hydro", "Read Write");
            set("CD-visibility plot", "Read Write");
            set("CD-visibility season", "Read Write");
            set("CD-visibility shoot", "Read Write");
            set("CD-visibility soillay", "Read Write");
            
            set("CD-LocalSDMDBLocation", Util.parse("${weps.databases}/db/soil/SDM Archive"));
        }

        /**
         * Returning false tells callers that nothing was written; ConfigData.save only calls save
         * on the user store, so defaults never reach disk.
         */
        @Override
        protected boolean save() {
            //Don't save defaults
            return false;
        }
    }
    
    /**
     * Shared instance, created by getDefault() the first time it is called.
     */
    private static ConfigData c_default = null;
    /**
     * Search order for getData and keys(): after load it is user, main, default; before load it
     * holds only the defaults store.
     */
    private List<ConfigStorage> c_storage;
    /**
     * Null until load finds an existing main file; getMainFile, setConfigFilePath and
     * logConfiguration read it without a null check.
     */
    private ConfigStorage c_mainConfig;
    /**
     * Null until load receives a user file; while it is null, setData returns at once and save
     * only logs a warning.
     */
    private ConfigStorage c_userConfig;
    private ConfigStorage c_defaultConfig;
    /**
     * One map of levels for all stores, created on first use. Each parameter read from a file
     * records its parsed level here, and a null entry reads back as Write. Main is loaded before
     * user, so for a key in both files the user file's level wins.
     */
    private Map<String, ConfigData.AccessLevel> c_accessLevels;
    /**
     * Values of "Rep-" keys, read from files or set through setData; getData reads these keys only
     * from here.
     */
    private Map<String, String> c_reportMap;
    /**
     * False for report values read from a file and true once setData changes them; save writes
     * only the entries marked true.
     */
    private Map<String, Boolean> c_reportChangeMap;
    
    /**
     * Loads the defaults at once so getData works before load(); with no user store yet, setData
     * changes nothing.
     */
    private ConfigData() {
        synchronized (LOCK) {
            c_defaultConfig = new ConfigData.DefaultConfigStorage();
            c_defaultConfig.load();
            c_storage = new ArrayList<ConfigStorage>();
            c_storage.add(c_defaultConfig);
            c_reportMap = new HashMap<String, String>();
            c_reportChangeMap = new HashMap<String, Boolean>();
        }
    }
    
    /**
     * Fills in a blank index path from its data path. For example, with CliIndex blank and CliData
     * "db/cligen/x.par", it stores Util.purgeExtensions("db/cligen/x.par", ".par") + ".idx". The
     * result goes through setData, so it reaches the user store only when access allows.
     */
    private void fixUp() {
        String cliIndex = getDataParsed(CliIndex);
        if (cliIndex == null || cliIndex.trim().length() == 0) {
            String data = getDataParsed(CliData);
            if (data != null && data.trim().length() > 0) {
                cliIndex = Util.purgeExtensions(data, ".par") + ".idx";
                setData(CliIndex, cliIndex);
            }
        }
        String winIndex = getDataParsed(WinIndex);
        if (winIndex == null || winIndex.trim().length() == 0) {
            String data = getDataParsed(WinData);
            if (data != null && data.trim().length() > 0) {
                winIndex = Util.purgeExtensions(data, ".wdb") + ".idx";
                setData(WinIndex, winIndex);
            }
        }
    }
    
    /**
     * Initialize the stored station modes if they were not properly saved in an existing config.
     */
    private void initializeStationModes() {
        // getData returns null only when no store has the key; the defaults store never sets the
        // enabled lists, so a configuration without them starts with every allowed mode enabled,
        // for example "choice,nearest,gis,file,nrcs" for the cligen list.
        if (getData(WindgenEnabledModes) == null) {
            setData(WindgenEnabledModes, getData(WindgenAllowedModes));
        }
        if (getData(CligenEnabledModes) == null) {
            setData(CligenEnabledModes, getData(CligenAllowedModes));
        }
    }
    
    /**
     * Static values reflect the last file that contained each key, not any one instance.
     */
    public static boolean isNRMVVis() {
        return NRMVVis;
    }
    
    public static boolean isSingleFileMode() {
        return SingleFileMode;
    }  
    
    public static boolean isToCollapse () {
        return toCollapse;
    }
    
    /**
     * The value is set before the access level is lowered, because once the level is Read, setData
     * would refuse the change. lower() keeps a stricter level such as Hidden as it is.
     */
    private void applyCompatibility() {
    	if ("1".equals(getData(CompatibilityNRCS))) {
    		setData(ConfigData.DefaultRunMode, ConfigData.NRCS);
    		setAccessLevel(ConfigData.DefaultRunMode, AccessLevel.lower(getAccessLevel(ConfigData.DefaultRunMode), AccessLevel.Read));
    		setAccessLevel(ConfigData.NRCSRunLen, AccessLevel.lower(getAccessLevel(ConfigData.NRCSRunLen), AccessLevel.Read));
    		setData(ConfigData.ReportsCustomized, "nrcs");
    	}
    }
    
    /**
     * Lazily builds the one instance, whose defaults are available at once; load must still be
     * called before any change is kept.
     */
    public static ConfigData getDefault() {
        if (c_default == null) {
            c_default = new ConfigData();
        }
        return c_default;
    }
    
    /**
     * Rebuilds the search list from scratch: main is added if its file exists, the user store is
     * put at index 0 ahead of it, and the defaults go last. The compatibility, index and
     * station-mode steps come after the list is built because they call setData, which needs
     * c_userConfig; when user is null they store nothing.
     */
    public void load(TFile main, TFile user) {
        c_storage = new ArrayList<ConfigStorage>();
        if (main != null && main.exists()) {
            LOGGER.info("Config File: \"" + main.getAbsolutePath() + "\"");
            synchronized (LOCK) {
                c_mainConfig = new ConfigStorage(main);
                c_mainConfig.load();
                c_storage.add(c_mainConfig);
            }
        } else {
            LOGGER.warn("Config File: NULL");
            LOGGER.warn("Using a default main configuration.");
        }
        if (user != null) {
            synchronized (LOCK) {
                LOGGER.info("User Config File: \"" + user.getAbsolutePath() + "\"");
                c_userConfig = new ConfigStorage(user);
                c_userConfig.load();
                c_storage.add(0, c_userConfig);
            }
        } else {
            LOGGER.info("User Config File: NULL");
        }
        c_storage.add(c_defaultConfig);
        applyCompatibility();
        fixUp();
        initializeStationModes();
    }
	
    /**
     * Reads the main store's file field directly, so a main store must have been loaded.
     */
    public TFile getMainFile() {
        return c_mainConfig.c_file;
    }
    
    /**
     * Reads the user store's file field directly, so load must have been given a user file.
     */
    public TFile getUserFile() {
        return c_userConfig.c_file;
    }

    /**
     * Keys with no entry, or a null entry, count as Write, so a key no file mentions can be
     * changed freely.
     */
    public AccessLevel getAccessLevel(String propertyName) {
        AccessLevel level = null;
        if (c_accessLevels != null) {
            level = c_accessLevels.get(propertyName);
        }
        return (level != null) ? level : AccessLevel.Write;
    }
    
    /**
     * A null level is stored as given and later reads back as Write.
     */
    public void setAccessLevel(String propertyName, AccessLevel level) {
        if (c_accessLevels == null) {
            c_accessLevels = new HashMap<String, ConfigData.AccessLevel>();
        }
        c_accessLevels.put(propertyName, level);
    }
    
    /**
     * Starts true, is cleared by a successful save(), and is set again by each event that
     * propertyChange handles.
     */
    private boolean c_changed = true;
    
    public static final String PROP_CHANGED = "changed";
    private PropertyChangeSupport c_changes = new PropertyChangeSupport(this);

    public static final String PROP_ENABLED_CLIGEN_STATION_MODES = "enabledCligenStationModes";
    public static final String PROP_ENABLED_WINDGEN_STATION_MODES = "enabledWindgenStationModes";
    
    public boolean isChanged() {
        return c_changed;
    }
    
    /**
     * "Rep-" keys are answered only from c_reportMap; other keys come from the first store in
     * c_storage that holds a non-null value. For example, with nothing in the user store, "x" in
     * main and "y" in the defaults, the result is "x". A null name throws when startsWith is
     * called.
     */
    public String getData(String propertyName) {
        synchronized (LOCK) {
        	if (propertyName.startsWith(REP)) {
        		return c_reportMap.get(propertyName);
        	} else {
			    for (ConfigStorage storage: c_storage) {
			        String value = storage.get(propertyName);
			        if (value != null) {
			            return value;
			        }
			    }
        	}
		    return null;
        }
    }
    /**
     * Same lookup as getData with the result passed through Util.parse to expand its placeholders.
     */
    public String getDataParsed(String propertyName) {
        return Util.parse(getData(propertyName));
    }
    
    /**
     * Steps in order: precision and confidence-interval handling, normalising to a trimmed
     * non-null string, skipping unchanged values, the access check, storing, firing the event, and
     * recomputing the runs location when the template or current project changes.
     */
    public void setData(String propertyName, String newData) {
        synchronized (LOCK) {
            // Without a user store there is nowhere to write, so the whole call, including the
            // event, is dropped.
            if(c_userConfig == null) {
                return;
            }
        }
        
        // validate the windgen decimal precision and rebuild the output format
        if (propertyName.equals(ConfigData.windDecNum)) {
            // A blank precision is replaced by calling setData again with "5".
            if (newData == null || newData.equals("")) {
                setData(ConfigData.windDecNum, "5");
                return;
            } else {
            	// The pattern is rebuilt from the new count, for example "2" gives "#0.00"; a zero
            	// or negative count skips the loop and leaves "#0.".
            	ConfigData.WindgenDecimal = "#0."; 
                try {

                	for (int index = 0; index < Integer.parseInt(newData); index++) {
                		ConfigData.WindgenDecimal = ConfigData.WindgenDecimal + "0";
                	}                	
                } catch (NumberFormatException fail) {
                    // A count that is not an integer is replaced by calling setData again with
                    // "5".
                    LOGGER.warn("windDecNum must be an integer.  Resetting to 5.");
                    setData(ConfigData.windDecNum, "5");
                    return;
                }
            }
        }

        // changeCI makes its own setData call on ReportsGeneratePDF, which passes through the same
        // access check for that key.
        if (propertyName.equals(ConfigData.ReportsConfidenceIntervalEnabled)) {
        	changeCI(newData);
        }

        
        // A null value becomes "" and others are trimmed, so " db " is stored as "db" and the
        // equality test below compares the normalised text.
        if (newData != null) {
            newData = newData.trim();
        } else {
            newData = "";
        }

        // Comparing with the current effective value means setting a key to what main or the
        // defaults already give changes nothing and fires no event.
        String oldData = getData(propertyName);
        if (newData.equals(oldData)) {
            return;
        }
        AccessLevel level = getAccessLevel(propertyName);

        // CurrentProj is exempt; any other "CD-" or "Rep-" key needs Write or Overridden, so Read
        // and Hidden keys keep their value. Keys with other prefixes are not checked here.
        if ((!CurrentProj.equals(propertyName)) && (propertyName.startsWith(CD) || propertyName.startsWith(REP)) && !AccessLevel.Write.equals(level) && !AccessLevel.Overridden.equals(level)) {
            return;
        }

        synchronized (LOCK) {
            // "CD-" keys and the runtime runs-location key go to the user store, and "Rep-" keys
            // go to the report map marked as changed. A key with any other name is stored nowhere,
            // but its event below is still fired.
            if (propertyName.startsWith(CD) || propertyName.equals(ConfigData.RUNTIME_ONLY + CD + "default runs location")) {
                c_userConfig.set(propertyName, newData);
            } else if (propertyName.startsWith(REP)) {
            	c_reportMap.put(propertyName, newData);
            	c_reportChangeMap.put(propertyName, true);
            }
        }    
        // Old and new are known to differ here, so PropertyChangeSupport always delivers this
        // event.
        c_changes.firePropertyChange(propertyName, oldData, newData);
        if (propertyName.equals(ConfigData.DefaultRunsLocationTemplate)) {
            updateDefaultRunsLocation();
        }
        if (propertyName.equals(ConfigData.CurrentProj)) {
            updateDefaultRunsLocation();
        }
    }
    
    /**
     * Union of the keys of every store in search order, each key once; "Rep-" keys in c_reportMap
     * are not included.
     */
    private Collection<String> keys() {
        synchronized (LOCK) {
            List<String> temp = new LinkedList<String>();
            for (ConfigStorage storage: c_storage) {
                for (String key: storage.keys()) {
                    if (!temp.contains(key)) { 
                        temp.add(key);
                    }
                }
            }
            return temp;
        }
    }
    
    /**
     * Sends every known key to listeners as a change from null, so they can fill in their state
     * after a load. If the runtime runs-location key is not yet in any store, it is computed, and
     * setData fires that event too.
     */
    public void fireAll() {
        boolean firedDefaultRunLocation = false;
        for (String key: keys()) {
            // The runtime key lives only in the user store, so it shows up here only after
            // updateDefaultRunsLocation or setData has stored it.
            if ((ConfigData.RUNTIME_ONLY + CD + "default runs location").equals(key)) {
                firedDefaultRunLocation = true;
            }
            String value = getData(key);
            c_changes.firePropertyChange(key, null, value);
        }
        if (!firedDefaultRunLocation) { 
            updateDefaultRunsLocation();
        }
    }
    
    /**
     * Same sweep as fireAll(), but the events go only to the given listeners and not to the
     * registered ones; a runs-location update made here still fires through c_changes.
     */
    public void fireAll(PropertyChangeListener ... listeners) {
        boolean firedDefaultRunLocation = false;
        for (String key: keys()) {
            if ((ConfigData.RUNTIME_ONLY + CD + "default runs location").equals(key)) {
                firedDefaultRunLocation = true;
            }
            String value = getData(key);
            PropertyChangeEvent event = new PropertyChangeEvent(this, key, null, value);
            for (PropertyChangeListener listener: listeners) {
                listener.propertyChange(event);
            }
        }
        if (!firedDefaultRunLocation) {
            updateDefaultRunsLocation();
        }
    }

    /**
     * Only the user file is written. Once it is written, the changed flag is cleared and an event
     * is fired.
     */
    public void save() { 
        // Only the user store is written; the main file and defaults are never changed by this
        // method.
        if (c_userConfig != null) {
            // When the write fails, c_changed stays as it was, so callers can try again.
            if (!c_userConfig.save()) {
                return;
            }
            boolean old = c_changed;
            c_changed = false;
            c_changes.firePropertyChange(PROP_CHANGED, old, false);
        } else {
            LOGGER.warn("User config is null.  Unable to save configuration.");
        }
    }
    
    /**
     * Listeners added here receive every event from setData, propertyChange, fireAll() and save().
     */
    public void addPropertyChangeListener(PropertyChangeListener l) {
        c_changes.addPropertyChangeListener(l);
    }
    
    public void removePropertyChangeListener(PropertyChangeListener l) {
        c_changes.removePropertyChangeListener(l);
    }
    
    /**
     * Named listeners receive only events whose property name equals the given key, such as
     * PROP_CHANGED or a "CD-" key.
     */
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener l) {
        c_changes.addPropertyChangeListener(propertyName, l);
    }
    
    public void removePropertyChangeListener(String propertyName, PropertyChangeListener l) {
        c_changes.removePropertyChangeListener(propertyName, l);
    }

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        // Events with a null name, which PropertyChangeSupport uses for "several properties
        // changed", are ignored.
        String propertyName = e.getPropertyName();
        if (propertyName == null) {
            return;
        }
        if (propertyName.startsWith(CD) || propertyName.startsWith(REP)) {
            // The new value is cast to String, so an event carrying any other type throws
            // ClassCastException here.
            String valstr = (String) e.getNewValue();   
                       
            // setData applies the usual normalising and access rules; after it returns, this
            // object is marked changed and the incoming event is passed on to its listeners
            // unchanged.
            setData (propertyName, valstr);  
            if (propertyName.startsWith(CD) || propertyName.startsWith(REP)) {
	            boolean old = c_changed;
	            c_changed = true;
	            c_changes.firePropertyChange(e);
            }
        }
    }   
    
    /**
     * Expands the template with Util.parse, for example the default "${PROJECT_DIRECTORY}", turns
     * it into an absolute path through TFile, which resolves a relative path against the working
     * directory, and stores it through setData, firing its event.
     */
    public void updateDefaultRunsLocation(){
        try{        	
            String template = getData(ConfigData.DefaultRunsLocationTemplate);            
            template = Util.parse(template);            
            TFile file = new TFile(template);            
            String parsedPath = file.getAbsolutePath();            
            setData( ConfigData.DefaultRunsLocation, parsedPath);            
        }catch(NullPointerException e){            
        	// ignored when no runs location template is available
        }
    }

    /**
     * Only retargets where the main store would be written; values already loaded stay and the
     * file is not reread.
     */
    public void setConfigFilePath(String filePath) {
        c_mainConfig.setFile(new TFile(filePath));
    }
    
    /**
     * One key/value map backed by an optional XML file. The map is read lazily, so c_data stays
     * null until the first get, set or keys call, or an explicit load.
     */
    private class ConfigStorage {
    	
        /**
         * Null until load runs; values may be null, as with ReportsCustomized in the defaults
         * store.
         */
        protected Map<String, String> c_data;
        private TFile c_file;
        
        /**
         * Used by DefaultConfigStorage, which keeps no file.
         */
        protected ConfigStorage() {
        }
        
        public ConfigStorage(TFile file) {
            this();
            c_file = file;
        }
        
        public void setFile(TFile newFile) {
            c_file = newFile;
        }
        
        /**
         * Returns the live key set of the map, not a copy, so later set calls show up in it.
         */
        public Collection<String> keys() {
            synchronized (this) {
                if (c_data == null) {
                    load();
                }
            }
            return c_data.keySet();
        }
        
        /**
         * Loads on first use, so asking for one key first reads the whole file.
         */
        public String get(String propertyName) {
            synchronized (this) {
                if (c_data == null) {
                    load();
                }
            }
            return c_data.get(propertyName);
        }
        
        /**
         * Loading before the put keeps a later lazy load from replacing the new entry with the
         * file's contents.
         */
        public void set(String propertyName, String value){   
            synchronized (this) {
                if (c_data == null) {
                    load();
                }
            }
            c_data.put(propertyName, value);
        }
        
        private void debug_purple( String str )
        {
            System.out.println( "\033[4;35m" + str + "\033[0m" );
        }
        
        /**
         * Reads the XML file into a fresh map. It sets the static mode flags and WindgenDecimal as
         * it goes, files "Rep-" entries in the outer report map, records access levels, and then
         * applies the NRMV visibility override to this store.
         */
        protected void load(){
            try {
                synchronized (this) {
                	// The map is replaced before anything else, so a missing or unreadable file
                	// leaves an empty store instead of a null map.
                	c_data = new HashMap<String, String>();
                }
                
                // A missing file is normal, for example a user file before its first save, and
                // gives an empty store with no error.
                if (!c_file.exists()) {
                    	return;
                }
                
                System.err.println("c_file: "+c_file.getAbsolutePath());
                SAXBuilder builder = new SAXBuilder();

                Document document;
                // Try-with-resources closes the stream even when building the document fails.
                try (TFileInputStream in = new TFileInputStream(c_file)) {
                    System.out.println("TFileInputStream info: " + in.toString());
                    document = builder.build(in);
                }

                Element root = document.getRootElement();

                String key;
                String value;
                
                // The flags only switch on once their mode parameter has been read, so parameters
                // that come earlier in the file are read with the plain "access" element.
                boolean isNRCS = false;
                boolean isNRCSandDEV = false; // reads the access levels of the DEV-mode parms
                boolean isDEV = false;

                Iterator<Element> iter = root.getChildren(XML_PARAMETER).iterator();
                while (iter.hasNext()) {
                    Element parameter = iter.next();
                    
                    // getChildText returns null when the element is missing, and key is
                    // dereferenced directly, so every parameter needs a name element.
                    key = parameter.getChildText(XML_NAME);
                    value = parameter.getChildText(XML_VALUE);                    
                    if (key.equals(isNRCSmode) && value.equals("1")) {
                    	isNRCS = true;
                    }
                    if (key.equals(isDEVmode) && value.equals("1")) {
                    	isDEV = true;
                    }
                    if(isNRCS==true && isDEV==true){
                    	isNRCSandDEV = true;
                    }
                    
                    // The match must be the text "true" after trimming, in any case.
                    if (key.equals(NRMVVisibility)) {
                        NRMVVis = value.trim().equalsIgnoreCase("true");
                    }

                    if (key.equals(CollapseOp)) {
                        toCollapse = value.equals("1");
                    }                    

                    if (key.equals(SingleFileLock)) {
                        SingleFileMode = value.trim().equalsIgnoreCase("true");
                    }

                    // Rebuilds the static pattern from the file's precision, for example "4" gives
                    // "#0.0000"; a blank or non-integer value sets the five-place pattern
                    // "#0.00000".
                    if (key.equals(ConfigData.windDecNum)) {
                        if (value == null || value.equals("")) {
                        	ConfigData.WindgenDecimal = "#0.00000";
                            synchronized (this) {
                                c_data.put(ConfigData.windDecNum, "5");
                            }
                        } else {
                        	ConfigData.WindgenDecimal = "#0."; 
                        	try {
                        		for (int index = 0; index < Integer.parseInt(value); index++) {
                        			ConfigData.WindgenDecimal = ConfigData.WindgenDecimal + "0";
                        		}                	
                        	} catch (NumberFormatException fail) {
                        		LOGGER.warn("windDecNum must be an integer.  Resetting to 5.");
                        		ConfigData.WindgenDecimal = "#0.00000";
                        		synchronized (this) {
                        			c_data.put(ConfigData.windDecNum, "5");
                        		}
                        	}
                        }
                    }
                    
                    // This key is only logged: it is not stored and gets no access level.
                    if ((CD + "runtypedisp").equals(key)) {
                        LOGGER.info("Parameter \"" + key + "\" deprecated  use " + DefaultRunMode);
                    } else {
                    	// "Rep-" values go to the outer report map marked unchanged, so save
                    	// writes them back only after setData changes them; a missing value is
                    	// kept as "".
                    	if (key.startsWith(REP)) {
	                        synchronized (this) {
	                            c_reportMap.put(key, (value != null) ? value : "");
	                            c_reportChangeMap.put(key, false);
	                        }
                        } else {
                            synchronized (this) {
                                c_data.put(key, (value != null) ? value : "");
                            }
                        }                        
		                // Fallback chain by mode: with both flags "accessNRCSdev", then
		                // "accessNRCS", then "access"; with NRCS only "accessNRCS", then "access";
		                // otherwise "access". For example, a parameter with only an "access"
		                // element of Read gets Read in every mode.
		                String levelText = "";
		                if (isNRCSandDEV){
		                	levelText = parameter.getChildText(XML_ACCESS_NRCS_DEV);
		                    if (levelText == null) {
		                        levelText = parameter.getChildText(XML_ACCESS_NRCS);
		                            if (levelText == null) {	   
		                               levelText = parameter.getChildText(XML_ACCESS);
		                            }	
		                        }
		                }
		                else if (isNRCS){
		                    levelText = parameter.getChildText(XML_ACCESS_NRCS);                    
		                    if (levelText == null) {
		                        levelText = parameter.getChildText(XML_ACCESS);
		                    }
		                } else if (isDEV){
		                	levelText = parameter.getChildText(XML_ACCESS);
		                } else {
		                	levelText = parameter.getChildText(XML_ACCESS);
		                }
		                
                        // A missing or unknown level parses to null and is recorded as null, which
                        // reads back as Write and replaces any level this key got from a file
                        // loaded earlier.
                        AccessLevel level = AccessLevel.parse(levelText);
                        setAccessLevel(key, level);
                        if (level != null){
                        	setAccessLevel(key, level);
                        }
                        // With no level given in the file, the precision key keeps the Hidden
                        // status it has in the defaults.
                        if (key.equals(ConfigData.windDecNum) && level == null) {
                        	setAccessLevel(key, ConfigData.AccessLevel.Hidden);
                        }
                    }
                }
               
                synchronized (this) {
                    // NRMVVis is static, so this test uses whichever file last set it. The set
                    // calls write straight into this store without access checks, and values put
                    // into the user store this way are saved later like any other.
                    if (!NRMVVis) {
                        set(NRMVMode, "off");

                        set(CropOutput, "Not Visible");
                        set(DAboveOutput, "Not Visible");
                        set(DBelowOutput, "Not Visible");
                        set(DecompOutput, "Not Visible");
                        set(HLayersOutput, "Not Visible");
                        set(HydroOutput, "Not Visible");
                        set(PlotOutput, "Not Visible");
                        set(SeasonOutput, "Not Visible");
                        set(ShootOutput, "Not Visible");
                        set(SoilLayOutput, "Not Visible");

                    }
                }

            } catch (FileNotFoundException entity_error) {
                // A missing file referenced by an entity ends the program after the dialog, with
                // exit status -1.
                LOGGER.error("Unable to load XML configuration file. [ENTITY ISSUE]"+ c_file.getPath(),entity_error);
                JOptionPane.showMessageDialog(null, "There was an issue in loading the file:\n" + entity_error.getMessage() + "\n\n" 
                		+ "from the provided master configuration file: \n" +  c_file.getPath() 
                		+ "\n\n" + "Please check that the specified file/path in the ENTITY tag is correct and exists."
                						   ,"Configuration Error",JOptionPane.ERROR_MESSAGE);
                System.exit(-1);
            } catch (UTFDataFormatException udfe) {
                // Bad UTF-8 data is only logged; the store stays empty and loading goes on.
                LOGGER.error("Unable to load XML configuration file. " + c_file.getPath(),udfe);
            } catch (JDOMException e) {

                // A parser message containing this prolog text past its first character means the
                // file is not XML; the store is left empty without a dialog.
                if (e.getMessage().indexOf("Content is not allowed in prolog") > 0){
                    return;
                }
                
                // Any other XML error shows the dialog and ends the program.
                LOGGER.error("Unable to load XML configuration file. "+ c_file.getPath(),e);
                JOptionPane.showMessageDialog(null, "There was an issue in loading the configuration parameters from\nthe provided configuration file: \"" +  c_file.getAbsolutePath() + "\".\n"
                        + "The file exists, but likely has incorrect XML formatting for a Weps configuration file. \n"
                        + "Please check that this is an intended Weps configuration file."
                        ,"Configuration Error",JOptionPane.ERROR_MESSAGE);
                System.exit(-1); // if we get here, we should exit the program
            } catch (IOException e) {
                // This catch comes after the FileNotFoundException and UTFDataFormatException
                // handlers, which are IOException subclasses, so only other I/O errors reach it
                // and are logged.
                LOGGER.error("Unable to load XML configuration file." + c_file.getPath(),e);
            }
        }
        /**
         * Writes this store as an XML document: exportable keys that differ from the main file,
         * then changed report flags, each with its access level. It creates missing parent
         * directories and returns false when writing fails.
         */
        protected boolean save() {
            // The document carries an inline DTD naming "configuration" as root with a required
            // version attribute, set to "1.0" below.
            DocType type = new DocType(XML_CONFIGURATION);
            String dtd = "<!ELEMENT configuration (parameter*)>";
            dtd += "<!ELEMENT parameter (name, value)>";
            dtd += "<!ELEMENT name (#PCDATA)>";
            dtd += "<!ELEMENT value (#PCDATA)>";
            dtd += "<!ATTLIST configuration version CDATA #REQUIRED>";
            type.setInternalSubset(dtd);
            Element root = new Element(XML_CONFIGURATION);
            Document document = new Document(root, type);

            root = document.getRootElement(); 
            root.setAttribute(XML_VERSION, "1.0");

            String key;
            String value;
            Element parameter;
            Element name;
            Element value_element;
            Element access_element;
            AccessLevel level;
            Iterator<String> keys;
            TFile file;

            // Inside the inner class, keys() and get() refer to this store's own methods, so only
            // keys held by this store are considered.
            keys = keys().iterator();
            while (keys.hasNext()) {
                key = keys.next();
                value = this.get(key);
                
                // getAccessLevel never returns null, so level.toString() below always has a level
                // to write.
                level = getAccessLevel(key);
                // If this isnt an exportable key, I see no need to save it in the config.
                boolean keyIsExportable = (CurrentProj.equals(key) || AccessLevel.Write.equals(level) || AccessLevel.Overridden.equals(level)) && key.startsWith(CD);
                if (!keyIsExportable) {
                	continue;
                }                
            	
                // Values equal to the main file are left out, so later changes to the main file
                // still reach the user. Without a main file, every value is written.
                synchronized (LOCK) {
                	// values equal to the main configuration are not written
                	String temp = (c_mainConfig != null) ? c_mainConfig.get(key) : null;
	                if (areStringsEqual(temp, value)) {
	                    continue;
	                }
                }

                // Each parameter is written with name, value and access, so a level such as
                // Overridden survives the round trip through load.
                parameter = new Element(XML_PARAMETER);
                root.addContent(parameter);
                name = new Element(XML_NAME);
                name.setText(key);
                parameter.addContent(name);
                value_element = new Element(XML_VALUE);
                value_element.setText(value);
                parameter.addContent(value_element);
                access_element = new Element(XML_ACCESS);
                access_element.setText(level.toString());
                parameter.addContent(access_element);
            }
            
            // Only report flags changed since loading are written, with their current level;
            // untouched flags stay in whichever file they came from.
            for (String reportId: c_reportMap.keySet()) {
            	value =  c_reportMap.get(reportId);
                level = getAccessLevel(reportId);
                Boolean changed = c_reportChangeMap.get(reportId);
                if (changed != null && changed && reportId.startsWith(REP)) {
	    			parameter = new Element(XML_PARAMETER);
	                root.addContent(parameter);  
	                name = new Element(XML_NAME);
	                name.setText(reportId);
	                parameter.addContent(name);
	                value_element = new Element(XML_VALUE);
	                value_element.setText(value);
	                parameter.addContent(value_element);
	                access_element = new Element(XML_ACCESS);
	                access_element.setText(level.toString());
	                parameter.addContent(access_element);	                
                }
            }

            file = c_file;

            XMLOutputter serializer;

            try { 
            	// A second exists() check after a failed mkdirs() lets the directory count as
            	// created when it appeared in the meantime; only when it still does not exist is
            	// the IOException raised.
            	File parent = file.getParentFile();
            	if (parent != null) {
	                if (!parent.exists()) {
	                	if (!parent.mkdirs()) {
	                		if (!parent.exists()) {
	                			throw new IOException("can't create directory");	                			
	                		}
	                	}
	                }	            		
            	}
                // The writer is closed by try-with-resources; Format.getPrettyFormat() indents the
                // output.
                try (TFileWriter writer = new TFileWriter(file)) {
                	serializer = new XMLOutputter();
                    serializer.setFormat(Format.getPrettyFormat());
                    serializer.output(document, writer);
                }
            } catch (IOException e) {
                LOGGER.error("Error writing config file \"" + file.getPath() + "\".", e);
                // The false result makes ConfigData.save leave its changed flag set.
                return false;
            }
            return true;

        }

        
    }
    
    /**
     * Null-safe equality: two nulls are equal, one null is not, and otherwise String.equals
     * decides.
     */
    private static boolean areStringsEqual(String a, String b) {
        if (a == null && b == null) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        return a.equals(b);
    }
    
    /**
     * Only exactly "1" counts as true; the default is "1".
     */
    public boolean getSoilTestOrganic() {
        return "1".equals(getData(ConfigData.SoilTestOrganic));
    }
    
    /**
     * The value is trimmed before comparing, so " 1 " counts as true, while a missing key gives
     * false.
     */
    public boolean isAverageStratifiedSoilLayers() {
        String value = getData(ConfigData.SoilAverageStratifiedLayers);
    	return value != null ? value.trim().equals("1") : false;
    }

    public boolean isSkipOrganicSoilSurfaceLayers() {
        String value = getData(ConfigData.SoilSkipOrganicSurfaceLayers);
    	return value != null ? value.trim().equals("1") : false;
    }
    
    /**
     * Fixed at 50; no configuration key is consulted.
     */
    public int getCligenSearchLimit() {
        int result = 50;
        return result;
    }
    
    /**
     * Fixed at 50, like the cligen limit.
     */
    public int getWindgenSearchLimit() {
        int result = 50;
        return result;
    }
    
    /**
     * Logs each key in sorted order with the store it came from, checking user, then main, then
     * default, and adds a parsed line when Util.parse changes the value. A key whose value is null
     * in every store, such as ReportsCustomized by default, is shown as "null" with no source. Any
     * exception, including a missing user or main store, becomes a warning.
     */
    public void logConfiguration() {
        try {
            StringBuilder buffer = new StringBuilder();
            List<String> sortedKeys = new LinkedList<String>(keys());
            Collections.sort(sortedKeys);
            for (String key: sortedKeys) {
                String value = c_userConfig.get(key);
                String type = "user";
                if (value == null) {
                    value = c_mainConfig.get(key);
                    type = "main";
                }
                if (value == null) {
                    value = c_defaultConfig.get(key);
                    type = "default";
                }
                if (value == null) {
                    value = "null";
                    type = null;
                }
                // keep the password out of the log
                if (MantisPassword.equals(key)) {
                    value = "********";
                }
                buffer.append("\t" + key + ((type != null) ? "(" + type + ")" : "") + "= " + value + "\n");
                String valueParsed = Util.parse(value);
                if (!value.equals(valueParsed)) {
                    buffer.append("\t" + key + "(parsed) = " + valueParsed + "\n");
                }
            }
            LOGGER.debug("Current Configuration:\n" + buffer.toString());
        } catch (Exception e) {
            LOGGER.warn("Unable to log configuration.",e);
        }
    }
    
    /**
     * Runtime retention lets measureableOptions() read it by reflection; isDouble defaults to
     * true.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface MeasureableConfigurationOption {
        public String units();
        public String alternativeUnits();
        public boolean isDouble() default true;
    }
    
    /**
     * Built on first use by measureableOptions() and kept for the life of the instance.
     */
    private Map<String, MeasureableConfigurationOption> c_measureableConfigurationOptions;
    
    /**
     * Scans the public static final fields once and maps each annotated field's value to its
     * annotation, for example "CD-wind radius" to units km with alternative mi. Synchronized so
     * the cache is built only once.
     */
    private synchronized Map<String, MeasureableConfigurationOption> measureableOptions() {
        if (c_measureableConfigurationOptions == null) {
            c_measureableConfigurationOptions = new HashMap<String, MeasureableConfigurationOption>();

            for (Field field: ConfigData.class.getFields()) {
                try {
                    if (Modifier.isStatic(field.getModifiers()) && Modifier.isFinal(field.getModifiers())) {
                        if (field.isAnnotationPresent(MeasureableConfigurationOption.class)) {
                            MeasureableConfigurationOption annotation = field.getAnnotation(MeasureableConfigurationOption.class);
                            String propertyName = field.get(null).toString();
                            c_measureableConfigurationOptions.put(propertyName, annotation);
                        }
                    }
                } catch (IllegalAccessException | IllegalArgumentException e) {
                    LOGGER.error("Initilizing",e);
                }
            }
        }
        return c_measureableConfigurationOptions;
    }
    
    /**
     * Returns null for keys without the annotation.
     */
    public MeasureableConfigurationOption getMeasureableConfigurationOption(String propertyName) {
        return measureableOptions().get(propertyName);
    }
    
    /**
     * required defaults to true; parentOption names another key whose value is used as the base
     * folder; defaultLocation holds a folder text that the existence check does not read.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface FileConfigurationOption {
        public boolean required() default true;
        public String parentOption() default "";
        public String defaultLocation() default "";
    }
    
    /**
     * Built on first use by fileOptions(), which reads the field annotations like
     * measureableOptions().
     */
    private Map<String, FileConfigurationOption> c_fileConfigurationOptions;
    
    /**
     * Same reflective scan as measureableOptions(); only public fields are seen, because
     * getFields() returns public members only.
     */
    private synchronized Map<String, FileConfigurationOption> fileOptions() {
        if (c_fileConfigurationOptions == null) {
            c_fileConfigurationOptions = new HashMap<String, FileConfigurationOption>();
            for (Field field: ConfigData.class.getFields()) {
                try {
                    if (Modifier.isStatic(field.getModifiers()) && Modifier.isFinal(field.getModifiers())) {
                        if (field.isAnnotationPresent(FileConfigurationOption.class)) {
                            FileConfigurationOption annotation = field.getAnnotation(FileConfigurationOption.class);
                            String propertyName = field.get(null).toString();
                            c_fileConfigurationOptions.put(propertyName, annotation);
                        }
                    }
                } catch (IllegalAccessException | IllegalArgumentException e) {
                    LOGGER.error("Initilizing",e);
                }
            }
        }
        return c_fileConfigurationOptions;
    }
    
    public boolean isFileConfigurationOption(String propertyName) {
        return fileOptions().containsKey(propertyName);
    }
    
    public FileConfigurationOption getFileConfigurationOption(String propertyName) {
        return fileOptions().get(propertyName);
    }
    
    /**
     * The order follows the HashMap key set, so it is not the order in which the fields are
     * declared.
     */
    public String[] getFileConfigurationOptions() {
        Collection<String> temp = fileOptions().keySet();
        return temp.toArray(new String[] {});
    }
    
    /**
     * Checks every required, non-Hidden file option and returns true if any resolved path does not
     * exist. Every failure is logged, and the loop does not stop at the first one.
     */
    public boolean isFileReferenceErrorInConfigData() {
        boolean failed = false;
        for (Map.Entry<String,FileConfigurationOption> entry: fileOptions().entrySet()) {
            String propertyName = entry.getKey();
            FileConfigurationOption meta = entry.getValue();
            // We can ignore this parameter if it's hidden
            if (getAccessLevel(propertyName) == AccessLevel.Hidden) {
                continue;
            }
            if (meta.required()) {
                TFile parentFile = null;
                String parentPropertyName = meta.parentOption();
                // An empty parentOption, the annotation default, means the path is used without a
                // base folder.
                if (parentPropertyName != null && parentPropertyName.trim().length() > 0) {
                    String parentPath = getDataParsed(parentPropertyName);
                    if (parentPath != null) {
                        parentFile = new TFile(Util.parse(parentPath));
                    }
                }
                String path = getDataParsed(propertyName);
                if (path != null) {
                    if (parentFile != null) {
                        // Joins parent and child with "/", for example "mcrew_cfg" and
                        // "dataconfig.xml" give "mcrew_cfg/dataconfig.xml", before getCanOrAbsPath
                        // makes the path absolute.
                        path = parentFile.getPath() + "/" + path;
                    }
                    path = (new TFile(path)).getCanOrAbsPath();
                }
                boolean error = false;
                // A key with no value anywhere leaves path null and is not counted as an error.
                if (path != null) {
                    TFile file = new TFile(path);
                    if (!file.isAbsolute() && parentFile != null) {
                        file = new TFile(parentFile, Util.parse(path));
                    }
                    error = !file.exists();
                }
                if (error) {
                    failed = true;
                    LOGGER.warn("Unable to resolve file reference for : " + propertyName + "=" + getData(propertyName) + "\n"
                              + "     or when parsed/expanded: " + path + "\n"
                              + "");
                }
            }
        }
        return failed;
    }
    
    /**
     * Each of these flag getters returns true only for exactly "1", with no trimming, so " 1" or
     * "true" read as false.
     */
    public boolean isSiteChooserShowCountries() {
        return "1".equals(getData(SiteChooserShowCountry));
    }

    public boolean isPurgeFlag() {
        return "1".equals(getData(PurgeRunFilesFlg));
    }

    public boolean isSoilReadonly() {
        return "1".equals(getData(SoilReadonly));
    }
    
    public boolean isFormatXMLAllowed() {
        return "1".equals(getData(FormatsXML));
    }

    public boolean isReportConfidenceIntervalEnabled() {
        return "1".equals(getData(ReportsConfidenceIntervalEnabled));
    }

    public boolean isReportCropIntPerDetEnabled() {
        return "1".equals(getData(ReportsCropIntPerDetEnabled));
    }
    
    public boolean isEnabledEmptyManagementFilePopupMessage() {
    	return "1".equals(getData(EnableEmptyManagementFilePopupMessage));
    }
    
    /**
     * Returns an empty array for a missing or blank filter; otherwise it splits on ":" and trims
     * each part, so " a.win : b.cli " gives "a.win" and "b.cli".
     */
    public String[] getPurgeFilenames() {
        String filter = getData(PurgeRunFiles);
        filter = (filter != null) ? filter.trim() : null;
        if (filter == null || filter.length() == 0) {
            return new String[] {};
        } else {
            String[] parts = filter.split(":");
            for (int i = 0; i < parts.length; i++) {
                parts[i] = parts[i].trim();
            }
            return parts;
        }
    }
    
    /**
     * Same "1" test that applyCompatibility uses during load.
     */
    public boolean isCompatibilityNRCS() {
        return "1".equals(getData(CompatibilityNRCS));
    }
    
    /**
     * Only "1" and "0" rewrite the PDF list, adding or removing the trailing "ci" item; any other
     * value leaves the list unchanged.
     */
    private void changeCI (String value) {
    	if ("1".equals(value)) {
    		setData(ReportsGeneratePDF, "run,management,cropdetail,cropsummary,cropintervalsum,stir,covercropsummary,covercropdetail,ci");
    	} else if ("0".equals(value)) {
    		setData(ReportsGeneratePDF, "run,management,cropdetail,cropsummary,cropintervalsum,stir,covercropsummary,covercropdetail");
    	}
    }
    /**
     * Return the visibility of a requested report.
     * @param reportName the report key
     * @return true unless the stored value is other than "1"
     */
    public boolean getReportVisibility(String reportName) {
    	// Reads the report map directly. Only the exact value "1" means visible, so "0" or "" hide
    	// the report while a missing entry shows it.
    	String val = c_reportMap.get(reportName);
    	if (val == null) {
    		// default
    		return true;
    	}
    	return val.equals("1");
    }
    
    /**
     * Uses the shared instance, not this one, and requires an exact text match; a missing key
     * gives false.
     */
    public static boolean checkParmValue(String parm, String value) {
    	String cacheParm = getDefault().getData(parm); 
    	if (cacheParm != null) {
    		if (cacheParm.contentEquals(value)) {
    			return true;
    		}
    	}
    	return false;
    }
    
    /**
     * The default is used only when no store has the key; a stored value that is not an integer,
     * including "" or " 5", throws NumberFormatException. For example, TTInit with its default
     * "2000" gives 2000.
     */
    public static int getIntParm(String parm, int defValue) {
    	String cacheParm = getDefault().getData(parm); 
    	if (cacheParm != null) {
    		return Integer.valueOf(cacheParm);
    	}
    	return defValue;
    }
    
    /**
     * Same rule as getIntParm: a missing key gives defValue, and non-numeric text throws
     * NumberFormatException.
     */
    public static long getLongParm(String parm, long defValue) {
    	String cacheParm = getDefault().getData(parm); 
    	if (cacheParm != null) {
    		return Long.valueOf(cacheParm);
    	}
    	return defValue;
    }
    
    /**
     * Same rule as getIntParm: the default "0.20" for OMFractionThreshold gives 0.2f, and
     * non-numeric text throws NumberFormatException.
     */
    public static float getFloatParm(String parm, float defValue) {
    	String cacheParm = getDefault().getData(parm);
    	if (cacheParm != null) {
    		return Float.valueOf(cacheParm);
    	}
    	return defValue;
    }
       
    /**
     * Returns the stored text without parsing or trimming; defValue is used only when no store has
     * the key.
     */
    public static String getStringParm(String parm, String defValue) {
    	String cacheParm = getDefault().getData(parm);
    	if (cacheParm != null) {
    		return cacheParm;
    	}
    	return defValue;
    }
    
}
