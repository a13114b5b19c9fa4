/*
 * 条形码 (Code128/EAN13/Code39/UPC-A): the text and the chosen format go through zxing's
 * one-dimensional writer; its modules, as the '1'/'0' string BarcodeView draws, are shown live.
 * The format's rules are checked first (EAN-13 takes 12 digits or 13 with a right check digit,
 * UPC-A 11 or 12). The code can be saved to the album or shared as a picture.
 */
package com.ralroza.u6761u5f62u7801;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.Code39Writer;
import com.google.zxing.oned.EAN13Writer;
import com.ralroza.ContainerTransition;
import com.ralroza.Theme;
import com.ralroza.ToolPage;

public class BarcodeActivity extends AppCompatActivity {

	private static final String[] FORMATS = {"Code128", "EAN-13", "Code39", "UPC-A"};

	private TextInputEditText input;
	private RadioGroup formats;
	private BarcodeView barcode;
	private TextView errorText;
	private String modules = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ContainerTransition.beforeCreate(this);
		super.onCreate(savedInstanceState);
		LinearLayout body = ToolPage.build(this, "条形码", true);
		input = ToolPage.input(body, "输入条形码内容", 1);
		formats = ToolPage.choices(body, FORMATS, 0);
		errorText = ToolPage.addLabel(body, "", Theme.FONT_BODY_MEDIUM, Theme.error);

		barcode = new BarcodeView(this);
		barcode.setBgColor(Color.WHITE);
		barcode.setBarColor(Color.BLACK);
		barcode.setTextColor(Color.BLACK);
		barcode.setBarHeightRatio(0.75f);
		body.addView(barcode, new LinearLayout.LayoutParams(-1, ToolPage.dp(this, 160)));
		ToolPage.buttonRow(body,
				ToolPage.button(this, "保存到相册", false, v -> export(false)),
				ToolPage.button(this, "分享", true, v -> export(true)));

		input.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
			public void onTextChanged(CharSequence s, int a, int b, int c) {}
			public void afterTextChanged(Editable s) { update(); }
		});
		formats.setOnCheckedChangeListener((g, id) -> update());
		update();
	}

	private void update() {
		String text = input.getText() == null ? "" : input.getText().toString().trim();
		int format = ToolPage.chosen(formats);
		String error = check(text, format);
		modules = "";
		if (error == null && !text.isEmpty()) {
			try {
				modules = encode(text, format);
			} catch (IllegalArgumentException e) {
				error = format == 1 || format == 3 ? "校验位不正确" : "包含该格式不支持的字符";
			}
		}
		errorText.setText(error == null ? "" : error);
		barcode.setModules(modules);
		barcode.setDisplayText(modules.isEmpty() ? "" : withCheckDigit(text, format));
	}

	/** The digits encoded: 12 for EAN-13 and 11 for UPC-A get their check digit. */
	static String withCheckDigit(String text, int format) {
		if (!(format == 1 && text.length() == 12 || format == 3 && text.length() == 11)) return text;
		int sum = 0;
		for (int i = 0; i < text.length(); i++) sum += (text.charAt(i) - '0') * ((text.length() - i) % 2 == 1 ? 3 : 1);
		return text + (10 - sum % 10) % 10;
	}

	/** The format's rule the text breaks, or null. */
	static String check(String text, int format) {
		if (text.isEmpty()) return null;
		boolean digits = text.matches("[0-9]+");
		if (format == 1 && !(digits && (text.length() == 12 || text.length() == 13)))
			return "EAN-13 需要 12 或 13 位数字";
		if (format == 3 && !(digits && (text.length() == 11 || text.length() == 12)))
			return "UPC-A 需要 11 或 12 位数字";
		return null;
	}

	static String encode(String text, int format) {
		boolean[] code;
		if (format == 1) code = new EAN13Writer().encode(text);
		else if (format == 2) code = new Code39Writer().encode(text);
		else if (format == 3) code = new EAN13Writer().encode("0" + text); // UPC-A is EAN-13 led by 0, as UPCAWriter does
		else code = new Code128Writer().encode(text);
		StringBuilder sb = new StringBuilder(code.length);
		for (boolean b : code) sb.append(b ? '1' : '0');
		return sb.toString();
	}

	private void export(boolean share) {
		if (modules.isEmpty()) { Toast.makeText(this, "请先输入有效的内容", Toast.LENGTH_SHORT).show(); return; }
		if (Build.VERSION.SDK_INT < 29 && ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
			return;
		}
		Bitmap bmp = Bitmap.createBitmap(1200, 600, Bitmap.Config.ARGB_8888);
		barcode.renderToBitmap(bmp);
		boolean ok = share ? ToolPage.shareImage(this, bmp, "barcode") : ToolPage.saveToAlbum(this, bmp, "barcode") != null;
		if (!share || !ok) Toast.makeText(this, ok ? "已保存到相册" : "保存失败", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onBackPressed() {
		ContainerTransition.close(this);
	}
}
