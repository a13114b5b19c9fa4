/*
 * 秒表: start / pause / reset from SystemClock.elapsedRealtime; 计次 records a lap with its own
 * time and the running total, newest first.
 */
package com.ralroza.u79d2u8868;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.ralroza.Theme;
import com.ralroza.utils.SimpleToolActivity;

import java.util.Locale;

public class StopwatchActivity extends SimpleToolActivity {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean running;
	/** Time gathered before the current run, and when the current run started. */
	private long accumulated, startedAt;
	private long lastLapTotal;
	private int lapCount;

	private TextView tvTime;
	private MaterialButton btnStart, btnLap;
	private LinearLayout lapList;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			tvTime.setText(format(elapsed()));
			if (running) handler.postDelayed(this, 30);
		}
	};

	@Override
	protected String pageTitle() {
		return "秒表";
	}

	@Override
	protected void buildContent(LinearLayout content) {
		LinearLayout card = card(content, null);
		tvTime = text(card, format(0), 56, Theme.primary);
		tvTime.setGravity(Gravity.CENTER);
		LinearLayout r = row(card);
		btnStart = button(r, "开始", v -> toggle());
		btnLap = button(r, "计次", v -> lap());
		button(r, "重置", v -> reset());
		btnLap.setEnabled(false);
		lapList = card(content, "计次");
	}

	private long elapsed() {
		return accumulated + (running ? SystemClock.elapsedRealtime() - startedAt : 0);
	}

	private void toggle() {
		if (running) {
			accumulated = elapsed();
			running = false;
			btnStart.setText("继续");
		} else {
			startedAt = SystemClock.elapsedRealtime();
			running = true;
			btnStart.setText("暂停");
			handler.post(tick);
		}
		btnLap.setEnabled(running);
		tvTime.setText(format(elapsed()));
	}

	private void lap() {
		long total = elapsed();
		lapCount++;
		TextView tv = new TextView(this);
		tv.setTextSize(15);
		tv.setTextColor(Theme.onSurface);
		tv.setText(String.format(Locale.CHINA, "计次 %d    %s    总计 %s",
				lapCount, format(total - lastLapTotal), format(total)));
		tv.setPadding(0, dp(6), 0, dp(6));
		lapList.addView(tv, 1);
		lastLapTotal = total;
	}

	private void reset() {
		running = false;
		handler.removeCallbacks(tick);
		accumulated = lastLapTotal = 0;
		lapCount = 0;
		lapList.removeViews(1, lapList.getChildCount() - 1);
		btnStart.setText("开始");
		btnLap.setEnabled(false);
		tvTime.setText(format(0));
	}

	/** mm:ss.cc, with hours in front once past an hour. */
	static String format(long ms) {
		long cs = ms / 10 % 100, s = ms / 1000 % 60, m = ms / 60000 % 60, h = ms / 3600000;
		return h > 0 ? String.format(Locale.ROOT, "%d:%02d:%02d.%02d", h, m, s, cs)
				: String.format(Locale.ROOT, "%02d:%02d.%02d", m, s, cs);
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(tick);
		super.onDestroy();
	}
}
