/*
 * 图片加水印 (文字/图片水印): puts a text watermark (text, size, colour, opacity, a corner / the centre
 * or tiled across) or an image watermark (a picked logo, scale, opacity, position or tiled) on a
 * batch of images, handed over as extra_image_uris / extra_image_names (by 图片压缩 and the gallery)
 * or picked here. The first image previews the current settings live; 保存全部 writes each image
 * under Download/CH工具箱/图片水印 and lists it with a share button. Sizes are relative to the
 * image, so the preview matches the saved result.
 */
package com.ralroza.u56feu7247u52a0u6c34u5370;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.slider.Slider;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.ralroza.ContainerTransition;
import com.ralroza.Theme;
import com.ralroza.utils.ToolPages;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageWatermarkActivity extends AppCompatActivity {

    public static final String EXTRA_IMAGE_URIS = "extra_image_uris";
    public static final String EXTRA_IMAGE_NAMES = "extra_image_names";
    private static final String OUTPUT_DIR = "图片水印";
    private static final String[] POSITIONS = {"左上", "右上", "居中", "左下", "右下", "平铺"};
    private static final int TILED = 5;
    private static final String[] COLOR_NAMES = {"白", "黑", "红", "蓝", "黄"};
    private static final int[] COLORS = {Color.WHITE, Color.BLACK, 0xFFE53935, 0xFF1E88E5, 0xFFFDD835};
    private static final int PREVIEW_EDGE = 720;

    /** The current watermark settings; sizes are percent of the image's shorter side / width. */
    static final class Settings {
        boolean image;
        String text = "CH工具箱";
        int textSize = 8;
        int color = Color.WHITE;
        int opacity = 60;
        int position = 4;
        int logoScale = 20;
        Bitmap logo;
    }

    private final List<Uri> uris = new ArrayList<>();
    private final List<String> names = new ArrayList<>();
    private final Settings settings = new Settings();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private Bitmap previewBase;
    private ImageView preview;
    private LinearLayout textPanel;
    private LinearLayout imagePanel;
    private LinearLayout resultList;
    private TextView status;
    private boolean saving;

    private final ActivityResultLauncher<String[]> picker =
            registerForActivityResult(new ActivityResultContracts.OpenMultipleDocuments(), picked -> {
                if (picked == null || picked.isEmpty()) return;
                for (Uri u : picked) if (!uris.contains(u)) {
                    uris.add(u);
                    names.add(ToolPages.displayName(this, u));
                }
                loadPreview();
            });

    private final ActivityResultLauncher<String> logoPicker =
            registerForActivityResult(new ActivityResultContracts.GetContent(), u -> {
                if (u == null) return;
                Bitmap b = decode(u, 1024);
                if (b == null) {
                    Toast.makeText(this, "无法读取水印图片", Toast.LENGTH_SHORT).show();
                    return;
                }
                settings.logo = b;
                updatePreview();
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ContainerTransition.beforeCreate(this);
        super.onCreate(savedInstanceState);
        ToolPages.init(this);
        ToolPages.readExtras(this, getIntent(), EXTRA_IMAGE_URIS, EXTRA_IMAGE_NAMES, uris, names);

        LinearLayout col = ToolPages.page(this, "图片加水印");
        LinearLayout pv = ToolPages.card(col, "预览");
        preview = new ImageView(this);
        preview.setAdjustViewBounds(true);
        preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        pv.addView(preview, new LinearLayout.LayoutParams(-1, ToolPages.dp(this, 220)));
        ToolPages.button(pv, "添加图片", false, v -> picker.launch(new String[]{"image/*"}));

        LinearLayout kind = ToolPages.card(col, "水印类型");
        ToolPages.chips(kind, new String[]{"文字水印", "图片水印"}, 0, i -> {
            settings.image = i == 1;
            textPanel.setVisibility(settings.image ? View.GONE : View.VISIBLE);
            imagePanel.setVisibility(settings.image ? View.VISIBLE : View.GONE);
            updatePreview();
        });

        textPanel = ToolPages.card(col, "文字");
        TextInputLayout til = new TextInputLayout(this);
        til.setHint("水印文字");
        TextInputEditText et = new TextInputEditText(til.getContext());
        et.setText(settings.text);
        til.addView(et);
        textPanel.addView(til);
        et.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                settings.text = s.toString();
                updatePreview();
            }
        });
        slider(textPanel, "字号（%）", 2, 30, settings.textSize, v -> settings.textSize = v);
        ToolPages.chips(textPanel, COLOR_NAMES, 0, i -> { settings.color = COLORS[i]; updatePreview(); });

        imagePanel = ToolPages.card(col, "图片");
        imagePanel.setVisibility(View.GONE);
        ToolPages.button(imagePanel, "选择水印图片", false, v -> logoPicker.launch("image/*"));
        slider(imagePanel, "缩放（%）", 5, 60, settings.logoScale, v -> settings.logoScale = v);

        LinearLayout common = ToolPages.card(col, "位置与透明度");
        ToolPages.chips(common, POSITIONS, settings.position, i -> { settings.position = i; updatePreview(); });
        slider(common, "不透明度（%）", 10, 100, settings.opacity, v -> settings.opacity = v);
        ToolPages.button(common, "保存全部", true, v -> saveAll());
        status = ToolPages.text(this, "", Theme.FONT_BODY_SMALL, Theme.onSurfaceVariant);
        common.addView(status);
        resultList = ToolPages.card(col, "已保存");
        loadPreview();
        ContainerTransition.bindPage(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        executor.shutdownNow();
        main.removeCallbacksAndMessages(null);
    }

    private interface IntSetter {
        void set(int v);
    }

    private void slider(LinearLayout parent, String label, int from, int to, int value, IntSetter setter) {
        parent.addView(ToolPages.text(this, label, Theme.FONT_BODY_SMALL, Theme.onSurfaceVariant));
        Slider s = new Slider(this);
        s.setValueFrom(from);
        s.setValueTo(to);
        s.setStepSize(1);
        s.setValue(value);
        s.addOnChangeListener((sl, v, fromUser) -> { setter.set((int) v); updatePreview(); });
        parent.addView(s);
    }

    private void loadPreview() {
        if (uris.isEmpty()) return;
        Uri first = uris.get(0);
        executor.execute(() -> {
            Bitmap b = decode(first, PREVIEW_EDGE);
            main.post(() -> {
                previewBase = b;
                updatePreview();
            });
        });
    }

    private void updatePreview() {
        if (previewBase == null || preview == null) return;
        preview.setImageBitmap(apply(previewBase, settings));
    }

    /** A copy of src with the watermark drawn on it. */
    static Bitmap apply(Bitmap src, Settings s) {
        Bitmap out = src.copy(Bitmap.Config.ARGB_8888, true);
        Canvas c = new Canvas(out);
        int w = out.getWidth(), h = out.getHeight();
        float margin = Math.min(w, h) * 0.03f;
        int alpha = Math.round(255 * s.opacity / 100f);
        float mw, mh;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        p.setAlpha(alpha);
        if (s.image) {
            if (s.logo == null) return out;
            mw = Math.max(1, w * s.logoScale / 100f);
            mh = mw * s.logo.getHeight() / s.logo.getWidth();
        } else {
            if (TextUtils.isEmpty(s.text)) return out;
            p.setColor(s.color);
            p.setAlpha(alpha);
            p.setTypeface(Typeface.DEFAULT_BOLD);
            p.setTextSize(Math.max(1, Math.min(w, h) * s.textSize / 100f));
            Rect r = new Rect();
            p.getTextBounds(s.text, 0, s.text.length(), r);
            mw = p.measureText(s.text);
            mh = r.height();
            if (mh <= 0) return out;
        }
        List<float[]> spots = new ArrayList<>();
        if (s.position == TILED) {
            // A diagonal grid across the whole picture, rotated by -30°.
            c.rotate(-30, w / 2f, h / 2f);
            float diag = (float) Math.hypot(w, h);
            float stepX = mw * 1.6f, stepY = mh * 3f;
            for (float y = (h - diag) / 2; y < (h + diag) / 2; y += stepY)
                for (float x = (w - diag) / 2; x < (w + diag) / 2; x += stepX) spots.add(new float[]{x, y});
        } else {
            float x = s.position == 0 || s.position == 3 ? margin
                    : s.position == 2 ? (w - mw) / 2 : w - margin - mw;
            float y = s.position < 2 ? margin : s.position == 2 ? (h - mh) / 2 : h - margin - mh;
            spots.add(new float[]{x, y});
        }
        for (float[] xy : spots) {
            if (s.image) c.drawBitmap(s.logo, null, new RectF(xy[0], xy[1], xy[0] + mw, xy[1] + mh), p);
            else c.drawText(s.text, xy[0], xy[1] + mh, p);
        }
        return out;
    }

    private void saveAll() {
        if (saving) return;
        if (uris.isEmpty()) {
            Toast.makeText(this, "没有可加水印的图片", Toast.LENGTH_SHORT).show();
            return;
        }
        if (settings.image && settings.logo == null) {
            Toast.makeText(this, "请先选择水印图片", Toast.LENGTH_SHORT).show();
            return;
        }
        saving = true;
        final List<Uri> srcs = new ArrayList<>(uris);
        final List<String> srcNames = new ArrayList<>(names);
        final Settings s = snapshot();
        resultList.removeViews(1, resultList.getChildCount() - 1);
        status.setText("正在处理…");
        executor.execute(() -> {
            int ok = 0;
            for (int i = 0; i < srcs.size(); i++) {
                String name = srcNames.get(i);
                final int n = i + 1;
                main.post(() -> status.setText("正在处理 " + n + " / " + srcs.size()));
                File out = null;
                Bitmap b = decode(srcs.get(i), 0);
                if (b != null) {
                    Bitmap marked = apply(b, s);
                    b.recycle();
                    boolean png = "png".equals(ToolPages.extOf(name));
                    out = ToolPages.freeFile(ToolPages.outputDir(OUTPUT_DIR),
                            ToolPages.baseName(name) + "_水印", png ? "png" : "jpg");
                    try (FileOutputStream o = new FileOutputStream(out)) {
                        marked.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, o);
                        ok++;
                    } catch (Exception e) {
                        out.delete();
                        out = null;
                    }
                    marked.recycle();
                }
                final File f = out;
                main.post(() -> {
                    if (f == null) ToolPages.resultRow(resultList, name, "处理失败", null, null);
                    else ToolPages.resultRow(resultList, f.getName(), ToolPages.formatSize(f.length()), f,
                            f.getName().endsWith(".png") ? "image/png" : "image/jpeg");
                });
            }
            final int done = ok;
            main.post(() -> {
                saving = false;
                status.setText("已保存 " + done + " 张到 " + ToolPages.OUTPUT_ROOT + "/" + OUTPUT_DIR);
            });
        });
    }

    /** A copy of the settings for the background batch, so later edits don't change it midway. */
    private Settings snapshot() {
        Settings c = new Settings();
        c.image = settings.image;
        c.text = settings.text;
        c.textSize = settings.textSize;
        c.color = settings.color;
        c.opacity = settings.opacity;
        c.position = settings.position;
        c.logoScale = settings.logoScale;
        c.logo = settings.logo;
        return c;
    }

    /** Decodes uri, downsampled by powers of two while its longer side exceeds maxEdge (0 = full). */
    private Bitmap decode(Uri uri, int maxEdge) {
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            if (maxEdge > 0) {
                o.inJustDecodeBounds = true;
                try (InputStream in = getContentResolver().openInputStream(uri)) {
                    BitmapFactory.decodeStream(in, null, o);
                }
                int edge = Math.max(o.outWidth, o.outHeight);
                o.inJustDecodeBounds = false;
                o.inSampleSize = 1;
                while (edge / (o.inSampleSize * 2) >= maxEdge) o.inSampleSize *= 2;
            }
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                return in == null ? null : BitmapFactory.decodeStream(in, null, o);
            }
        } catch (Exception e) {
            return null;
        }
    }
}
