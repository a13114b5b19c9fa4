package com.ralroza.utils;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helpers: open a screen as CategoryPage does, find views by text or hint, read all text. */
public final class Screens {
	private Screens() {
	}

	public static <T extends Activity> T open(Class<T> cls) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
		T a = Robolectric.buildActivity(cls, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return a;
	}

	public static List<View> all(View root) {
		List<View> out = new ArrayList<>();
		out.add(root);
		if (root instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) root;
			for (int i = 0; i < g.getChildCount(); i++) out.addAll(all(g.getChildAt(i)));
		}
		return out;
	}

	public static View root(Activity a) {
		return a.getWindow().getDecorView();
	}

	/** All visible text of the screen, one view per line. */
	public static String text(Activity a) {
		StringBuilder sb = new StringBuilder();
		for (View v : all(root(a)))
			if (v instanceof TextView && !(v instanceof EditText) && v.isShown() && ((TextView) v).length() > 0)
				sb.append(((TextView) v).getText()).append('\n');
		return sb.toString();
	}

	/** The n-th shown button labelled exactly label. */
	public static Button button(View root, String label, int n) {
		for (View v : all(root))
			if (v instanceof Button && v.isShown() && label.contentEquals(((Button) v).getText()) && n-- == 0)
				return (Button) v;
		throw new AssertionError("no button " + label);
	}

	public static void click(Activity a, String label) {
		button(root(a), label, 0).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The field whose hint starts with hint. */
	public static EditText field(Activity a, String hint) {
		for (View v : all(root(a)))
			if (v instanceof EditText && String.valueOf(((EditText) v).getHint()).startsWith(hint))
				return (EditText) v;
		throw new AssertionError("no field " + hint);
	}

	public static void type(Activity a, String hint, String value) {
		field(a, hint).setText(value);
	}

	public static void idle(long ms) {
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	/** Idles the main looper until cond holds (background work runs for real), at most 20 s. */
	public static void waitFor(BooleanSupplier cond) throws InterruptedException {
		long end = System.currentTimeMillis() + 20_000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
	}
}
