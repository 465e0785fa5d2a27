package usda.weru.bootstrap.boot;

import usda.weru.weps.webstart.wepsModelessDialog;

/**
 * The boot progress window that the library installer and the data download write to.
 */
public class Boot {

    /**
     * Created on first call to getBootDialog and kept for the life of the process. All writers
     * share this one window.
     */
    private static wepsModelessDialog bootDialog = null;
    private static boolean unpacked = false;

    /**
     * The window is made and shown on first use.
     */
    static synchronized wepsModelessDialog getBootDialog() {
        if (bootDialog == null) {
            bootDialog = new wepsModelessDialog();
            bootDialog.setVisible(true);
        }
        return bootDialog;
    }

    /**
     * Appends as given, so callers supply their own trailing newline. The first call also creates
     * and shows the window.
     */
    public static void updateBootDialog(String text) {
        getBootDialog().appendText(text);
    }

    /**
     * Replaces the last line of the window's text; the text is expected to end with a newline.
     */
    public static void replaceLastLine(String text) {
        getBootDialog().eraseLastLine();
        getBootDialog().appendText(text);
    }

    public static void setUnpacked(boolean value) {
        unpacked = value;
    }
}
