/*
 * Holds each controller button's position, radius and visibility as fractions of the screen,
 * together with a global opacity and an auto-hide flag. It converts these to and from a line-based
 * text file under the app's config directory. Values start at DEFAULTS, and parse overlays only
 * the lines it recognises. save writes the output of serialize through a temporary file.
 */
package studio.galderix.pinyonshift;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Locale;

/** Normalized touch-controller geometry, stored as a versioned text file. */
final class TouchLayout {
  /**
   * Order matters: index i here matches DEFAULTS[i], values[i] and hidden[i], and the labels are
   * the keys used in the text format.
   */
  static final String[] LABELS = {"RT", "LT", "A", "B", "X", "Y", "LB", "RB", "BACK", "START", "LS"};
  /** normalized x, y, radius */
  static final float[][] DEFAULTS = {
    {.905f,.780f,.130f},{.745f,.840f,.100f},{.830f,.520f,.075f},{.930f,.430f,.075f},
    {.730f,.430f,.075f},{.830f,.340f,.075f},{.070f,.200f,.075f},{.930f,.200f,.075f},
    {.400f,.080f,.060f},{.600f,.080f,.060f},{.160f,.740f,.110f}
  };
  /**
   * Each row holds x and y as fractions of the preview width and height, and the radius as a
   * fraction of the height.
   */
  final float[][] values = new float[LABELS.length][3]; final boolean[] hidden = new boolean[LABELS.length];
  float opacity = .55f; boolean autoHide = true;
  TouchLayout(){ reset(); }
  void reset(){ for(int i=0;i<values.length;i++){ System.arraycopy(DEFAULTS[i],0,values[i],0,3); hidden[i]=false;} opacity=.55f; autoHide=true; }
  /**
   * Skips malformed, unknown or non-numeric lines and clamps the numbers it accepts (opacity .2–1,
   * position 0–1, radius .035–.24), so "A 1.3 .5 .5 1" sets A to x 1, y .5, radius .24 and hidden.
   */
  void parse(String text){
    for(String line:text.split("\n")){
      String[] p=line.trim().split("\\s+");
      try {
        if(p.length==2&&p[0].equals("opacity")){float v=Float.parseFloat(p[1]);if(Float.isFinite(v))opacity=Math.max(.2f,Math.min(1f,v));}
        else if(p.length==2&&p[0].equals("auto_hide"))autoHide=p[1].equals("1");
        else if(p.length==5){int k=Arrays.asList(LABELS).indexOf(p[0]);float x=Float.parseFloat(p[1]),y=Float.parseFloat(p[2]),r=Float.parseFloat(p[3]); if(k>=0&&Float.isFinite(x)&&Float.isFinite(y)&&Float.isFinite(r)){values[k][0]=Math.max(0,Math.min(1,x));values[k][1]=Math.max(0,Math.min(1,y));values[k][2]=Math.max(.035f,Math.min(.24f,r));hidden[k]=p[4].equals("1");}}
      } catch(NumberFormatException ignored){}
    }
  }
  String serialize(){
    // parse skips the header line because its words do not parse as numbers.
    StringBuilder s=new StringBuilder("# FH4Droid touch layout v1\nopacity "+opacity+"\nauto_hide "+(autoHide?1:0)+"\n");
    // Locale.ROOT keeps a period as the decimal separator so that Float.parseFloat can read the
    // file back in any locale.
    for(int i=0;i<values.length;i++) s.append(String.format(Locale.ROOT,"%s %.6f %.6f %.6f %d%n",LABELS[i],values[i][0],values[i][1],values[i][2],hidden[i]?1:0));
    return s.toString();
  }
  static File file(Context context){return new File(MobileConfig.base(context),"state/config/touch-layout.txt");}
  /**
   * A missing or unreadable file leaves the current values in place.
   */
  void load(Context context){try{parse(new String(Files.readAllBytes(file(context).toPath()),StandardCharsets.UTF_8));}catch(IOException ignored){}}
  void save(Context context) throws IOException {
    // Writes to a .part sibling, syncs it to storage, then renames it over the target with
    // ATOMIC_MOVE so the target is replaced in a single step.
    File f=file(context); f.getParentFile().mkdirs(); File part=new File(f.getPath()+".part");
    try(FileOutputStream o=new FileOutputStream(part)){o.write(serialize().getBytes(StandardCharsets.UTF_8));o.getFD().sync();}
    Files.move(part.toPath(),f.toPath(),StandardCopyOption.ATOMIC_MOVE,StandardCopyOption.REPLACE_EXISTING);
  }
}
