/*
 * 屏幕信息: the screen's resolution in px and dp, density, physical dpi, diagonal size, refresh
 * rate, orientation and the system bar heights, on the same card page as 设备信息.
 */
package com.ralroza.u5c4fu5e55u4fe1u606f;

import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.Display;

import com.ralroza.u8bbeu5907u4fe1u606f.DeviceInfoActivity;

import java.util.Locale;

/**
 * Fills the inherited rows list; the page itself is built by DeviceInfoActivity.
 */
public class ScreenInfoActivity extends DeviceInfoActivity {

	@Override
	protected String pageTitle() {
		return "屏幕信息";
	}

	@Override
	protected void collect() {
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		// getRealMetrics includes the area under the system bars, so the pixels are the full panel
		// size.
		display.getRealMetrics(dm);
		// A single-element row carries only a label and serves here as a group title.
		rows.add(new String[]{"分辨率"});
		rows.add(new String[]{"像素", dm.widthPixels + " × " + dm.heightPixels + " px"});
		// dp is px divided by density: 1080 px at density 2.625 gives 411 dp.
		rows.add(new String[]{"dp", Math.round(dm.widthPixels / dm.density) + " × "
				+ Math.round(dm.heightPixels / dm.density) + " dp"});

		rows.add(new String[]{"密度"});
		rows.add(new String[]{"density", fmt(dm.density, 2)});
		rows.add(new String[]{"densityDpi", dm.densityDpi + " dpi"});
		rows.add(new String[]{"xdpi / ydpi", fmt(dm.xdpi, 1) + " / " + fmt(dm.ydpi, 1)});
		// Inches per side come from the physical dpi: 1080 / 400 = 2.7 and 2400 / 400 = 6.0, so
		// the diagonal is √(2.7² + 6.0²) ≈ 6.58.
		double w = dm.widthPixels / dm.xdpi, h = dm.heightPixels / dm.ydpi;
		rows.add(new String[]{"屏幕尺寸", fmt(Math.sqrt(w * w + h * h), 2) + " 英寸"});

		rows.add(new String[]{"显示"});
		rows.add(new String[]{"刷新率", fmt(display.getRefreshRate(), 0) + " Hz"});
		rows.add(new String[]{"方向", getResources().getConfiguration().orientation
				== Configuration.ORIENTATION_LANDSCAPE ? "横屏" : "竖屏"});
		rows.add(new String[]{"状态栏高度", barHeight("status_bar_height") + " px"});
		rows.add(new String[]{"导航栏高度", barHeight("navigation_bar_height") + " px"});
	}

	private int barHeight(String name) {
		int id = getResources().getIdentifier(name, "dimen", "android");
		// A system resource that cannot be found has id 0, and the bar is then reported as 0 px.
		return id == 0 ? 0 : getResources().getDimensionPixelSize(id);
	}

	private static String fmt(double v, int digits) {
		// Locale.US keeps a dot as the decimal separator on every device.
		return String.format(Locale.US, "%." + digits + "f", v);
	}
}
