package usda.weru.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Named locations and small string helpers shared by About, ConfigData and the launcher.
 */
public class Util {

    /**
     * Names run up to the first closing brace, so a name cannot hold "}"; "${}" never matches
     * because at least one character is needed.
     */
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}");

    /**
     * The named locations that the about report lists, else the system property of that name.
     *
     * @param name location name, such as "weps.home" or "project.directory"
     * @return the location, or null when nothing has that name
     */
    public static String getProperty(String name) {
        // A null name throws NullPointerException, because a switch on a String does.
        switch (name) {
            case "user.home":
                return About.getUserHome().getAbsolutePath();
            case "user.documents":
                return About.getUserDocuments().getAbsolutePath();
            case "weps.home":
                return About.getWepsHome().getAbsolutePath();
            case "weps.databases":
                return About.getWepsDatabases().getAbsolutePath();
            case "weps_db.rdir":
                return ConfigData.getDefault().getDataParsed(ConfigData.wepsdbRdir);
            case "project.directory":
            // Both spellings give the same projects directory.
            case "PROJECT_DIRECTORY":
                return ConfigData.getDefault().getDataParsed("CD-projects path");
            case "project.path":
                return ConfigData.getDefault().getDataParsed(ConfigData.CurrentProj);
            case "cligen.data":
                return ConfigData.getDefault().getDataParsed(ConfigData.CliData);
            case "cligen.index":
                return ConfigData.getDefault().getDataParsed(ConfigData.CliIndex);
            case "windgen.data":
                return ConfigData.getDefault().getDataParsed(ConfigData.WinData);
            case "windgen.index":
                return ConfigData.getDefault().getDataParsed(ConfigData.WinIndex);
            default:
                return System.getProperty(name);
        }
    }

    /**
     * Expands each ${name} through getProperty; a name that nothing answers stays as written.
     *
     * @param text text holding ${name} references
     * @return the expanded text, null for null
     */
    public static String parse(String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = VARIABLE.matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String value = getProperty(matcher.group(1));
            // quoteReplacement keeps a "$" or "\" in a value, as in a Windows path, from being
            // read as a group reference. A name that nothing answers puts back the whole
            // "${name}".
            matcher.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : matcher.group()));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    public static boolean isWindows() {
        // The name is lowercased first, so "Windows 10" matches.
        return System.getProperty("os.name").toLowerCase().startsWith("windows");
    }

    /**
     * Reads the leading "major.minor" of a version string: "1.8.0_292" gives 1.8, "17" gives 17.
     */
    public static float parseVersionStringToFloat(String version) {
        // "17.0.2" gives 17.0. A string with no leading digit gives 0; a null version throws.
        Matcher matcher = Pattern.compile("^\\d+(\\.\\d+)?").matcher(version.trim());
        return matcher.find() ? Float.parseFloat(matcher.group()) : 0;
    }

    /**
     * Drops the extension from the end of the name, in any letter case; other names are kept.
     */
    public static String purgeExtensions(String name, String extension) {
        if (name.toLowerCase().endsWith(extension.toLowerCase())) {
            // Cuts by the extension's length, so "Report.TXT" with ".txt" gives "Report". No dot
            // is required: "text" with "xt" gives "te".
            return name.substring(0, name.length() - extension.length());
        }
        return name;
    }
}
