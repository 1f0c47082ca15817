/*
 * Builds the settings dialogs from a fixed table of options, reading and writing each value
 * through `MobileConfig`. `show` opens a root dialog with a preset chooser, one button per
 * category and a driver action. Each category page lists its options as buttons that open a
 * chooser and save the picked value. Every write goes through the private `put`. That method
 * notifies the `Runtime` callback only when it is given one, and callers pass null for settings
 * that take effect at the next launch. `label` turns stored values into display text, and
 * `summary` formats a one-line description of the current render setup.
 */
package studio.galderix.pinyonshift;

import android.app.Activity;
import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

final class MobileSettings {
    /**
     * Callback used to apply a change to a running game; it receives the value with any
     * surrounding quotes already removed.
     */
    interface Runtime { void changed(String key,String value); }
    /**
     * One row of the settings table. `page` picks the category dialog it appears in, and `initial`
     * is shown when the key is absent from the file. `restart` marks it as a next-launch setting
     * whose changes are not sent to `Runtime`. `string` makes writes go through
     * `MobileConfig.quote`. `values` lists the choices in the order they are offered.
     */
    private static final class Option {
        final String page,key,title,initial,help;
        final boolean restart,string;
        final String[] values;
        Option(String page,String key,String title,String initial,boolean restart,boolean string,String help,String...values){this.page=page;this.key=key;this.title=title;this.initial=initial;this.restart=restart;this.string=string;this.help=help;this.values=values;}
    }
    /**
     * The two factories differ only in the `string` flag, so the table reads as one call per
     * setting.
     */
    private static Option option(String page,String key,String title,String initial,boolean restart,String help,String...values){return new Option(page,key,title,initial,restart,false,help,values);}
    private static Option stringOption(String page,String key,String title,String initial,boolean restart,String help,String...values){return new Option(page,key,title,initial,restart,true,help,values);}
    /**
     * Table order sets the button order within each category page. Each `initial` value should
     * appear in `values`, so the chooser can preselect it when the file has no entry.
     */
    private static final Option[] OPTIONS={
        option("Graphics","fh1_render_scale_percent","Rendering resolution","100",true,"50% = 640 × 360; 75% = 960 × 540. Lower values can improve performance at the cost of sharpness.","50","75","100"),
        option("Graphics","vulkan_texture_max_size","Texture size","0",true,"Smaller textures use less graphics memory. Original preserves the game's detail.","256","512","1024","0"),
        option("Graphics","anisotropic_override","Texture filtering","-1",false,"Higher filtering keeps roads clearer at an angle and adds GPU work.","-1","0","3","4","5"),
        option("Graphics","texture_mip_lod_bias","Texture sharpness","0",false,"Negative values sharpen textures and can shimmer.","0.5","0","-0.5","-1"),
        stringOption("Graphics","swap_post_effect","Post-process anti-aliasing","none",false,"Smooths jagged edges after rendering. Independent of MSAA.","none","fxaa","fxaa_extreme"),
        option("Graphics","swap_post_effect_scene_only","Keep HUD sharp","true",false,"Limits post-process anti-aliasing to the scene.","false","true"),
        option("Graphics","pinyon_shift_fh1_shadows","Shadows","true",false,"Turning shadows off reduces graphics work and changes scene lighting.","false","true"),
        option("Graphics","pinyon_shift_fh1_env_map_rate","Reflection updates","0.25",false,"Controls how often the environment reflected by cars is redrawn.","0.25","0.5","1"),
        option("Graphics","fh1_untile_predicated_tiling","Single-pass scene","true",false,"Draws the scene with fewer repeated passes. Leave on for normal play.","false","true"),
        option("Graphics","disable_bloom","Bloom","true",false,"Bright light glow.","true","false"),
        option("Graphics","disable_motion_blur","Motion blur","true",false,"Blur while moving.","true","false"),
        option("Graphics","disable_depth_of_field","Depth of field","true",false,"Focus blur in supported game views.","true","false"),
        option("Display","pinyon_shift_fh1_render_fps_limit","Game frame limit","30",false,"30 limits CPU/GPU work. 40 pairs well with 120 Hz displays. Higher targets need a faster device.","30","40","60","120"),
        option("Display","vsync","VSync","true",false,"Synchronizes presentation to the display; changing it recreates the presentation surface.","false","true"),
        stringOption("Display","present_effect","Upscaling filter","bilinear",false,"Bilinear is the cheapest starting point. CAS and FSR 1 add sharpening and GPU work.","bilinear","cas","fsr"),
        option("Display","present_letterbox","Keep original aspect ratio","true",false,"Keeps the original proportions rather than stretching the picture.","false","true"),
        option("Display","hud_hidden","Game HUD","false",false,"Hide or show the game's heads-up display.","true","false"),
        option("Display","fh1_hud_scale","HUD size","1",false,"Changes HUD size around the screen centre.","0.8","0.9","1","1.1","1.2"),
        option("Display","fh1_hud_safe_zone","HUD margin","0",false,"Keeps the HUD away from screen edges.","0","0.025","0.05","0.075","0.1"),
        option("Audio","pinyon_shift_master_volume","Master volume","100",false,"Overall game output volume.","0","10","20","30","40","50","60","70","80","90","100"),
        option("Audio","audio_mute","Mute audio","false",false,"Silences the game output.","false","true"),
        option("Audio","pinyon_shift_mix_engine","Your car engine","100",true,"Percent of the original game mix.","0","50","75","100","125","150","200"),
        option("Audio","pinyon_shift_mix_opponents","Other cars","100",true,"Percent of the original game mix.","0","50","75","100","125","150","200"),
        option("Audio","pinyon_shift_mix_tyres","Tyres","100",true,"Percent of the original game mix.","0","50","75","100","125","150","200"),
        option("Audio","pinyon_shift_mix_wind","Wind","100",true,"Percent of the original game mix.","0","50","75","100","125","150","200"),
        option("Audio","pinyon_shift_mix_ambience","World ambience","100",true,"Percent of the original game mix.","0","50","75","100","125","150","200"),
        option("Audio","pinyon_shift_mix_music","Game radio and music","100",true,"Percent of the original game mix.","0","50","75","100","125","150","200"),
        option("Audio","pinyon_shift_mix_full_dynamic_range","Full dynamic range","false",true,"Retains louder peaks. Leave off for a more even listening level.","false","true"),
        option("Controls","pinyon_shift_touch_controls","Touch controls","true",true,"Enable the on-screen driving controller.","false","true"),
        option("Controls","pad_rumble_strength","Controller vibration","100",false,"Requires a controller with working vibration support.","0","25","50","75","100"),
        option("Controls","pad_gyro_steering","Controller tilt steering","false",false,"Uses a supported controller's gyro, not the phone's sensors.","false","true"),
        option("Controls","pad_gyro_sensitivity","Controller tilt sensitivity","100",false,"Sensitivity for compatible controller tilt steering.","25","50","75","100","125","150","200"),
        option("Gameplay","pinyon_shift_skip_opening_movies","Skip opening movies","false",true,"Skip the opening splash videos on the next launch.","false","true"),
        option("Gameplay","pinyon_shift_auto_start_single_player","Start in single player","false",true,"Start from the installed single-player profile when supported.","false","true"),
        stringOption("Gameplay","pinyon_shift_ai_opponents","AI opponents","stock",false,"Opponent changes apply from the next event.","stock","fair","hard")
    };
    /**
     * The category names looped over here must match the `page` strings in `OPTIONS`, or those
     * options never appear. `layoutEditor` and `graphicsDriver` are supplied by the caller and are
     * only passed through.
     */
    static void show(Activity activity,Runtime runtime,Runnable layoutEditor,Runnable graphicsDriver){
        LinearLayout page=FestivalUi.column(activity);
        page.addView(FestivalUi.text(activity,"Changes are saved automatically. Options marked ‘next launch’ apply after quitting and starting the game again.",14,FestivalUi.MUTED));
        FestivalUi.action(activity,page,"Performance preset",()->presets(activity,runtime));
        for(String category:new String[]{"Graphics","Display","Audio","Controls","Gameplay"}) FestivalUi.action(activity,page,category,()->page(activity,category,runtime,layoutEditor));
        FestivalUi.action(activity,page,"Graphics driver · next launch",graphicsDriver);
        FestivalUi.dialog(activity,"Settings",page).show();
    }
    /**
     * Builds a fresh page each time, so button labels reflect the file as it is when the page
     * opens.
     */
    private static void page(Activity activity,String category,Runtime runtime,Runnable layoutEditor){
        LinearLayout page=FestivalUi.column(activity);
        if(category.equals("Graphics")){
            // MSAA is handled outside the table because one choice sets two keys; the empty action
            // is replaced by the listener below, which needs the returned button to relabel it.
            Button anti=FestivalUi.action(activity,page,"MSAA · next launch: "+msaa(activity),()->{});
            // The preselected index comes from the current label, so a file state of single-sample
            // false and 2x false preselects index 2, "4×".
            anti.setOnClickListener(view->FestivalUi.choose(activity,"MSAA",new String[]{"Off","2×","4×"},java.util.Arrays.asList("Off","2×","4×").indexOf(msaa(activity)),which->{
                // Index 0 writes single-sample true, index 1 writes single-sample false with 2x
                // true, and index 2 sets both false. Null is passed as the runtime because MSAA
                // applies only at the next launch.
                put(activity,null,"fh1_msaa_single_sample",which==0?"true":"false");put(activity,null,"fh1_msaa_2x",which==1?"true":"false");anti.setText("MSAA · next launch: "+msaa(activity));
            }));
        }
        for(Option option:OPTIONS) if(option.page.equals(category)){
            String marker=option.restart?" · next launch":"";
            // The stored value is read once here for the label and read again on every click, so
            // the chooser tracks saves made since the page opened.
            Button button=FestivalUi.action(activity,page,option.title+marker+": "+label(option,MobileConfig.get(activity,option.key,option.initial)),()->{});
            TextView help=FestivalUi.text(activity,option.help,12,FestivalUi.MUTED);help.setPadding(4,3,4,5);page.addView(help);
            button.setOnClickListener(view->{
                String[] labels=new String[option.values.length];for(int i=0;i<labels.length;i++) labels[i]=label(option,option.values[i]);
                // `indexOf` returns -1 when the stored value is not one of the offered values, for
                // example a hand-edited number. In that case no choice is preselected.
                int initial=java.util.Arrays.asList(option.values).indexOf(MobileConfig.get(activity,option.key,option.initial));
                FestivalUi.choose(activity,option.title,labels,initial,which->{
                    // Restart options pass a null runtime, so only live options reach `changed`.
                    // String options are quoted before writing, and `MobileConfig.get` strips the
                    // quotes back off, so the comparison above still matches. The button text is
                    // updated from the chosen value without rereading the file.
                    String value=option.values[which];put(activity,option.restart?null:runtime,option.key,option.string?MobileConfig.quote(value):value);button.setText(option.title+marker+": "+label(option,value));
                });
            });
        }
        if(category.equals("Controls")) FestivalUi.action(activity,page,"Edit layout, opacity and controller auto-hide",layoutEditor);
        if(category.equals("Display")){
            // Menu animations are kept in the `mobile` SharedPreferences, not the config file, and
            // `apply` saves asynchronously on each toggle.
            Switch animations=new Switch(activity);animations.setText("Menu animations");animations.setTextColor(FestivalUi.TEXT);animations.setMinHeight(FestivalUi.dp(activity,48f));animations.setChecked(activity.getSharedPreferences("mobile",Context.MODE_PRIVATE).getBoolean("animations",true));animations.setOnCheckedChangeListener((b,enabled)->activity.getSharedPreferences("mobile",Context.MODE_PRIVATE).edit().putBoolean("animations",enabled).apply());page.addView(animations);
        }
        FestivalUi.dialog(activity,category,page).show();
    }
    /**
     * Single-sample true means "Off" whatever the 2x key says. Otherwise 2x true gives "2×" and
     * anything else gives "4×", matching the labels the MSAA chooser indexes into.
     */
    private static String msaa(Activity activity){return MobileConfig.get(activity,"fh1_msaa_single_sample","true").equals("true")?"Off":(MobileConfig.get(activity,"fh1_msaa_2x","false").equals("true")?"2×":"4×");}
    /**
     * Index -1 opens the chooser with no preset preselected, since a preset is not stored as its
     * own value.
     */
    private static void presets(Activity activity,Runtime runtime){
        FestivalUi.choose(activity,"Performance preset",new String[]{"Lower power · 30 FPS target","Balanced · 30 FPS target","Higher frame limit · 60 FPS target"},-1,which->{
            // Presets 0, 1 and 2 write frame limits 30, 30 and 60, render scales 50, 75 and 100,
            // shadows off, on and on, and texture sizes 256, 512 and 0. All three force MSAA off
            // and bilinear presentation. Only the frame limit, the upscaling filter and shadows
            // are passed to the runtime; the rest wait for a restart, as the toast says.
            // `present_effect` is quoted by hand here because these writes bypass the `string`
            // flag.
            put(activity,runtime,"pinyon_shift_fh1_render_fps_limit",which==2?"60":"30");put(activity,null,"fh1_render_scale_percent",which==0?"50":(which==1?"75":"100"));put(activity,null,"fh1_msaa_single_sample","true");put(activity,null,"fh1_msaa_2x","false");put(activity,runtime,"present_effect","\"bilinear\"");put(activity,runtime,"pinyon_shift_fh1_shadows",which==0?"false":"true");put(activity,null,"vulkan_texture_max_size",which==0?"256":(which==1?"512":"0"));
            Toast.makeText(activity,"Preset saved. Restart to apply resolution and texture changes.",Toast.LENGTH_LONG).show();
        });
    }
    /**
     * An invalid key or a failed write shows a toast instead of throwing. The exception skips the
     * callback, so the runtime is told only about values that were saved.
     */
    private static void put(Activity activity,Runtime runtime,String key,String value){
        try{
            MobileConfig.put(activity,key,value);
            // Strips one pair of outer quotes, so a saved `"cas"` reaches the runtime as `cas`.
            if(runtime!=null)runtime.changed(key,value.startsWith("\"")&&value.endsWith("\"")?value.substring(1,value.length()-1):value);
        }catch(IOException error){Toast.makeText(activity,"Could not save settings: "+error.getMessage(),Toast.LENGTH_LONG).show();}
    }
    /**
     * Booleans are handled first for every key, then per-key formats are checked, and any other
     * value is shown unchanged.
     */
    private static String label(Option option,String value){
        // "disable_" keys and hud_hidden are shown as the inverse of their stored value
        if(value.equals("true")||value.equals("false")){boolean yes=value.equals("true");return (option.key.startsWith("disable_")||option.key.equals("hud_hidden"))?(yes?"Off":"On"):(yes?"On":"Off");}
        if(option.key.equals("vulkan_texture_max_size")&&value.equals("0"))return "Original";
        // Every value other than -1, 0, 3 and 4 is shown as "16×", including the offered choice 5.
        if(option.key.equals("anisotropic_override"))return value.equals("-1")?"Game default":(value.equals("0")?"Off":(value.equals("3")?"4×":(value.equals("4")?"8×":"16×")));
        if(option.key.equals("fh1_render_scale_percent"))return value+"%";
        // Any value that is neither `fsr` nor `cas` is shown as "Bilinear".
        if(option.key.equals("present_effect"))return value.equals("fsr")?"FSR 1":(value.equals("cas")?"CAS":"Bilinear");
        if(option.key.equals("pinyon_shift_ai_opponents"))return value.equals("fair")?"No rubber-banding":(value.equals("hard")?"Hard":"Original");
        return value;
    }
    static String summary(Activity activity){
        // A missing or non-numeric scale falls back to 100.
        int scale=100;try{scale=Integer.parseInt(MobileConfig.get(activity,"fh1_render_scale_percent","100"));}catch(Exception ignored){}
        String driver=MobileConfig.get(activity,"android_gpu_driver","auto");
        // Resolution is scaled from 1280 × 720 with integer division, so 75 gives 960 × 540 and 50
        // gives 640 × 360. An empty driver value shows "System driver", `auto` shows "Automatic
        // driver", and any other value is shown as stored.
        return "Vulkan  ·  "+scale+"% ("+(scale*1280/100)+" × "+(scale*720/100)+")  ·  "+MobileConfig.get(activity,"pinyon_shift_fh1_render_fps_limit","30")+" FPS  ·  "+(driver.isEmpty()?"System driver":(driver.equals("auto")?"Automatic driver":driver));
    }
    private MobileSettings(){}
}
