/*
 * 文件压缩: packs the files handed over by another tool (extra_file_uris / extra_file_names, as
 * ImageCompressActivity sends them) or picked here into one .zip under Download/CH工具箱/文件压缩,
 * showing progress per file, and lists the archives made there, each with a share button.
 */
package com.ralroza.u538bu7f29;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.ralroza.ContainerTransition;
import com.ralroza.Theme;
import com.ralroza.utils.ToolPages;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileCompressActivity extends AppCompatActivity {

    public static final String EXTRA_FILE_URIS = "extra_file_uris";
    public static final String EXTRA_FILE_NAMES = "extra_file_names";
    private static final String OUTPUT_DIR = "文件压缩";

    private final List<Uri> uris = new ArrayList<>();
    private final List<String> names = new ArrayList<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private LinearLayout fileList;
    private LinearLayout archiveList;
    private TextView status;
    private LinearProgressIndicator progress;
    private boolean packing;

    private final ActivityResultLauncher<String[]> picker =
            registerForActivityResult(new ActivityResultContracts.OpenMultipleDocuments(), picked -> {
                if (picked == null) return;
                for (Uri u : picked) if (!uris.contains(u)) {
                    uris.add(u);
                    names.add(ToolPages.displayName(this, u));
                }
                showFiles();
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ContainerTransition.beforeCreate(this);
        super.onCreate(savedInstanceState);
        ToolPages.init(this);
        ToolPages.readExtras(this, getIntent(), EXTRA_FILE_URIS, EXTRA_FILE_NAMES, uris, names);

        LinearLayout col = ToolPages.page(this, "文件压缩");
        fileList = ToolPages.card(col, "待打包文件");
        LinearLayout actions = ToolPages.card(col, null);
        ToolPages.button(actions, "添加文件", false, v -> picker.launch(new String[]{"*/*"}));
        ToolPages.button(actions, "打包为 ZIP", true, v -> pack());
        progress = new LinearProgressIndicator(this);
        progress.setVisibility(View.GONE);
        actions.addView(progress);
        status = ToolPages.text(this, "", Theme.FONT_BODY_SMALL, Theme.onSurfaceVariant);
        actions.addView(status);
        archiveList = ToolPages.card(col, "已生成的压缩包");
        showFiles();
        showArchives();
        ContainerTransition.bindPage(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        executor.shutdownNow();
        main.removeCallbacksAndMessages(null);
    }

    private void showFiles() {
        while (fileList.getChildCount() > 1) fileList.removeViewAt(1);
        if (uris.isEmpty()) {
            fileList.addView(ToolPages.text(this, "尚未选择文件", Theme.FONT_BODY_MEDIUM, Theme.onSurfaceVariant));
        }
        for (int i = 0; i < uris.size(); i++) {
            ToolPages.inputRow(fileList, names.get(i),
                    ToolPages.formatSize(ToolPages.size(this, uris.get(i))));
        }
    }

    private void showArchives() {
        while (archiveList.getChildCount() > 1) archiveList.removeViewAt(1);
        File[] zips = ToolPages.outputDir(OUTPUT_DIR).listFiles((d, n) -> n.endsWith(".zip"));
        if (zips == null || zips.length == 0) {
            archiveList.addView(ToolPages.text(this, "暂无压缩包", Theme.FONT_BODY_MEDIUM, Theme.onSurfaceVariant));
            return;
        }
        Arrays.sort(zips, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        for (File z : zips) {
            ToolPages.resultRow(archiveList, z.getName(), ToolPages.formatSize(z.length()), z, "application/zip");
        }
    }

    private void pack() {
        if (packing) return;
        if (uris.isEmpty()) {
            Toast.makeText(this, "没有可打包的文件", Toast.LENGTH_SHORT).show();
            return;
        }
        packing = true;
        final List<Uri> srcs = new ArrayList<>(uris);
        final List<String> srcNames = new ArrayList<>(names);
        progress.setMax(srcs.size());
        progress.setProgressCompat(0, false);
        progress.setVisibility(View.VISIBLE);
        status.setText("正在打包…");
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT).format(new Date());
        final File out = ToolPages.freeFile(ToolPages.outputDir(OUTPUT_DIR), "压缩包_" + stamp, "zip");
        executor.execute(() -> {
            String error = null;
            Set<String> used = new HashSet<>();
            byte[] buf = new byte[64 * 1024];
            try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(out))) {
                for (int i = 0; i < srcs.size(); i++) {
                    String entry = srcNames.get(i);
                    // Two files of the same name would clash inside the archive.
                    for (int k = 1; !used.add(entry); k++) {
                        String ext = ToolPages.extOf(srcNames.get(i));
                        entry = ToolPages.baseName(srcNames.get(i)) + "_" + k + (ext.isEmpty() ? "" : "." + ext);
                    }
                    try (InputStream in = getContentResolver().openInputStream(srcs.get(i))) {
                        if (in == null) throw new java.io.FileNotFoundException(srcNames.get(i));
                        zos.putNextEntry(new ZipEntry(entry));
                        for (int n; (n = in.read(buf)) > 0; ) zos.write(buf, 0, n);
                        zos.closeEntry();
                    }
                    final int done = i + 1;
                    main.post(() -> {
                        progress.setProgressCompat(done, true);
                        status.setText("正在打包 " + done + " / " + srcs.size());
                    });
                }
            } catch (Exception e) {
                error = e.getMessage() != null ? e.getMessage() : e.toString();
                out.delete();
            }
            final String err = error;
            main.post(() -> {
                packing = false;
                progress.setVisibility(View.GONE);
                status.setText(err == null ? "已保存到 " + ToolPages.OUTPUT_ROOT + "/" + OUTPUT_DIR + "/" + out.getName()
                        : "打包失败：" + err);
                showArchives();
            });
        });
    }
}
