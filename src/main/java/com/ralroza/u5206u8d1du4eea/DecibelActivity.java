/*
 * 分贝仪 (噪音检测): the one place the app asks for RECORD_AUDIO. While resumed and granted it reads
 * the microphone as the home card does (44.1 kHz mono PCM16, 20·log10(rms/32767)+90 clamped to
 * 0..120, one figure per buffer) and shows the current, minimum, average and maximum with a trend.
 * Opened from the home card (extra_from_widget) a missing permission is explained as the card's.
 */
package com.ralroza.u5206u8d1du4eea;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ralroza.ContainerTransition;
import com.ralroza.Theme;
import com.ralroza.ToolPage;

import java.util.Locale;

/**
 * One recorder thread runs per AudioRecord. The figures it computes are handed to show on the UI
 * thread, so min, max, sum and count are only ever touched there.
 */
public class DecibelActivity extends AppCompatActivity {

	/**
	 * Matched in onRequestPermissionsResult so that only this request's answer starts recording.
	 */
	private static final int REQ_MIC = 41;
	private static final int SAMPLE_RATE = 44100;
	/**
	 * A reading at or above this level turns the current figure to the error colour.
	 */
	private static final float WARN_DB = 80f;

	private TextView currentText, statsText, hintText;
	private DecibelWidgetProvider.TrendChartView trend;
	private boolean fromWidget;

	/**
	 * Volatile because the recorder thread reads it while the main thread clears it.
	 */
	private volatile boolean recording;
	private AudioRecord audioRecord;
	/**
	 * min starts at MAX_VALUE so the first reading replaces it; max can start at 0 because
	 * readings are clamped to 0 or more.
	 */
	private float min = Float.MAX_VALUE, max, sum;
	private int count;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ContainerTransition.beforeCreate(this);
		super.onCreate(savedInstanceState);
		fromWidget = getIntent().getBooleanExtra(DecibelWidgetProvider.EXTRA_FROM_WIDGET, false);
		LinearLayout body = ToolPage.build(this, "分贝仪", true);

		LinearLayout card = ToolPage.card(body);
		card.setGravity(Gravity.CENTER_HORIZONTAL);
		currentText = ToolPage.addLabel(card, "--", Theme.FONT_DISPLAY_MEDIUM, Theme.primary);
		currentText.setGravity(Gravity.CENTER);
		statsText = ToolPage.addLabel(card, "", Theme.FONT_BODY_LARGE, Theme.onSurface);
		statsText.setGravity(Gravity.CENTER);
		trend = new DecibelWidgetProvider.TrendChartView(this);
		LinearLayout.LayoutParams lpTrend = new LinearLayout.LayoutParams(-1, ToolPage.dp(this, 140));
		lpTrend.topMargin = ToolPage.dp(this, 12);
		card.addView(trend, lpTrend);
		hintText = ToolPage.addLabel(body, "", Theme.FONT_BODY_MEDIUM, Theme.onSurfaceVariant);
		body.addView(ToolPage.button(this, "重新统计", true, v -> resetStats()));
		// Called only after statsText exists, because it writes the empty stats line.
		resetStats();

		// onResume also calls startRecording, but while the permission is missing that call
		// returns at once.
		if (!granted()) {
			hintText.setText(fromWidget ? "桌面分贝部件和本页都需要麦克风权限才能检测噪音" : "需要麦克风权限才能检测噪音");
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQ_MIC);
		}
	}

	private boolean granted() {
		return ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
				== PackageManager.PERMISSION_GRANTED;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
		super.onRequestPermissionsResult(requestCode, permissions, results);
		if (requestCode != REQ_MIC) return;
		if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
			hintText.setText("");
			// Starts recording from here because onResume may already have run while the
			// permission was still missing.
			startRecording();
		} else {
			hintText.setText("未获得麦克风权限，无法检测噪音");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		startRecording();
	}

	@Override
	protected void onPause() {
		super.onPause();
		stopRecording();
	}

	private void resetStats() {
		min = Float.MAX_VALUE;
		max = 0f;
		sum = 0f;
		count = 0;
		statsText.setText("最小 --   平均 --   最大 --");
	}

	private void startRecording() {
		// Returns early when a recorder exists or the permission is missing, so calls from both
		// onResume and the permission result never open a second recorder.
		if (audioRecord != null || !granted()) return;
		// getMinBufferSize returns a negative value on error, so max() still gives 8192. With 8192
		// samples per read, one figure covers about 8192 / 44100 ≈ 0.19 s.
		int bufSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 8192);
		AudioRecord rec;
		try {
			rec = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize * 2);
			if (rec.getState() != AudioRecord.STATE_INITIALIZED) {
				rec.release();
				hintText.setText("麦克风不可用");
				return;
			}
			rec.startRecording();
		} catch (Exception e) {
			hintText.setText("麦克风不可用");
			return;
		}
		audioRecord = rec;
		recording = true;
		new Thread(() -> {
			short[] buf = new short[bufSize];
			// Ends when recording is cleared or when stopRecording has replaced or nulled
			// audioRecord.
			while (recording && audioRecord == rec) {
				int read;
				// A read on a recorder that has been stopped or released may throw, and that ends
				// the thread.
				try { read = rec.read(buf, 0, buf.length); } catch (Exception e) { break; }
				if (read <= 0) continue;
				double s = 0;
				for (int i = 0; i < read; i++) s += (double) buf[i] * buf[i];
				// For example, an RMS of 32767 gives 20·log10(1)+90 = 90 dB, and 327.67 gives 50
				// dB. The 1e-9 keeps log10 away from 0, so silence gives about -90 and is clamped
				// to 0.
				float db = (float) (20.0 * Math.log10(Math.sqrt(s / read) / 32767.0 + 1e-9) + 90.0);
				final float v = Math.max(0f, Math.min(120f, db));
				// recording is checked again on the UI thread, so figures queued before a pause
				// are dropped.
				runOnUiThread(() -> { if (recording) show(v); });
			}
		}, "decibel-activity-record").start();
	}

	private void stopRecording() {
		// The flag is cleared before the recorder is released, so the loop and any queued updates
		// stop.
		recording = false;
		if (audioRecord != null) {
			try { audioRecord.stop(); } catch (Exception ignored) {}
			audioRecord.release();
			audioRecord = null;
		}
	}

	private void show(float db) {
		min = Math.min(min, db);
		max = Math.max(max, db);
		sum += db;
		count++;
		trend.push(db);
		currentText.setText(String.format(Locale.getDefault(), "%.1f dB", db));
		currentText.setTextColor(db >= WARN_DB ? Theme.error : Theme.primary);
		// count is at least 1 here, so sum / count is always defined.
		statsText.setText(String.format(Locale.getDefault(), "最小 %.1f   平均 %.1f   最大 %.1f", min, sum / count, max));
	}

	@Override
	public void onBackPressed() {
		// Back goes through ContainerTransition.close, matching the transition set up in onCreate.
		ContainerTransition.close(this);
	}
}
