package testsupport;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.Timer;

import org.codehaus.jettison.json.JSONObject;

import de.schlichtherle.truezip.file.TFile;
import stubs.server.CsipDataServer;
import usda.weru.bootstrap.webstart.WebStartBoot;
import usda.weru.util.About;

/** Shared test set-up: data folders, the server stand-in, dialogs, child JVMs and javaws trust. */
public final class TestSupport {

    /**
     * When basedir is unset, the empty path resolves to the current working directory.
     */
    public static final Path BASE = Paths.get(System.getProperty("basedir", "")).toAbsolutePath();
    public static final Path STUBS = BASE.resolve("stubs");

    /** Writes files into dir, given as pairs of relative path and text. */
    public static Path files(Path dir, String... pathsAndTexts) throws IOException {
        // An odd count leaves the last path without text and throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pathsAndTexts.length; i += 2) {
            Path file = dir.resolve(pathsAndTexts[i]);
            Files.createDirectories(file.getParent());
            // An existing file is overwritten.
            Files.writeString(file, pathsAndTexts[i + 1]);
        }
        return dir;
    }

    /** One parameter element of a config file. */
    public static String parameter(String name, String value, String access) {
        // Name and value are not escaped, and access goes in as written, so it must be whole
        // elements or empty.
        return "<parameter><name>" + name + "</name><value>" + value + "</value>" + access + "</parameter>\n";
    }

    /** Starts the data server stand-in on a free port over dataDir. */
    public static CsipDataServer server(Path dataDir) throws IOException {
        // Port 0 asks for a free port.
        CsipDataServer server = new CsipDataServer(0, dataDir.toFile());
        server.start();
        return server;
    }

    /** Points the user WEPS root at dir/.weps/ARS_daily. */
    public static Path userWepsRoot(Path dir) {
        Path root = dir.resolve(".weps/ARS_daily");
        // Sets global state in About that later tests see until it is set again.
        About.setUserWepsRoot(new TFile(root.toFile()));
        return root;
    }

    /** Ends every process that this JVM started, javaws among them, and waits (10 s at most each) until they have exited. */
    public static void endChildren() {
        // The list is taken once, so processes started after this point are not ended; descendants
        // include grandchildren.
        List<ProcessHandle> children = ProcessHandle.current().descendants().collect(java.util.stream.Collectors.toList());
        children.forEach(ProcessHandle::destroyForcibly);
        // completeOnTimeout lets join return after 10 s even if a child is still running.
        children.forEach(child -> child.onExit().completeOnTimeout(child, 10, TimeUnit.SECONDS).join());
    }

    /**
     * Presses, on each option dialog that opens, the button with the next of the given texts; the
     * last text answers all later dialogs. Keeps each dialog's message.
     */
    public static final class DialogAnswerer implements AutoCloseable {
        public final List<String> messages = new CopyOnWriteArrayList<>();
        private final Timer timer;

        public DialogAnswerer(String... answers) {
            Deque<String> queue = new ArrayDeque<>(Arrays.asList(answers));
            // Weak keys let closed dialogs be collected. A window is first recorded, then answered
            // on a later tick.
            Set<Window> seen = Collections.newSetFromMap(new WeakHashMap<>());
            // A Swing Timer fires on the event dispatch thread, so components are read and clicked
            // on the thread Swing expects.
            timer = new Timer(100, event -> {
                for (Window window : Window.getWindows()) {
                    JOptionPane pane = window instanceof JDialog && window.isShowing()
                            ? find(((JDialog) window).getContentPane(), JOptionPane.class, null) : null;
                    // A pane resets its value when its dialog has been shown: answer a tick later.
                    if (pane != null && !seen.add(window)) {
                        // Once one answer remains it is only peeked, so it stays for every later
                        // dialog. With no answers, find gets null and the first button is pressed.
                        String answer = queue.size() > 1 ? queue.poll() : queue.peek();
                        Object message = pane.getMessage();
                        // Array messages go through deepToString so their parts read as text
                        // rather than as an array identity.
                        messages.add(message instanceof Object[] ? Arrays.deepToString((Object[]) message) : String.valueOf(message));
                        find(pane, AbstractButton.class, answer).doClick();
                    }
                }
            });
            timer.start();
        }

        @Override
        public void close() {
            timer.stop();
        }
    }

    private static <T extends Component> T find(Container container, Class<T> type, String text) {
        for (Component child : container.getComponents()) {
            // The cast to AbstractButton happens only when text is given, so pass text only when
            // type is a button type.
            if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText()))) {
                return type.cast(child);
            }
            T found = child instanceof Container ? find((Container) child, type, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Runs WebStartBoot.main, with its dialogs answered "OK", in a child JVM. */
    public static void main(String[] args) {
        // Started before main so that dialogs opened during the launch are answered.
        new DialogAnswerer("OK");
        WebStartBoot.main(args);
    }

    /** Runs main above in a child JVM with the given home; returns its exit status. */
    public static int runLauncher(Path home, Path output, List<String> jvmArgs, String... args) throws Exception {
        // Runs with the same java and class path as the test JVM. user.home is replaced so About
        // locations fall under home.
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Duser.home=" + home));
        command.addAll(jvmArgs);
        command.add(TestSupport.class.getName());
        command.addAll(Arrays.asList(args));
        // Output and errors share one file, which is read back for the failure message.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output.toFile()).start();
        // The 120 s bound keeps a launcher waiting on input from hanging the run.
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new AssertionError("launcher did not exit: " + Files.readString(output));
        }
        return process.exitValue();
    }

    private static Path signedJars = null;

    /**
     * javaws runs a jar with all permissions only when a trusted signer signed it: writes the trust
     * settings into XDG_CONFIG_HOME, and the project's classes and jettison as signed jars into a
     * folder, once a run.
     */
    public static synchronized Path signedStandInJars() throws Exception {
        if (signedJars == null) {
            Path dir = Files.createDirectories(BASE.resolve("target/signed-jars"));
            // XDG_CONFIG_HOME must be set; a null first argument makes Paths.get throw
            // NullPointerException.
            Path config = files(Paths.get(System.getenv("XDG_CONFIG_HOME"), "icedtea-web"), "deployment.properties",
                    "deployment.security.level=ALLOW_UNSIGNED\ndeployment.manifest.attributes.check=NONE\n");
            Path keystore = dir.resolve("signer.jks");
            Path trusted = config.resolve("security/trusted.certs");
            // Removed so that keytool can create the alias again and the new certificate is the
            // only one trusted.
            Files.deleteIfExists(keystore);
            Files.deleteIfExists(trusted);
            Files.createDirectories(trusted.getParent());
            String cert = dir.resolve("signer.cer").toString();
            jdkTool("keytool", "-genkeypair", "-alias", "signer", "-keyalg", "RSA", "-dname", "CN=WEPS test",
                    "-validity", "30", "-keypass", "changeit", "-storepass", "changeit", "-keystore", keystore.toString());
            jdkTool("keytool", "-exportcert", "-alias", "signer", "-file", cert, "-storepass", "changeit", "-keystore", keystore.toString());
            jdkTool("keytool", "-importcert", "-noprompt", "-alias", "signer", "-file", cert, "-storetype", "JKS",
                    "-storepass", "changeit", "-keystore", trusted.toString());
            // Packs target/classes, so compilation must come first.
            jdkTool("jar", "cf", dir.resolve("app.jar").toString(), "-C", BASE.resolve("target/classes").toString(), ".");
            // Copies jettison from wherever it was loaded; REPLACE_EXISTING allows repeated runs.
            Files.copy(Paths.get(JSONObject.class.getProtectionDomain().getCodeSource().getLocation().toURI()),
                    dir.resolve("jettison.jar"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            for (String jar : new String[] {"app.jar", "jettison.jar"}) {
                // Both jars are signed with the same key, because javaws expects every jar in one
                // jnlp to share a signer.
                jdkTool("jarsigner", "-storepass", "changeit", "-keystore", keystore.toString(), dir.resolve(jar).toString(), "signer");
            }
            signedJars = dir;
        }
        return signedJars;
    }

    /** A jnlp that starts the data server stand-in on port over dataDir, from the signed jars. */
    public static Path standInJnlp(Path jnlp, int port, Path dataDir) throws Exception {
        Path jars = signedStandInJars();
        // The codebase is the signed-jar folder, so the jar hrefs resolve against it.
        return files(jnlp.getParent(), jnlp.getFileName().toString(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<jnlp spec=\"1.0+\" codebase=\"" + jars.toUri() + "\">\n"
                + "  <information><title>CSIP data server stand-in</title><vendor>test</vendor></information>\n"
                + "  <security><all-permissions/></security>\n"
                + "  <resources><j2se version=\"1.8+\"/><jar href=\"app.jar\" main=\"true\"/><jar href=\"jettison.jar\"/></resources>\n"
                + "  <application-desc main-class=\"" + CsipDataServer.class.getName() + "\"><argument>" + port
                + "</argument><argument>" + dataDir.toAbsolutePath() + "</argument></application-desc>\n</jnlp>\n")
                .resolve(jnlp.getFileName());
    }

    private static void jdkTool(String tool, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", tool).toString()));
        command.addAll(Arrays.asList(args));
        // Each tool overwrites the same log, so a failure message shows only the failing tool's
        // output.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(BASE.resolve("target/jdk-tools.log").toFile()).start();
        if (process.waitFor() != 0) {
            throw new IOException(command + " failed: " + Files.readString(BASE.resolve("target/jdk-tools.log")));
        }
    }

    /** Waits up to the given seconds for the condition. */
    public static boolean waitFor(int seconds, java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Checks every 100 ms, so 5 seconds means up to 50 checks. The final check lets a
        // condition that turns true at the last moment count.
        for (int i = 0; i < seconds * 10 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        return condition.getAsBoolean();
    }
}
