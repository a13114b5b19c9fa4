/*
 * The 待办清单 home card (category "todo"): the pending to-dos as TodoActivity keeps them, newest
 * first, with their reminder times; a tap opens TodoActivity. The list is read when the card is
 * built, as the other cards read their prefs.
 */
package com.ralroza.u5f85u529eu6e05u5355;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;
import com.ralroza.ContainerTransition;
import com.ralroza.Icons;
import com.ralroza.Theme;
import com.ralroza.u90e8u4ef6.Widget;
import com.ralroza.u90e8u4ef6.WidgetProvider;
import com.ralroza.u90e8u4ef6.WidgetRegistry;

import java.util.ArrayList;
import java.util.List;

public final class TodoWidgetProvider {
	static final String WIDGET_ID = "todo.list";
	/** Rows shown on the card; the rest are counted in the header. */
	static final int MAX_ROWS = 4;

	private TodoWidgetProvider() {
	}

	/** The registry replaces a card registered again under the same id. */
	public static void registerAsWidgetProvider() {
		WidgetRegistry.get().registerProvider(new WidgetProvider() {
			@Override public String categoryId() { return "todo"; }
			@Override public String categoryName() { return "待办清单"; }
			@Override public String categoryIcon() { return "checklist"; }
			@Override public List<Widget> provideWidgets() {
				List<Widget> list = new ArrayList<>();
				list.add(Widget.of(WIDGET_ID)
						.name("待办清单").desc("未完成的待办事项")
						.icon("checklist").category("todo")
						.spanX(2).spanY(2)
						.factory((ctx, host) -> build(ctx))
						.build());
				return list;
			}
		});
	}

	static View build(Context ctx) {
		float d = ctx.getResources().getDisplayMetrics().density;
		List<TodoActivity.Todo> pending = new ArrayList<>();
		for (TodoActivity.Todo t : TodoActivity.load(ctx)) if (!t.done) pending.add(t);

		MaterialCardView card = new MaterialCardView(ctx);
		card.setCardBackgroundColor(Theme.surface);
		card.setRadius(Theme.getCornerLargePx(d));
		card.setCardElevation(0f);
		card.setStrokeWidth(0);
		card.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
		card.setOnClickListener(v -> ContainerTransition.openCtx(ctx, new Intent(ctx, TodoActivity.class), v));

		LinearLayout col = new LinearLayout(ctx);
		col.setOrientation(LinearLayout.VERTICAL);
		col.setPadding(px(d, 16), px(d, 14), px(d, 16), px(d, 14));
		LinearLayout header = new LinearLayout(ctx);
		header.setGravity(Gravity.CENTER_VERTICAL);
		header.addView(Icons.createIconView(ctx, "checklist", Theme.primary, 20), new LinearLayout.LayoutParams(px(d, 20), px(d, 20)));
		TextView title = text(ctx, "待办", 13, Theme.onSurfaceVariant);
		title.setTypeface(Typeface.DEFAULT_BOLD);
		title.setPadding(px(d, 8), 0, 0, 0);
		header.addView(title, new LinearLayout.LayoutParams(0, -2, 1f));
		TextView count = text(ctx, pending.size() + " 项", 11, Theme.primary);
		count.setTypeface(Typeface.DEFAULT_BOLD);
		header.addView(count);
		col.addView(header);

		if (pending.isEmpty()) {
			TextView empty = text(ctx, "暂无待办", 14, Theme.onSurfaceVariant);
			empty.setGravity(Gravity.CENTER);
			col.addView(empty, new LinearLayout.LayoutParams(-1, 0, 1f));
		}
		for (int i = 0; i < Math.min(MAX_ROWS, pending.size()); i++) {
			TodoActivity.Todo t = pending.get(i);
			LinearLayout row = new LinearLayout(ctx);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(0, px(d, 8), 0, 0);
			View dot = new View(ctx);
			GradientDrawable g = new GradientDrawable();
			g.setShape(GradientDrawable.OVAL);
			g.setColor(Theme.primary);
			dot.setBackground(g);
			row.addView(dot, new LinearLayout.LayoutParams(px(d, 6), px(d, 6)));
			TextView content = text(ctx, t.content, 14, Theme.onSurface);
			content.setSingleLine(true);
			content.setEllipsize(TextUtils.TruncateAt.END);
			content.setPadding(px(d, 8), 0, 0, 0);
			row.addView(content, new LinearLayout.LayoutParams(0, -2, 1f));
			if (t.remindAt > 0) row.addView(text(ctx, TodoActivity.formatTime(t.remindAt), 11, Theme.onSurfaceVariant));
			col.addView(row);
		}
		if (pending.size() > MAX_ROWS) {
			TextView more = text(ctx, "还有 " + (pending.size() - MAX_ROWS) + " 项…", 11, Theme.onSurfaceVariant);
			more.setPadding(px(d, 14), px(d, 6), 0, 0);
			col.addView(more);
		}
		card.addView(col);
		return card;
	}

	private static TextView text(Context ctx, String s, int sp, int color) {
		TextView t = new TextView(ctx);
		t.setText(s);
		t.setTextSize(sp);
		t.setTextColor(color);
		return t;
	}

	private static int px(float density, float dp) {
		return (int) (dp * density + 0.5f);
	}
}
