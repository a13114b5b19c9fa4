/*
 * Hosts the PDF list page full screen and routes incoming files to it. onCreate builds the page,
 * registers back handling that lets the page consume back first, and on a fresh start may open the
 * file picker and processes the launch intent. onNewIntent sends later intents through the same
 * handleExternalIntent path. Each successful import schedules the open-file sheet for the first
 * item in the list. System bar colors are reapplied on every resume from the shared Theme values.
 */
package com.ralroza.pdf;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.ralroza.ContainerTransition;
import com.ralroza.Icons;
import com.ralroza.Theme;

import java.util.ArrayList;
import java.util.List;

public class PdfActivity extends AppCompatActivity {

    private PdfListPage pdfListPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, ahead of any window or content setup.
        ContainerTransition.beforeCreate(this);
        super.onCreate(savedInstanceState);

        // Theme and Icons must be initialised before applySystemBarColors and the page read their
        // colors and drawables.
        Theme.init(this);
        Icons.init(this);

        applySystemBarColors();

        FrameLayout rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(Theme.background);

        pdfListPage = new PdfListPage(this);
        rootLayout.addView(pdfListPage, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        setContentView(rootLayout);

        // Gives the list page the first chance to consume back. If it declines, the callback
        // disables itself before dispatching again, so the re-dispatch reaches the next handler
        // instead of calling this callback in an endless loop.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (pdfListPage != null && pdfListPage.handleBackPressed()) {
                    return;
                }
                setEnabled(false);
                getOnBackPressedDispatcher().onBackPressed();
            }
        });

        // Runs only on a fresh start. After a recreation, savedInstanceState is non-null, so the
        // picker is not reopened and the same launch files are not imported again.
        if (savedInstanceState == null && getIntent() != null
                && getIntent().getBooleanExtra("pick_immediately", false)) {
            // The 150 ms delay runs the picker after the page has been attached and laid out.
            pdfListPage.postDelayed(() -> {
                if (pdfListPage != null) {
                    pdfListPage.pickFiles();
                }
            }, 150);
        }

        if (savedInstanceState == null) {
            handleExternalIntent(getIntent());
        }

        ContainerTransition.bindPage(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        applySystemBarColors();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent calls see this one rather than the
        // launch intent.
        setIntent(intent);
        handleExternalIntent(intent);
    }

    private void handleExternalIntent(Intent intent) {
        // Each branch reopens the sheet only if at least one URI was actually added. A VIEW intent
        // needs data, SEND needs EXTRA_STREAM, and SEND_MULTIPLE needs a non-empty list. Any other
        // action is ignored.
        if (intent == null || pdfListPage == null) return;

        String action = intent.getAction();
        // MainActivity's open-with passes the file as data without an action.
        if (action == null && intent.getData() != null) action = Intent.ACTION_VIEW;
        if (action == null) return;

        if (Intent.ACTION_VIEW.equals(action) && intent.getData() != null) {
            Uri uri = intent.getData();
            if (pdfListPage.addPdfFromUri(uri)) {
                showOpenSheetForLatest();
            }
        } else if (Intent.ACTION_SEND.equals(action)) {
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri != null && pdfListPage.addPdfFromUri(uri)) {
                showOpenSheetForLatest();
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (uris != null && !uris.isEmpty()) {
                int added = pdfListPage.addPdfFromUris(uris);
                if (added > 0) {
                    showOpenSheetForLatest();
                }
            }
        }
    }

    private void showOpenSheetForLatest() {
        if (pdfListPage == null) return;
        // The 300 ms delay lets the list update before the sheet opens. The activity may be
        // finishing or destroyed by then, so it is checked again. Index 0 is taken as the most
        // recently added item.
        pdfListPage.postDelayed(() -> {
            if (pdfListPage != null && !isFinishing() && !isDestroyed()) {
                List<PdfListPage.PdfItem> items = pdfListPage.getItems();
                if (items != null && !items.isEmpty()) {
                    PdfListPage.PdfItem latest = items.get(0);
                    if (latest != null) {
                        pdfListPage.showOpenFileSheet(latest);
                    }
                }
            }
        }, 300);
    }

    /**
     * Called from both onCreate and onResume, so bar colors follow Theme on each return to the
     * screen. Clearing the LAYOUT_* flags keeps content out from under the bars. A light theme
     * sets the light-bar flags for dark icons. The navigation-bar flag exists only from API 26,
     * hence the O checks.
     */
    private void applySystemBarColors() {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.setStatusBarColor(Theme.background);
        window.setNavigationBarColor(Theme.background);
        View decorView = window.getDecorView();
        int flags = decorView.getSystemUiVisibility();
        flags &= ~(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        if (!Theme.isDark) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                flags &= ~(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            } else {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
        }
        decorView.setSystemUiVisibility(flags);
    }

    @Override
    public void onBackPressed() {
        // Lets the list page consume back first. Otherwise the screen closes through
        // ContainerTransition rather than the default finish.
        if (pdfListPage != null && pdfListPage.handleBackPressed()) return;
        ContainerTransition.close(this);
    }
}
