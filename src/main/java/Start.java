/*
 * Builds a visual comparison test from a folder of image dumps. main checks the dump folder named
 * by the first argument and copies the test template once. Then, for each subdirectory whose
 * desktop folder holds a PNG, it copies a spec template into that desktop folder, appends an image
 * check for one PNG to the spec, and appends a page-open and check step to the test file. Any IO
 * failure in these steps ends the run with an UncheckedIOException.
 */
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class Start {

    private static final String HOME_PATH = "/Users/tester/galen/";

    public static void main(String[] args) {

        if (args.length == 0 || args[0].isEmpty()) {
            System.out.println("Can't compare images: missing input dump folder as parameter!");
            return;
        }

        // An argument of run1 gives HOME_PATH followed by dumps/run1/, with a trailing slash.
        String fromFile = HOME_PATH + "dumps/" + args[0] + "/";

        File dumpFolder = new File(fromFile);

        if (!dumpFolder.exists() || !dumpFolder.isDirectory()) {
            System.out.println("The specified input dump folder does not exist: " + fromFile);
            return;
        }

        // Only subdirectories are kept, so plain files at the top of the dump folder are ignored.
        File[] dumpDirs = dumpFolder.listFiles(directoryFilter);

        if (dumpDirs.length == 0) {
            System.out.println("The specified input dump folder is empty: " + fromFile);
            return;
        }

        // The test file is copied once, before the loop, because REPLACE_EXISTING would reset it
        // and each directory's steps are appended to it.
        String testFile = copyTestTemplate();

        for (File dir : dumpDirs) {

            File desktopFolder = new File(dir.getAbsolutePath() + "/desktop/");
            File[] pngs = desktopFolder.listFiles(pngFilter);

            // A directory without a desktop folder or a PNG in it is skipped.
            if (pngs == null || pngs.length == 0) {
                continue;
            }

            String specFile = copySpecTemplate(dir.getAbsolutePath());

            // Only the first PNG in the listing is checked, and listFiles gives no guaranteed
            // order, so with several PNGs the chosen one can vary.
            String filename = pngs[0].getName();

            writeToSpec(specFile, filename);
            writeToTest(testFile, specFile, dir.getName());
        }
        System.out.println("GSPEC successfully copied, ready to start comparison.");
    }

    static FileFilter directoryFilter = new FileFilter() {
        @Override
        public boolean accept(File file) {
            return file.isDirectory();
        }
    };

    static FileFilter pngFilter = new FileFilter() {
        @Override
        public boolean accept(File file) {
            return file.getName().endsWith(".png");
        }
    };

    private static void writeToTest(String testFile, String specFile, String url) {

        // Backslashes become forward slashes, so a name like a\b becomes a/b; the directory name
        // is used as the host and path of the page URL.
        url = url.replaceAll("\\\\", "/");

        try {
            FileWriter fw = new FileWriter(testFile, true);

            // ${gridArgs} is written literally for the test runner to fill in, since the Java
            // string does no substitution.
            fw.write("  selenium grid ${gridArgs} --page \"https://" + url + "\"\n");
            fw.write("        check " + specFile + " --include \"tablet, mobile, desktop\"\n\n");

            fw.close();

        } catch (IOException ioe) {
            System.out.println("Image comparison NOT done: " + ioe.getMessage());
            throw new UncheckedIOException(ioe);
        }
    }

    private static void writeToSpec(String specFile, String imageUrl) {

        try {
            FileWriter fw = new FileWriter(specFile, true);

            // Only the bare file name is written, because the spec is copied into the same desktop
            // folder as the PNG; no newline follows the line.
            fw.write("            image file " + imageUrl + ", error 0%");

            fw.close();

        } catch (IOException ioe) {
            System.out.println("Image comparison NOT done: " + ioe.getMessage());
            throw new UncheckedIOException(ioe);
        }
    }

    private static String copySpecTemplate(String to){

        Path FROM = Paths.get(HOME_PATH + "testcases/img_comp.tmp");
        // Replacing any existing spec means checks from an earlier run do not pile up in it.
        Path TO = Paths.get(to + "/desktop/img_comp.gspec");
        CopyOption[] options = {StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES};

        try {
            Files.copy(FROM, TO, options);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

        // The test file's check line refers to the spec by this path.
        return TO.toString();
    }

    private static String copyTestTemplate() {

        Path FROM = Paths.get(HOME_PATH + "testconfig/img_comp.tmp");
        Path TO = Paths.get(HOME_PATH + "testconfig/img_comp.test");
        CopyOption[] options = {StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES};

        try {
            Files.copy(FROM, TO, options);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

        return TO.toString();
    }
}
