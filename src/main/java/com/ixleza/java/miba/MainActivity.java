/*
 * Builds a full-screen demo screen entirely in code: a vertical list of 30 randomly coloured
 * cards, with floating buttons and a bottom tab bar drawn over it. onCreate first makes the window
 * edge-to-edge, then layers a ScrollView and the overlay controls inside one FrameLayout. After
 * setContentView it posts the card creation to run a moment later. Each card takes a random
 * palette and one of three trailing controls, and uses the current night-mode flag to choose light
 * or dark colours. The dp and percentWidth helpers turn sizes into pixels from the display
 * metrics.
 */
package com.ixleza.java.miba;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Random;

public class MainActivity extends Activity {

    /**
     * Unseeded, so card colours, control types and initial values differ on every launch;
     * createGlassItem draws several values from it per card.
     */
    private final Random random = new Random();

    /**
     * One colour set with light and dark variants for background, title and subtitle; accent has
     * no variant and is used for the icon square in both modes.
     */
    private static final class Palette {
        final int lightBg;
        final int darkBg;
        final int lightText;
        final int darkText;
        final int lightSubText;
        final int darkSubText;
        final int accent;

        Palette(
            int lightBg,
            int darkBg,
            int lightText,
            int darkText,
            int lightSubText,
            int darkSubText,
            int accent
        ) {
            this.lightBg = lightBg;
            this.darkBg = darkBg;
            this.lightText = lightText;
            this.darkText = darkText;
            this.lightSubText = lightSubText;
            this.darkSubText = darkSubText;
            this.accent = accent;
        }
    }

    /**
     * createGlassItem picks an entry with nextInt(md3Palettes.length), so entries can be added or
     * removed without other changes.
     */
    private final Palette[] md3Palettes = new Palette[]{
        new Palette(0xFFEADDFF, 0xFF381E72, 0xFF21005D, 0xFFEADDFF, 0xFF49454F, 0xFFD0BCFF, 0xFFD0BCFF),
        new Palette(0xFFD2E4FF, 0xFF00325A, 0xFF001D36, 0xFFD2E4FF, 0xFF49454F, 0xFFA0CAFD, 0xFFA0CAFD),
        new Palette(0xFFC6ECBA, 0xFF0F380A, 0xFF0A2008, 0xFFC6ECBA, 0xFF49454F, 0xFFAAE09A, 0xFFAAE09A),
        new Palette(0xFFFFD8E4, 0xFF491022, 0xFF31111D, 0xFFFFD8E4, 0xFF49454F, 0xFFEFB8C8, 0xFFEFB8C8),
        new Palette(0xFFFFDCC2, 0xFF4A2800, 0xFF301400, 0xFFFFDCC2, 0xFF49454F, 0xFFFFB878, 0xFFFFB878),
        new Palette(0xFFB2EBF2, 0xFF00373A, 0xFF001F24, 0xFFB2EBF2, 0xFF49454F, 0xFF80DEEA, 0xFF80DEEA),
        new Palette(0xFFE7E0EC, 0xFF2B292B, 0xFF1C1B1F, 0xFFE6E1E5, 0xFF49454F, 0xFFCAC4D0, 0xFFD0BCFF),
        new Palette(0xFFFBE0D8, 0xFF36211C, 0xFF2C150F, 0xFFFBE0D8, 0xFF49454F, 0xFFE7BDB2, 0xFFE7BDB2)
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("MibaGlass页面测试");

        // The content draws under the status bar, so the top buttons below are placed with fixed
        // top margins rather than window insets.
        configureWindow();

        // FrameLayout draws later children on top, so the scroll view added first sits beneath
        // every button and the tab bar.
        FrameLayout root = new FrameLayout(this);
        root.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));

        FrameLayout content = new FrameLayout(this);
        root.addView(content, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));

        ScrollView scrollView = new ScrollView(this);
        scrollView.setVerticalScrollBarEnabled(false);
        content.addView(scrollView, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));

        final LinearLayout listContainer = new LinearLayout(this);
        listContainer.setOrientation(LinearLayout.VERTICAL);
        // The 120dp top and bottom padding lets the first and last cards scroll clear of the
        // floating controls at either edge.
        listContainer.setPadding(0, dp(120), 0, dp(120));
        // ScrollView holds a single child; WRAP_CONTENT height lets the list grow past the
        // viewport so it can scroll.
        scrollView.addView(listContainer, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        LiquidButton backButton = new LiquidButton(this);
        FrameLayout.LayoutParams backButtonParams = new FrameLayout.LayoutParams(
            dp(45),
            dp(45)
        );
        backButtonParams.gravity = Gravity.TOP | Gravity.LEFT;
        backButtonParams.leftMargin = dp(15);
        backButtonParams.topMargin = dp(55);
        // A 45x45dp square at the top-left; its icon is set at the end of onCreate.
        content.addView(backButton, backButtonParams);

        LiquidButton capsuleButton = new LiquidButton(this);
        capsuleButton.setText("Setting");
        FrameLayout.LayoutParams capsuleParams = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            dp(45)
        );
        // Width wraps the "Setting" label, and RIGHT gravity with rightMargin keeps it 15dp from
        // the right edge.
        capsuleParams.gravity = Gravity.TOP | Gravity.RIGHT;
        capsuleParams.rightMargin = dp(15);
        capsuleParams.topMargin = dp(55);
        content.addView(capsuleButton, capsuleParams);

        LiquidButton bottomActionButton = new LiquidButton(this);
        FrameLayout.LayoutParams bottomActionParams = new FrameLayout.LayoutParams(
            percentWidth(0.8f),
            dp(50)
        );
        bottomActionParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // The tab bar occupies 30 + 64 = 94dp from the bottom, so this 100dp margin leaves a 6dp
        // gap above it.
        bottomActionParams.bottomMargin = dp(100);
        content.addView(bottomActionButton, bottomActionParams);

        LiquidBottomTabs bottomTabBar = new LiquidBottomTabs(this);
        FrameLayout.LayoutParams tabParams = new FrameLayout.LayoutParams(
            percentWidth(0.8f),
            dp(64)
        );
        tabParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        tabParams.bottomMargin = dp(30);
        content.addView(bottomTabBar, tabParams);

        setContentView(root);

        // Runs on the UI thread about 10ms after posting, once setContentView has attached the
        // tree; indices start at 1, so titles read 1 to 30.
        listContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                for (int index = 1; index <= 30; index += 1) {
                    listContainer.addView(createGlassItem(index));
                }
            }
        }, 10);

        // Each tab's icon size is set through the value that addTabResource returns.
        bottomTabBar.addTabResource(R.drawable.playlist_edit, "首页").setIconSizeDp(24);
        bottomTabBar.addTabResource(R.drawable.gauge, "搜索").setIconSizeDp(24);
        bottomTabBar.addTabResource(R.drawable.bank_plus, "设置").setIconSizeDp(24);
        backButton.setImageResource(R.drawable.arrow_left);
        backButton.setImageSize(20);
    }

    /**
     * Lets the window draw behind the status and navigation bars, hides the navigation bar,
     * extends into the display cutout on API 28 and later, and turns on fullscreen.
     */
    private void configureWindow() {
        Window window = getWindow();

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        window.setStatusBarColor(Color.TRANSPARENT);

        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

        // Set without the immersive flags, hidden navigation comes back on the user's first touch.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        // layoutInDisplayCutoutMode only exists from API 28, so older devices skip this block.
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(layoutParams);
        }

        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
    }

    /**
     * Night mode and the palette are read on every call, so each card is coloured on its own; the
     * returned view already carries LinearLayout params for listContainer.
     */
    final View createGlassItem(final int index) {
        boolean isDark = isDarkMode();
        Palette palette = md3Palettes[random.nextInt(md3Palettes.length)];
        int itemBg = isDark ? palette.darkBg : palette.lightBg;
        int titleColor = isDark ? palette.darkText : palette.lightText;
        int subtitleColor = isDark ? palette.darkSubText : palette.lightSubText;

        FrameLayout container = new FrameLayout(this);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        // Radii, margins, paddings and the 110 icon size are raw pixels, not passed through dp(),
        // so card proportions vary with screen density.
        bg.setCornerRadius(40f);
        bg.setColor(itemBg);
        setBackgroundCompat(container, bg);

        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        containerParams.setMargins(32, 0, 32, 24);
        container.setLayoutParams(containerParams);
        // Together with the selectable foreground this gives a pressed-state ripple across the
        // whole card.
        container.setClickable(true);
        applySelectableForeground(container);

        LinearLayout contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setPadding(32, 28, 32, 28);
        container.addView(contentLayout, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        LinearLayout topRow = new LinearLayout(this);
        topRow.setOrientation(LinearLayout.HORIZONTAL);
        topRow.setGravity(Gravity.CENTER_VERTICAL);

        // The TextView has no text; it serves only as a 110px rounded square filled with the
        // accent colour.
        TextView icon = new TextView(this);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(110, 110);
        iconParams.setMargins(0, 0, 28, 0);
        icon.setLayoutParams(iconParams);
        GradientDrawable iconBg = new GradientDrawable();
        iconBg.setShape(GradientDrawable.RECTANGLE);
        iconBg.setCornerRadius(30f);
        iconBg.setColor(palette.accent);
        setBackgroundCompat(icon, iconBg);
        topRow.addView(icon);

        LinearLayout textColumn = new LinearLayout(this);
        textColumn.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 gives the text column all the leftover row width, pushing the
        // toggle or menu glyph to the right edge.
        LinearLayout.LayoutParams textColumnParams = new LinearLayout.LayoutParams(
            0,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            1.0f
        );
        textColumn.setLayoutParams(textColumnParams);

        TextView title = new TextView(this);
        title.setText(new StringBuffer("MD3 Card Item ").append(index).toString());
        title.setTextSize(16f);
        title.setTextColor(titleColor);
        title.setTypeface(Typeface.DEFAULT_BOLD);

        TextView subtitle = new TextView(this);
        subtitle.setText("Material Design 3 Subtitle");
        subtitle.setTextSize(13f);
        subtitle.setTextColor(subtitleColor);

        textColumn.addView(title);
        textColumn.addView(subtitle);
        topRow.addView(textColumn);

        // nextInt(3) + 1 yields 1 to 3: 1 puts a toggle in the row, 2 puts a slider below the row,
        // 3 puts a menu glyph in the row.
        int componentType = random.nextInt(3) + 1;

        if (componentType == 1) {
            LiquidToggle toggle = new LiquidToggle(this);
            toggle.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            toggle.setSelected(random.nextBoolean(), false);
            topRow.addView(toggle);
            contentLayout.addView(topRow);
        } else if (componentType == 2) {
            // topRow is added before the slider so the slider sits underneath it in the vertical
            // layout.
            contentLayout.addView(topRow);
            LiquidSlider slider = new LiquidSlider(this);
            LinearLayout.LayoutParams sliderParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            );
            sliderParams.setMargins(16, 28, 16, 12);
            slider.setLayoutParams(sliderParams);
            // 20 + nextInt(71) ranges from 20 to 90, giving 0.20 to 0.90; a draw of 35 gives 0.55.
            slider.setValue((20 + random.nextInt(71)) / 100f, false);
            contentLayout.addView(slider);
        } else {
            TextView menuIcon = new TextView(this);
            // The vertical ellipsis character U+22EE, drawn in the title colour.
            menuIcon.setText("\u22ee");
            menuIcon.setTextSize(20f);
            menuIcon.setTextColor(titleColor);
            menuIcon.setGravity(Gravity.CENTER);
            menuIcon.setPadding(16, 0, 16, 0);
            topRow.addView(menuIcon);
            contentLayout.addView(topRow);
        }

        // index is captured because it is final, so every card's toast shows its own number.
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(
                    MainActivity.this,
                    new StringBuffer("点击了卡片: ").append(index).toString(),
                    Toast.LENGTH_SHORT
                ).show();
            }
        });

        return container;
    }

    /**
     * The mask isolates the night bits of uiMode; only UI_MODE_NIGHT_YES counts as dark, so
     * NIGHT_NO and NIGHT_UNDEFINED both give light colours.
     */
    private boolean isDarkMode() {
        return (getResources().getConfiguration().uiMode
            & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Resolves the theme's selectableItemBackground as a foreground drawable; recycle sits in
     * finally so the TypedArray is released even if getDrawable throws.
     */
    private void applySelectableForeground(FrameLayout view) {
        TypedArray typedArray = obtainStyledAttributes(
            new int[]{android.R.attr.selectableItemBackground}
        );
        try {
            view.setForeground(typedArray.getDrawable(0));
        } finally {
            typedArray.recycle();
        }
    }

    @SuppressWarnings("deprecation")
    private static void setBackgroundCompat(View view, GradientDrawable drawable) {
        view.setBackground(drawable);
    }

    private int percentWidth(float percent) {
        // Rounds to the nearest pixel: 0.8f of 1080px gives 864.
        return Math.round(getResources().getDisplayMetrics().widthPixels * percent);
    }

    private int dp(float value) {
        // At density 2.75, dp(45) is 123.75, which rounds to 124px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
