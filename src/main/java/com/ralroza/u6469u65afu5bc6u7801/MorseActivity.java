/*
 * 摩斯密码 (文本 ⇄ 摩斯 / 声音振动闪光): text to international Morse and back (letters apart by a
 * space, words by " / "), and the code played as tones, as vibration or as flashes of the camera
 * torch. One speed setting in words per minute gives the unit: a dot is 1 unit, a dash 3, the gap
 * inside a letter 1, between letters 3 and between words 7 (1200 / wpm ms per unit).
 */
package com.ralroza.u6469u65afu5bc6u7801;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Vibrator;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.ralroza.ContainerTransition;
import com.ralroza.Theme;
import com.ralroza.ToolPage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MorseActivity extends AppCompatActivity {

	/**
	 * Each index of CHARS pairs with the code at the same index of CODES. The static block reads
	 * CODES.length and indexes CHARS with it, so both must keep the same length and order.
	 */
	private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,?'!/()&:;=+-_\"$@";
	private static final String[] CODES = {
			".-", "-...", "-.-.", "-..", ".", "..-.", "--.", "....", "..", ".---", "-.-", ".-..", "--",
			"-.", "---", ".--.", "--.-", ".-.", "...", "-", "..-", "...-", ".--", "-..-", "-.--", "--..",
			"-----", ".----", "..---", "...--", "....-", ".....", "-....", "--...", "---..", "----.",
			".-.-.-", "--..--", "..--..", ".----.", "-.-.--", "-..-.", "-.--.", "-.--.-", ".-...",
			"---...", "-.-.-.", "-...-", ".-.-.", "-....-", "..--.-", ".-..-.", "...-..-", ".--.-."};
	/**
	 * TO_CODE is keyed by upper-case characters and TO_CHAR is its reverse. Both are filled once
	 * by the static block and only read afterwards.
	 */
	private static final Map<Character, String> TO_CODE = new HashMap<>();
	private static final Map<String, Character> TO_CHAR = new HashMap<>();
	static {
		for (int i = 0; i < CODES.length; i++) {
			TO_CODE.put(CHARS.charAt(i), CODES[i]);
			TO_CHAR.put(CODES[i], CHARS.charAt(i));
		}
	}

	/**
	 * TONE_HZ is the pitch of the sine wave and RATE is the number of PCM samples per second. At
	 * 22050 Hz an 80 ms dot takes 80 * 22050 / 1000 = 1764 samples.
	 */
	private static final int TONE_HZ = 700, RATE = 22050;

	private TextInputEditText input;
	private TextView resultText, speedText;
	private RadioGroup modes;
	private int wpm = 15;
	/**
	 * This is the Morse string that play() sends out. toMorse sets it to the encoded text, toText
	 * sets it to the typed code after normalising, and both clear it on empty input.
	 */
	private String code = "";
	/** Bumped by stop(), so a torch loop of an earlier play ends. */
	private volatile int playId;
	/** The play whose torch loop may turn the torch off at its end. */
	private volatile int torchId;
	/**
	 * The AudioTrack currently playing, kept so that stop() can stop it and release it.
	 */
	private AudioTrack track;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ContainerTransition.beforeCreate(this);
		super.onCreate(savedInstanceState);
		LinearLayout body = ToolPage.build(this, "摩斯密码", true);
		input = ToolPage.input(body, "输入文本，或用 . - 空格 / 书写的摩斯码", 4);
		ToolPage.buttonRow(body,
				ToolPage.button(this, "文本→摩斯", false, v -> toMorse()),
				ToolPage.button(this, "摩斯→文本", false, v -> toText()));
		LinearLayout card = ToolPage.card(body);
		resultText = ToolPage.addLabel(card, "", Theme.FONT_TITLE_MEDIUM, Theme.onSurface);
		resultText.setTextIsSelectable(true);

		modes = ToolPage.choices(body, new String[]{"声音", "振动", "闪光"}, 0);
		speedText = ToolPage.addLabel(body, "", Theme.FONT_BODY_MEDIUM, Theme.onSurfaceVariant);
		SeekBar speed = new SeekBar(this);
		// Progress runs from 0 to 25 and maps to 5 to 30 wpm through p + 5. At the default 15 wpm
		// the unit is 1200 / 15 = 80 ms; at 30 wpm it is 40 ms.
		speed.setMax(25);
		speed.setProgress(wpm - 5);
		speed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar s, int p, boolean user) { wpm = p + 5; showSpeed(); }
			public void onStartTrackingTouch(SeekBar s) {}
			public void onStopTrackingTouch(SeekBar s) {}
		});
		body.addView(speed);
		showSpeed();
		ToolPage.buttonRow(body,
				ToolPage.button(this, "播放", false, v -> play()),
				ToolPage.button(this, "停止", true, v -> stop()),
				ToolPage.button(this, "复制", true, v -> {
					ToolPage.copy(this, resultText.getText().toString());
					Toast.makeText(this, "已复制到剪贴板", Toast.LENGTH_SHORT).show();
				}));
	}

	private void showSpeed() {
		// Integer division, the same as timings() uses, so 7 wpm shows 171 ms.
		speedText.setText(String.format(Locale.getDefault(), "速度 %d 词/分钟（单位 %d 毫秒）", wpm, 1200 / wpm));
	}

	private String inputText() {
		return input.getText() == null ? "" : input.getText().toString().trim();
	}

	private void toMorse() {
		String t = inputText();
		if (t.isEmpty()) { resultText.setText("请输入文本"); code = ""; return; }
		code = encode(t);
		resultText.setText(code.isEmpty() ? "没有可转换的字符" : code);
	}

	private void toText() {
		String t = inputText();
		if (t.isEmpty()) { resultText.setText("请输入摩斯码"); code = ""; return; }
		// code keeps the typed Morse with middle dots, em dashes and underscores mapped to '.' and
		// '-'. That way 播放 plays exactly what was typed, not a re-encoding of the decoded text.
		code = t.replace('·', '.').replace('—', '-').replace('_', '-');
		resultText.setText(decode(t));
	}

	/** Letters without a code are left out. */
	static String encode(String text) {
		StringBuilder sb = new StringBuilder();
		// Input is upper-cased with Locale.ROOT to match the A–Z keys, and runs of white space
		// split words. For example "hi there" gives ".... .. / - .... . .-. .". Characters with no
		// code are skipped, and a word left empty is dropped, so no " /  / " appears.
		for (String word : text.toUpperCase(Locale.ROOT).trim().split("\\s+")) {
			StringBuilder w = new StringBuilder();
			for (char c : word.toCharArray()) {
				String m = TO_CODE.get(c);
				if (m == null) continue;
				if (w.length() > 0) w.append(' ');
				w.append(m);
			}
			if (w.length() == 0) continue;
			if (sb.length() > 0) sb.append(" / ");
			sb.append(w);
		}
		return sb.toString();
	}

	/** A letter code that means nothing becomes '?'. */
	static String decode(String morse) {
		StringBuilder sb = new StringBuilder();
		String norm = morse.replace('·', '.').replace('—', '-').replace('_', '-');
		// Words split on '/' together with any spaces around it, and empty pieces from "//" or a
		// leading "/" are skipped. Letters inside a word split on spaces. For example "... ---
		// ..." gives "SOS", and an unknown code gives '?'.
		for (String word : norm.trim().split("\\s*/\\s*")) {
			if (word.isEmpty()) continue;
			if (sb.length() > 0) sb.append(' ');
			for (String letter : word.trim().split("\\s+")) {
				Character c = TO_CHAR.get(letter);
				sb.append(c == null ? '?' : c);
			}
		}
		return sb.toString();
	}

	/**
	 * On/off durations in ms as Vibrator patterns take them: off first (0), then on, off, on...
	 */
	static long[] timings(String morse, int wpm) {
		// The unit is whole milliseconds, and wpm must be above zero; the slider keeps it between
		// 5 and 30.
		long unit = 1200 / wpm;
		List<Long> out = new ArrayList<>();
		out.add(0L);
		long gap = 0;
		// A dot or dash first adds the pending gap, then its own on-time. The gap is 1 unit inside
		// a letter (gap still 0), 3 after a space and 7 after '/'. The first symbol gets no gap
		// because only the leading 0 is in the list yet. A space after '/' leaves the 7 alone, and
		// trailing gaps are never added. For example ".- -" at 80 ms gives [0,80,80,240,240,240].
		for (char c : morse.toCharArray()) {
			if (c == '.' || c == '-') {
				if (out.size() > 1) out.add(gap == 0 ? unit : gap);
				out.add(c == '.' ? unit : 3 * unit);
				gap = 0;
			} else if (c == '/') {
				gap = 7 * unit;
			} else if (c == ' ' && gap == 0) {
				gap = 3 * unit;
			}
		}
		long[] r = new long[out.size()];
		for (int i = 0; i < r.length; i++) r[i] = out.get(i);
		return r;
	}

	private void play() {
		// If nothing has been converted yet, the input is encoded first. If the code is still
		// empty (no input, or no codable character), nothing plays.
		if (code.isEmpty()) toMorse();
		if (code.isEmpty()) return;
		// Ending any earlier vibration, tone or torch loop before starting keeps two plays from
		// overlapping.
		stop();
		long[] t = timings(code, wpm);
		int mode = ToolPage.chosen(modes);
		if (mode == 1) {
			Vibrator vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			if (vib == null || !vib.hasVibrator()) { Toast.makeText(this, "此设备不支持振动", Toast.LENGTH_SHORT).show(); return; }
			// A repeat index of -1 plays the pattern once.
			vib.vibrate(t, -1);
		} else if (mode == 2) {
			flash(t);
		} else {
			tone(t);
		}
	}

	private void tone(long[] t) {
		long total = 0;
		for (long v : t) total += v;
		// There is one sample slot per 1/RATE s over the whole duration, plus one spare. Slots
		// left at zero are the silence of the even, off segments.
		short[] pcm = new short[(int) (total * RATE / 1000) + 1];
		int pos = 0;
		for (int i = 0; i < t.length; i++) {
			// Each segment's sample count is rounded down, and the k bound also guards the buffer
			// end. The sine phase restarts at k = 0 in every on segment, and the amplitude 12000
			// stays below the 16-bit peak of 32767.
			int n = (int) (t[i] * RATE / 1000);
			if (i % 2 == 1)
				for (int k = 0; k < n && pos + k < pcm.length; k++)
					pcm[pos + k] = (short) (Math.sin(2 * Math.PI * TONE_HZ * k / RATE) * 12000);
			pos += n;
		}
		try {
			// MODE_STATIC takes the buffer size in bytes, 2 per 16-bit sample, and the whole clip
			// is written before play(). Any failure in building, writing or playing only shows a
			// toast.
			track = new AudioTrack(AudioManager.STREAM_MUSIC, RATE, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, pcm.length * 2, AudioTrack.MODE_STATIC);
			track.write(pcm, 0, pcm.length);
			track.play();
		} catch (Exception e) {
			Toast.makeText(this, "无法播放声音", Toast.LENGTH_SHORT).show();
		}
	}

	private void flash(long[] t) {
		CameraManager cm = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
		String id = null;
		try {
			// The torch used is the first camera that reports FLASH_INFO_AVAILABLE as true. If a
			// lookup throws or no camera has a flash, id stays null.
			for (String c : cm.getCameraIdList()) {
				Boolean has = cm.getCameraCharacteristics(c).get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
				if (Boolean.TRUE.equals(has)) { id = c; break; }
			}
		} catch (Exception ignored) {}
		if (id == null) { Toast.makeText(this, "此设备没有闪光灯", Toast.LENGTH_SHORT).show(); return; }
		final String camId = id;
		// my records the playId at start; stop() increments playId, so the loop ends after its
		// current sleep. torchId marks the newest flash play: a later flash overwrites it, so an
		// older thread leaves the torch to the newer one. After a plain stop torchId still
		// matches, so the old thread turns the torch off.
		final int my = playId;
		torchId = my;
		new Thread(() -> {
			try {
				for (int i = 0; i < t.length && playId == my; i++) {
					// Even indexes are off and odd indexes are on, matching the layout from
					// timings(). The thread sleeps through each segment in turn.
					cm.setTorchMode(camId, i % 2 == 1);
					Thread.sleep(t[i]);
				}
				if (torchId == my) cm.setTorchMode(camId, false);
			} catch (Exception ignored) {}
		}, "morse-flash").start();
	}

	private void stop() {
		// Incrementing playId ends any flash thread. The track is stopped, released and set to
		// null, so a later stop() skips it.
		playId++;
		Vibrator vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		if (vib != null) vib.cancel();
		if (track != null) {
			try { track.stop(); } catch (Exception ignored) {}
			track.release();
			track = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the page stops every kind of output.
		stop();
	}

	@Override
	public void onBackPressed() {
		ContainerTransition.close(this);
	}
}
