/*
 * 二维码 (生成二维码): the text through zxing's QRCodeWriter (UTF-8, error correction M) into a
 * picture of the chosen size and colour on white; saved to the album or shared.
 */
package com.ralroza.u4e8cu7ef4u7801;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.ralroza.ContainerTransition;
import com.ralroza.Theme;
import com.ralroza.ToolPage;

import java.util.EnumMap;
import java.util.Map;

/**
 * The last generated image is kept in the bitmap field and shared by the preview and both export
 * buttons.
 */
public class QrCodeActivity extends AppCompatActivity {

	private static final String[] SIZES = {"小 256", "中 512", "大 1024"};
	/**
	 * Matched to SIZES by index; the size choice starts at 1, which is 512 px.
	 */
	private static final int[] SIZE_PX = {256, 512, 1024};
	private static final String[] COLORS = {"黑色", "深蓝", "深绿", "深红"};
	/**
	 * Matched to COLORS by index; the colour choice starts at 0, which is black.
	 */
	private static final int[] COLOR_ARGB = {0xFF000000, 0xFF0D47A1, 0xFF1B5E20, 0xFFB71C1C};

	private TextInputEditText input;
	private RadioGroup sizes, colors;
	private ImageView image;
	private TextView messageText;
	/**
	 * Null until a generate call succeeds.
	 */
	private Bitmap bitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ContainerTransition.beforeCreate(this);
		super.onCreate(savedInstanceState);
		LinearLayout body = ToolPage.build(this, "二维码", true);
		input = ToolPage.input(body, "输入文字或网址", 3);
		sizes = ToolPage.choices(body, SIZES, 1);
		colors = ToolPage.choices(body, COLORS, 0);
		body.addView(ToolPage.button(this, "生成", false, v -> generate()));
		messageText = ToolPage.addLabel(body, "", Theme.FONT_BODY_MEDIUM, Theme.error);
		image = new ImageView(this);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, ToolPage.dp(this, 240));
		lp.topMargin = lp.bottomMargin = ToolPage.dp(this, 8);
		body.addView(image, lp);
		ToolPage.buttonRow(body,
				ToolPage.button(this, "保存到相册", false, v -> export(false)),
				ToolPage.button(this, "分享", true, v -> export(true)));
	}

	private void generate() {
		String text = input.getText() == null ? "" : input.getText().toString();
		// Cleared first, so a failed or empty attempt leaves nothing behind to save or share.
		bitmap = null;
		image.setImageDrawable(null);
		if (text.trim().isEmpty()) { messageText.setText("请输入要生成二维码的内容"); return; }
		try {
			// The selected radio indices pick the pixel size and the colour from the parallel
			// arrays.
			bitmap = render(text, SIZE_PX[ToolPage.chosen(sizes)], COLOR_ARGB[ToolPage.chosen(colors)]);
			messageText.setText("");
			image.setImageBitmap(bitmap);
		} catch (WriterException | IllegalArgumentException e) {
			// Text too long for the code surfaces as WriterException; IllegalArgumentException is
			// caught as well and shown with the same message.
			messageText.setText("内容过长，无法生成二维码");
		}
	}

	static Bitmap render(String text, int size, int color) throws WriterException {
		Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		// A quiet zone two modules wide around the code.
		hints.put(EncodeHintType.MARGIN, 2);
		hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints);
		// Width and height are read back from the matrix instead of being taken as the requested
		// size.
		int w = m.getWidth(), h = m.getHeight();
		int[] px = new int[w * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) px[y * w + x] = m.get(x, y) ? color : Color.WHITE;
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bmp.setPixels(px, 0, w, 0, 0, w, h);
		return bmp;
	}

	private void export(boolean share) {
		if (bitmap == null) { Toast.makeText(this, "请先生成二维码", Toast.LENGTH_SHORT).show(); return; }
		// Below API 29 the album write needs WRITE_EXTERNAL_STORAGE. When it is missing, the
		// permission is requested and nothing resumes the export afterwards, so the button must be
		// pressed again.
		if (Build.VERSION.SDK_INT < 29 && ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
			return;
		}
		// shareImage reports success directly; saveToAlbum counts as a success when it returns
		// non-null.
		boolean ok = share ? ToolPage.shareImage(this, bitmap, "qrcode") : ToolPage.saveToAlbum(this, bitmap, "qrcode") != null;
		// A save always shows a toast; a share shows one only on failure.
		if (!share || !ok) Toast.makeText(this, ok ? "已保存到相册" : "保存失败", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onBackPressed() {
		ContainerTransition.close(this);
	}
}
