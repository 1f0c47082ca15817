/*
 * Stores the app's settings as simple `key = value` lines in a TOML-style file under the app's
 * files directory. `read` parses the whole file on every call, and `get` builds on it, so each
 * lookup sees the latest saved value. `put` rewrites a single key and, when no file exists yet,
 * starts from the `defaults` text. `read` and `put` synchronize on the class, so a write in
 * progress is never read half-done through them. `quote` produces the quoted form that string
 * settings are stored in.
 */
package studio.galderix.pinyonshift;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class MobileConfig {
    /**
     * Uses app-specific external storage when `getExternalFilesDir` returns a directory, and falls
     * back to internal storage when it returns null.
     */
    static File base(Context context){
        File directory=context.getExternalFilesDir(null);
        return directory!=null?directory:context.getFilesDir();
    }
    static File file(Context context){
        return new File(base(context),"state/config/pinyon_shift.toml");
    }
    /**
     * Returns keys in file order; a later line with the same key overwrites the earlier value. A
     * missing or unreadable file is swallowed and yields an empty map, so callers fall back to
     * their own defaults.
     */
    static synchronized Map<String,String> read(Context context){
        Map<String,String> values=new LinkedHashMap<>();
        try(BufferedReader reader=new BufferedReader(new InputStreamReader(new FileInputStream(file(context)),StandardCharsets.UTF_8))){
            String line;
            while((line=reader.readLine())!=null){
                // Group 2 is either a whole double-quoted string or unquoted text up to a `#`
                // comment, so `a = "x # y"` keeps `x # y` and `a = 5 # note` gives `5`. Lines that
                // fail to match, such as section headers, are skipped.
                Matcher match=Pattern.compile("^\\s*([a-zA-Z0-9_]+)\\s*=\\s*(\"[^\"]*\"|[^#]*?)(?:\\s*#.*)?$").matcher(line);
                if(match.matches()){
                    String value=match.group(2).trim();
                    // Only the outer quotes are removed; backslash escapes written by `quote` are
                    // left as they are.
                    if(value.startsWith("\"")&&value.endsWith("\"")) value=value.substring(1,value.length()-1);
                    values.put(match.group(1),value);
                }
            }
        }catch(IOException ignored){}
        return values;
    }
    static String get(Context context,String key,String fallback){
        return read(context).getOrDefault(key,fallback);
    }
    static synchronized void put(Context context,String key,String value) throws IOException {
        // Rejecting line breaks keeps one setting per line, and the key check keeps the key usable
        // inside the line regex below.
        if(!key.matches("[a-zA-Z0-9_]+")||value.indexOf('\n')>=0||value.indexOf('\r')>=0) throw new IOException("Invalid setting");
        File path=file(context);
        path.getParentFile().mkdirs();
        // A missing file is seeded from `defaults`, so the first write also creates every default
        // entry.
        String text=path.isFile()? new String(Files.readAllBytes(path.toPath()),StandardCharsets.UTF_8):defaults();
        Matcher match=Pattern.compile("(?m)^\\s*"+Pattern.quote(key)+"\\s*=.*$").matcher(text);
        // `replaceAll` rewrites every line with this key, duplicates included. `quoteReplacement`
        // stops `$` or `\` in the value from being read as group references. An absent key is
        // appended on its own line.
        text=match.find()?match.replaceAll(Matcher.quoteReplacement(key+" = "+value)):text+"\n"+key+" = "+value+"\n";
        // Write to a temporary file first, then swap it in atomically
        File temporary=new File(path.getParentFile(),path.getName()+".android-part");
        // `sync` flushes the bytes to storage before the move, so the renamed file is never left
        // empty or partial after a crash.
        try(FileOutputStream out=new FileOutputStream(temporary)){ out.write(text.getBytes(StandardCharsets.UTF_8)); out.getFD().sync(); }
        Files.move(temporary.toPath(),path.toPath(),StandardCopyOption.ATOMIC_MOVE,StandardCopyOption.REPLACE_EXISTING);
    }
    /**
     * Backslashes are escaped before quotes, so the backslashes added for quotes are not doubled;
     * `a"b` becomes `"a\"b"`.
     */
    static String quote(String value){
        return "\""+value.replace("\\","\\\\").replace("\"","\\\"")+"\"";
    }
    /**
     * Starting content for a new config file; string values already carry their quotes.
     */
    static String defaults(){
        return "pinyon_shift_config_schema = 29\n"
            +"input_backend = \"sdl\"\n"
            +"mnk_mode = true\n"
            +"gpu_backend = \"vulkan\"\n"
            +"gpu_record_thread = true\n"
            +"vsync = true\n"
            +"pinyon_shift_fh1_render_fps_limit = 30\n"
            +"pinyon_shift_fh1_source_presentation = true\n"
            +"pinyon_shift_capture_performance = false\n"
            +"present_effect = \"bilinear\"\n"
            +"swap_post_effect = \"none\"\n"
            +"fh1_msaa_single_sample = true\n"
            +"clear_memory_page_state = false\n"
            +"draw_resolution_scale_x = 1\n"
            +"draw_resolution_scale_y = 1\n"
            +"disable_bloom = true\n"
            +"disable_motion_blur = true\n"
            +"disable_depth_of_field = true\n";
    }
    private MobileConfig(){}
}
