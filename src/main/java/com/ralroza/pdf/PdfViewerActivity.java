/*
 * Shows one PDF, taken from the data URI of the launching intent, in a PdfViewerPage that fills
 * the window. The optional file_name extra is passed with it as the display name. The page is
 * released in onDestroy, and back closes the screen through ContainerTransition. Bar colors come
 * from Theme and are reapplied on every resume.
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

import androidx.appcompat.app.AppCompatActivity;

import com.ralroza.ContainerTransition;
import com.ralroza.Icons;
import com.ralroza.Theme;

public class PdfViewerActivity extends AppCompatActivity {
    private PdfViewerPage pdfViewerPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ContainerTransition.beforeCreate(this);
        super.onCreate(savedInstanceState);

        // Must run before applySystemBarColors and the page are created, since both read Theme and
        // Icons.
        Theme.init(this);
        Icons.init(this);

        applySystemBarColors();

        FrameLayout rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(Theme.background);

        pdfViewerPage = new PdfViewerPage(this);
        rootLayout.addView(pdfViewerPage, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        setContentView(rootLayout);

        // Without a data URI, setPdfUri is never called and the page stays empty. The name may be
        // null even when a URI is present.
        Uri pdfUri = getIntent() != null ? getIntent().getData() : null;
        String pdfName = getIntent() != null ? getIntent().getStringExtra("file_name") : null;

        if (pdfUri != null) {
            pdfViewerPage.setPdfUri(pdfUri, pdfName);
        }

        ContainerTransition.bindPage(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        applySystemBarColors();
    }

    @Override
    protected void onDestroy() {
        // The page is released after super.onDestroy, and the null check covers the case where
        // onCreate never assigned it.
        super.onDestroy();
        if (pdfViewerPage != null) {
            pdfViewerPage.release();
        }
    }

    /**
     * Same bar handling as PdfActivity: bars use the background color, LAYOUT_* flags are cleared,
     * and the light-bar flags follow Theme.isDark, with the navigation flag gated to API 26 and
     * up.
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
        // Back always closes through ContainerTransition; the page itself is never asked to handle
        // it.
        ContainerTransition.close(this);
    }
}
