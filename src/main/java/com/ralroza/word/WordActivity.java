/*
 * Hosts one full-screen word list page and routes launch and new intents into it. A
 * pick-immediately flag opens the file picker, while VIEW, SEND and SEND_MULTIPLE add the
 * documents and then show an open sheet for one of them. Actions requested before the activity is
 * resumed are parked in pendingPick or pendingUri and run by onResume after a delay posted on the
 * page. Back presses go to the page first, and system bar colours follow Theme and are reapplied
 * on every resume.
 */
package com.ralroza.word;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import com.ralroza.ContainerTransition;
import com.ralroza.Icons;
import com.ralroza.Theme;

import java.util.ArrayList;

public class WordActivity extends AppCompatActivity {

    public static final String EXTRA_PICK_IMMEDIATELY = "pick_immediately";

    private WordListPage wordListPage;
    /**
     * URI whose open sheet waits for the next onResume; only the latest is kept, since a later
     * intent overwrites it.
     */
    private Uri pendingUri;
    /**
     * Checked before pendingUri in onResume, so when both are set the URI waits for a later
     * resume.
     */
    private boolean pendingPick = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate; bindPage runs at the end, after the content view has been
        // set.
        ContainerTransition.beforeCreate(this);
        super.onCreate(savedInstanceState);
        // Theme and Icons are set up before any view is built, because the container and bar
        // colours read Theme.background right away.
        Theme.init(this);
        Icons.init(this);
        applySystemBarColors();

        FrameLayout container = new FrameLayout(this);
        container.setBackgroundColor(Theme.background);

        wordListPage = new WordListPage(this);
        container.addView(wordListPage, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        setContentView(container);

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (wordListPage != null) {
                    boolean handled = wordListPage.handleBackPressed();
                    if (handled) return;
                }
                // Disabling before re-dispatching stops this callback from catching the same press
                // again, so the dispatcher falls through to the next handler.
                setEnabled(false);
                getOnBackPressedDispatcher().onBackPressed();
            }
        });

        // Runs before RESUMED, so any pick or sheet request from the launch intent is stored and
        // carried out in onResume. Skipped on recreation, where the intent was already handled.
        if (savedInstanceState == null) handleExternalIntent(getIntent());
        ContainerTransition.bindPage(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        applySystemBarColors();
        // Flags are cleared before posting so a later resume does not repeat the action; a pick
        // and a sheet are never started in the same resume.
        if (pendingPick) {
            pendingPick = false;
            if (wordListPage != null) {
                wordListPage.postDelayed(new Runnable() {
                    @Override public void run() { wordListPage.pickFiles(); }
                }, 200);
            }
        } else if (pendingUri != null) {
            final Uri u = pendingUri;
            pendingUri = null;
            if (wordListPage != null) {
                wordListPage.postDelayed(new Runnable() {
                    @Override public void run() { wordListPage.showOpenSheetFor(u); }
                }, 300);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent() return this intent from now on. onNewIntent arrives while
        // the activity is paused, so the state checks below usually defer the action to the
        // following onResume.
        setIntent(intent);
        handleExternalIntent(intent);
    }

    private void handleExternalIntent(Intent intent) {
        if (intent == null || wordListPage == null) return;
        // The pick flag takes priority, and the intent's action and data are then ignored.
        if (intent.getBooleanExtra(EXTRA_PICK_IMMEDIATELY, false)) {
            if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                wordListPage.postDelayed(new Runnable() {
                    @Override public void run() { wordListPage.pickFiles(); }
                }, 200);
            } else {
                pendingPick = true;
            }
            return;
        }
        String action = intent.getAction();
        if (action == null) return;
        Uri uri = null;
        if (Intent.ACTION_VIEW.equals(action) && intent.getData() != null) {
            uri = intent.getData();
            // The document is added at once whatever the lifecycle state; only the sheet waits.
            wordListPage.addWordFromUri(uri);
        } else if (Intent.ACTION_SEND.equals(action)) {
            uri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri != null) wordListPage.addWordFromUri(uri);
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            ArrayList<Uri> uris =
                    intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (uris != null && !uris.isEmpty()) {
                // Every shared URI is added, but the open sheet is shown for the first one only.
                wordListPage.addWordFromUris(uris);
                uri = uris.get(0);
            }
        }
        if (uri != null) {
            if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                final Uri target = uri;
                wordListPage.postDelayed(new Runnable() {
                    @Override public void run() { wordListPage.showOpenSheetFor(target); }
                }, 300);
            } else {
                pendingUri = uri;
            }
        }
    }

    private void applySystemBarColors() {
        Window w = getWindow();
        // Bar background colours take effect only with this flag set and the translucent flags
        // cleared.
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        w.setStatusBarColor(Theme.background);
        w.setNavigationBarColor(Theme.background);

        View decor = w.getDecorView();
        int flags = decor.getSystemUiVisibility();
        // 清除布局延伸标志，内容不绘制到系统栏下方
        flags &= ~(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // Light themes ask for dark bar icons so they stay visible on Theme.background. The
        // navigation flag exists only from API 26, so older versions change only the status bar
        // icons.
        if (!Theme.isDark) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
        }
        decor.setSystemUiVisibility(flags);
    }

    @Override
    public void onBackPressed() {
        // The page gets the press first; otherwise the activity closes through ContainerTransition
        // instead of the default finish.
        if (wordListPage != null && wordListPage.handleBackPressed()) return;
        ContainerTransition.close(this);
    }
}
