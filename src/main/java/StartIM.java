/*
 * Compares desktop screenshots from two runs stored under the dumps folder and writes a
 * timestamped report of the sites whose images differ. main pairs each site subfolder of the
 * source run with the same-named folder of the target run and hands the first PNG of each desktop
 * folder to compareImages. compareImages writes and runs an ImageMagick shell script, then
 * getMarkedImage paints the differing pixels cyan and stores their percentage in the shared static
 * diff. When that percentage exceeds threshold and a pixel tolerance was given,
 * compareWithTolerance renders shifted copies of the source, checkImageTolerance clears cyan
 * pixels that a shift or noise explains, and checkDifference recounts them. diff, threshold and
 * FILE_WRITER are static state shared by every step, so comparisons run one after another and the
 * writer must be opened before the first one.
 */
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

public class StartIM
{

    /**
     * Root for the generated scripts, the input dumps and the reports; every other path is built
     * by appending to it, so it must end with a slash.
     */
    private static final String HOME_PATH = "/Users/jdoe/galen/";
    
    private static final String MAGICK_TOLERANCE_SCRIPT = HOME_PATH + "imgtol";
    private static final String MAGICK_COMPARE_SCRIPT = HOME_PATH + "imgconv";

    private static final String DATE_FORMAT_NOW = "yyyy_MM_dd_HH_mm_ss";
    private static SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
    /**
     * Evaluated once when the class loads, so one run writes into a single folder. Two runs
     * started within the same second share that folder and both append to report.txt.
     */
    private static final String REPORT_DATE = sdf.format(Calendar.getInstance().getTimeInMillis()); 
    private static final String REPORT_PATH = HOME_PATH + "reports/img_comp/" + REPORT_DATE + "/";
    
    /**
     * Percentage of cyan pixels for the image pair being processed. getMarkedImage sets it,
     * compareWithTolerance overwrites it, and main and compareImages test it against threshold.
     */
    private static double diff = 0;
    /**
     * Stays 0 unless a fourth argument is given, so by default any difference above 0% is
     * reported.
     */
    private static double threshold = 0;
    
    /**
     * Radius of the noise window in checkImageTolerance: 2 gives a 5x5 window and a noise limit of
     * 4 highlighted pixels.
     */
    private static short NOISE_COEFFICIENT = 2;
    
    private static final File REPORT_FILE = new File(REPORT_PATH + "report.txt");
    /**
     * Opened in main before any comparison, because compareImages, getMarkedImage and
     * compareWithTolerance all write to it.
     */
    private static FileWriter FILE_WRITER = null;
    
    /**
     * Taken at class load, so the duration printed at the end also covers the argument parsing and
     * the folder setup.
     */
    private static final long START_TIME = Calendar.getInstance().getTimeInMillis();

    public static void main(String[] args) throws IOException, InterruptedException {
    
        // Created first because FileWriter cannot create report.txt inside a folder that does not
        // exist yet.
        File reportPath = new File(REPORT_PATH);
        short tolerance = 0;
        if(!reportPath.exists()){
	            reportPath.mkdirs();
	        }
	        
        FILE_WRITER = new FileWriter(REPORT_FILE, true);
        // Closed in the finally block too, so an exception keeps the report text written so far.
        try {
        // Third argument: the pixel tolerance. It must fit in a short, or Short.parseShort throws
        // before any comparison runs.
        if(args.length >= 3){
            if(args[2] != null && !args[2].isEmpty()){
                tolerance = Short.parseShort(args[2]);
                FILE_WRITER.write("\nComparison tolerance is set to " + tolerance + " pixels\n");
                System.out.println("\nComparison tolerance is set to " + tolerance + " pixels\n");
            }else{
                FILE_WRITER.write("\nComparison tolerance is NOT set\n");
                System.out.println("\nComparison tolerance is NOT set\n");
            }
        }
        
        // Fourth argument: the threshold in percent, rounded to two places to match the precision
        // of diff. For example, 0.456 becomes 0.46.
        if(args.length >= 4){
            if(args[3] != null && !args[3].isEmpty()){
                threshold = Double.parseDouble(args[3]);
                threshold = round(threshold, 2);
                FILE_WRITER.write("\nComparison threshold is set to " + threshold + "%\n");
                System.out.println("\nComparison threshold is set to " + threshold + "%\n");
            }else{
                FILE_WRITER.write("\nComparison threshold is NOT set\n");
                System.out.println("\nComparison threshold is NOT set\n");
            }
        }
        
        // The first two arguments are run folder names under dumps, not full paths.
        if(args.length >= 2 && (!args[0].isEmpty() && !args[1].isEmpty())){
            
            String source = HOME_PATH + "dumps/" + args[0] + "/";
            File sourceFile = new File(source);
            
            String target = HOME_PATH + "dumps/" + args[1] + "/";
            File targetFile = new File(target);
            
            if(!sourceFile.exists() || !sourceFile.isDirectory()){
                FILE_WRITER.write("The specified source folder does not exist: " + source + "\n");
                System.out.println("The specified source folder does not exist: " + source);
                FILE_WRITER.close();
                
                return;
                
            }else if(!targetFile.exists() || !targetFile.isDirectory()){
                FILE_WRITER.write("The specified target folder does not exist: " + target + "\n");
                System.out.println("The specified target folder does not exist: " + target);
                FILE_WRITER.close();
                
                return;
                
            }else{
                
                // Only subfolders count, one per site; loose files in the run folder are ignored.
                File[] sourceFolders = sourceFile.listFiles(directoryFilter);
                if(sourceFolders.length == 0){
                    
                    FILE_WRITER.write("The specified source folder is empty: " + source + "\n");
                    System.out.println("The specified source folder is empty: " + source);
                    FILE_WRITER.close();
                    
                    return;

                }
                
                File[] targetFolders = targetFile.listFiles(directoryFilter);
                if(targetFolders.length == 0){
                    
                    FILE_WRITER.write("The specified target folder is empty: " + target + "\n");
                    System.out.println("The specified target folder is empty: " + target);
                    FILE_WRITER.close();
                    
                    return;

                }
                
                for (File sourceDir : sourceFolders) {
                    
                    // Takes whichever PNG listFiles returns first, so each desktop folder is
                    // expected to hold a single screenshot.
                    File desktopFolder = new File(sourceDir.getAbsolutePath() + "/desktop/");
                    File[] files = desktopFolder.listFiles(pngFilter);
                    File sourceImage = files != null && files.length > 0 ? files[0] : null;
                    
                    // The target site is matched by folder name. A site present only in the target
                    // run is never visited.
                    File targetDir = new File(targetFile + "/" + sourceDir.getName());
                    desktopFolder = new File(targetDir.getAbsolutePath() + "/desktop/");
                    files = desktopFolder.listFiles(pngFilter);
                    // A site without a desktop folder or a PNG in it, in either run, has no image;
                    // the check below skips it.
                    File targetImage = files != null && files.length > 0 ? files[0] : null;
                    
                    if(sourceImage != null && targetImage != null && sourceImage.exists() && targetImage.exists()){
                        
                        String markedImage = compareImages(sourceImage, targetImage);
                        
                        // compareImages returns a path only when diff was above the threshold.
                        if(diff > threshold){
                        
	                        // With tolerance 0 the shift pass is skipped and the first diff
	                        // stands.
	                        if(markedImage != null && tolerance > 0)
	    	                    compareWithTolerance(sourceImage, targetImage, new File(markedImage), tolerance);
	                        
	                        // Tolerance check may have lowered the difference below the threshold
	                        if(diff > threshold){
		                        // Renames the site report folder so its name starts with the
		                        // difference. For example, site becomes 3.5%_site and sorts by
		                        // percentage.
		                        String fromPath = REPORT_PATH + targetDir.getName();
		                        String toPath = REPORT_PATH + diff + "%_" + targetDir.getName();
		                        Files.move(Paths.get(fromPath), Paths.get(toPath),
		                            StandardCopyOption.REPLACE_EXISTING);

	                        }
                        }

                    }
                    
                }
                
                // compare holds a copy of every marked image above the threshold; when no site
                // qualified it is empty and is removed.
                File compareDir = new File(REPORT_PATH + "/compare/");
                if(compareDir.exists()){
	                File[] files = compareDir.listFiles(pngFilter);
	                if(files.length == 0){
	                    deleteDirectory(compareDir);
	                }
                }
                
                // Splits the elapsed milliseconds into whole minutes and leftover seconds. For
                // example, 125000 ms gives 2 min and 125 - 120 = 5 sec.
                long msecDifference = Calendar.getInstance().getTimeInMillis() - START_TIME;
                String timeDifference = String.format("%d min, %d sec", 
                    TimeUnit.MILLISECONDS.toMinutes(msecDifference),
                    TimeUnit.MILLISECONDS.toSeconds(msecDifference) -
                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(msecDifference))
                );
                
                FILE_WRITER.write("\nComparison took: " + timeDifference + "s\n");
                System.out.println("\nComparison took: " + timeDifference + "s");
                
                FILE_WRITER.close();
                                
            }
			
		}else{
            
            FILE_WRITER.write("Can't compare images: missing parameters!\n");
            System.out.println("Can't compare images: missing parameters!");
            FILE_WRITER.close();
            
        }
        } finally {
            FILE_WRITER.close();
        }

	}
    
    /**
     * Shifts the source image by up to the given tolerance in every direction and
     * clears marked pixels that match the target in one of the shifted images.
     */
    private static void compareWithTolerance(File sourceImage, File targetImage, File markedImage, short tolerance) throws IOException, InterruptedException {
        
        // The script file is overwritten for each image pair, so it only ever holds the commands
        // for the current source image.
        File f = new File(MAGICK_TOLERANCE_SCRIPT);
        FileWriter fw = new FileWriter(f, false);
	    
        String currentPath = sourceImage.getParent();
        // The shifted copies go into a tmp folder beside the source screenshot in the dumps tree.
        // Any leftover folder is removed first so no stale shifts are compared.
        String tmpPath = currentPath + "/tmp/";
        
        File tmpDir = new File(tmpPath);
        if(tmpDir.exists()){
            deleteDirectory(tmpDir);
        }
        
        tmpDir.mkdir();
        
	    // Quoted once and reused, so a file name with spaces or quotes stays a single shell word
	    // in each convert command.
	    String sourceName = shellQuote("./" + sourceImage.getName());
	    
	    fw.write("#!/usr/bin/env bash\n");
	    fw.write("cd " + shellQuote(currentPath) + "\n");
	    
	    // Writes one convert command per offset in the square from -tolerance to +tolerance on
	    // each axis, except 0,0. Pairs on an axis emit two commands and the others emit four,
	    // giving 4t(t+1) images. For example, tolerance 1 gives 8 shifted files and tolerance 2
	    // gives 24.
	    for(short i = 0; i <= tolerance; i++){
	        for(short j = 0; j <= tolerance; j++){
	            if(i != 0 || j != 0){
	                if(i == 0){
	                    fw.write("/usr/local/bin/convert " + sourceName + " -page 0x0+" + i + "+" + j + " -background none -flatten ./tmp/source+" + i + "+" + j + ".png\n");
                        fw.write("/usr/local/bin/convert " + sourceName + " -page 0x0+" + i + "-" + j + " -background none -flatten ./tmp/source+" + i + "-" + j + ".png\n");
	                }else if(j == 0){
	                    fw.write("/usr/local/bin/convert " + sourceName + " -page 0x0+" + i + "+" + j + " -background none -flatten ./tmp/source+" + i + "+" + j + ".png\n");
	                    fw.write("/usr/local/bin/convert " + sourceName + " -page 0x0-" + i + "+" + j + " -background none -flatten ./tmp/source+" + i + "-" + j + ".png\n");
	                }else{
	                    fw.write("/usr/local/bin/convert " + sourceName + " -page 0x0+" + i + "+" + j + " -background none -flatten ./tmp/source+" + i + "+" + j + ".png\n");
	                    fw.write("/usr/local/bin/convert " + sourceName + " -page 0x0-"+ i + "+" + j + " -background none -flatten ./tmp/source-" + i + "+" + j + ".png\n");
	                    fw.write("/usr/local/bin/convert " + sourceName + " -page 0x0-"+ i + "-" + j + " -background none -flatten ./tmp/source-" + i + "-" + j + ".png\n");
	                    fw.write("/usr/local/bin/convert " + sourceName + " -page 0x0+"+ i + "-" + j + " -background none -flatten ./tmp/source+" + i + "-" + j + ".png\n");
	                }
	            }
	        }
	    }
            
	    fw.close();
	    
	    // The script is run directly as a program, so it needs the execute bit first; only its
	    // owner may change it.
	    Process p = Runtime.getRuntime().exec("chmod 700 " + MAGICK_TOLERANCE_SCRIPT);
        p.waitFor();
	    
		// waitFor blocks until every shifted PNG exists, because the loop below reads them from
		// tmp.
		p = Runtime.getRuntime().exec(MAGICK_TOLERANCE_SCRIPT);
		p.waitFor();
		
		// Recounted from the marked image itself rather than taken from diff, so before and after
		// are measured the same way.
		double before = checkDifference(markedImage);
		
        // Each pass edits the marked image on disk, so a pixel cleared by one shift stays cleared
        // for the later shifts.
        File[] files = tmpDir.listFiles(pngFilter);                  
        for (File imgFile : files) {
            checkImageTolerance(sourceImage.getAbsolutePath(), targetImage.getAbsolutePath(), imgFile.getAbsolutePath(), markedImage.getAbsolutePath());
        }
        
        double after = checkDifference(markedImage);
        // Overwrites the shared diff that main checks next and puts into the report folder name.
        diff = after;
        
        FILE_WRITER.write("Difference before optimization = " + before + "%\n");
	    System.out.println("Difference before optimization = " + before + "%");
	    
	    FILE_WRITER.write("Difference after optimization = " + after + "%\n");
	    System.out.println("Difference after optimization = " + after + "%");
	    
	    FILE_WRITER.write("Optimized on " + round((before - after), 2) + "%\n");
	    System.out.println("Optimized on " + round((before - after), 2) + "%");
	    
	    if(tmpDir.exists()){
	        deleteDirectory(tmpDir);
	    }
	    
	    // Once the shifts bring the difference down to the threshold, the whole site report folder
	    // (the grandparent of the marked image) and its compare copy are removed.
	    if(after <= threshold) {
	        deleteDirectory(markedImage.getParentFile().getParentFile());
	        File toDelete = new File(REPORT_PATH + "/compare/" + markedImage.getName());
	        toDelete.delete();
	        
	    }else{
	        
	        // The name has the form percent%_site.png, so the part after % is _site.png. The new
	        // name puts the lowered percentage before it. For example, 5.2%_site.png becomes
	        // 1.3%_site.png.
	        String newMarkedImage = markedImage.getName().split("%")[1];
	        newMarkedImage = markedImage.getParent() + "/" + diff + "%" + newMarkedImage;
	        
	        File nmi = new File(newMarkedImage);
	        Files.move(markedImage.toPath(), nmi.toPath(), StandardCopyOption.REPLACE_EXISTING);
	        
            File pathToDelete = new File(REPORT_PATH + "compare/" + markedImage.getName());
            if(pathToDelete.exists()){
                pathToDelete.delete();
            }
            
            // The old compare copy is deleted above and the renamed image is copied in, so compare
            // holds a single copy per site with the current percentage.
            copyFile(nmi.getAbsolutePath(), REPORT_PATH + "compare/" + nmi.getName());
            
	    }
        
    }
    
    /**
     * Returns the percentage of highlighted pixels in the marked image.
     */
    public static double checkDifference(File marked) throws IOException {
        
        BufferedImage markedImg = ImageIO.read(marked);
        int w = markedImg.getWidth();
        int h = markedImg.getHeight();
        
        // getMarkedImage already left out the strip at the right edge when it wrote the image, so
        // every pixel counts. E.g. 990x500 = 495000 pixels, and 4950 cyan pixels give 1.0%.
        
        final int highlight = Color.CYAN.getRGB();
        
        // Reads all pixels in row-major order into one array; the count compares full ARGB values,
        // so only exact cyan is counted.
        final int[] markedPixels = markedImg.getRGB(0, 0, w, h, null, 0, w);
        
        double diffCount = 0;

	    for (int i = 0; i < markedPixels.length; i++) {
            if (markedPixels[i] == highlight) diffCount++; 
	    }
        
        // For example, 2780 cyan pixels out of 278000 give 2780 * 100 / 278000 = 1.0.
        return round(diffCount * 100 / markedPixels.length, 2);
    }
    
    /**
     * Restores marked pixels that match the target in the shifted image, and
     * removes isolated highlighted pixels as noise.
     */
    public static void checkImageTolerance(String source, String target, String shifted, String marked) throws IOException {
        
        File targetImage = new File(target);
        File shiftedImage = new File(shifted);
        File markedImage = new File(marked);
        File sourceImage = new File(source);

        final BufferedImage targetImg = ImageIO.read(targetImage);
        final BufferedImage shiftedImg = ImageIO.read(shiftedImage);
	    final BufferedImage markedImg = ImageIO.read(markedImage);
	    final BufferedImage sourceImg = ImageIO.read(sourceImage);
	    
        // The size comes from the marked image, which getMarkedImage already cropped. That keeps
        // every getRGB read inside the source, target and shifted images, which are at least that
        // large.
        int w = markedImg.getWidth();
        int h = markedImg.getHeight();

	    final int highlight = Color.CYAN.getRGB();
        
        final int[] targetPixels = targetImg.getRGB(0, 0, w, h, null, 0, w);
        final int[] shiftedPixels = shiftedImg.getRGB(0, 0, w, h, null, 0, w);
        final int[] markedPixels = markedImg.getRGB(0, 0, w, h, null, 0, w);
        final int[] sourcePixels = sourceImg.getRGB(0, 0, w, h, null, 0, w);

	    for (int i = 0; i < targetPixels.length; i++) {
            
            // A pixel counts as explained by the shift when the target matches the shifted source
            // there. It gets back its source colour, so it no longer counts in checkDifference.
            if(targetPixels[i] == shiftedPixels[i] && markedPixels[i] == highlight){
                markedPixels[i] = sourcePixels[i];

            }
            
            // Pixels are visited in row-major order and cleared in place. A neighbour cleared
            // earlier in this pass no longer counts toward a later pixel's window.
            if(markedPixels[i] == highlight){
                
                // Turns the flat index back into coordinates. For example, with w = 990, i = 1985
                // gives y = 2 and x = 5.
                int y = (i / w);
                int x = i - (y * w);
                
                short noiseCount = 0;
                
                // Pixels closer than NOISE_COEFFICIENT to the left, right or top edge are never
                // treated as noise and keep their highlight.
                if( (x - NOISE_COEFFICIENT) >= 0 && (x + NOISE_COEFFICIENT) < w &&
                    (y - NOISE_COEFFICIENT) >= 0 && (y + NOISE_COEFFICIENT) <= markedImg.getHeight()){
                    
                    // Counts cyan pixels in the (2n+1) by (2n+1) window, the centre pixel
                    // included. The index check keeps the last rows from reading past the array.
                    for(int nx = (x - NOISE_COEFFICIENT); nx <= (x + NOISE_COEFFICIENT); nx++){
                        
                        for(int ny = (y - NOISE_COEFFICIENT); ny <= (y + NOISE_COEFFICIENT); ny++){
                            
                            int index = nx + (ny * w);
                            if(index < markedPixels.length && markedPixels[index] == highlight){
                                noiseCount++;
                            }
                            
                        }
                        
                    }
                    
                    // With the default of 2, a window holding at most 4 cyan pixels is noise. For
                    // example, a lone pixel with two cyan neighbours counts 3 and is cleared.
                    if(noiseCount <= (NOISE_COEFFICIENT * 2)){
                        markedPixels[i] = sourcePixels[i];
                    }
                    
                }
                
            }

	    }
        
        // The result is written as plain RGB over the marked file, so the next shift pass and
        // checkDifference read this edited version.
        final BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
	    out.setRGB(0, 0, w, h, markedPixels, 0, w);
        
        ImageIO.write(out, "png", markedImage);

    }
    
    /**
     * Overlays the highlighted pixels of diff2.png onto the source image and
     * writes the result to diff3.png.
     */
    public static void getMarkedImage(String path, String source) throws IOException {
        
        // path ends with a slash from compareImages, so source is joined to it directly.
        File sourceImage = new File(path + source);
        File diffImage = new File(path + "/diff2.png");
        BufferedImage sourceImg = ImageIO.read(sourceImage);
        BufferedImage diffImg = ImageIO.read(diffImage);
        
        int w = sourceImg.getWidth();
        int h = sourceImg.getHeight();
        int w2 = diffImg.getWidth();
        int h2 = diffImg.getHeight();
        
        final int highlight = Color.CYAN.getRGB();
        
        // diff2.png has the size of the target image, so comparing it with the source image
        // detects a screenshot size change. The overlay then uses the smaller width and height.
        if (w != w2 || h != h2) {
            FILE_WRITER.write("WARNING: images dimensions are different: source = " + w + "x" + h + ", target = " + w2 + "x" + h2 + "\n");
            System.out.println("WARNING: images dimensions are different: source = " + w + "x" + h + ", target = " + w2 + "x" + h2);
		
            if (w > w2) w = w2;
            if (h > h2) h = h2;

        }
        
        // Crops a strip off the right edge before counting: 5 pixels on images narrower than 800,
        // otherwise 10. For example, 1000 wide becomes 990.
        if(w < 800){
	        w -= 5;
        }else{
            w -= 10;
        }
	   
	    final int[] sourcePixels = sourceImg.getRGB(0, 0, w, h, null, 0, w);
        final int[] diffPixels = diffImg.getRGB(0, 0, w, h, null, 0, w);
	    
	    double diffCount = 0;

	    // Only the cyan pixels of diff2.png are copied onto the source. Every other pixel keeps
	    // its source colour, so the result shows the changes in place.
	    for (int i = 0; i < sourcePixels.length; i++) {
            
            if (diffPixels[i] == highlight) {
                sourcePixels[i] = highlight;
                diffCount++;
            } 
	    }
        
	    // Actual Difference value
        diff = round(diffCount * 100 / sourcePixels.length, 2);
	   
        final BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
	    out.setRGB(0, 0, w, h, sourcePixels, 0, w);

	    File f = new File(path + "/diff3.png");
	    ImageIO.write(out, "png", f);

    }

    /**
     * Compares two images with ImageMagick and returns the path of the marked
     * image, or null if the difference does not exceed the threshold.
     */
    private static String compareImages(File sourceImage, File targetImage) throws IOException, InterruptedException {
		
        // Takes the last two folders of the source path, for example site/desktop. The report for
        // a site goes under REPORT_PATH/site/desktop/.
        String[] pathParts = sourceImage.getParent().split("/");
        String fileDir = pathParts[pathParts.length - 2] + "/" + pathParts[pathParts.length - 1];
        String reportsPath = REPORT_PATH + fileDir + "/";
        File reportsDir = new File(reportsPath);
        if(!reportsDir.exists()){
            reportsDir.mkdirs();
        }
        
        File compareDir = new File(REPORT_PATH + "compare/");
        if(!compareDir.exists()){
            compareDir.mkdirs();
        }
        
        // The inputs are copied next to the results with source_ and target_ prefixes, and the
        // script below reads them by those names.
        copyFile(sourceImage.getAbsolutePath(), reportsPath + "/source_" + sourceImage.getName());
        copyFile(targetImage.getAbsolutePath(), reportsPath + "/target_" + targetImage.getName());
        
        String diffPNG = reportsPath + "diff.png";
	    String diff1PNG = reportsPath + "diff1.png";
		String diff2PNG = reportsPath + "diff2.png";
		String diff3PNG = reportsPath + "diff3.png";
		String backPNG = reportsPath + "back.png";
                
		File f = new File(MAGICK_COMPARE_SCRIPT);
	    FileWriter fw = new FileWriter(f, false);
	    
	    String escapedPath = shellQuote(reportsPath);
	    
	    fw.write("#!/usr/bin/env bash\n");
	    fw.write("cd " + escapedPath + "\n");
	    // Builds a mask that is white wherever the target and source pixels differ at all, then
	    // uses it as the opacity of the target image. diff.png keeps only the target pixels that
	    // changed.
	    fw.write("/usr/local/bin/convert " + shellQuote("target_" + targetImage.getName()) + " " + shellQuote("source_" + sourceImage.getName()) + " \\( -clone 0 -clone 1 -compose difference -composite -threshold 0 \\) " + 
			    		  "-delete 1 -alpha off -compose copy_opacity -composite diff.png\n");
	    // Flattening onto white turns every unchanged, transparent pixel white.
	    fw.write("/usr/local/bin/convert diff.png -background white -flatten diff1.png\n");
	    // back.png has the same size as diff.png but is entirely white, as the reference for
	    // compare.
	    fw.write("/usr/local/bin/convert diff.png -fill white -draw 'color 0,0 reset' back.png\n");
	    // Marks in cyan every pixel of diff1.png that differs from the white reference;
	    // getMarkedImage counts exactly those cyan pixels.
	    fw.write("/usr/local/bin/compare -compose src diff1.png back.png -highlight-color  cyan diff2.png\n");
	    fw.close();
		
        Process p = Runtime.getRuntime().exec("chmod 700 " + MAGICK_COMPARE_SCRIPT);
        p.waitFor();
        
        // Runs the script through its shebang; waitFor makes sure diff2.png exists before
        // getMarkedImage reads it.
        p = Runtime.getRuntime().exec(MAGICK_COMPARE_SCRIPT);
        p.waitFor();
        
        // Sets diff as a side effect; the branch below depends on it.
        getMarkedImage(reportsPath, "source_" + sourceImage.getName());
        
        String filename = null;
        if (diff > threshold) {
            
            FILE_WRITER.write("\n" + diff + "% difference comparing image " + sourceImage.getAbsolutePath() + " to " + targetImage.getAbsolutePath() + "\n");
            System.out.println("\n" + diff + "% difference comparing image " + sourceImage.getAbsolutePath() + " to " + targetImage.getAbsolutePath());
            
            // The marked image is named after the site folder with the percentage first. For
            // example, 4.17%_site.png.
            filename = reportsPath + diff + "%_" + pathParts[pathParts.length - 2] + ".png";
            f = new File (filename);
            
            File diff3File = new File(diff3PNG);
            Files.move(diff3File.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            
            copyFile(filename, REPORT_PATH + "compare/" + f.getName());
            
            // Only the renamed marked image and the source_ and target_ copies stay in the site
            // report folder.
            Files.delete(Paths.get(diffPNG));
            Files.delete(Paths.get(diff1PNG));
            Files.delete(Paths.get(diff2PNG));
            Files.delete(Paths.get(backPNG));
	
		}else {
            
            FILE_WRITER.write("\nNO difference comparing image " + sourceImage.getAbsolutePath() + " to " + targetImage.getAbsolutePath() + "\n");
            System.out.println("\nNO difference comparing image " + sourceImage.getAbsolutePath() + " to " + targetImage.getAbsolutePath());
                    
            // Below the threshold, diff3.png is deleted, then the whole site report folder (one
            // level above desktop) is removed with the intermediate files.
            Files.delete(Paths.get(diff3PNG));
            
            File toDelete = new File(reportsPath);
            toDelete = new File(toDelete.getParent());
            deleteDirectory(toDelete);
		}
        
        return filename;
	}
	
    /**
     * Deletes children depth first, because File.delete fails on a folder that still has entries.
     */
    private static void deleteDirectory(File toDelete) {
        for (File f : toDelete.listFiles()) {
            if (f.isDirectory()) {
                deleteDirectory(f);
            }
            f.delete();
        }
        toDelete.delete();
    }

    
    /**
     * Files filters
     */
    static FileFilter directoryFilter = new FileFilter() {
        public boolean accept(File file) {
            return file.isDirectory();
        }
    };
    
    /**
     * The suffix match is case-sensitive, so a name ending in .PNG is not picked up.
     */
    static FileFilter pngFilter = new FileFilter() {
        public boolean accept(File file) {
            if(file.getName().endsWith(".png")){
                return true;
            }
            return false;
        }
    };
	
  /**
   * Wraps the value in single quotes and turns each embedded quote into '\''. For example, it's
   * becomes 'it'\''s', which the shell reads as one word.
   */
  private static String shellQuote(String value) {
      return "'" + value.replace("'", "'\\''") + "'";
  }
	
  /**
   * Goes through BigDecimal so the result is rounded half up to the given places. For example,
   * 12.345678 with 2 places gives 12.35. A NaN input, as from a zero-pixel image, makes the
   * BigDecimal constructor throw.
   */
  private static double round(double value, int places) {
      if (places < 0) throw new IllegalArgumentException();
      
      BigDecimal bd = new BigDecimal(value);
      bd = bd.setScale(places, RoundingMode.HALF_UP);
      
      return bd.doubleValue();
  }
	
  /**
   * Replaces any existing file at the destination. An IOException is printed and not rethrown, so
   * callers go on as if the copy succeeded.
   */
  private static void copyFile(String fromPath, String toPath){
    
      Path FROM = Paths.get(fromPath);
      Path TO = Paths.get(toPath);
      
      try {
          Files.copy(FROM, TO, StandardCopyOption.REPLACE_EXISTING);
          
      } catch (IOException e) {
          e.printStackTrace();
      
      }
      
  }
  
}
