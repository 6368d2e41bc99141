/*
 * Watches a chosen directory for new image files and shows each one in ImageJ after running a
 * chosen command on it. The plugin entry asks for the directory, then a dialog sets the command,
 * how long to keep retrying a file that will not open, and a pause after each display. These
 * settings go to a lower-priority background thread that polls the directory until Esc is pressed.
 * Each new image replaces the previously shown one at the same window position.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.gui.GenericDialog;
import ij.gui.ImageWindow;
import ij.io.DirectoryChooser;
import ij.io.Opener;
import ij.plugin.PlugIn;
import ij.process.ImageProcessor;

import java.awt.Point;
import java.io.File;
import java.io.FilenameFilter;

public class Watch_Dir extends ImagePlus implements PlugIn {

    short[] pixels;
    public void run(String arg) { 
    	setupWatch();
    }

    private double maxwait = 20.0;	   /// sec 
    private int displaywait = 0;  	  	   /// ms
    private String ijcommand = "Invert"; 	    

    
    private void setupWatch() {
 		String dirName = (new DirectoryChooser("Choose the directory to watch")).getDirectory();  		
 		if (dirName == null)
 			return;	 		 

 		File dir = new File(dirName);
 		if (!dir.isDirectory() || !dir.exists() || !dir.canRead()) {
 			IJ.showMessage("Watch directory error");
 			return;
 		}
    	GenericDialog gd = new GenericDialog("Watch Enhancement");
    	gd.addMessage("Watch Dir: " + dirName);
    	gd.addMessage("If Display Wait is non-zero then plugin opens all new files in dir.");
    	gd.addMessage("If Display Wait is zero then only latest file is opened.");    	    	
    	gd.addStringField("IJ Command", ijcommand, 20);
		gd.addNumericField("Max Wait (sec)", maxwait, 0);
		gd.addNumericField("Display Wait (sec)", displaywait, 0);
		gd.showDialog();
		if (gd.wasCanceled()) return;
    	
		ijcommand = gd.getNextString();
		maxwait = gd.getNextNumber();
		// Entered in seconds but kept in milliseconds, so 2 becomes 2000.
		displaywait = (int)(gd.getNextNumber()*1000.0);
		
		// The constructor starts the thread, so the dialog returns at once while watching
		// continues in the background.
		new Watcher(dirName, ijcommand, maxwait, displaywait);		
		
	}
    
    private class Watcher extends Thread {
    	
    	private ImagePlus imp = null;
        String dirName, ijcommand; 		
    	double maxwait;	   /// sec 
        int displaywait;   /// ms

    	Watcher (String dirName, String ijcommand, double maxwait, int displaywait) {
    		this.ijcommand = ijcommand;
    		this.dirName = dirName;
    		this.maxwait = maxwait;
    		this.displaywait = displaywait;
    		// Lowers priority by two steps but not below the minimum; start comes last so every
    		// field is set before run reads it.
    		this.setPriority(Math.max(this.getPriority()-2, Thread.MIN_PRIORITY));
    		this.start();
    	}
    	
    	public void run() {
    		try {
    			runWatch(imp, dirName, ijcommand, maxwait, displaywait);
    		} catch (Exception e) {
    			IJ.log("Watch exception " + e.getMessage());
    		}
    	}  
    }
    
    private void runWatch(ImagePlus imp, String dirName, String ijcommand, double maxwait, int displaywait) {
    	
    	boolean loop = true;	
        Point pos = null;
        ImageWindow win = null;		    		
    	double wait = 0.5;   /// sec
    	
    	// Keeps names ending, case-insensitively, in one of the image extensions; files present at
    	// start count as already seen.
    	String[] names = new File(dirName).list(new FilenameFilter() {
	        public boolean accept(File dir, String name) {
	        	return (name.toLowerCase().endsWith("jpg") || name.toLowerCase().endsWith("jpeg") ||
	        			name.toLowerCase().endsWith("tif") || name.toLowerCase().endsWith("tiff") ||
	        			name.toLowerCase().endsWith("pgm") ||
	        			name.toLowerCase().endsWith("png") || name.toLowerCase().endsWith("bmp"));
	        }
	    });
    	
    	while (loop) {
    		
    		IJ.showStatus("Watching " + dirName + "..." + ijcommand + " ... Esc to exit");		
    		IJ.wait(10);
    		if (IJ.escapePressed()) {
    			loop = false;
    			IJ.showStatus("Watch Aborted");
    			break;
    		}
    		String[] newnames = new File(dirName).list(new FilenameFilter() {
    	        public boolean accept(File dir, String name) {
    	        	return (name.toLowerCase().endsWith("jpg") || name.toLowerCase().endsWith("jpeg") ||
    	        			name.toLowerCase().endsWith("tif") || name.toLowerCase().endsWith("tiff") ||
    	        			name.toLowerCase().endsWith("pgm") || 
    	        			name.toLowerCase().endsWith("png") || name.toLowerCase().endsWith("bmp"));
    	        }
    	    });
    		    		    		
    		// A pass acts only when the count of matching names differs from the remembered list;
    		// the first listed name absent from that list, compared ignoring case, is the one
    		// opened.
    		if (newnames.length != names.length) {
    			
    			int newindex = -1;
    			for (int k=0; k<newnames.length; k++) {
    				boolean newname = true;
    				for (int j=0; j<names.length; j++) {
    					if (newnames[k].compareToIgnoreCase(names[j])==0) {
    						newname = false;
    						break;
    					}
    				}
    				if (newname) {
    					newindex = k;
    					break;
    				}
    			}

    			// With no display wait, every current name counts as seen, so only the first new
    			// file of a batch is opened; otherwise just the opened name is added and the rest
    			// open on later passes. With nothing new, deleted names are dropped.
    			if (displaywait <= 0 || newindex < 0) names = newnames;    			
    			if (newindex >= 0) {

    				if (displaywait > 0) {
    					String[] tmp = new String[names.length+1];
    					System.arraycopy(names, 0, tmp, 0, names.length);
    					tmp[tmp.length-1] = newnames[newindex];
    					names = tmp;
    				}
    					
    	    		// pos survives across passes, so if the user closed the window, the last
    	    		// remembered location is reused.
    	    		if (imp != null && imp.isVisible()) {   // remember old window location, then close it
    	    			win = imp.getWindow();
    	    			pos = win.getLocation();
    	    			imp.close();
    	    			imp = null;
    	    		}
    	    		
					IJ.wait((int) (1000.0*wait));

    				Opener opener = new Opener();
    				ImagePlus imptmp = opener.openImage(dirName, newnames[newindex]);
    				if (imptmp == null) {
    					// With wait 0.5 and maxwait 20, the loop breaks when trys reaches 41,
    					// giving 40 retries, about 20 seconds after the first attempt.
    					int trys = 1;
    					while (imptmp == null) {
    						IJ.wait((int) (1000.0*wait));   /// retry until the file opens or max wait is reached
    						imptmp = opener.openImage(dirName, newnames[newindex]);
    						trys++;
    						if (trys > (maxwait/wait)) {
    							IJ.log("Watch max wait for file " + newnames[newindex]);
    							break;
    						}
    					}
    					// The name is already recorded as seen, so a file that never opens is not
    					// tried again.
    					if (imptmp == null)
    						continue;
    				}
    				imptmp.show();
    				win = imptmp.getWindow();
    				if (win != null) {
       					if (pos != null)
       						win.setLocation(pos.x, pos.y);   // put new window where old window was
       				}

    				// IJ.run acts on the current image, which is the one just shown; an empty
    				// command skips this step.
    				if (!ijcommand.isEmpty())
    					IJ.run(ijcommand);

    				imp = imptmp;
    				
    				ImageProcessor ip = imp.getProcessor();	
    				// Recomputes the display range from the processed pixels before redrawing.
    				ip.resetMinAndMax();
    				imp.updateAndDraw();
    				imp.changes = false;

    				// Keeps the image on screen before the next pass can replace it; zero moves on
    				// at once.
    				IJ.wait(displaywait);
    			}
    			else 
    				IJ.wait(300);
    		}
    	}
    }
}
