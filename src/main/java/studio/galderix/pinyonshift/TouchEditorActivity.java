/*
 * Lets the user move and resize the on-screen controller buttons over a scaled preview of the
 * screen, then writes the result to disk. The activity loads the stored TouchLayout, overlays any
 * unsaved draft kept in the instance state, and builds a header, the Editor view and a scrolling
 * toolbar. Toolbar buttons change the shared layout and ask the Editor to redraw. Editor reads and
 * writes the layout's normalized values directly, converting them to pixels against a preview
 * rectangle that keeps the root view's aspect ratio. Save writes the file and closes the screen,
 * while Cancel closes it without writing.
 */
package studio.galderix.pinyonshift;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

public final class TouchEditorActivity extends Activity {
  /**
   * The one layout instance used by the toolbar actions, the Editor and save; every edit changes
   * it in place.
   */
  private final TouchLayout layout = new TouchLayout();
  private TextView selected;
  private Editor editor;

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    layout.load(this);
    // Runs after load so that a draft kept across recreation overrides the stored file; parse only
    // changes the entries present in the text.
    if (saved != null) layout.parse(saved.getString("draft", ""));
    LinearLayout root = FestivalUi.column(this);
    root.setBackgroundColor(FestivalUi.BG);
    int p = FestivalUi.dp(this, 12);
    root.setPadding(p, p, p, p);
    LinearLayout header = new LinearLayout(this);
    header.setGravity(Gravity.CENTER_VERTICAL);
    selected = FestivalUi.text(this, "Drag a button · pinch to resize", 16, FestivalUi.TEXT);
    header.addView(selected, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    Button save = FestivalUi.button(this, "Save", true), cancel = FestivalUi.button(this, "Cancel", false);
    header.addView(cancel); header.addView(save); root.addView(header);
    editor = new Editor();
    root.addView(editor, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
    HorizontalScrollView toolbar = new HorizontalScrollView(this);
    LinearLayout tools = new LinearLayout(this);
    tool(tools, "Smaller", () -> editor.resize(0.9f)); tool(tools, "Larger", () -> editor.resize(1.1f));
    // Toggles the currently selected button, which is button 0 until a touch selects another.
    tool(tools, "Hide / show", () -> { layout.hidden[editor.active] = !layout.hidden[editor.active]; editor.invalidate(); });
    // Raises opacity by .15 per tap and wraps to .25 once it reaches .95, e.g. .55 → .70 → .85 →
    // 1.0 → .25.
    tool(tools, "Opacity", () -> { layout.opacity = layout.opacity >= .95f ? .25f : Math.min(1f, layout.opacity + .15f); editor.invalidate(); });
    tool(tools, "Reset", () -> new AlertDialog.Builder(this).setTitle("Reset layout?").setNegativeButton("Cancel", null).setPositiveButton("Reset", (d,w)->{layout.reset(); editor.invalidate();}).show());
    Switch autoHide = new Switch(this); autoHide.setText("Hide with controller"); autoHide.setTextColor(FestivalUi.MUTED); autoHide.setChecked(layout.autoHide);
    autoHide.setOnCheckedChangeListener((b,v)->layout.autoHide=v); tools.addView(autoHide);
    toolbar.addView(tools); root.addView(toolbar); setContentView(root); FestivalUi.immersive(this);
    // The screen closes only after the file is written; on failure the exception message is shown
    // and the editor stays open.
    save.setOnClickListener(v->{
      try { layout.save(this); finish(); } catch (Exception error) { Toast.makeText(this, error.getMessage(), Toast.LENGTH_LONG).show(); }
    });
    cancel.setOnClickListener(v->finish());
  }
  private void tool(LinearLayout row, String label, Runnable action) { Button b=FestivalUi.button(this,label,false); row.addView(b); b.setOnClickListener(v->action.run()); }
  /**
   * Keeps unsaved edits across recreation; onCreate reads this string back with parse.
   */
  @Override protected void onSaveInstanceState(Bundle state){ super.onSaveInstanceState(state); state.putString("draft", layout.serialize()); }

  private final class Editor extends View {
    /**
     * active indexes the selected button; dx and dy hold the finger's offset from that button's
     * centre so a drag does not snap the centre under the finger.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); int active = 0; float dx, dy; boolean dragging;
    /**
     * Pinching multiplies the selected button's radius by the gesture's incremental scale factor.
     */
    final ScaleGestureDetector pinch = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener(){ @Override public boolean onScale(ScaleGestureDetector d){ resize(d.getScaleFactor()); return true; }});
    Editor(){ super(TouchEditorActivity.this); setContentDescription("Touch controller layout editor"); }
    /**
     * Largest width that fits the view while keeping the root view's aspect ratio, e.g. a 1000×500
     * view under a 2000×1000 root gives min(1000, 500×2) = 1000, so the height becomes 1000/2 =
     * 500.
     */
    float previewWidth(){ return Math.min(getWidth(), getHeight()*((float)getRootView().getWidth()/Math.max(1,getRootView().getHeight()))); }
    /**
     * Derives the height from the width with the same ratio; the ratio is floored at .1 and the
     * root height at 1 to avoid dividing by zero before layout.
     */
    float previewHeight(){ float a=((float)getRootView().getWidth()/Math.max(1,getRootView().getHeight())); return previewWidth()/Math.max(.1f,a); }
    /**
     * Centres the preview rectangle inside the view.
     */
    float left(){ return (getWidth()-previewWidth())/2f; } float top(){ return (getHeight()-previewHeight())/2f; }
    /**
     * Radius is a fraction of the preview height, so .1 on a 500 px tall preview is 50 px.
     */
    float radius(int i){ return layout.values[i][2]*previewHeight(); }
    /**
     * The centre is clamped so the whole circle stays inside the preview, e.g. x = .98 on a 1000
     * px wide preview with radius 50 gives 950 rather than 980.
     */
    float x(int i){ return left()+Math.max(radius(i), Math.min(previewWidth()-radius(i), layout.values[i][0]*previewWidth())); }
    float y(int i){ return top()+Math.max(radius(i), Math.min(previewHeight()-radius(i), layout.values[i][1]*previewHeight())); }
    /**
     * Uses the same .035 to .24 radius range that parse enforces.
     */
    void resize(float factor){ layout.values[active][2]=Math.max(.035f, Math.min(.24f, layout.values[active][2]*factor)); invalidate(); }
    @Override protected void onDraw(Canvas c){
      c.drawColor(FestivalUi.BG); paint.setColor(0xff211619); c.drawRect(left(), top(), left()+previewWidth(), top()+previewHeight(), paint);
      // Draws a grid of ten columns and six rows as a placement guide.
      paint.setColor(0xff3d292c); paint.setStrokeWidth(1); for(int i=1;i<10;i++)c.drawLine(left()+previewWidth()*i/10f,top(),left()+previewWidth()*i/10f,top()+previewHeight(),paint); for(int i=1;i<6;i++)c.drawLine(left(),top()+previewHeight()*i/6f,left()+previewWidth(),top()+previewHeight()*i/6f,paint);
      // Hidden buttons are still drawn, faintly, so they can be selected and shown again; the
      // label is centred vertically using the font's ascent and descent.
      for(int i=0;i<layout.values.length;i++){ paint.setStyle(Paint.Style.FILL); paint.setColor(i==active?FestivalUi.ORANGE:FestivalUi.RED); paint.setAlpha(layout.hidden[i]?40:(int)(layout.opacity*255)); c.drawCircle(x(i),y(i),radius(i),paint); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(i==active?4:2); paint.setColor(FestivalUi.TEXT); paint.setAlpha(layout.hidden[i]?80:230); c.drawCircle(x(i),y(i),radius(i),paint); paint.setStyle(Paint.Style.FILL); paint.setTextAlign(Paint.Align.CENTER); paint.setTextSize(Math.min(radius(i)*.6f,FestivalUi.dp(TouchEditorActivity.this,18))); paint.setAlpha(255); c.drawText(TouchLayout.LABELS[i],x(i),y(i)-(paint.ascent()+paint.descent())/2f,paint); }
    }
    /**
     * A second finger cancels any drag and leaves the gesture to the pinch detector. On touch
     * down, the button nearest the finger is selected if the finger lies within 1.2 radii of its
     * centre; a miss keeps the previous selection but turns dragging off. Each move stores the
     * finger position minus the grab offset, clamped like x and y and divided by the preview size.
     */
    @Override public boolean onTouchEvent(MotionEvent e){ pinch.onTouchEvent(e); if(e.getPointerCount()>1){dragging=false;return true;} if(e.getActionMasked()==MotionEvent.ACTION_DOWN){ float best=Float.MAX_VALUE; for(int i=0;i<layout.values.length;i++){float d=(float)Math.hypot(e.getX()-x(i),e.getY()-y(i)); if(d<=radius(i)*1.2f&&d<best){active=i;best=d;}} dragging=best<Float.MAX_VALUE; if(dragging){dx=e.getX()-x(active);dy=e.getY()-y(active);selected.setText(TouchLayout.LABELS[active]+" · drag or pinch");invalidate();} return true;} if(e.getActionMasked()==MotionEvent.ACTION_MOVE&&dragging&&!pinch.isInProgress()){float r=radius(active);layout.values[active][0]=Math.max(r,Math.min(previewWidth()-r,e.getX()-dx-left()))/Math.max(1,previewWidth());layout.values[active][1]=Math.max(r,Math.min(previewHeight()-r,e.getY()-dy-top()))/Math.max(1,previewHeight());invalidate();return true;} if(e.getActionMasked()==MotionEvent.ACTION_UP||e.getActionMasked()==MotionEvent.ACTION_CANCEL)dragging=false; return true; }
  }
}
