/*
 * 试卷生成: the page ExamPaperActivity hosts. It lists the generated primary-school mathematics
 * papers kept in the prefs file "exam_papers"; 新建 picks a grade (一年级 to 六年级) and a number of
 * questions and generates the arithmetic that grade learns, with number ranges and operations rising
 * with the grade. An open paper shows its questions, shows or hides the answers, exports to a PDF
 * under Download/CH工具箱/试卷生成 (with the answer key when answers are shown) and shares it. Back
 * closes an open paper first.
 */
package com.ralroza.exam;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.ralroza.ContainerTransition;
import com.ralroza.Icons;
import com.ralroza.Theme;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Keeps a list of papers and, over it, at most one open-paper layer; the openPaper field tells
 * handleBackPressed which of the two is showing, and every change to the list goes through save()
 * and then refreshList().
 */
public class ExamPaperListPage extends FrameLayout {
	static final String PREFS = "exam_papers";
	static final String KEY_PAPERS = "papers";
	static final String OUTPUT_DIR = "Download/CH工具箱/试卷生成";
	static final String[] GRADES = {"一年级", "二年级", "三年级", "四年级", "五年级", "六年级"};
	/**
	 * The question counts offered in the create dialog; the chip at index 1 (20 questions) is
	 * checked first.
	 */
	static final int[] COUNTS = {10, 20, 30, 50};
	/** Two columns of question rows on an A4 page, and four columns on an answer-key page. */
	static final int PDF_ROWS = 18, KEY_ROWS = 40;

	/**
	 * The grade runs from 1 to 6 and title() indexes GRADES with grade − 1. Each question is a
	 * pair {text ending in " =", answer as text}.
	 */
	static class Paper {
		String id;
		int grade;
		long time;
		final List<String[]> questions = new ArrayList<>();

		String title() {
			return GRADES[grade - 1] + "数学练习卷";
		}
	}

	private final Activity activity;
	private final List<Paper> papers = new ArrayList<>();
	private final LinearLayout listLayer;
	private LinearLayout listBox;
	private View paperLayer;
	private Paper openPaper;
	private boolean answersShown;

	public ExamPaperListPage(Activity activity) {
		super(activity);
		this.activity = activity;
		papers.addAll(load(activity));
		listLayer = buildList();
		addView(listLayer, new LayoutParams(-1, -1));
		refreshList();
	}

	/** Closes an open paper; false when the list is showing, so the Activity leaves. */
	public boolean handleBackPressed() {
		// When no paper is open, returning false leaves back handling to the Activity.
		if (openPaper == null) return false;
		closePaper();
		return true;
	}

	// ---- generation ----

	/** One question of the grade: {text, answer}. */
	static String[] question(int grade, Random r) {
		// Each grade keeps its answers whole and non-negative where it can: subtractions draw the
		// subtrahend no larger than the minuend, and divisions build the dividend as divisor ×
		// quotient. For example, grade 2 with b = 7 and c = 4 gives "28 ÷ 7" with answer 4.
		int a, b, c;
		switch (grade) {
			case 1: // 20 以内加减法
				a = r.nextInt(21);
				// The addend b is drawn from 0..20−a, so the sum stays at or below 20. When a = 20
				// this is nextInt(1), which gives 0.
				if (r.nextBoolean()) { b = r.nextInt(21 - a); return q(a + " + " + b, a + b); }
				b = r.nextInt(a + 1);
				return q(a + " − " + b, a - b);
			case 2: // 100 以内加减法，表内乘除法
				switch (r.nextInt(4)) {
					// a is 0..99 and b is 0..100−a, so the sum is at most 100.
					case 0: a = r.nextInt(100); b = r.nextInt(101 - a); return q(a + " + " + b, a + b);
					case 1: a = r.nextInt(101); b = r.nextInt(a + 1); return q(a + " − " + b, a - b);
					case 2: a = 1 + r.nextInt(9); b = 1 + r.nextInt(9); return q(a + " × " + b, a * b);
					default: b = 1 + r.nextInt(9); c = 1 + r.nextInt(9); return q(b * c + " ÷ " + b, c);
				}
			case 3: // 万以内加减法，多位数乘除一位数
				switch (r.nextInt(4)) {
					case 0: a = 100 + r.nextInt(900); b = 100 + r.nextInt(900); return q(a + " + " + b, a + b);
					// b runs from 100 to a, so the difference is never negative.
					case 1: a = 100 + r.nextInt(900); b = 100 + r.nextInt(a - 99); return q(a + " − " + b, a - b);
					case 2: a = 10 + r.nextInt(990); b = 2 + r.nextInt(8); return q(a + " × " + b, a * b);
					default: b = 2 + r.nextInt(8); c = 10 + r.nextInt(90); return q(b * c + " ÷ " + b, c);
				}
			case 4: // 三位数乘两位数，除数是两位数的除法，四则混合运算
				// a, b and c are drawn before the switch. Cases 0 and 1 then replace a or c with
				// their own ranges, so the dividend in case 1 is a two-digit b times a quotient
				// from 2 to 30.
				a = 10 + r.nextInt(90);
				b = 10 + r.nextInt(90);
				c = 2 + r.nextInt(8);
				switch (r.nextInt(4)) {
					case 0: a = 100 + r.nextInt(900); return q(a + " × " + b, a * b);
					case 1: c = 2 + r.nextInt(29); return q(b * c + " ÷ " + b, c);
					case 2: return q(a + " + " + b + " × " + c, a + b * c);
					default: return q("(" + a + " + " + b + ") × " + c, (a + b) * c);
				}
			case 5: { // 小数加减乘除
				// Two decimals from 0.01 to 99.99. Subtraction swaps them so the larger comes
				// first.
				BigDecimal x = dec(r, 2), y = dec(r, 2);
				switch (r.nextInt(4)) {
					case 0: return q(x.toPlainString() + " + " + y.toPlainString(), x.add(y));
					case 1:
						if (x.compareTo(y) < 0) { BigDecimal t = x; x = y; y = t; }
						return q(x.toPlainString() + " − " + y.toPlainString(), x.subtract(y));
					case 2:
						// Taking the remainder by ten gives factors from 0.0 to 9.9. For example,
						// 20.0 gives 0.0, which is then replaced by 0.5 or 1.5 so that no factor
						// is zero.
						x = dec(r, 1).remainder(BigDecimal.TEN);
						y = dec(r, 1).remainder(BigDecimal.TEN);
						if (x.signum() == 0) x = new BigDecimal("0.5");
						if (y.signum() == 0) y = new BigDecimal("1.5");
						return q(x.toPlainString() + " × " + y.toPlainString(), x.multiply(y));
					default:
						BigDecimal d = BigDecimal.valueOf(2 + r.nextInt(8));
						// The dividend is x × d, so the quotient is exactly x. For example, x =
						// 12.34 and d = 3 gives "37.02 ÷ 3" with answer 12.34.
						return q(x.multiply(d).toPlainString() + " ÷ " + d, x);
				}
			}
			default: { // 分数四则运算，百分数
				if (r.nextInt(5) == 0) {
					// p is a multiple of 5 from 5 to 95 and n is a multiple of 20 from 20 to 500,
					// so n × p is always a multiple of 100. For example, n = 40 and p = 15 gives
					// 6.
					int p = 5 * (1 + r.nextInt(19)), n = 20 * (1 + r.nextInt(25));
					return new String[]{n + " 的 " + p + "% =", String.valueOf(n * p / 100)};
				}
				// Denominators run from 2 to 12 and each numerator from 1 to d − 1, so both
				// fractions are proper. Results use cross-multiplication over d1 × d2 and are
				// reduced by frac.
				int d1 = 2 + r.nextInt(11), d2 = 2 + r.nextInt(11);
				int n1 = 1 + r.nextInt(d1 - 1), n2 = 1 + r.nextInt(d2 - 1);
				String s1 = n1 + "/" + d1, s2 = n2 + "/" + d2;
				switch (r.nextInt(4)) {
					case 0: return new String[]{s1 + " + " + s2 + " =", frac(n1 * d2 + n2 * d1, d1 * d2)};
					case 1:
						// Compares the two fractions by cross-products and puts the larger one
						// first. Equal fractions give frac(0, …), which is "0".
						if (n1 * d2 < n2 * d1) return new String[]{s2 + " − " + s1 + " =", frac(n2 * d1 - n1 * d2, d1 * d2)};
						return new String[]{s1 + " − " + s2 + " =", frac(n1 * d2 - n2 * d1, d1 * d2)};
					case 2: return new String[]{s1 + " × " + s2 + " =", frac(n1 * n2, d1 * d2)};
					default: return new String[]{s1 + " ÷ " + s2 + " =", frac(n1 * d2, d1 * n2)};
				}
			}
		}
	}

	private static String[] q(String text, long answer) {
		return new String[]{text + " =", String.valueOf(answer)};
	}

	private static String[] q(String text, BigDecimal answer) {
		// Strips trailing zeros so that, for example, 3.50 shows as 3.5. A whole result like 10.00
		// strips to 1E+1 with scale −1, and setScale(0) turns it back into plain "10".
		BigDecimal s = answer.stripTrailingZeros();
		return new String[]{text + " =", (s.scale() < 0 ? s.setScale(0) : s).toPlainString()};
	}

	/** A positive number below 100 with up to {@code scale} decimal places. */
	private static BigDecimal dec(Random r, int scale) {
		// For scale 2 the unscaled value is 1..9999, which gives 0.01..99.99. For scale 1 it is
		// 1..999, which gives 0.1..99.9.
		int unit = scale == 1 ? 10 : 100;
		return BigDecimal.valueOf(1 + r.nextInt(100 * unit - 1), scale);
	}

	/** n/d in lowest terms, or a whole number. */
	private static String frac(int n, int d) {
		// Divides both parts by their gcd and drops a denominator of 1. For example, frac(6, 8)
		// becomes "3/4" and frac(8, 4) becomes "2".
		int g = gcd(n, d);
		n /= g;
		d /= g;
		return d == 1 ? String.valueOf(n) : n + "/" + d;
	}

	private static int gcd(int a, int b) {
		// Euclid's algorithm on ints. The sign is removed only at the end, so a zero numerator
		// gives gcd(0, d) = d.
		return b == 0 ? Math.abs(a) : gcd(b, a % b);
	}

	static Paper generate(int grade, int count, Random r) {
		Paper p = new Paper();
		// The id is the current millisecond count in base 36 followed by a random number from 0 to
		// 999.
		p.id = Long.toString(System.currentTimeMillis(), 36) + r.nextInt(1000);
		p.grade = grade;
		p.time = System.currentTimeMillis();
		for (int i = 0; i < count; i++) p.questions.add(question(grade, r));
		return p;
	}

	// ---- storage ----

	static List<Paper> load(Context ctx) {
		List<Paper> out = new ArrayList<>();
		try {
			// Papers are stored as one JSON array string under KEY_PAPERS, with each question as a
			// two-element array. If there is no value, the default is "[]", which gives an empty
			// list.
			JSONArray arr = new JSONArray(ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_PAPERS, "[]"));
			for (int i = 0; i < arr.length(); i++) {
				JSONObject o = arr.getJSONObject(i);
				Paper p = new Paper();
				p.id = o.getString("id");
				p.grade = o.getInt("grade");
				p.time = o.getLong("time");
				JSONArray qs = o.getJSONArray("questions");
				for (int j = 0; j < qs.length(); j++)
					p.questions.add(new String[]{qs.getJSONArray(j).getString(0), qs.getJSONArray(j).getString(1)});
				out.add(p);
			}
		} catch (Exception ignored) {
		}
		return out;
	}

	private void save() {
		JSONArray arr = new JSONArray();
		try {
			for (Paper p : papers) {
				JSONArray qs = new JSONArray();
				for (String[] q : p.questions) qs.put(new JSONArray().put(q[0]).put(q[1]));
				arr.put(new JSONObject().put("id", p.id).put("grade", p.grade).put("time", p.time).put("questions", qs));
			}
		} catch (Exception ignored) {
		}
		// apply() writes the whole list back asynchronously, replacing what was stored.
		activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_PAPERS, arr.toString()).apply();
	}

	// ---- PDF ----

	/** Writes the paper to Download/CH工具箱/试卷生成; the file, or null when writing failed. */
	File exportPdf(Paper p, boolean withAnswers) {
		// Uses the top-level external storage directory, so mkdirs needs write access there. The
		// file name comes from the paper's creation time, so exporting the same paper again writes
		// the same path.
		File dir = new File(Environment.getExternalStorageDirectory(), OUTPUT_DIR);
		if (!dir.exists() && !dir.mkdirs()) return null;
		File out = new File(dir, p.title() + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date(p.time)) + ".pdf");
		PdfDocument doc = new PdfDocument();
		Paint title = new Paint(Paint.ANTI_ALIAS_FLAG);
		title.setTextSize(20);
		title.setTypeface(Typeface.DEFAULT_BOLD);
		title.setTextAlign(Paint.Align.CENTER);
		Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
		text.setTextSize(13);
		// Pages are 595 × 842 points (A4). Page numbers keep counting from the question pages into
		// the answer-key pages.
		int n = p.questions.size(), page = 0;
		// Each question page holds PDF_ROWS × 2 = 36 questions. For example, 50 questions take two
		// pages holding 36 and 14.
		for (int start = 0; start < n; start += PDF_ROWS * 2) {
			PdfDocument.Page pg = doc.startPage(new PdfDocument.PageInfo.Builder(595, 842, ++page).create());
			Canvas c = pg.getCanvas();
			c.drawText(p.title(), 297, 60, title);
			c.drawText("班级：________    姓名：________    得分：________", 60, 95, text);
			for (int i = start; i < Math.min(n, start + PDF_ROWS * 2); i++) {
				int k = i - start;
				// The column is k / 18 at x = 60 or 310, and the row is k % 18. This puts the last
				// row at y = 140 + 17 × 36 = 752, above the page bottom.
				c.drawText((i + 1) + ". " + p.questions.get(i)[0] + " ______", 60 + (k / PDF_ROWS) * 250, 140 + (k % PDF_ROWS) * 36, text);
			}
			doc.finishPage(pg);
		}
		if (withAnswers) {
			// An answer page holds 160 answers in four columns at x = 60, 185, 310 and 435. Its
			// rows run from y = 100 to y = 100 + 39 × 18 = 802.
			for (int start = 0; start < n; start += KEY_ROWS * 4) {
				PdfDocument.Page pg = doc.startPage(new PdfDocument.PageInfo.Builder(595, 842, ++page).create());
				Canvas c = pg.getCanvas();
				c.drawText("参考答案", 297, 60, title);
				for (int i = start; i < Math.min(n, start + KEY_ROWS * 4); i++) {
					int k = i - start;
					c.drawText((i + 1) + ". " + p.questions.get(i)[1], 60 + (k / KEY_ROWS) * 125, 100 + (k % KEY_ROWS) * 18, text);
				}
				doc.finishPage(pg);
			}
		}
		try (FileOutputStream os = new FileOutputStream(out)) {
			doc.writeTo(os);
			return out;
		} catch (Exception e) {
			return null;
		} finally {
			// The document is closed whether or not writing succeeded.
			doc.close();
		}
	}

	private void share(Paper p) {
		// Exports again with the current answer state, then shares the file through the
		// FileProvider authority. Any failure, including a null file, ends in the failure toast.
		File f = exportPdf(p, answersShown);
		try {
			Uri uri = FileProvider.getUriForFile(activity, "com.ralroza.myFileProvider", f);
			Intent send = new Intent(Intent.ACTION_SEND).setType("application/pdf")
					.putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			activity.startActivity(Intent.createChooser(send, "分享试卷"));
		} catch (Exception e) {
			Toast.makeText(activity, "分享失败", Toast.LENGTH_SHORT).show();
		}
	}

	// ---- UI ----

	private LinearLayout buildList() {
		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Theme.background);
		// The list page's back button closes the whole page through ContainerTransition. Its
		// action button opens the create dialog.
		root.addView(topBar("试卷生成", v -> ContainerTransition.close(activity), "add", "新建", v -> showCreateDialog()));
		ScrollView scroll = new ScrollView(activity);
		listBox = new LinearLayout(activity);
		listBox.setOrientation(LinearLayout.VERTICAL);
		listBox.setPadding(dp(16), 0, dp(16), dp(24));
		scroll.addView(listBox);
		root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
		return root;
	}

	private void refreshList() {
		// Rebuilds every card from the papers list, which is how deletions and new papers show up.
		listBox.removeAllViews();
		if (papers.isEmpty()) {
			TextView empty = label("还没有试卷，点右上角新建", Theme.FONT_BODY_MEDIUM, Theme.onSurfaceVariant);
			empty.setGravity(Gravity.CENTER);
			empty.setPadding(0, dp(48), 0, 0);
			listBox.addView(empty);
			return;
		}
		SimpleDateFormat fmt = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);
		for (Paper p : papers) {
			MaterialCardView card = card();
			LinearLayout row = new LinearLayout(activity);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(dp(16), dp(12), dp(8), dp(12));
			row.addView(Icons.createIconViewSized(activity, "assignment", Theme.primary, 24));
			LinearLayout texts = new LinearLayout(activity);
			texts.setOrientation(LinearLayout.VERTICAL);
			texts.setPadding(dp(12), 0, 0, 0);
			texts.addView(label(p.title(), Theme.FONT_TITLE_MEDIUM, Theme.onSurface));
			texts.addView(label(p.questions.size() + " 题 · " + fmt.format(new Date(p.time)), Theme.FONT_BODY_SMALL, Theme.onSurfaceVariant));
			row.addView(texts, new LinearLayout.LayoutParams(0, -2, 1f));
			// The delete lambda captures this card's paper, so the item removed is that object
			// itself rather than an index.
			row.addView(iconButton("delete", "删除", Theme.error, v -> new MaterialAlertDialogBuilder(activity)
					.setTitle("删除试卷")
					.setMessage("确定删除「" + p.title() + "」吗？")
					.setNegativeButton("取消", null)
					.setPositiveButton("删除", (d, w) -> {
						papers.remove(p);
						save();
						refreshList();
					}).show()));
			card.addView(row);
			card.setOnClickListener(v -> openPaper(p));
			listBox.addView(card);
		}
	}

	private void showCreateDialog() {
		LinearLayout box = new LinearLayout(activity);
		box.setOrientation(LinearLayout.VERTICAL);
		box.setPadding(dp(24), dp(8), dp(24), 0);
		box.addView(label("年级", Theme.FONT_TITLE_SMALL, Theme.onSurfaceVariant));
		ChipGroup grades = chips(GRADES, 0);
		box.addView(grades);
		box.addView(label("题目数量", Theme.FONT_TITLE_SMALL, Theme.onSurfaceVariant));
		String[] counts = new String[COUNTS.length];
		for (int i = 0; i < counts.length; i++) counts[i] = COUNTS[i] + " 题";
		ChipGroup countGroup = chips(counts, 1);
		box.addView(countGroup);
		new MaterialAlertDialogBuilder(activity)
				.setTitle("新建试卷")
				.setView(box)
				.setNegativeButton("取消", null)
				.setPositiveButton("生成", (d, w) -> {
					// Chip groups require a selection, so checkedIndex finds the chosen chip. The
					// grade is shifted from index to 1..6.
					int g = checkedIndex(grades), c = checkedIndex(countGroup);
					Paper p = generate(g + 1, COUNTS[c], new Random());
					// New papers go to the front, so the list shows the newest first.
					papers.add(0, p);
					save();
					refreshList();
					openPaper(p);
				}).show();
	}

	private ChipGroup chips(String[] labels, int checked) {
		ChipGroup g = new ChipGroup(activity);
		g.setSingleSelection(true);
		// Single selection with a required choice means the group can never be left with nothing
		// checked.
		g.setSelectionRequired(true);
		for (int i = 0; i < labels.length; i++) {
			Chip chip = new Chip(activity);
			chip.setText(labels[i]);
			chip.setCheckable(true);
			chip.setId(View.generateViewId());
			g.addView(chip);
			// The chip is checked after it is added to the group, so the group's single-selection
			// handling sees it.
			if (i == checked) chip.setChecked(true);
		}
		return g;
	}

	private static int checkedIndex(ChipGroup g) {
		// Returns the first checked chip's position among the children, or 0 if none is checked.
		for (int i = 0; i < g.getChildCount(); i++) if (((Chip) g.getChildAt(i)).isChecked()) return i;
		return 0;
	}

	private void openPaper(Paper p) {
		openPaper = p;
		// Every paper opens with answers hidden. The export and share buttons read this flag to
		// decide whether to add the answer key.
		answersShown = false;
		// Only one paper layer exists at a time, so an earlier one is removed before the new one
		// is stacked above the list.
		if (paperLayer != null) removeView(paperLayer);
		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Theme.background);
		// The action slot starts without a listener. It is wired below once the answer views
		// exist, found through the tag topBar puts on it.
		LinearLayout bar = topBar(p.title(), v -> closePaper(), "visibility", "显示答案", null);
		bar.addView(iconButton("pdf", "导出PDF", Theme.onSurface, v -> {
			File f = exportPdf(p, answersShown);
			Toast.makeText(activity, f != null ? "已导出到 " + f.getAbsolutePath() : "导出失败", Toast.LENGTH_LONG).show();
		}));
		bar.addView(iconButton("share", "分享", Theme.onSurface, v -> share(p)));
		root.addView(bar);
		ScrollView scroll = new ScrollView(activity);
		LinearLayout list = new LinearLayout(activity);
		list.setOrientation(LinearLayout.VERTICAL);
		list.setPadding(dp(16), 0, dp(16), dp(24));
		List<TextView> answers = new ArrayList<>();
		for (int i = 0; i < p.questions.size(); i++) {
			LinearLayout row = new LinearLayout(activity);
			row.setPadding(dp(8), dp(10), dp(8), dp(10));
			row.addView(label((i + 1) + ".  " + p.questions.get(i)[0], Theme.FONT_BODY_LARGE, Theme.onSurface),
					new LinearLayout.LayoutParams(0, -2, 1f));
			TextView ans = label(p.questions.get(i)[1], Theme.FONT_BODY_LARGE, Theme.primary);
			// INVISIBLE rather than GONE keeps the answer's space, so rows do not shift when
			// answers are toggled.
			ans.setVisibility(INVISIBLE);
			answers.add(ans);
			row.addView(ans);
			list.addView(row);
		}
		View toggle = bar.findViewWithTag("显示答案");
		toggle.setOnClickListener(v -> {
			answersShown = !answersShown;
			// Only the content description changes. The tag stays "显示答案", and the tag lookup
			// happens once, before this listener is set.
			v.setContentDescription(answersShown ? "隐藏答案" : "显示答案");
			for (TextView a : answers) a.setVisibility(answersShown ? VISIBLE : INVISIBLE);
		});
		scroll.addView(list);
		root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
		paperLayer = root;
		addView(root, new LayoutParams(-1, -1));
		// The list stays attached but hidden underneath, and closePaper shows it again.
		listLayer.setVisibility(GONE);
	}

	private void closePaper() {
		openPaper = null;
		if (paperLayer != null) removeView(paperLayer);
		paperLayer = null;
		listLayer.setVisibility(VISIBLE);
	}

	/** Back button, title and one action button (tagged with its description). */
	private LinearLayout topBar(String text, OnClickListener back, String icon, String desc, OnClickListener action) {
		LinearLayout bar = new LinearLayout(activity);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		bar.setPadding(dp(12), dp(12), dp(12), dp(8));
		bar.addView(iconButton("arrow_back", "返回", Theme.onSurface, back));
		TextView title = label(text, Theme.FONT_TITLE_LARGE, Theme.onBackground);
		LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, -2, 1f);
		tp.leftMargin = dp(12);
		bar.addView(title, tp);
		View b = iconButton(icon, desc, Theme.onSurface, action);
		// The tag lets a caller find this action button later with findViewWithTag.
		b.setTag(desc);
		bar.addView(b);
		return bar;
	}

	private MaterialCardView iconButton(String icon, String desc, int tint, OnClickListener click) {
		MaterialCardView b = new MaterialCardView(activity);
		b.setCardBackgroundColor(Theme.surfaceContainerHigh);
		b.setRadius(dp(20));
		b.setCardElevation(0);
		b.setStrokeWidth(0);
		b.addView(Icons.createIconViewSized(activity, icon, tint, 24));
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(40), dp(40));
		lp.leftMargin = dp(6);
		b.setLayoutParams(lp);
		b.setContentDescription(desc);
		b.setOnClickListener(click);
		return b;
	}

	private MaterialCardView card() {
		MaterialCardView c = new MaterialCardView(activity);
		c.setCardBackgroundColor(Theme.surfaceContainerHigh);
		c.setRadius(dp(Theme.cornerSmall));
		c.setCardElevation(0);
		c.setStrokeWidth(0);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
		lp.bottomMargin = dp(8);
		c.setLayoutParams(lp);
		return c;
	}

	private TextView label(String s, int sp, int color) {
		TextView t = new TextView(activity);
		t.setText(s);
		t.setTextSize(sp);
		t.setTextColor(color);
		return t;
	}

	private int dp(float v) {
		// Rounds to the nearest pixel. For example, 6 dp at density 2.625 is 15.75, which rounds
		// to 16.
		return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
	}
}
