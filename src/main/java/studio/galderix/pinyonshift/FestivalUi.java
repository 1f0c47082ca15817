/*
 * Builds the app's Android interface in code rather than layout XML, from a shared dark palette,
 * density conversion and small factories for text, vertical columns, rounded backgrounds and
 * buttons. dialog wraps a caller's body view in a padded panel with a title row, a Back button
 * that dismisses it and a scroll area; when shown, it sizes its window and plays the entry
 * animation. choose builds on dialog and action to offer a list of one-tap options. enter reads
 * the "animations" flag from the "mobile" preferences, so entry animations follow both the system
 * animator setting and that user setting. Artwork is a decorative view that accessibility services
 * skip: it draws cover-fit art, two darkening gradients, a corner logo and an accent bar.
 */
package studio.galderix.pinyonshift;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.function.IntConsumer;

final class FestivalUi {
    /**
     * Colors are packed ARGB ints; all are fully opaque except PANEL, whose alpha is just below
     * full, so the dialog panel is slightly translucent.
     */
    static final int BG = 0xff120c0d;
    static final int PANEL = 0xf21b1214;
    static final int TEXT = 0xfffff5ef;
    static final int MUTED = 0xffc5b8b3;
    static final int RED = 0xfff1393e;
    static final int ORANGE = 0xffff883b;

    /**
     * Converts dp to pixels by the display density, rounded to the nearest int; for example, 12 dp
     * at density 2.75 is 33 px.
     */
    static int dp(Activity activity, float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * The int size goes through setTextSize, which treats it as scaled pixels, so the text follows
     * the user's font scale.
     */
    static TextView text(Activity activity, String value, int size, int color) {
        final TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
        return view;
    }

    static LinearLayout column(Activity activity) {
        final LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * radius is given in dp and converted here, so callers always pass logical units.
     */
    static GradientDrawable surface(Activity activity, int color, int radius) {
        final GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(activity, radius));
        return drawable;
    }

    /**
     * Primary buttons get a red-to-orange horizontal gradient with dark text; secondary ones get a
     * translucent dark fill, a 1 dp outline and light text.
     */
    static Button button(Activity activity, String value, boolean primary) {
        final Button button = new Button(activity);
        button.setText(value);
        button.setAllCaps(false);
        button.setTextSize(16);
        button.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        button.setTextColor(primary ? BG : TEXT);
        final GradientDrawable shape;
        if (primary) {
            shape = new GradientDrawable(
                    GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[] {RED, ORANGE});
        } else {
            shape = surface(activity, 0xd5302225, 12);
        }
        // The gradient constructor does not go through surface, so the corner radius is set here;
        // on the secondary branch this sets the same 12 dp again.
        shape.setCornerRadius(dp(activity, 12));
        if (!primary) {
            shape.setStroke(dp(activity, 1), 0xff624247);
        }
        // Clearing the tint list stops the theme's button tint from recoloring the custom
        // background.
        button.setBackgroundTintList(null);
        // The third argument is the ripple mask: an opaque rounded rectangle that keeps the press
        // ripple inside the same 12 dp corners.
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x55ffffff),
                shape,
                surface(activity, 0xffffffff, 12)));
        // Both minimums are set because TextView and View each keep their own minimum height and
        // measuring honours the larger, so 48 dp holds either way.
        button.setMinHeight(dp(activity, 48));
        button.setMinimumHeight(dp(activity, 48));
        button.setPadding(dp(activity, 20), dp(activity, 8), dp(activity, 20), dp(activity, 8));
        // Removing the state-list animator and elevation drops the theme's raised press shadow, so
        // buttons stay flat.
        button.setStateListAnimator(null);
        button.setElevation(0);
        return button;
    }

    /**
     * Appends a full-width secondary button below the parent's existing children, with 9 dp above
     * it, and runs runnable on every click; the returned button is already attached.
     */
    static Button action(Activity activity, LinearLayout parent, String label, Runnable runnable) {
        final Button button = button(activity, label, false);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(activity, 9);
        parent.addView(button, params);
        button.setOnClickListener(view -> runnable.run());
        return button;
    }

    /**
     * Creates the dialog without showing it; the window sizing and entry animation only happen
     * once the caller calls show().
     */
    static AlertDialog dialog(Activity activity, String title, View body) {
        final int side = dp(activity, 20);
        final LinearLayout root = column(activity);
        root.setPadding(side, side, side, side);
        root.setBackground(surface(activity, PANEL, 18));

        final LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        final TextView heading = text(activity, title, 24, TEXT);
        heading.setTypeface(Typeface.DEFAULT_BOLD);
        // A zero width with weight 1 gives the title all the width the Back button leaves, while
        // the button keeps its natural size.
        header.addView(heading, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        final Button back = button(activity, "Back", false);
        header.addView(back);
        root.addView(header);

        final ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(false);
        // A ScrollView takes a single child, and body must not already have a parent, or addView
        // throws.
        scroll.addView(body);
        // A zero height with weight 1 makes the scroll area fill whatever height the header
        // leaves, so long content scrolls inside the panel.
        LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1);
        bodyParams.topMargin = dp(activity, 12);
        root.addView(scroll, bodyParams);

        final AlertDialog dialog = new AlertDialog.Builder(activity).setView(root).create();
        back.setOnClickListener(view -> dialog.dismiss());
        dialog.setOnShowListener(value -> {
            final Window window = dialog.getWindow();
            if (window != null) {
                // A transparent window background leaves the rounded PANEL drawable as the only
                // visible frame.
                window.setBackgroundDrawableResource(android.R.color.transparent);
                window.setDimAmount(0.65f);
                // The width is the smaller of 740 dp and 94% of the screen width: at 1080 px and
                // density 2.625, 740 dp is 1943 px, so 1015 px is used. The height is always 90%
                // of the screen.
                window.setLayout(
                        Math.min(
                                dp(activity, 740),
                                (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.94f)),
                        (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.90f));
            }
            enter(root);
        });
        return dialog;
    }

    /**
     * Lists each label as a button and prefixes a dot to the one at index checked; an out-of-range
     * checked such as -1 marks none. A tap passes that index to handler, then closes the dialog.
     */
    static void choose(
            Activity activity,
            String title,
            String[] labels,
            int checked,
            IntConsumer handler) {
        final LinearLayout layout = column(activity);
        final AlertDialog dialog = dialog(activity, title, layout);
        for (int index = 0; index < labels.length; index++) {
            // The copy gives each lambda its own effectively final index instead of the loop
            // variable.
            final int selected = index;
            action(
                    activity,
                    layout,
                    (selected == checked ? "●  " : "") + labels[selected],
                    () -> {
                        handler.accept(selected);
                        dialog.dismiss();
                    });
        }
        dialog.show();
    }

    /**
     * Starts the view transparent and 16 dp lower, then animates it to full opacity at rest over
     * 280 ms with deceleration. When system animations are off or the "animations" preference is
     * false (default true), the view is left untouched.
     */
    static void enter(View view) {
        if (!ValueAnimator.areAnimatorsEnabled()
                || !view.getContext().getSharedPreferences("mobile", Activity.MODE_PRIVATE)
                        .getBoolean("animations", true)) {
            return;
        }
        final float distance = 16 * view.getResources().getDisplayMetrics().density;
        view.setAlpha(0f);
        view.setTranslationY(distance);
        view.animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(280)
                .setInterpolator(new DecelerateInterpolator())
                .start();
    }

    /**
     * Paints both system bars BG and asks for sticky immersive full screen: the bars hide, a swipe
     * brings them back for a moment, and the layout extends behind them.
     */
    static void immersive(Activity activity) {
        activity.getWindow().setStatusBarColor(BG);
        activity.getWindow().setNavigationBarColor(BG);
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    private FestivalUi() {}

    static final class Artwork extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Bitmap art;
        private final Bitmap logo;

        /**
         * Both bitmaps are decoded once here and kept for the view's lifetime, not on every draw.
         */
        Artwork(Activity activity) {
            super(activity);
            art = asset(activity, "menu-background.png");
            logo = asset(activity, "menu-logo.png");
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        /**
         * Any failure to open or decode yields null, and onDraw skips a null bitmap, so missing
         * assets leave just the background color and gradients.
         */
        private Bitmap asset(Activity activity, String name) {
            try (InputStream input = activity.getAssets().open(name)) {
                return BitmapFactory.decodeStream(input);
            } catch (Exception exception) {
                return null;
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            final float width = getWidth();
            final float height = getHeight();
            final float density = getResources().getDisplayMetrics().density;
            canvas.drawColor(BG);
            if (art != null) {
                // Cover scaling takes the larger ratio so the art fills both dimensions and is
                // cropped evenly at the overflowing edges; 1920x1080 art in a 1080x2400 view
                // scales by 2.222 to 4267x2400 and starts at x = -1593.
                final float scale = Math.max(width / art.getWidth(), height / art.getHeight());
                final float drawWidth = art.getWidth() * scale;
                final float drawHeight = art.getHeight() * scale;
                canvas.drawBitmap(
                        art,
                        null,
                        new RectF(
                                (width - drawWidth) / 2f,
                                (height - drawHeight) / 2f,
                                (width + drawWidth) / 2f,
                                (height + drawHeight) / 2f),
                        paint);
            }

            // With null positions the three stops are evenly spaced, so the scrim runs from nearly
            // opaque at the left edge to almost clear at the right.
            paint.setShader(new LinearGradient(
                    0,
                    0,
                    width,
                    0,
                    new int[] {0xe6140c0e, 0x77140c0e, 0x17140c0e},
                    null,
                    Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, width, height, paint);
            // The vertical scrim tints the top lightly, is clear at 35% of the height and nearly
            // opaque at the bottom.
            paint.setShader(new LinearGradient(
                    0,
                    0,
                    0,
                    height,
                    new int[] {0x44120c0d, 0x00120c0d, 0xf5120c0d},
                    new float[] {0, 0.35f, 1},
                    Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, width, height, paint);
            // The shader is cleared so the shared paint carries no gradient into the logo draw.
            paint.setShader(null);

            if (logo != null) {
                // The logo is 180 dp wide, capped at 24% of the view width, with its height kept
                // to the bitmap's aspect ratio. At 1080 px and density 3, the cap gives 259.2 px;
                // it sits 24 dp from the right and 18 dp from the top.
                final float logoWidth = Math.min(180 * density, width * 0.24f);
                final float logoHeight = logoWidth * logo.getHeight() / logo.getWidth();
                final float right = width - 24 * density;
                final float top = 18 * density;
                canvas.drawBitmap(
                        logo,
                        null,
                        new RectF(
                                right - logoWidth,
                                top,
                                right,
                                top + logoHeight),
                        paint);
            }

            // A 3 dp red-to-orange strip runs along the bottom edge, its gradient spanning the
            // full width.
            final float barHeight = 3 * density;
            paint.setShader(new LinearGradient(
                    0,
                    height - barHeight,
                    width,
                    height,
                    new int[] {RED, ORANGE},
                    null,
                    Shader.TileMode.CLAMP));
            canvas.drawRect(0, height - barHeight, width, height, paint);
            paint.setShader(null);
        }
    }
}
