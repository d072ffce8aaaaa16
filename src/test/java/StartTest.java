/*
 * JUnit tests for Start.main, which takes a single run name under the home dumps folder. For every
 * site whose desktop folder holds a PNG, it writes an img_comp.gspec built from
 * testcases/img_comp.tmp. It also writes one img_comp.test made of testconfig/img_comp.tmp
 * followed by one check entry per such site. Output is captured from stdout and compared with the
 * expected messages.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Test;

public class StartTest {

    private static final String HOME = "/Users/tester/galen/";
    private final String run = "start_test_" + System.nanoTime();
    private final Path runDir = Paths.get(HOME + "dumps/" + run);

    @After
    public void removeRun() throws IOException {
        if (Files.exists(runDir)) {
            try (Stream<Path> paths = Files.walk(runDir)) {
                paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }

    /**
     * No checked exception is declared, since Start.main is called here without one.
     */
    private static String startPrinting(String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes));
        try {
            Start.main(args);
        } finally {
            System.setOut(out);
        }
        return bytes.toString();
    }

    @Test
    public void writesSpecPerSiteAndOneTestSuite() throws IOException {
        // Two sites have a PNG with different file names. The other two lack a desktop folder or a
        // PNG, and only the first two are expected to get a spec or a suite entry.
        Files.createDirectories(runDir.resolve("site-a/desktop"));
        Files.createFile(runDir.resolve("site-a/desktop/home.png"));
        Files.createDirectories(runDir.resolve("site-b/desktop"));
        Files.createFile(runDir.resolve("site-b/desktop/index.png"));
        Files.createDirectories(runDir.resolve("no-desktop"));
        Files.createDirectories(runDir.resolve("no-png/desktop"));

        assertTrue(startPrinting(run).contains("GSPEC successfully copied"));

        // The template is read relative to the working directory, not the home folder.
        String spec = new String(Files.readAllBytes(Paths.get("testcases/img_comp.tmp")));
        // Each spec is the template plus one line naming that site's own PNG with a 0% error.
        assertEquals(spec + "            image file home.png, error 0%",
            new String(Files.readAllBytes(runDir.resolve("site-a/desktop/img_comp.gspec"))));
        assertEquals(spec + "            image file index.png, error 0%",
            new String(Files.readAllBytes(runDir.resolve("site-b/desktop/img_comp.gspec"))));

        String template = new String(Files.readAllBytes(Paths.get("testconfig/img_comp.tmp")));
        String test = new String(Files.readAllBytes(Paths.get(HOME + "testconfig/img_comp.test")));
        // The page URL is built from the site folder name, and ${gridArgs} must appear literally
        // in the written suite.
        String entryA = "  selenium grid ${gridArgs} --page \"https://site-a\"\n        check " + runDir
            + "/site-a/desktop/img_comp.gspec --include \"tablet, mobile, desktop\"\n\n";
        String entryB = entryA.replace("site-a", "site-b");
        // Either entry order is accepted, since the order in which the sites are visited is not
        // fixed.
        assertTrue(test.equals(template + entryA + entryB) || test.equals(template + entryB + entryA));
    }

    @Test
    public void reportsMissingOrEmptyRunFolder() throws IOException {
        // Exact equality also checks that each message is a single line ending in a newline.
        assertEquals("Can't compare images: missing input dump folder as parameter!\n", startPrinting());
        assertEquals("The specified input dump folder does not exist: " + runDir + "/\n", startPrinting(run));
        Files.createDirectories(runDir);
        // A folder holding only a plain file is still reported as empty.
        Files.createFile(runDir.resolve("notes.txt"));
        assertEquals("The specified input dump folder is empty: " + runDir + "/\n", startPrinting(run));
    }
}
