/*
 * Gathers version, build, Java, host and file-location facts for the application and formats them
 * into a multi-line report in getAbout. Build facts come from a build.properties class-path
 * resource that is loaded once and then cached. Other facts come from system properties,
 * environment variables, the log4j root logger and ConfigData. Static setters hold process-wide
 * overrides (user home, databases path, webstart build name, log config, user WEPS root) that
 * later getters read, so a setter must run before the getter it should affect. getUserWepsRoot
 * caches its first result, so a later setWsBuildName no longer changes that root. The class also
 * writes, checks and deletes a wepsRunning.txt marker in the working directory.
 */
package usda.weru.util;

import de.schlichtherle.truezip.file.TFile;

import java.awt.Image;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.RootLogger;

import usda.weru.resources.Resources;

/**
 * Utility class that retrieves information about the application, java, and
 * system. This class also provides an interface to quickly get the
 * Application's Icon.
 */
public class About
{
    /**
     * Keys looked up in build.properties; WS_NRCS_FLAG is also written in memory by
     * setWsNRCSModeFlag, which changes what getReleaseId returns afterwards.
     */
    private static final String VERSION_MAJOR = "version.major";
    private static final String VERSION_MINOR = "version.minor";
    private static final String VERSION_RELEASE = "version.release";
    private static final String BUILD_NUMBER = "build.number";
    private static final String BUILD_RELEASE = "build.release";
    private static final String BUILD_REVISON = "build.revision";
    private static final String BUILD_DATE = "build.date";
    private static final String BUILD_BUILDER = "build.builder";
    private static final String BUILD_ID = "build.id";
    private static final String RELEASE_ID = "release.id";
    private static final String WS_NRCS_FLAG = "release.id.NRCS.flag";

    /**
     * Null until the first getBuildProperties call, then the same instance for the rest of the
     * process, even when loading failed and it stayed empty.
     */
    static private Properties c_properties = null;

    static private final Logger LOGGER = Logger.getLogger(About.class);
    
    /**
     * One-shot flags so getWepsDatabases logs its database source only on the first call. The
     * first flag covers both the env-variable message and the "no env variable" message, so only
     * whichever happens first is logged; the second covers the Windows MSI directory messages.
     */
    static boolean About_weps_db_msg_print = true;
    static boolean About_weps_db_type_msg_print = true;
    
    /**
     * Loads build.properties at most once per process; synchronized so concurrent first calls do
     * not load twice. If the file is absent or loading throws IOException, the empty Properties
     * stays cached, so every getter returns its default and loading is never retried.
     */
    private static synchronized Properties getBuildProperties()
    {
        if (c_properties == null)
        {
            c_properties = new Properties();
            try (InputStream in = About.class.getResourceAsStream("/build.properties"))
            {
                if (in == null)
                {
                    // Throwing here sends a missing resource into the same catch as a read error,
                    // so both end with a warning and an empty cached Properties.
                    throw new FileNotFoundException("build.properties is not on the class path");
                }
                c_properties.load(in);
            }
            catch (IOException ioe)
            {
                Logger.getLogger(About.class).warn("Unable to load build.properties.", ioe);
            }
        }
        return c_properties;
    }

    /**
     * Builds the report line by line. If any step throws, appending stops there, the exception is
     * logged, and the partial text built so far is returned rather than nothing. configFiles adds
     * the master and user config paths; a null Boolean fails to unbox inside the try and so also
     * truncates the report at that point.
     */
    public static String getAbout(Application app, Boolean configFiles)
    {
        StringBuilder buffer = new StringBuilder();
        try
        {
            buffer.append("Product Version: " + app.getName() + " " + getVersion() + "\n");
            buffer.append("Product Release: " + getBuildRelease() + "\n");
            buffer.append("Weps data version: " + getWepsDataVersion() + "\n");
            buffer.append("Weps Webstart build name: " + getWsBuildName() + "\n");
            
            // Only a positive build number counts as a numbered build. An absent key gives 0 and
            // an unparseable one gives -1, and both print the "dev" block; for example
            // build.number=57 prints "Build: 57" followed by date, revision, builder and ID.
            if(getBuildNumber() > 0)
            {
                buffer.append("Build: " + getBuildNumber() + "\n");
                Date temp = getBuildDate();
                String date;
                // getBuildDate returns null when the key is absent, blank or unparseable, which
                // prints as an empty date.
                if(temp == null)
                {
                    date = "";
                }
                else
                {
                    date = getBuildDate().toString();
                }
                buffer.append("Build Date: " + date + "\n");
                buffer.append("Build Revision: " + getBuildRevision() + "\n");
                buffer.append("Build Builder: " + getBuildBuilder() + "\n");
                buffer.append("Build ID: " + getBuildID() + "\n\n");
            }
            else
            {
                buffer.append("Build: dev\n");
                buffer.append("Build Date: \n");
                buffer.append("Build Revision: \n\n");
            }
            
            buffer.append("Java: " + getJava() + "\n");
            buffer.append("Java Home: " + getJavaHome() + "\n");
            buffer.append("JVM Arguments: " + getJVMArgs() + "\n");
            buffer.append("System: " + getSystem() + "\n");

            buffer.append("Machine: " + (getHostName()) + " (" + getHostAddress() + ")\n\n");
            
            // Raw ConfigData values, printed unparsed; a missing entry shows whatever getData
            // returns for it.
            buffer.append("InstallWepsData: latest download speed average: " + ConfigData.getDefault().getData("CD-WS-DownloadSpeedActualAverage") + " (bytes/sec)" 
                    + " and elapsed time: " + ConfigData.getDefault().getData("CD-WS-DownloadTimeActual") + " (sec)" + "\n\n");
            

            buffer.append("User: " + getUserName() + "\n");
            buffer.append("User Home - ${user.home}: " + Util.getProperty("user.home") + "\n");
            buffer.append("User Documents - ${user.documents}: " + Util.getProperty("user.documents") + "\n\n");
            buffer.append("WEPS Home - ${weps.home}: " + Util.getProperty("weps.home") + "\n");
            buffer.append("WEPS Working Directory: " + getUserWorking() + "\n");
            buffer.append("WEPS Database relative_path - ${weps_db.rdir}: " + Util.getProperty("weps_db.rdir") + "\n");
            // getWepsDatabases can also write to stderr or the log as it resolves the path.
            buffer.append("WEPS Database Directory - ${weps.databases}: " + getWepsDatabases().getAbsolutePath() + "\n\n");
            
            if(configFiles)
            {
                buffer.append("Default (Master) Config: " + nonNullFilePath(About.getConfig()) + "\n");
                buffer.append("User (Local) Config: " + nonNullFilePath(About.getUserConfig()) + "\n\n");
            }
            
            buffer.append("Log: " + nonNullFilePath(About.getLog()) + "\n");
            buffer.append("Log Config: " + nonNullFilePath(About.getLogConfig()) + "\n\n");
            
            buffer.append("Project Path - ${project.path}: " + Util.getProperty("project.path") + "\n");
            buffer.append("Project Directory: " + Util.getProperty("project.directory") + "\n\n");
            
            buffer.append("WEPS System Operations Folder (unparsed): " + ConfigData.getDefault().getData("CD-system_oper_folder") + "\n");
            buffer.append("WEPS System Operations Folder (parsed): " + ConfigData.getDefault().getDataParsed("CD-system_oper_folder") + "\n\n");
            
            buffer.append("WEPS System Crop/Residue Folder (unparsed): " + ConfigData.getDefault().getData("CD-system_cropres_folder") + "\n");
            buffer.append("WEPS System Crop/Residue Folder (parsed): " + ConfigData.getDefault().getDataParsed("CD-system_cropres_folder") + "\n\n");
            
            buffer.append("Cligen Data: " + Util.getProperty("cligen.data") + "\n");
            buffer.append("Cligen Index: " + Util.getProperty("cligen.index") + "\n");
            buffer.append("Windgen Data: " + Util.getProperty("windgen.data") + "\n");
            buffer.append("Windgen Index: " + Util.getProperty("windgen.index") + "\n");
        }
        catch(Exception e)
        {
            LOGGER.warn("Error creating about dialog.", e);
        }
        
        return buffer.toString();
    }
    /**
     * Maps a null file to an empty string so absent config or log files print as blank rather than
     * "null".
     */
    private static String nonNullFilePath(TFile file)
    {
        return ((file!=null)
            ?file.getAbsolutePath()
            :"");
    }

    /**
     * Joins the three parts with dots; for example major 1, minor 2 and an absent release give
     * "1.2.0". An unparseable part becomes -1, as in "1.-1.0".
     */
    public static String getVersion()
    {
        return getMajorVersion() + "." + getMinorVersion() + "." + getReleaseVersion();
    }
    
    public static int getMajorVersion()
    {
        int major = 0;
        String text = getBuildProperties().getProperty(VERSION_MAJOR, "0");
        // An absent or empty value becomes "0". A whitespace-only value is non-empty, trims to "",
        // and then fails to parse, so it yields -1 rather than 0.
        text = (text != null && text.length() > 0 ? text.trim() : "0");
        try
        {
            major = Integer.valueOf(text);
        }
        catch (NumberFormatException nfe)
        {
            major = -1;
            Logger.getLogger(About.class).warn("Unable to parse build.version: " + text);
        }
        return major;
    }

    /**
     * Same parsing rules as getMajorVersion, applied to version.minor.
     */
    public static int getMinorVersion()
    {
        int minor = 0;
        String text = getBuildProperties().getProperty(VERSION_MINOR, "0");
        text = (text != null && text.length() > 0 ? text.trim() : "0");
        try
        {
            minor = Integer.valueOf(text);
        }
        catch (NumberFormatException nfe)
        {
            minor = -1;
            Logger.getLogger(About.class).warn("Unable to parse build.version: " + text);
        }
        return minor;
    }

    /**
     * Same parsing rules as getMajorVersion, applied to version.release.
     */
    public static int getReleaseVersion()
    {
        int release = 0;
        String text = getBuildProperties().getProperty(VERSION_RELEASE, "0");
        text = (text != null && text.length() > 0 ? text.trim() : "0");
        try
        {
            release = Integer.valueOf(text);
        }
        catch (NumberFormatException nfe)
        {
            release = -1;
            Logger.getLogger(About.class).warn("Unable to parse build.version: " + text);
        }
        return release;
    }
    
    /**
     * Absent or empty gives 0 and unparseable gives -1; getAbout treats both as a development
     * build.
     */
    public static int getBuildNumber()
    {
        int number = 0;
        String text = getBuildProperties().getProperty(BUILD_NUMBER, "0");
        text = (text != null && text.length() > 0 ? text.trim() : "0");
        try
        {
            number = Integer.valueOf(text);
        }
        catch (NumberFormatException nfe)
        {
            number = -1;
            Logger.getLogger(About.class).warn("Unable to parse build.number: " + text);
        }
        return number;
    }

    /**
     * An absent or blank value becomes "development"; any other value is returned trimmed.
     */
    public static String getBuildRelease()
    {
        String text = getBuildProperties().getProperty(BUILD_RELEASE, "development");
        if(text == null || text.trim().length() == 0)
        {
            text = "development";
        }
        return text.trim();
    }

    /**
     * Defaults to -1 rather than 0, so an absent and an unparseable revision look the same to
     * callers.
     */
    public static int getBuildRevision()
    {
        int number = -1;
        String text = getBuildProperties().getProperty(BUILD_REVISON, "-1");
        text = (text != null && text.length() > 0 ? text.trim() : "-1");
        try
        {
            number = Integer.valueOf(text);
        }
        catch (NumberFormatException nfe)
        {
            number = -1;
            Logger.getLogger(About.class).warn("Unable to parse build.revision: " + text);
        }
        return number;
    }

    /**
     * Falls back to "ARS" when the key is absent or blank.
     */
    public static String getBuildBuilder()
    {
        String text = getBuildProperties().getProperty(BUILD_BUILDER, "ARS");
        if(text == null || text.trim().length() == 0)
        {
            text = "ARS";
        }
        return text.trim();
    }

    /**
     * Falls back to "unk" for an absent or blank ID; the "" default only routes absence into the
     * blank check.
     */
    public static String getBuildID()
    {
        String text = getBuildProperties().getProperty(BUILD_ID, "");
        if(text == null || text.trim().length() == 0)
        {
            text = "unk";
        }
        return text.trim();
    }

    /**
     * Returns null for an absent, blank or unparseable build.date. The format is created per call
     * because SimpleDateFormat is not thread-safe, and parsing uses the default time zone.
     */
    public static Date getBuildDate()
    {
        String text = getBuildProperties().getProperty(BUILD_DATE, null);
        if( text == null || text.trim().length() == 0 )
        {
            return null;
        }
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        try
        {
            // DateFormat.parse(String) reads from the start of the text and does not require it
            // all to be consumed, so extra characters after a matching prefix are accepted.
            return format.parse(text.trim());
        }
        catch (ParseException pe)
        {
            Logger.getLogger(About.class).warn("Unable to parse build.date: " +text);
        }
        return null;
    }
    
    /**
     * Webstart build name; its value at the first getUserWepsRoot call becomes part of the cached
     * user WEPS root path.
     */
    protected static String wsBuildname = "ARS_daily" ;
    /**
     * Stays null until setLogConfig is called; getAbout then prints an empty log-config path.
     */
    private static TFile c_logConfig = null;
    
    public static String getWsBuildName()
    {
        return wsBuildname;
    }
    
    public static void setWsBuildName(String name)
    {
        wsBuildname = name;
    }
    
    /**
     * Any undefined property among these is concatenated as the text "null".
     */
    public static String getJava()
    {
        return System.getProperty("java.version") + " (" + System.getProperty("sun.arch.data.model") + " bit) from " + 
               System.getProperty("java.vendor");
    }

    public static String getJavaHome()
    {
        return System.getProperty("java.home");
    }
    
    /**
     * Joins the JVM input arguments with a single space after each, trailing space included; each
     * argument is also logged at debug level.
     */
    public static String getJVMArgs()
    {
        RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
        List<String> arguments = runtimeMxBean.getInputArguments();
        StringBuilder sb = new StringBuilder();
        for (String arg : arguments) 
        {
            sb.append(arg + " ");
            Logger.getLogger(About.class).debug("-Xbootclasspath: " + arg);
        }
        return sb.toString();
    }

    /**
     * Parsing of the specification version string, such as "1.8" or "17", is left to
     * Util.parseVersionStringToFloat.
     */
    public static float getJavaSpecificationVersion()
    {
        String specVersion = System.getProperty("java.specification.version");
        return Util.parseVersionStringToFloat(specVersion);
    }

    public static String getSystem()
    {
        return System.getProperty("os.name") + " " + 
               System.getProperty("os.version") + " running on " + 
               System.getProperty("os.arch") + "; " + 
               System.getProperty("file.encoding") + "; " + 
               Locale.getDefault().toString();
    }

    public static String getOS()
    {
        return System.getProperty("os.name");
    }

    public static String getOSVersion()
    {
        return System.getProperty("os.version");
    }

    public static String getPlatform()
    {
        return System.getProperty("os.arch");
    }

    /**
     * A NullPointerException while reaching the ConfigData main file is turned into null, which
     * getAbout prints as an empty path.
     */
    public static TFile getConfig()
    {
        try
        {
            return ConfigData.getDefault().getMainFile();
        }
        catch (NullPointerException npe)
        {
            return null;
        }
    }

    public static String getUserName()
    {
        return System.getProperty("user.name");
    }

    public static String getHostName()
    {
        try
        {
            return InetAddress.getLocalHost().getHostName();
        }
        catch (UnknownHostException e)
        {
            return "";
        }
    }

    /**
     * An absent or blank release.id becomes "dev". "NRCS" is appended only when the flag is
     * exactly "true" (case-sensitive), so with no release.id and the flag set the result is
     * "devNRCS".
     */
    public static String getReleaseId()
    {
        String text = getBuildProperties().getProperty(RELEASE_ID, "dev");
        if(text == null || text.trim().length() == 0)
        {
            text = "dev";
        }
        if( getBuildProperties().getProperty(WS_NRCS_FLAG, "false").contentEquals("true") )
        {
            text += "NRCS";
        }
        return text.trim();
    }

    public static String getHostAddress()
    {
        try
        {
            return InetAddress.getLocalHost().getHostAddress();
        }
        catch (UnknownHostException e)
        {
            return "0.0.0.0";
        }
    }

    /**
     * Same null mapping as getConfig, for the user config file.
     */
    public static TFile getUserConfig()
    {
        try
        {
            return ConfigData.getDefault().getUserFile();
        }
        catch (NullPointerException npe)
        {
            return null;
        }
    }

    public static TFile getLogConfig()
    {
        return c_logConfig;
    }

    public static void setLogConfig(TFile file)
    {
        c_logConfig = file;
    }

    /**
     * Looks up the root logger's appender named "file"; returns null when there is none, when it
     * is not a FileAppender, or when it has no file set.
     */
    public static TFile getLog()
    {
        Appender appender = RootLogger.getRootLogger().getAppender("file");
        if(appender instanceof FileAppender )
        {
            FileAppender fa = (FileAppender)appender;
            String log = fa.getFile();
            if(log != null)
            {
                return new TFile(log);
            }
        }
        return null;
    }
    
    private static String user_Home_path = null;
    
    /**
     * Override for getUserHome; it is used only if the path exists when getUserHome is called.
     */
    public static void setUserHome(String path)
    {
        user_Home_path = path;
    }
    
    /**
     * Returns the override path if it exists. A non-existent override silently falls back to the
     * user.home system property, and an exception while opening it prints a message to stderr
     * before falling back.
     */
    public static TFile getUserHome()
    {
        if(user_Home_path != null) 
        {
            try
            {
                TFile userHome_file = new TFile(user_Home_path); 
                                
                if (userHome_file.exists()) 
                {
                    return userHome_file;
                }
            } 
            catch(Exception e) 
            {           
                System.err.println("USER HOME LOCATION SET WITH COMMAND LINE PARAMETERS: " + user_Home_path + " FAILED TO OPEN.");
            }
        } 
        
        return new TFile(System.getProperty("user.home"));
    }

    /**
     * Windows is detected by the first space-separated word of os.name. The candidates APPDATA,
     * LOCALAPPDATA, user.home and TEMP are tried in that order, stopping at the first writable
     * one; TEMP is returned even when it is not writable. Other systems always get user.home.
     */
    public static TFile getWepsHome()
    {
        String os = System.getProperty("os.name");
        
        String[] osName = os.split(" "); 
        
        if(osName[0].equalsIgnoreCase( "Windows" )) {
            TFile direct = new TFile(System.getenv("APPDATA"));
            if (direct.canWrite() == false) {
                direct = new TFile(System.getenv("LOCALAPPDATA"));
                if (direct.canWrite() == false) {
                    direct = new TFile(System.getProperty("user.home") );
                    if(direct.canWrite() == false) {
                        direct = new TFile (System.getenv("TEMP"));
                    }
                }
            }
            return direct;
        }
        
        return new TFile(System.getProperty("user.home") );
    }
    
    /**
     * Builds user.home/Documents without checking that the folder exists.
     */
    public static TFile getUserDocuments()
    {
        return new TFile(System.getProperty("user.home") + "/" + "Documents");
    }

    private static TFile c_userWepsRoot = null;

    /**
     * Lazily computed and then cached; on a non-Windows system with the default build name this is
     * user.home/.weps/ARS_daily. setUserWepsRoot replaces the cached value, including a null that
     * makes the next call recompute it.
     */
    public static TFile getUserWepsRoot()
    {
        if (c_userWepsRoot == null)
        {
            c_userWepsRoot = new TFile( getWepsHome(), ".weps/" + getWsBuildName() + "/" );
        }
        return c_userWepsRoot;
    }

    public static void setUserWepsRoot(TFile file)
    {
        c_userWepsRoot = file;
    }

    /**
     * Names a per-release subfolder of the root; for example release id "dev" and version "1.2.0"
     * give <root>/dev_1.2.0.
     */
    public static TFile getUserWeps()
    {
        return new TFile(About.getUserWepsRoot(), "" + getReleaseId() + "_" + About.getVersion());
    }

    /**
     * The process working directory from user.dir; the running marker and the data-version lookup
     * are resolved against it.
     */
    public static TFile getUserWorking()
    {
        return new TFile(System.getProperty("user.dir"));
    }

    public static Image getWeruIconImage()
    {
        return Resources.getImage("weruface3.gif");
    }

    /**
     * Override from setDatabases; checked first by getWepsDatabases on every call.
     */
    private static String Weps_Databases_path = null;
    
    public static void setDatabases(String path)
    {
        Weps_Databases_path = path;
    }
    
    private static boolean printDataBaseError = true;
    
    /**
     * Resolution order is: the setDatabases path if it exists; a non-blank WEPS_DATABASES
     * environment variable; on non-Windows systems the working directory; on Windows the
     * programdata folder, then the allusersprofile folder, then the working directory.
     */
    public static TFile getWepsDatabases()
    {
        if(Weps_Databases_path != null)
        {
            try
            {
                TFile db_file = new TFile(Weps_Databases_path); 
                if(db_file.exists())
                {
                    return db_file;
                }
                                
                // printDataBaseError limits the "failed to open" message for a non-existent
                // override to the first call; an exception while opening it is printed on every
                // call.
                if(true == printDataBaseError) {
                    System.err.println("\nDATABASES LOCATION SET WITH COMMAND LINE PARAMETER (-db): " 
                        + Weps_Databases_path + " FAILED TO OPEN.\n");
                    printDataBaseError = false;
                }
             
            } 
            catch(Exception e) 
            {           
                System.err.println("DATABASES LOCATION SET WITH COMMAND LINE PARAMETERS: " 
                        + Weps_Databases_path + " FAILED TO OPEN.");
            }
        }
    
    	String env = System.getenv("WEPS_DATABASES");
    	// A non-blank variable wins over all platform defaults; its untrimmed value is used as the
    	// path and is not checked for existence.
    	if (env != null && env.trim().length() > 0) {
                TFile LinuxTFile = new TFile(env);
    		if(true == About_weps_db_msg_print) {
                    About_weps_db_msg_print = false;    
                    Logger.getLogger(About.class).info("Using WEPS_DATABASES environment variable for database location (Linux): " + LinuxTFile);
                }
    		return new TFile(env);
    	}
 
        if(true == About_weps_db_msg_print) {
            About_weps_db_msg_print = false;    
            Logger.getLogger(About.class).info("No WEPS_DATABASES env variable set (Linux)");
        }
        

    	//Check if this is not windows
	if(Util.isWindows() == false)
    	{
                // The empty path resolves to the working directory in canonical or absolute form;
                // this choice is logged on every call, not just once.
                TFile New2TFile = new TFile("").getCanOrAbsFile();
                Logger.getLogger(About.class).info("Which databases(2): " + New2TFile);
      
                return (New2TFile);
    	}
    	else /* This is windows */
    	{
                TFile result = null;

                //Check where windows databases are
                /* vista or later */
    		String programdataPath = System.getenv("programdata");
                if (programdataPath != null && programdataPath.trim().length() > 0) {
                    // Used only if it is an existing directory; otherwise the allusersprofile
                    // location is tried next.
                    result = new TFile(programdataPath, "USDA\\WEPS\\Databases");
                    if (result.isDirectory()) {
                        if(true == About_weps_db_type_msg_print) {
                            About_weps_db_type_msg_print = false;    
                            Logger.getLogger(About.class).info("Using MSI databases (Windows Vista/7/10 etc.): " + result);
                        }
                    return result;
                    }
                }
    		/* xp or earlier */
    		String allusersprofilePath = System.getenv("allusersprofile");
    		if (allusersprofilePath != null && allusersprofilePath.trim().length() > 0) {

                    // Same directory check as the programdata path, under the older "Application
                    // Data" layout.
                    result = new TFile(allusersprofilePath, "Application Data\\USDA\\WEPS\\Databases");
                    if (result.isDirectory()) {
                        if(true == About_weps_db_type_msg_print) {
                            About_weps_db_type_msg_print = false;    
                            Logger.getLogger(About.class).info("Using MSI databases (Windows XP and earlier): " + result);
                        }
                        return result;
                    }
                 }

                // Final Windows fallback is the working directory, logged on every call.
                TFile New1TFile = new TFile(".").getCanOrAbsFile();
                Logger.getLogger(About.class).info("Which databases(1): " + New1TFile);
                
                return (new TFile(".").getCanOrAbsFile());
    	}
    }
    
     /**
      * Builds a fixed path to an entities file under user.home and echoes it to standard output;
      * the file's existence is not checked.
      */
     public static  TFile getMSIDatabases(){
         String databasePath=System.getProperty("user.home")+"/AppData/Roaming/.weps/NRCS_pre_release/Data/cfg/entities/nrcs_WEPS_entities.ent";
         System.out.println("database path: "+databasePath);
         TFile newTFile = new TFile(databasePath);
         return newTFile;
     }

    
    /**
     * Changes only the in-memory cached Properties, loading them first if needed; nothing is
     * written back to build.properties.
     */
    public static void setWsNRCSModeFlag()
    {
        getBuildProperties().setProperty(WS_NRCS_FLAG, "true");
    }
    
    /**
     * Reads the first line of a version file found through a path relative to the working
     * directory. Read and missing-file failures are returned as "Error: ..." text instead of being
     * thrown, and an empty file gives null. Every call re-reads the file and logs the result.
     */
    public static String getWepsDataVersion()
    {
        String dataVersion = "";
        TFile verFile = new TFile("../dataHandler/dataHandler.csip-weps-data-version.txt");
        if(verFile.exists() == true)
        {
            try (BufferedReader reader = new BufferedReader(new FileReader(verFile)))
            {
                dataVersion = reader.readLine();
            }
            catch (FileNotFoundException ex)
            {
                dataVersion = "Error: File not found: " + verFile.getAbsolutePath();
            }
            catch (IOException ex)
            {
                dataVersion = "Error: File read error: " + verFile.getAbsolutePath();
            }
        }
        else
        {
            dataVersion = "Error: File not found: " + verFile.getAbsolutePath();
        }
        
        Logger.getLogger(About.class).info("Which databases?: " + dataVersion);
        return dataVersion;
    }
    
    /**
     * Cache folders under the user WEPS root; they are named here but not created.
     */
    public static TFile getWepsCacheDir()
    {
        return new TFile(About.getUserWepsRoot(), "filesCache");  
    }

    public static TFile getWepsCacheDirTiles()
    {
        return new TFile(About.getUserWepsRoot(), "filesCache/tileCache"); 
    }
    
    /**
     * Subfolder of the files cache for uncategorized operations.
     */
    public static TFile getOpDirUncat()
    {
        return new TFile(About.getWepsCacheDir(), "CrLmod Operations uncat");
    }
  
    /**
     * Writes a marker file, wepsRunning.txt in the working directory, holding the current time. IO
     * errors are logged, leaving the marker absent or partly written.
     */
    public static void writeWepsRunningFile()
    {
        File runningFile = About.getWepsRunningFile();
        try (FileWriter writer = new FileWriter(runningFile))
        {
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss");
            String line = dateFormat.format(new Date());
            writer.write(line + System.lineSeparator() );
        }
        catch(IOException e)
        {
            LOGGER.warn("Unable to write " + runningFile, e);
        }
    }
    
    /**
     * Deletes the marker if present. An absent file is not an error, and any IOException during
     * deletion is ignored.
     */
    public static void clearWepsRunningFile()
    {
        File runningFile = About.getWepsRunningFile();
        try
        {
            Files.deleteIfExists(runningFile.toPath());
        }
        catch(IOException e)
        {
            
        }
    }
    
    /**
     * Checks the same path that getWepsRunningFile builds. Because it uses user.dir, it resolves
     * relative to the working directory current at the time of the call.
     */
    public static boolean checkWepsRunningFileExists()
    {
        return (new File(About.getUserWorking(), "wepsRunning.txt")).exists();
    }
    
    public static File getWepsRunningFile()
    {
        return new File(About.getUserWorking(), "wepsRunning.txt");
    }

}
