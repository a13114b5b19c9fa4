/*
 * 番茄钟: 25-minute focus sessions and 5-minute breaks, with a 15-minute break after every fourth
 * focus. Start / pause / reset / skip; a ring shows the time left; the number of focus sessions
 * done is kept in prefs. Each phase's end vibrates and posts a notification, then the next phase
 * waits for 开始.
 */
package com.ralroza.u756au8304u949f;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.ralroza.Theme;
import com.ralroza.utils.SimpleToolActivity;

import java.util.Locale;

public class PomodoroActivity extends SimpleToolActivity {
	static final long FOCUS_MS = 25 * 60_000L, SHORT_MS = 5 * 60_000L, LONG_MS = 15 * 60_000L;
	static final int FOCUS = 0, SHORT_BREAK = 1, LONG_BREAK = 2;
	private static final String[] PHASE_NAMES = {"专注", "短休息", "长休息"};
	private static final String CHANNEL = "pomodoro";

	private final Handler handler = new Handler(Looper.getMainLooper());
	private int phase = FOCUS;
	private int done;
	private boolean running;
	/** Time left while paused; the end moment while running. */
	private long remaining = FOCUS_MS, endAt;

	private CircularProgressIndicator ring;
	private TextView tvTime, tvPhase, tvDone;
	private MaterialButton btnStart;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (!running) return;
			if (SystemClock.elapsedRealtime() >= endAt) {
				finishPhase();
			} else {
				show();
				handler.postDelayed(this, 250);
			}
		}
	};

	@Override
	protected String pageTitle() {
		return "番茄钟";
	}

	@Override
	protected void buildContent(LinearLayout content) {
		done = getSharedPreferences("pomodoro_prefs", MODE_PRIVATE).getInt("done", 0);
		LinearLayout card = card(content, null);
		FrameLayout dial = new FrameLayout(this);
		ring = new CircularProgressIndicator(this);
		ring.setIndicatorSize(dp(240));
		ring.setTrackThickness(dp(10));
		ring.setIndicatorColor(Theme.primary);
		ring.setTrackColor(Theme.surfaceVariant);
		ring.setMax(1000);
		dial.addView(ring, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
		LinearLayout centre = new LinearLayout(this);
		centre.setOrientation(LinearLayout.VERTICAL);
		tvPhase = text(centre, "", 16, Theme.onSurfaceVariant);
		tvTime = text(centre, "", 48, Theme.onSurface);
		tvPhase.setGravity(Gravity.CENTER);
		tvTime.setGravity(Gravity.CENTER);
		dial.addView(centre, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
		card.addView(dial, new LinearLayout.LayoutParams(-1, dp(260)));
		tvDone = text(card, "", 15, Theme.onSurfaceVariant);
		tvDone.setGravity(Gravity.CENTER);
		LinearLayout r = row(card);
		btnStart = button(r, "开始", v -> toggle());
		button(r, "重置", v -> {
			pause();
			remaining = duration(phase);
			show();
		});
		button(r, "跳过", v -> {
			pause();
			next(false);
		});
		show();
	}

	static long duration(int phase) {
		return phase == FOCUS ? FOCUS_MS : phase == SHORT_BREAK ? SHORT_MS : LONG_MS;
	}

	private long left() {
		return running ? Math.max(0, endAt - SystemClock.elapsedRealtime()) : remaining;
	}

	private void toggle() {
		if (running) {
			pause();
		} else {
			running = true;
			endAt = SystemClock.elapsedRealtime() + remaining;
			btnStart.setText("暂停");
			handler.post(tick);
		}
		show();
	}

	private void pause() {
		if (running) remaining = left();
		running = false;
		handler.removeCallbacks(tick);
		btnStart.setText("开始");
	}

	private void finishPhase() {
		running = false;
		btnStart.setText("开始");
		String message = phase == FOCUS ? "专注完成，休息一下吧" : "休息结束，开始新的专注";
		next(phase == FOCUS);
		alert(message);
	}

	/** Moves to the next phase; a focus only counts when it ran to its end. */
	private void next(boolean focusCompleted) {
		if (phase == FOCUS) {
			if (focusCompleted) {
				done++;
				getSharedPreferences("pomodoro_prefs", MODE_PRIVATE).edit().putInt("done", done).apply();
			}
			phase = focusCompleted && done % 4 == 0 ? LONG_BREAK : SHORT_BREAK;
		} else {
			phase = FOCUS;
		}
		remaining = duration(phase);
		show();
	}

	private void show() {
		long left = left();
		long secs = (left + 999) / 1000;
		tvTime.setText(String.format(Locale.ROOT, "%02d:%02d", secs / 60, secs % 60));
		tvPhase.setText(PHASE_NAMES[phase]);
		ring.setProgress((int) (1000 * left / duration(phase)));
		tvDone.setText("已完成 " + done + " 个番茄");
	}

	private void alert(String message) {
		Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null) {
			if (Build.VERSION.SDK_INT >= 26)
				vibrator.vibrate(VibrationEffect.createWaveform(new long[]{0, 400, 200, 400}, -1));
			else vibrator.vibrate(new long[]{0, 400, 200, 400}, -1);
		}
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= 26)
			nm.createNotificationChannel(new NotificationChannel(CHANNEL, "番茄钟", NotificationManager.IMPORTANCE_HIGH));
		try {
			nm.notify(1001, new NotificationCompat.Builder(this, CHANNEL)
					.setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
					.setContentTitle("番茄钟")
					.setContentText(message)
					.setAutoCancel(true)
					.build());
		} catch (SecurityException ignored) {
			// Notification permission refused: the vibration and the screen still tell.
		}
		toast(message);
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(tick);
		super.onDestroy();
	}
}
