/*
 * A Properties table tied to a single file name set at construction, with constants for its keys.
 * save() writes every entry to that file and load() reads entries from it. Both print the stack
 * trace of an IOException instead of throwing it.
 */
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class MyProperties extends Properties {

	private String filename;
	
    public final static String SAMPLING_SIZE="sampling_size";
    public final static String SMOOTHING_FILTER="smoothing_filter";
    public final static String COLOR_AND_INTENSITY="color_and_intensity";
    /**
     * Both arrays get four keys in the static block below, from "checked_colors[0]" to
     * "checked_colors[3]" and likewise for mean_colors.
     */
    public final static String[] CHECKED_COLORS=new String[4];
    public final static String[] MEAN_COLORS=new String[4];
    public final static String MIN_SIZE_FILTER="min_size_filter";
    public final static String ROUNDNESS_FILTER="roundness_filter";
    public final static String MORPHO_RADIUS="morpho_radius";
    public final static String FILL_HOLES="fill_holes";
    public final static String MERGE_FOREGROUNDS="merge_foregrounds";
    public final static String SPLIT_CELLS="split_cells";
    public final static String PIXEL_UNIT="pixel_unit";
  
    
    static{
    	for (int i=0;i<4;i++){
    		CHECKED_COLORS[i]="checked_colors["+i+"]";
    		MEAN_COLORS[i]="mean_colors["+i+"]";
    	}
    	
    }
	
	public MyProperties(String filename) {
		this.filename = filename;
	}

	public void save(){
		// try-with-resources closes the stream even when store fails.
		try (FileOutputStream out = new FileOutputStream(filename)) {
			this.store(out,"");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	public void load(){
		try (FileInputStream in = new FileInputStream(filename)) {
			// Resolves to the inherited Properties.load(InputStream). Entries already present and
			// not in the file are kept.
			this.load(in);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
