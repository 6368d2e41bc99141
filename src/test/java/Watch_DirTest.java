/*
 * Tests a directory-watching plugin end to end: the plugin runs on its own thread with macro
 * options that pick a temp directory, a command, a wait and a display time, and the test then
 * writes small 4x4 TIFFs there and polls ImageJ's windows until the expected image appears. setUp
 * gives each test a fresh directory, captures standard output so log messages can be checked, and
 * clears the escape flag. tearDown presses Escape and waits for the watcher thread to end before
 * closing windows, so no watcher outlives its test.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.Macro;
import ij.WindowManager;
import ij.gui.ImageWindow;
import ij.process.ByteProcessor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;

// Starts the plugin as ImageJ does, answering its dialogs with macro options, and watches what it opens.
public class Watch_DirTest {

    /**
     * Everything printed to standard output lands here, where the tests look for the plugin's
     * messages.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private File dir;

    @Before
    public void setUp() throws Exception {
        dir = Files.createTempDirectory("watch").toFile();
        System.setOut(new PrintStream(out, true));
        // Clears the Escape left pressed by the previous tearDown, which would otherwise stop the
        // new watcher at once.
        IJ.resetEscape();
    }

    @After
    public void tearDown() {
        IJ.setKeyDown(KeyEvent.VK_ESCAPE);
        waitFor(() -> !watching());
        WindowManager.closeAllWindows();
    }

    private void watch(String path, String options) throws Exception {
        // ImageJ gives macro options only to threads whose name starts with Run$_, so the plugin's
        // dialogs read them here instead of waiting for a user.
        Thread run = new Thread(() -> {
            Macro.setOptions("choose=[" + path + "] " + options);
            new Watch_Dir().run("");
        }, "Run$_watch");
        run.start();
        // join returns once run("") returns; the watcher keeps going on a separate thread, which
        // watching() finds by its class name.
        run.join();
        IJ.wait(300);   // lets the watcher list the files already there
    }

    private void write(String name, int value) {
        ByteProcessor ip = new ByteProcessor(4, 4);
        ip.setValue(value);
        ip.fill();
        IJ.saveAsTiff(new ImagePlus(name, ip), new File(dir, name).getPath());
    }

    /**
     * -1 when no window has that title never matches a tested value, so waitFor keeps polling.
     */
    private static int pixel(String title) {
        ImagePlus imp = WindowManager.getImage(title);
        return imp == null ? -1 : imp.getProcessor().get(0, 0);
    }

    private static boolean watching() {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getClass().getName().equals("Watch_Dir$Watcher") && t.isAlive())
                return true;
        return false;
    }

    /**
     * Polls every 20 ms for at most 10 seconds and returns false on timeout rather than throwing,
     * so callers assert on the result.
     */
    private static boolean waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                return false;
            IJ.wait(20);
        }
        return true;
    }

    @Test
    public void opensEachNewFileWhereTheLastWindowStoodAndRunsTheCommand() throws Exception {
        write("old.tif", 10);
        watch(dir.getPath(), "ij=Invert max=1 display=0");
        write("a.tif", 10);
        // Invert on an 8-bit image maps 10 to 255 - 10 = 245, showing the file was opened and the
        // command ran.
        assertTrue(waitFor(() -> pixel("a.tif") == 245));
        ImageWindow first = WindowManager.getImage("a.tif").getWindow();
        first.setLocation(first.getX() + 37, first.getY() + 21);
        Point moved = first.getLocation();
        write("b.tif", 20);
        assertTrue(waitFor(() -> pixel("b.tif") == 235));
        // The next image takes the moved window's place and a.tif is closed, while old.tif,
        // present before watching began, is never opened.
        assertEquals(moved, WindowManager.getImage("b.tif").getWindow().getLocation());
        assertNull(WindowManager.getImage("a.tif"));
        assertNull(WindowManager.getImage("old.tif"));
    }

    @Test
    public void withDisplayWaitOpensEveryNewFileUnchanged() throws Exception {
        watch(dir.getPath(), "ij=[] max=1 display=0.5");
        write("a.tif", 10);
        write("b.tif", 20);
        Set<String> seen = new TreeSet<>();
        // Polling the current image records each title with its first pixel; the TreeSet sorts
        // entries so the string comparison does not depend on order.
        assertTrue(waitFor(() -> {
            ImagePlus imp = WindowManager.getCurrentImage();
            if (imp != null)
                seen.add(imp.getTitle() + "=" + imp.getProcessor().get(0, 0));
            return seen.size() == 2;
        }));
        assertEquals("[a.tif=10, b.tif=20]", seen.toString());
        assertTrue(new File(dir, "a.tif").delete());
        IJ.wait(1500);   // lets the watcher see the delete before the next file
        write("c.tif", 30);
        assertTrue(waitFor(() -> pixel("c.tif") == 30));
    }

    @Test
    public void givesUpOnAFileThatNeverOpensAndGoesOn() throws Exception {
        watch(dir.getPath(), "ij=[] max=1 display=0");
        // These bytes are not a TIFF, so the plugin's wait runs out and logs, and it must still
        // pick up good.tif afterwards.
        Files.write(new File(dir, "bad.tif").toPath(), "no image".getBytes());
        assertTrue(waitFor(() -> out.toString().contains("Watch max wait for file bad.tif")));
        write("good.tif", 30);
        assertTrue(waitFor(() -> pixel("good.tif") == 30));
    }

    @Test
    public void escEndsTheWatch() throws Exception {
        watch(dir.getPath(), "ij=[] max=1 display=0");
        IJ.setKeyDown(KeyEvent.VK_ESCAPE);
        assertTrue(waitFor(() -> !watching()));
        write("late.tif", 10);
        // A full second with no window shows the ended watcher no longer reacts to new files.
        IJ.wait(1000);
        assertNull(WindowManager.getImage("late.tif"));
    }

    @Test
    public void refusesAPathThatIsNoDirectory() throws Exception {
        watch(new File(dir, "none").getPath(), "ij=[] max=1 display=0");
        // Because watch() joined the run thread, the error is already printed here, and no watcher
        // thread was started.
        assertTrue(out.toString().contains("Watch directory error"));
        assertFalse(watching());
    }
}
