/*
 * JUnit tests that run StartIM.main on throwaway screenshot dumps under a fixed home folder and
 * check what it writes. Each test draws small PNGs into a source and a target run, calls main with
 * stdout captured, then reads the newest img_comp report folder and its report.txt. The tests
 * cover marked differences, size mismatches, the before and after optimization figures, and the
 * order in which argument and folder errors are reported.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;

public class StartIMTest {

    private static final String HOME = "/Users/jdoe/galen/";
    /**
     * A nanoTime suffix gives each test instance its own run and site names, so files left by
     * another test cannot match.
     */
    private final String id = "_" + System.nanoTime();
    private final String source = "im_source" + id;
    private final String target = "im_target" + id;

    @After
    public void removeRuns() throws IOException {
        for (String run : new String[] {source, target}) {
            Path dir = Paths.get(HOME + "dumps/" + run);
            if (Files.exists(dir)) {
                try (Stream<Path> paths = Files.walk(dir)) {
                    // Reverse order lists children before their parent directory, so each
                    // directory is already empty when its delete is called.
                    paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                }
            }
        }
    }

    /** Writes a light grey screenshot of the given width, with a block of the given colour when one is given. */
    private void screenshot(String run, String site, int width, Color block, int x, int y, int w, int h) throws IOException {
        File desktop = new File(HOME + "dumps/" + run + "/" + site + "/desktop");
        desktop.mkdirs();
        // The height is fixed at 80, so the report line for the sized case reads 120x80 against
        // 110x80.
        BufferedImage img = new BufferedImage(width, 80, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.LIGHT_GRAY);
        g.fillRect(0, 0, width, 80);
        if (block != null) {
            g.setColor(block);
            g.fillRect(x, y, w, h);
        }
        g.dispose();
        ImageIO.write(img, "png", new File(desktop, "home.png"));
    }

    /**
     * System.out is restored in finally, so a failing main cannot leave later output captured. The
     * text is decoded with the platform default charset.
     */
    private static String startIMPrinting(String... args) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes));
        try {
            StartIM.main(args);
        } finally {
            System.setOut(out);
        }
        return bytes.toString();
    }

    /**
     * Takes the last directory name in sorted order as the report of the run just made. It relies
     * on the report folder existing once StartIM has run.
     */
    private static File reportDir() {
        File[] dirs = new File(HOME + "reports/img_comp/").listFiles(File::isDirectory);
        Arrays.sort(dirs);
        return dirs[dirs.length - 1];
    }

    @Test
    public void marksDifferingSiteAndDropsEqualOnes() throws Exception {
        String same = "same" + id, block = "block" + id, sized = "sized" + id, lighter = "lighter" + id;
        // Four sites: identical images, a red block only in the target, different widths, and a
        // black block only in the source.
        screenshot(source, same, 120, null, 0, 0, 0, 0);
        screenshot(target, same, 120, null, 0, 0, 0, 0);
        screenshot(source, block, 120, null, 0, 0, 0, 0);
        screenshot(target, block, 120, Color.RED, 20, 20, 20, 20);
        screenshot(source, sized, 120, null, 0, 0, 0, 0);
        screenshot(target, sized, 110, null, 0, 0, 0, 0);
        screenshot(source, lighter, 120, Color.BLACK, 20, 20, 20, 20);
        screenshot(target, lighter, 120, null, 0, 0, 0, 0);

        startIMPrinting(source, target, "0", "0.5");

        // 400 of the 115x80 compared pixels differ.
        File report = reportDir();
        // 400 divided by 9200 is 0.0435, which gives the 4.35% prefix on both the folder and the
        // marked image name.
        File marked = new File(report, "4.35%_" + block + "/desktop/4.35%_" + block + ".png");
        BufferedImage img = ImageIO.read(marked);
        // Point (25,25) lies inside the block spanning 20 to 39 and is expected in cyan. Point
        // (5,5) is outside it and keeps the grey background.
        assertEquals(Color.CYAN.getRGB(), img.getRGB(25, 25));
        assertEquals(Color.LIGHT_GRAY.getRGB(), img.getRGB(5, 5));
        assertTrue(new File(report, "compare/4.35%_" + block + ".png").exists());
        // Identical sites get no report folder, only a NO difference line in report.txt.
        assertFalse(new File(report, same).exists());
        // A target lighter than its source differs too.
        assertTrue(new File(report, "4.35%_" + lighter).exists());
        // A width mismatch yields no marked folder, only the dimensions line checked below.
        assertFalse(new File(report, sized).exists());

        String text = new String(Files.readAllBytes(new File(report, "report.txt").toPath()));
        assertTrue(text.contains("4.35% difference comparing image " + HOME + "dumps/" + source + "/" + block + "/desktop/home.png"));
        assertTrue(text.contains("NO difference comparing image " + HOME + "dumps/" + source + "/" + same + "/desktop/home.png"));
        assertTrue(text.contains("images dimensions are different: source = 120x80, target = 110x80"));
    }

    @Test
    public void toleranceClearsOnePixelShift() throws Exception {
        String shift = "shift" + id;
        // Moving the 20x40 block right by one pixel changes column 20 and column 40. That is 80 of
        // 9600 pixels, about 0.83%, which is above the 0.1 checked below.
        screenshot(source, shift, 120, Color.BLACK, 20, 20, 20, 40);
        screenshot(target, shift, 120, Color.BLACK, 21, 20, 20, 40);

        startIMPrinting(source, target, "1", "0.1");

        File report = reportDir();
        String text = new String(Files.readAllBytes(new File(report, "report.txt").toPath()));
        // The two percentages must follow the site's image path on consecutive lines, in this
        // order.
        Matcher m = Pattern.compile("/" + shift + "/desktop/home.png\nDifference before optimization = ([\\d.]+)%\n"
            + "Difference after optimization = ([\\d.]+)%").matcher(text);
        assertTrue(m.find());
        double before = Double.parseDouble(m.group(1)), after = Double.parseDouble(m.group(2));
        assertTrue(before > 0.1);
        assertTrue(after < before && after <= 0.1);
        // No report entry ends in the site name once the optimized difference is within 0.1.
        assertTrue(report.listFiles((dir, name) -> name.endsWith(shift)).length == 0);
        // Both helper files under the home folder must exist, or getPosixFilePermissions throws,
        // and must not be writable by others.
        assertFalse(Files.getPosixFilePermissions(Paths.get(HOME + "imgtol")).contains(PosixFilePermission.OTHERS_WRITE));
        assertFalse(Files.getPosixFilePermissions(Paths.get(HOME + "imgconv")).contains(PosixFilePermission.OTHERS_WRITE));
    }

    @Test
    public void reportsMissingRunsAndSkipsMissingSites() throws Exception {
        // The messages come in order: too few arguments, missing source, missing target, empty
        // source. Each folder is created only after its message has been seen.
        assertTrue(startIMPrinting(source).contains("Can't compare images: missing parameters!"));
        assertTrue(startIMPrinting(source, target).contains("The specified source folder does not exist: " + HOME + "dumps/" + source + "/"));
        new File(HOME + "dumps/" + source).mkdirs();
        assertTrue(startIMPrinting(source, target).contains("The specified target folder does not exist: " + HOME + "dumps/" + target + "/"));
        new File(HOME + "dumps/" + target).mkdirs();
        assertTrue(startIMPrinting(source, target).contains("The specified source folder is empty: " + HOME + "dumps/" + source + "/"));

        String kept = "kept" + id;
        screenshot(source, kept, 120, null, 0, 0, 0, 0);
        screenshot(target, kept, 120, null, 0, 0, 0, 0);
        // One site has no target counterpart, one target has a desktop folder but no PNG, and one
        // source has no desktop folder. The run must still report the kept site and print nothing
        // about the site missing from the target.
        screenshot(source, "gone" + id, 120, null, 0, 0, 0, 0);
        screenshot(source, "nopng" + id, 120, null, 0, 0, 0, 0);
        new File(HOME + "dumps/" + target + "/nopng" + id + "/desktop").mkdirs();
        new File(HOME + "dumps/" + source + "/nodesktop" + id).mkdirs();
        String out = startIMPrinting(source, target, "0", "0.5");
        assertTrue(out.contains("NO difference comparing image " + HOME + "dumps/" + source + "/" + kept));
        assertFalse(out.contains("gone" + id));
    }
}
