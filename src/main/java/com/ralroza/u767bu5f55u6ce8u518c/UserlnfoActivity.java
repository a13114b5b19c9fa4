/*
 * Shows the signed-in user's profile page, built entirely in code: an app bar, an identity card,
 * an account group, a status and membership group, and a logout button. On creation, the content
 * stays hidden behind a loading indicator while load() fills the rows from the local info cache
 * and then asks ApiClient for fresh data. A successful reply is written back to that cache and
 * re-applied to the same TextView fields. The status cards share a list that
 * refreshStatusCorners() walks after every show or hide, so the group's rounded ends always follow
 * the visible cards. Logout clears both preference files and closes the page.
 */
package com.ralroza.u767bu5f55u6ce8u518c;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralroza.ContainerTransition;
import com.ralroza.Icons;
import com.ralroza.ProfilePage;
import com.ralroza.Theme;
import com.ralroza.vip.VipCenterActivity;
import com.ralroza.vip.VipManager;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.loadingindicator.LoadingIndicator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Every view field is created in build(), so the fill and bind methods only work after
 * setContentView(build()) has run in onCreate.
 */
public class UserlnfoActivity extends Activity {
	
	/**
	 * Login preference file; load() reads userKey and apiKey from it as request credentials, and
	 * logout() clears it.
	 */
	private static final String PREFS_USER = "user_prefs";
	/**
	 * Profile cache file; cacheInfo() writes it after each successful request and fillFromLocal()
	 * reads it back on the next open.
	 */
	private static final String PREFS_INFO = "user_info_prefs";
	
	/**
	 * All sizes below are in dp and pass through dp() before use, so layout scales with screen
	 * density.
	 */
	private static final int TOP_BTN_SIZE_DP = 40;
	private static final int LIST_ITEM_MIN_HEIGHT_DP = 64;
	private static final int CARD_PADDING_H_DP = 16;
	private static final int CARD_PADDING_V_DP = 14;
	private static final int SECTION_GAP_DP = 16;
	private static final int LIST_GAP_DP = 2;
	private static final int CORNER_LARGE_DP = 20;
	private static final int CORNER_SMALL_DP = 4;
	private static final int ICON_SIZE_DP = 24;
	
	/**
	 * Set to this Activity in onCreate; dp(), the views and the toasts all depend on it, so
	 * nothing that uses it may run before onCreate.
	 */
	private Context ctx;
	/** 根布局。 */
	private LinearLayout root;
	/** 主内容区；加载期间仅显示 loading 圈。 */
	private LinearLayout contentWrap;
	private FrameLayout loadingWrap;
	/** 个人信息加载圈（M3 LoadingIndicator）。 */
	private LoadingIndicator loading;
	
	/**
	 * Holds the four status-group cards in the order they were added (state, VIP, banned, expire);
	 * refreshStatusCorners() relies on this order to find the first and last visible card.
	 */
	private final List<MaterialCardView> statusCards = new ArrayList<>();
	
	/** hero 身份区 */
	private TextView vName;
	private TextView vVipBadge;
	
	/** 账号信息分组 */
	private TextView vId;
	private TextView vUsername;
	private TextView vCurrency;
	private TextView vApi;
	
	/** 状态与会员分组 */
	private TextView vState;
	private TextView vVip;
	private TextView vBanned;
	private TextView vExpire;
	/**
	 * Kept so bindOptional and bindExpireRow can hide or show the whole card rather than just its
	 * text.
	 */
	private MaterialCardView cardBanned;
	private MaterialCardView cardExpire;
	
	/** Activity 是否已结束；onDestroy 置 true。网络回调在此为 true 时直接丢弃。 */
	private boolean finished = false;
	
	/**
	 * Any failure while starting the page is swallowed, so a caller gets no signal that the page
	 * did not open.
	 */
	public static void open(Context ctx) {
		try {
			android.content.Intent it = new android.content.Intent(ctx, UserlnfoActivity.class);
			ContainerTransition.openCtx(ctx, it);
		} catch (Exception e) {}
	}
	
	@Override
	protected void onCreate(Bundle b) {
		// Called before super.onCreate, because the transition setup has to be in place before the
		// Activity's window content is created.
		ContainerTransition.beforeCreate(this);
		super.onCreate(b);
		ctx = this;
		// Theme and Icons are initialised before build(), because every colour and icon used while
		// building views is read from them.
		try {
			Theme.init(this);
		} catch (Exception e) {}
		try {
			Icons.init(this);
		} catch (Exception e) {}
		try {
			Theme.applyToActivity(this);
		} catch (Exception e) {}
		try {
			syncSystemBars();
		} catch (Exception e) {}
		// The views start in a state where both the content and the loading overlay are GONE;
		// showLoading(true) then makes the overlay visible before load() runs.
		setContentView(build());
		showLoading(true);
		load();
		ContainerTransition.bindPage(this);
	}
	
	@Override
	protected void onDestroy() {
		// Network callbacks check this flag and drop their result once the page is destroyed, so
		// they never touch views that are gone.
		finished = true;
		super.onDestroy();
	}
	
	/**
	 * Builds root → app bar + body; the body is a FrameLayout stacking contentWrap under
	 * loadingWrap, and showLoading() toggles between the two.
	 */
	private View build() {
		root = new LinearLayout(ctx);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
		root.setBackgroundColor(pageBg());
		root.setClipChildren(false);
		root.setClipToPadding(false);
		root.addView(createTopAppBar());
		
		FrameLayout body = new FrameLayout(ctx);
		// Height 0 with weight 1 lets the body take all the vertical space left under the app bar.
		body.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 1f));
		body.setClipChildren(false);
		body.setClipToPadding(false);
		
		// 加载期间隐藏主内容，仅显示 loading 圈
		contentWrap = new LinearLayout(ctx);
		contentWrap.setOrientation(LinearLayout.VERTICAL);
		contentWrap.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
		contentWrap.setBackgroundColor(pageBg());
		contentWrap.setPadding(dp(CARD_PADDING_H_DP), dp(8), dp(CARD_PADDING_H_DP), dp(32));
		contentWrap.setClipChildren(false);
		contentWrap.setClipToPadding(false);
		contentWrap.setVisibility(View.GONE);
		
		// Hero 个人身份卡：头像区 + 昵称 + 等级徽标
		contentWrap.addView(createHero());
		contentWrap.addView(createSectionSpacer());
		
		// 账号信息
		contentWrap.addView(createGroupLabel("账号信息"));
		LinearLayout accountList = new LinearLayout(ctx);
		accountList.setOrientation(LinearLayout.VERTICAL);
		accountList.setClipChildren(false);
		accountList.setClipToPadding(false);
		// Each row starts at "--" so it shows a placeholder until cached or server data arrives;
		// the index/total pair sets its place in a four-card group.
		vId = addValueRow(accountList, 0, 4, "fingerprint", "账号 ID", "--");
		vUsername = addValueRow(accountList, 1, 4, "person", "登录账号", "--");
		vCurrency = addValueRow(accountList, 2, 4, "currency_yuan", "余额", "--");
		vApi = addValueRow(accountList, 3, 4, "apps", "所属应用", "--");
		contentWrap.addView(accountList);
		contentWrap.addView(createSectionSpacer());
		
		// 状态与会员
		contentWrap.addView(createGroupLabel("状态与会员"));
		LinearLayout stateList = new LinearLayout(ctx);
		stateList.setOrientation(LinearLayout.VERTICAL);
		stateList.setClipChildren(false);
		stateList.setClipToPadding(false);
		vState = addStatusRow(stateList, "verified", "账号状态", "--", null);
		// Only the VIP row gets a click action, which makes that card clickable and focusable in
		// createListItem.
		vVip = addStatusRow(stateList, "member", "会员状态", "--", null, () -> openVipCenter());
		// A one-slot array is the out-parameter through which addStatusRow hands back the card it
		// created, next to the returned value TextView.
		MaterialCardView[] bannedHolder = new MaterialCardView[1];
		vBanned = addStatusRow(stateList, "block", "封禁时间", "--", bannedHolder);
		cardBanned = bannedHolder[0];
		MaterialCardView[] expireHolder = new MaterialCardView[1];
		vExpire = addStatusRow(stateList, "calendar_month", "会员到期", "--", expireHolder);
		cardExpire = expireHolder[0];
		contentWrap.addView(stateList);
		
		// 默认隐藏封禁与到期卡片，按数据再显隐
		cardBanned.setVisibility(View.GONE);
		cardExpire.setVisibility(View.GONE);
		// 按可见的状态卡重排首尾圆角
		refreshStatusCorners();
		
		contentWrap.addView(createSectionSpacer());
		
		// 退出登录：全宽大胶囊强调按钮
		int logoutH = dp(56);
		// Corner radius is half of the 56dp height, which turns the card into a full pill shape.
		float logoutR = dp(28); // logoutH/2,胶囊、大圆角
		MaterialCardView logoutBtn = new MaterialCardView(ctx);
		logoutBtn.setCardElevation(0);
		logoutBtn.setStrokeWidth(0);
		logoutBtn.setClickable(true);
		logoutBtn.setFocusable(true);
		// The error-container colour marks the action as destructive; the click goes through a
		// confirmation dialog and does not log out directly.
		logoutBtn.setCardBackgroundColor(Theme.errorContainer); // tonal 错误色,告警不抢眼
		logoutBtn.setClipChildren(false);
		logoutBtn.setClipToPadding(false);
		logoutBtn.setShapeAppearanceModel(logoutBtn.getShapeAppearanceModel().toBuilder()
		                                      .setTopLeftCornerSize(logoutR).setTopRightCornerSize(logoutR)
		                                      .setBottomLeftCornerSize(logoutR).setBottomRightCornerSize(logoutR).build());
		LinearLayout.LayoutParams logoutLp = new LinearLayout.LayoutParams(-1, logoutH);
		logoutLp.topMargin = dp(12);
		logoutLp.bottomMargin = dp(4); // 底部给点呼吸边距
		logoutBtn.setLayoutParams(logoutLp);
		
		LinearLayout logoutInner = new LinearLayout(ctx);
		logoutInner.setOrientation(LinearLayout.HORIZONTAL);
		logoutInner.setGravity(Gravity.CENTER);
		logoutInner.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
		
		TextView logoutTv = new TextView(ctx);
		logoutTv.setText("退出登录");
		logoutTv.setTextSize(14);
		logoutTv.setTypeface(Typeface.DEFAULT_BOLD);
		logoutTv.setTextColor(Theme.onErrorContainer);
		logoutTv.setLetterSpacing(0.04f);
		logoutTv.setIncludeFontPadding(false);
		logoutInner.addView(logoutTv);
		logoutBtn.addView(logoutInner);
		logoutBtn.setOnClickListener(v -> confirmLogout());
		contentWrap.addView(logoutBtn);
		
		body.addView(contentWrap);
		
		// loading：轻量无文字覆盖，盖在 contentWrap 之上
		loadingWrap = new FrameLayout(ctx);
		loadingWrap.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
		loadingWrap.setBackgroundColor(pageBg());
		loadingWrap.setVisibility(View.GONE);
		loading = new LoadingIndicator(ctx);
		loading.setIndicatorColor(Theme.primary);
		// Size and container colour are each set inside their own try, so a failure in one setter
		// leaves the indicator usable with defaults.
		try {
			loading.setIndicatorSize(dp(38));
		} catch (Exception e) {}
		try {
			loading.setContainerColor(Theme.primaryContainer);
		} catch (Exception e) {}
		loading.setContentDescription("正在加载个人信息");
		FrameLayout.LayoutParams loadingLp = new FrameLayout.LayoutParams(
		-2, -2);
		loadingLp.gravity = Gravity.CENTER;
		loading.setLayoutParams(loadingLp);
		loadingWrap.addView(loading);
		body.addView(loadingWrap);
		
		root.addView(body);
		return root;
	}
	
	/**
	 * 加载期间切换显隐：仅显示 loading 圈，内容区隐藏，避免闪烁。
	 */
	private void showLoading(boolean on) {
		// Guards against calls before build() has created the two wrappers.
		if (contentWrap == null || loadingWrap == null) {
			return;
		}
		// The order inside each branch hides one view before showing the other, so the two never
		// appear together.
		if (on) {
			contentWrap.setVisibility(View.GONE);
			loadingWrap.setVisibility(View.VISIBLE);
		} else {
			loadingWrap.setVisibility(View.GONE);
			contentWrap.setVisibility(View.VISIBLE);
		}
	}
	
	//M3 Expressive 顶部栏
	private View createTopAppBar() {
		LinearLayout bar = new LinearLayout(ctx);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		bar.setBackgroundColor(pageBg());
		bar.setPadding(dp(8), dp(8), dp(8), dp(8));
		bar.setClipChildren(false);
		bar.setClipToPadding(false);
		// 设置高度但去掉轮廓，不绘制阴影
		bar.setElevation(dp(2));
		bar.setOutlineProvider(null);
		
		bar.addView(createBackButton());
		
		TextView title = new TextView(ctx);
		title.setText("个人信息");
		title.setTextSize(22);
		title.setTextColor(titleColorOf());
		title.setTypeface(Typeface.DEFAULT_BOLD);
		// Zero width with weight 1 makes the title fill the space between the back button and the
		// spacer.
		LinearLayout.LayoutParams titleLp =
		new LinearLayout.LayoutParams(0, -2, 1);
		titleLp.leftMargin = dp(8);
		title.setLayoutParams(titleLp);
		bar.addView(title);
		
		// An empty box the same size as the back button keeps the row balanced on both sides of
		// the title.
		ImageView spacer = new ImageView(ctx);
		spacer.setLayoutParams(new LinearLayout.LayoutParams(dp(TOP_BTN_SIZE_DP), dp(TOP_BTN_SIZE_DP)));
		bar.addView(spacer);
		
		return bar;
	}
	
	private View createBackButton() {
		LinearLayout.LayoutParams btnLp =
		new LinearLayout.LayoutParams(dp(TOP_BTN_SIZE_DP), dp(TOP_BTN_SIZE_DP));
		btnLp.leftMargin = dp(4);
		btnLp.rightMargin = dp(4);
		
		MaterialCardView btn = new MaterialCardView(ctx);
		btn.setCardBackgroundColor(cardBg());
		// A 20dp radius on a 40dp square turns the back button into a circle.
		btn.setRadius(dp(20));
		btn.setCardElevation(0);
		btn.setStrokeWidth(0);
		btn.setClickable(true);
		btn.setFocusable(true);
		btn.setLayoutParams(btnLp);
		
		ImageView iv = new ImageView(ctx);
		iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		iv.setImageDrawable(Icons.getDrawable(ctx, "arrow_back", Theme.onSurface));
		FrameLayout.LayoutParams ivLp =
		new FrameLayout.LayoutParams(dp(ICON_SIZE_DP), dp(ICON_SIZE_DP));
		ivLp.gravity = Gravity.CENTER;
		iv.setLayoutParams(ivLp);
		btn.addView(iv);
		
		// Closes the page through the plain finish(), unlike the system back key, which goes
		// through ContainerTransition.close.
		btn.setOnClickListener(v -> finish());
		return btn;
	}
	
	private View createHero() {
		MaterialCardView hero = new MaterialCardView(ctx);
		hero.setCardElevation(0);
		hero.setStrokeWidth(0);
		hero.setClickable(false);
		hero.setFocusable(false);
		hero.setCardBackgroundColor(Theme.primaryContainer);
		hero.setRadius(dp(20));
		hero.setClipChildren(false);
		hero.setClipToPadding(false);
		LinearLayout.LayoutParams heroLp =
		new LinearLayout.LayoutParams(-1, -2);
		heroLp.topMargin = dp(4);
		heroLp.bottomMargin = dp(16);
		hero.setLayoutParams(heroLp);
		
		LinearLayout inner = new LinearLayout(ctx);
		inner.setOrientation(LinearLayout.HORIZONTAL);
		inner.setGravity(Gravity.CENTER_VERTICAL);
		inner.setPadding(dp(CARD_PADDING_H_DP), dp(18), dp(CARD_PADDING_H_DP), dp(18));
		inner.setClipChildren(false);
		inner.setClipToPadding(false);
		
		// 头像区
		MaterialCardView avatar = new MaterialCardView(ctx);
		avatar.setCardElevation(0);
		avatar.setStrokeWidth(0);
		avatar.setClickable(false);
		avatar.setFocusable(false);
		// withAlpha(…, 0.20f) gives an alpha of (int)(0.20*255) = 51, a faint tint of the
		// on-container colour behind the avatar icon.
		avatar.setCardBackgroundColor(withAlpha(Theme.onPrimaryContainer, 0.20f));
		avatar.setRadius(dp(28));
		LinearLayout.LayoutParams avatarLp =
		new LinearLayout.LayoutParams(dp(56), dp(56));
		avatarLp.rightMargin = dp(16);
		avatar.setLayoutParams(avatarLp);
		
		ImageView avIcon = new ImageView(ctx);
		avIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		avIcon.setImageDrawable(Icons.getDrawable(ctx, "person", Theme.onPrimaryContainer));
		FrameLayout.LayoutParams avIconLp =
		new FrameLayout.LayoutParams(dp(28), dp(28));
		avIconLp.gravity = Gravity.CENTER;
		avIcon.setLayoutParams(avIconLp);
		avatar.addView(avIcon);
		inner.addView(avatar);
		
		// 昵称 + 等级徽标
		LinearLayout name = new LinearLayout(ctx);
		name.setOrientation(LinearLayout.VERTICAL);
		name.setClipChildren(false);
		name.setClipToPadding(false);
		name.setLayoutParams(new LinearLayout.LayoutParams(
		0, -2, 1));
		
		vName = new TextView(ctx);
		vName.setText("--");
		vName.setTextSize(22);
		vName.setTypeface(Typeface.DEFAULT_BOLD);
		vName.setTextColor(Theme.onPrimaryContainer);
		name.addView(vName);
		
		LinearLayout badgeRow = new LinearLayout(ctx);
		badgeRow.setOrientation(LinearLayout.HORIZONTAL);
		badgeRow.setGravity(Gravity.CENTER_VERTICAL);
		LinearLayout.LayoutParams badgeRowLp =
		new LinearLayout.LayoutParams(-2, -2);
		badgeRowLp.topMargin = dp(6);
		badgeRow.setLayoutParams(badgeRowLp);
		// Created with highlight=false and the "普通用户" text; applyInfo and fillFromLocal later
		// overwrite only its text, not its colours.
		vVipBadge = badge(badgeRow, "普通用户", false);
		
		name.addView(badgeRow);
		inner.addView(name);
		
		hero.addView(inner);
		return hero;
	}
	
	// 等级/标签徽标：小圆角底色，文字加粗。
	private TextView badge(LinearLayout parent, String text, boolean highlight) {
		TextView tv = new TextView(ctx);
		tv.setText(text);
		tv.setTextSize(12);
		tv.setTypeface(Typeface.DEFAULT_BOLD);
		tv.setPadding(dp(8), dp(3), dp(8), dp(3));
		// Non-highlight text uses alpha 204 (0.80*255) and the background uses alpha 30 (0.12*255
		// = 30.6, truncated); highlight uses full text and alpha 61 for the background.
		tv.setTextColor(highlight ? Theme.onPrimaryContainer : withAlpha(Theme.onPrimaryContainer, 0.80f));
		GradientDrawable bg = new GradientDrawable();
		bg.setCornerRadius(dp(4));
		bg.setColor(highlight ? withAlpha(Theme.onPrimaryContainer, 0.24f) : withAlpha(Theme.onPrimaryContainer, 0.12f));
		tv.setBackground(bg);
		LinearLayout.LayoutParams lp =
		new LinearLayout.LayoutParams(-2, -2);
		lp.leftMargin = dp(6);
		tv.setLayoutParams(lp);
		parent.addView(tv);
		return tv;
	}
	
	// 单行 Item：[icon][title][value][trailing]
	private View createListItem(int index, int total, String icon, String title,
	                            String value, String trailing, View trailingView, Runnable onClick,
	                            TextView[] valueHolder) {
		MaterialCardView card = new MaterialCardView(ctx);
		card.setCardElevation(0);
		// A card is clickable and focusable only when it has a click action, so plain value rows
		// do not react to taps.
		card.setClickable(onClick != null);
		card.setFocusable(onClick != null);
		card.setCardBackgroundColor(cardBg());
		card.setStrokeWidth(0);
		card.setClipChildren(false);
		card.setClipToPadding(false);
		
		setCardCorners(card, index, total);
		LinearLayout.LayoutParams cardLp =
		new LinearLayout.LayoutParams(-1, -2);
		// Every card except the last in its group gets a 2dp bottom gap; for the status group,
		// refreshStatusCorners() later recomputes this from visibility.
		if (index < total - 1) {
			cardLp.bottomMargin = dp(LIST_GAP_DP);
		}
		card.setLayoutParams(cardLp);
		
		LinearLayout inner = new LinearLayout(ctx);
		inner.setOrientation(LinearLayout.HORIZONTAL);
		inner.setGravity(Gravity.CENTER_VERTICAL);
		inner.setPadding(dp(CARD_PADDING_H_DP), dp(CARD_PADDING_V_DP), dp(CARD_PADDING_H_DP), dp(CARD_PADDING_V_DP));
		inner.setMinimumHeight(dp(LIST_ITEM_MIN_HEIGHT_DP));
		inner.setClipChildren(false);
		inner.setClipToPadding(false);
		
		// leading icon（仅在指定时显示）
		if (icon != null) {
			ImageView ivIcon = new ImageView(ctx);
			ivIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			ivIcon.setImageDrawable(Icons.getDrawable(ctx, icon, Theme.primary));
			LinearLayout.LayoutParams ivLp =
			new LinearLayout.LayoutParams(dp(ICON_SIZE_DP), dp(ICON_SIZE_DP));
			ivLp.rightMargin = dp(16);
			ivLp.gravity = Gravity.CENTER_VERTICAL;
			ivIcon.setLayoutParams(ivLp);
			inner.addView(ivIcon);
		}
		
		// title（纵向居中)
		LinearLayout textCol = new LinearLayout(ctx);
		textCol.setOrientation(LinearLayout.VERTICAL);
		textCol.setGravity(Gravity.CENTER_VERTICAL);
		LinearLayout.LayoutParams textLp =
		new LinearLayout.LayoutParams(0, -2, 1);
		textLp.gravity = Gravity.CENTER_VERTICAL;
		textCol.setLayoutParams(textLp);
		
		TextView tvTitle = new TextView(ctx);
		tvTitle.setText(title);
		tvTitle.setTextSize(14);
		tvTitle.setTextColor(titleColorOf());
		tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
		tvTitle.setGravity(Gravity.CENTER_VERTICAL);
		tvTitle.setIncludeFontPadding(false);
		textCol.addView(tvTitle);
		
		TextView tvValue = null;
		// The value TextView exists only for a non-empty value; with an empty value valueHolder
		// receives null and later setVal calls on it just return.
		if (value != null && !value.isEmpty()) {
			tvValue = new TextView(ctx);
			tvValue.setText(value);
			tvValue.setTextSize(12);
			tvValue.setTextColor(subColorOf());
			tvValue.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
			// 与 title 同样居中,末尾留 2dp 与 trailing 间隔
			tvValue.setIncludeFontPadding(false);
			tvValue.setPadding(dp(8), 0, dp(2), 0);
			LinearLayout.LayoutParams valLp =
			new LinearLayout.LayoutParams(-2, -2);
			valLp.gravity = Gravity.CENTER_VERTICAL;
			tvValue.setLayoutParams(valLp);
		}
		
		// Written even when tvValue is null, so a caller always reads back a defined slot.
		if (valueHolder != null) {
			valueHolder[0] = tvValue;
		}
		inner.addView(textCol);
		if (tvValue != null) {
			inner.addView(tvValue);
		}
		
		// trailing: custom view or trailing text
		if (trailingView != null) {
			inner.addView(trailingView);
		} else if (trailing != null && !trailing.isEmpty()) {
			TextView tvTrailing = new TextView(ctx);
			tvTrailing.setText(trailing);
			tvTrailing.setTextSize(12);
			tvTrailing.setTextColor(subColorOf());
			LinearLayout.LayoutParams tLp =
			new LinearLayout.LayoutParams(-2, -2);
			tLp.rightMargin = dp(4);
			tvTrailing.setLayoutParams(tLp);
			inner.addView(tvTrailing);
		}
		
		card.addView(inner);
		if (onClick != null) {
			card.setOnClickListener(v -> onClick.run());
		}
		return card;
	}
	
	private TextView addValueRow(LinearLayout parent, int index, int total,
	                             String icon, String title, String value) {
		TextView[] holder = new TextView[1];
		// Returns the value TextView so the caller can update the row later; with the "--" value
		// used here it is never null.
		parent.addView(createListItem(index, total, icon, title, value, null, null, null, holder));
		return holder[0];
	}
	
	private TextView addStatusRow(LinearLayout parent, String icon, String title,
	                              String value, MaterialCardView[] holder) {
		return addStatusRow(parent, icon, title, value, holder, null);
	}
	
	private TextView addStatusRow(LinearLayout parent, String icon, String title,
	                              String value, MaterialCardView[] holder, Runnable onClick) {
		TextView[] vh = new TextView[1];
		// Created as a lone card (index 0 of 1, all corners large); refreshStatusCorners() assigns
		// the real group position once visibility is known.
		MaterialCardView card = (MaterialCardView)
		                        createListItem(0, 1, icon, title, value, null, null, onClick, vh);
		parent.addView(card);
		// Registering the card here is what lets refreshStatusCorners() find it later; a status
		// card added any other way would keep its lone-card corners.
		statusCards.add(card);
		if (holder != null) {
			holder[0] = card;
		}
		return vh[0];
	}
	
	//会员中心入口（点「会员状态」行跳转）
	private void openVipCenter() {
		// Throwable is caught, so a failed launch leaves the user on this page with no message.
		try {
			startActivity(new Intent(ctx, VipCenterActivity.class));
		} catch (Throwable ignored) {}
	}
	
	/**
	 * Sets corners by position. With total 4: index 0 is large-top/small-bottom, 1 and 2 are small
	 * all round, 3 is small-top/large-bottom. With total ≤ 1, all corners are large.
	 */
	private void setCardCorners(MaterialCardView card, int index, int total) {
		float large = dp(CORNER_LARGE_DP);
		float small = dp(CORNER_SMALL_DP);
		float topStart, topEnd, bottomStart, bottomEnd;
		if (total <= 1) {
			topStart = topEnd = bottomStart = bottomEnd = large;
		} else if (index == 0) {
			topStart = topEnd = large;
			bottomStart = bottomEnd = small;
		} else if (index == total - 1) {
			topStart = topEnd = small;
			bottomStart = bottomEnd = large;
		} else {
			topStart = topEnd = bottomStart = bottomEnd = small;
		}
		card.setShapeAppearanceModel(card.getShapeAppearanceModel()
		                             .toBuilder()
		                             .setTopLeftCornerSize(topStart)
		                             .setTopRightCornerSize(topEnd)
		                             .setBottomLeftCornerSize(bottomStart)
		                             .setBottomRightCornerSize(bottomEnd)
		                             .build());
	}
	
	/**
	 * 按当前【可见】的卡重排状态组首尾圆角 + 间距，避免隐藏卡造成孤卡圆角。
	 */
	private void refreshStatusCorners() {
		// Collects only the registered cards that are VISIBLE, keeping their registration order.
		// Example: with banned hidden and expire shown, vis = [state, VIP, expire], so expire gets
		// the large bottom corners and a 0 margin.
		List<MaterialCardView> vis = new ArrayList<>();
		for (MaterialCardView c : statusCards) {
			if (c != null && c.getVisibility() == View.VISIBLE) {
				vis.add(c);
			}
		}
		int total = vis.size();
		for (int i = 0; i < total; i++) {
			MaterialCardView c = vis.get(i);
			setCardCorners(c, i, total);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) c.getLayoutParams();
			if (lp != null) {
				// The last visible card loses its bottom margin, so no 2dp gap is left under the
				// group when trailing cards are hidden.
				lp.bottomMargin = (i < total - 1) ? dp(LIST_GAP_DP) : 0;
				// The params object is re-applied so the view requests a new layout with the
				// changed margin.
				c.setLayoutParams(lp);
			}
		}
	}
	
	private TextView createGroupLabel(String text) {
		TextView label = new TextView(ctx);
		label.setText(text);
		label.setTextSize(14);
		label.setTextColor(Theme.primary);
		label.setTypeface(Typeface.DEFAULT_BOLD);
		label.setPadding(dp(4), dp(8), 0, dp(8));
		return label;
	}
	
	private View createSectionSpacer() {
		View spacer = new View(ctx);
		spacer.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(SECTION_GAP_DP)));
		return spacer;
	}
	
	/**
	 * 解析等级标签：
	 * 由 membershipTime + membership 经 VipManager 识别 vipType，并校验是否仍生效。
	 * 到期/无会员都回退为「普通用户」。
	 */
	private String resolveVipLabel(String membershipTimePrecheck, String membershipField) {
		try {
			// Any exception from VipManager falls through to the outer catch and yields "普通用户", so
			// a bad cached value can never show a member label.
			int vipType = VipManager.typeFrom(membershipTimePrecheck, membershipField);
			boolean active = VipManager.isActive(vipType, membershipTimePrecheck);
			if (vipType == 0 || !active) {
				return "普通用户";
			}
			try {
				if (VipManager.isPermanent(vipType)) {
					return "永久会员";
				}
				String tn = VipManager.typeName(vipType);
				if (tn != null && !tn.isEmpty()) {
					// Adds the "会员" suffix only when it is missing, so a type name "X" becomes
					// "X会员" while a name that already ends in "会员" is kept as is.
					return tn.endsWith("会员") ? tn : (tn + "会员");
				}
			} catch (Throwable ignored) {}
			// Reached when the type is active but has no usable name, or when the naming calls
			// throw.
			return "会员";
		} catch (Throwable e) {
			return "普通用户";
		}
	}
	
	/** 永久会员到期显示文案：统一「永久有效 · 终身特权」。 */
	private static String permanentExpireText() {
		return "永久有效 · 终身特权";
	}
	
	/**
	 * 解析到期显示文案：到期时间远于 10 年视为永久，走统一永久文案；
	 * 否则回退 VipManager 倒计时/日期。无有效时间时返回 ""（由调用方隐藏卡片）。
	 */
	private String resolveExpireText(String membershipTimePrecheck, String membershipField) {
		// notEmpty also rejects "0", "null" and values starting with "1970-01-01", so these count
		// as having no expiry time.
		if (!notEmpty(membershipTimePrecheck)) {
			return "";
		}
		long ts = 0L;
		// A parse failure leaves ts at 0, which the next check turns into "".
		try { ts = VipManager.parseServerTime(membershipTimePrecheck); } catch (Throwable ignored) {}
		if (ts <= 0) {
			return "";
		}
		// 远期（> 10 年）→ 永久口径，统一文案
		if (ts - System.currentTimeMillis() > 10L * 365L * 24L * 60L * 60L * 1000L) {
			return permanentExpireText();
		}
		try {
			String remaining = VipManager.remainingText(
			membershipTimePrecheck, membershipField == null ? "" : membershipField);
			// When remainingText returns nothing, the plain expiry-date text is used instead.
			return notEmpty(remaining) ? remaining : VipManager.expireText(membershipTimePrecheck);
		} catch (Throwable e) {
			// This fallback is outside the try, so an exception from expireText here propagates to
			// the caller.
			return VipManager.expireText(membershipTimePrecheck);
		}
	}
	
	/**
	 * 统一绑定「会员到期」行：无有效 membershipTime 或无可显示文案 → 整卡不显示；
	 * 有值则写入文案。之后刷新状态组圆角。
	 */
	private void bindExpireRow(TextView valueView, MaterialCardView card, String expireVal, String memberVal) {
		// Returns before refreshStatusCorners(), so a missing card leaves the corners as they
		// were.
		if (card == null) {
			return;
		}
		// Two separate checks hide the card: a missing time, or a time that resolveExpireText
		// cannot turn into any text.
		if (!notEmpty(expireVal)) {
			card.setVisibility(View.GONE);
		} else {
			String text = resolveExpireText(expireVal, memberVal);
			if (!notEmpty(text)) {
				card.setVisibility(View.GONE);
			} else {
				if (valueView != null) {
					valueView.setText(text);
				}
				card.setVisibility(View.VISIBLE);
			}
		}
		// Corners are recomputed on every bind, even when visibility did not change, because the
		// banned card may have changed just before.
		refreshStatusCorners();
	}
	
	// 从 JSON 值提取 membership 状态（兼容 Boolean/Number/String）
	private String extractMembershipVal(JSONObject data) {
		try {
			// opt returns JSONObject.NULL for an explicit null and Java null for a missing key;
			// both end as "". A Boolean true becomes "会员", and a number such as 1 becomes "1".
			Object v = data.opt("membership");
			if (v instanceof Boolean) {
				return (Boolean) v ? "会员" : "";
			}
			if (v != null && v != JSONObject.NULL) {
				return String.valueOf(v);
			}
		} catch (Exception ignored) {}
		return "";
	}
	
	// 从 SharedPreferences 提取 membership 状态
	private String extractMembershipVal(SharedPreferences sp) {
		try {
			// Read through getAll() rather than getString, so a stored non-String value is
			// converted here instead of making getString throw; the Boolean case mirrors the JSON
			// version.
			Object v = sp.getAll().get("membership");
			if (v instanceof Boolean) {
				return (Boolean) v ? "会员" : "";
			}
			return v == null ? "" : String.valueOf(v);
		} catch (Exception e) {
			return "";
		}
	}
	
	private void load() {
		// 1) 读取登录缓存中的请求凭据
		String key = "", api = "";
		try {
			SharedPreferences sp = getSharedPreferences(PREFS_USER, MODE_PRIVATE);
			sp.getString("username", "");
			sp.getString("password", "");
			key = sp.getString("userKey", "");
			api = sp.getString("apiKey", "");
		} catch (Exception ignored) {
			api = "";
		}
		
		// 2) 先用本地 info 缓存预填充
		try {
			SharedPreferences sp = getSharedPreferences(PREFS_INFO, MODE_PRIVATE);
			String cacheUser = sp.getString("username", "");
			// The cache is used only when it holds a username, so an empty cache leaves every row
			// at its "--" placeholder.
			if (notEmpty(cacheUser)) {
				fillFromLocal(cacheUser, sp);
			}
		} catch (Exception ignored) {}
		
		// Without both credentials no request is sent, and the overlay is taken down so the cached
		// or placeholder content becomes visible.
		if (!notEmpty(key) || !notEmpty(api)) {
			showLoading(false);
			return;
		}
		
		ApiClient.getUserInfo(key, api,
		new ApiClient.ApiCallback() {
			@Override
			public void onSuccess(JSONObject result) {
				if (finished) {
					return;
				}
				try {
					// Only code 200 counts as success; a null result or a missing code (read as
					// -1) shows the server msg or "请求失败".
					if (result == null || result.optInt("code", -1) != 200) {
						String msg =
						result != null ?
						result.optString("msg", "请求失败") : "请求失败";
						toastSafe(msg);
						return;
					}
					JSONObject data = result.optJSONObject("data");
					// Data is cached before it is applied, so the next open prefills with the
					// latest server values even if applyInfo fails partway.
					if (data != null) {
						cacheInfo(data);
						applyInfo(data);
					} else {
						toastSafe("暂无资料");
					}
				} catch (Exception e) {
					toastSafe("数据解析失败");
				} finally {
					showLoading(false);
				}
			}
			
			@Override
			public void onError(String err) {
				if (finished) {
					return;
				}
				// A null or empty error string is replaced by a generic network message.
				toastSafe(err == null || err.isEmpty() ? "网络异常" : err);
				showLoading(false);
			}});
	}
	
	/**
	 * Mirrors applyInfo but reads from the cache; cached strings go through the same notEmpty
	 * rules, so cached "0" or "null" values show the placeholders.
	 */
	private void fillFromLocal(String username, SharedPreferences sp) {
		try {
			vName.setText(username);
		} catch (Exception ignored) {}
		setVal(vUsername, username, "--");
		setVal(vId, sp.getString("id", ""), "--");
		// 余额：本地缓存无值时显示 0（不用 "--"，与服务器重载后一致）
		String c = sp.getString("currency", "");
		// A blank or literal "null" balance is blanked first, so setVal shows "0", matching what
		// setCurrencyVal shows after a server reload.
		if (c == null || c.trim().isEmpty() || "null".equalsIgnoreCase(c.trim())) {
			c = "";
		}
		setVal(vCurrency, c, "0");
		setVal(vApi, sp.getString("api", ""), "--");
		setVal(vState, sp.getString("userState", ""), "--");
		String pretime = sp.getString("membershipTime", "");
		String mVal = extractMembershipVal(sp);
		// 等级徽标与会员状态强绑定：无效/到期即置「普通用户」，杜绝旧缓存残留 VIP
		String vipText = resolveVipLabel(pretime, mVal);
		setVal(vVip, vipText, "普通用户");
		setVal(vVipBadge, vipText, "普通用户");
		bindOptional(vBanned, cardBanned, sp.getString("bannedTime", ""));
		bindExpireRow(vExpire, cardExpire, pretime, mVal);
	}
	
	private void applyInfo(JSONObject data) {
		try {
			String username = data.optString("username", "");
			String userState = data.optString("userState", "");
			String pretime = data.optString("membershipTime", "");
			String mVal = extractMembershipVal(data);
			String vipText = resolveVipLabel(pretime, mVal);
			
			// The name rows are overwritten only by a non-empty server username, so a blank reply
			// keeps the cached name instead of resetting it to "--".
			if (notEmpty(username)) {
				vName.setText(username);
				vUsername.setText(username);
			}
			setVal(vId, data.optString("id", ""), "--");
			setCurrencyVal(vCurrency, data);
			setVal(vApi, data.optString("api", ""), "--");
			setVal(vState, userState, "--");
			setVal(vVip, vipText, "普通用户");
			setVal(vVipBadge, vipText, "普通用户");
			bindOptional(vBanned, cardBanned, data.optString("bannedTime", ""));
			bindExpireRow(vExpire, cardExpire, pretime, mVal);
		} catch (Exception ignored) {}
	}
	
	private void cacheInfo(JSONObject data) {
		try {
			SharedPreferences.Editor e =
			getSharedPreferences(PREFS_INFO, MODE_PRIVATE).edit();
			e.putString("id", data.optString("id", ""));
			e.putString("username", data.optString("username", ""));
			Object cur = data.opt("currency");
			e.putString("currency", cur instanceof Boolean ? ""
			            : cur instanceof Number ? String.valueOf(((Number) cur).intValue())
			            : data.optString("currency", ""));
			e.putString("api", data.optString("api", ""));
			e.putString("userState", data.optString("userState", ""));
			// membership is always stored as a String ("会员", "" or the value's text), so
			// extractMembershipVal(SharedPreferences) normally sees a String here.
			Object memObj = data.opt("membership");
			if (memObj instanceof Boolean) {
				e.putString("membership", (Boolean) memObj ? "会员": "");
			} else if (memObj != null && memObj != JSONObject.NULL) {
				e.putString("membership", String.valueOf(memObj));
			} else {
				e.putString("membership", "");
			}
			e.putString("bannedTime", data.optString("bannedTime", ""));
			e.putString("membershipTime", data.optString("membershipTime", ""));
			// commit() writes synchronously, so the cache is on disk before applyInfo runs right
			// after.
			e.commit();
		} catch (Exception ignored) {}
	}
	
	/** 可选字段：无值则隐藏整张卡片，有值则写入并显示。 */
	private void bindOptional(TextView tv, MaterialCardView card, String value) {
		if (card == null) {
			return;
		}
		// Values like "0" or "1970-01-01…" count as empty and hide the card, so an unset ban time
		// never shows.
		if (!notEmpty(value)) {
			card.setVisibility(View.GONE);
		} else {
			if (tv != null) {
				tv.setText(value);
			}
			card.setVisibility(View.VISIBLE);
		}
		// 显隐变化后重排状态组首尾圆角/间距，避免隐藏卡造成孤卡圆角
		refreshStatusCorners();
	}
	
	private void setVal(TextView tv, String val, String placeholder) {
		if (tv == null) {
			return;
		}
		// Uses notEmpty, so a real value of "0" also shows the placeholder.
		tv.setText(notEmpty(val) ? val : placeholder);
	}
	
	// 余额：缺失、Boolean、空串或 "null" 显示 0；数字取整数部分
	private void setCurrencyVal(TextView tv, JSONObject data) {
		if (tv == null) {
			return;
		}
		try {
			if (!data.has("currency")) {
				tv.setText("0");
				return;
			}
			Object raw = data.opt("currency");
			if (raw instanceof Boolean) {
				tv.setText("0");
				return;
			}
			// intValue() truncates toward zero, so 12.9 shows as "12" and -3.7 as "-3".
			if (raw instanceof Number) {
				tv.setText(String.valueOf(((Number) raw).intValue()));
				return;
			}
			// Anything that is not a Number or Boolean is shown as its trimmed text, so a string
			// such as "12.50" is shown unchanged and is not cut to an integer.
			String s = String.valueOf(raw).trim();
			tv.setText(s.isEmpty() || "null".equalsIgnoreCase(s) ? "0" : s);
		} catch (Exception e) {
			tv.setText("0");
		}
	}
	
	private boolean notEmpty(String v) {
		if (v == null) {
			return false;
		}
		String t = v.trim();
		// Treats "0" as empty as well, so zero values and zero timestamps are handled like missing
		// data in every caller.
		if (t.isEmpty() || "null".equalsIgnoreCase(t) || "0".equals(t)) {
			return false;
		}
		// Date strings at the epoch start count as unset, which hides banned and expiry cards
		// whose server value is zero-based.
		if (t.startsWith("1970-01-01")) {
			return false;
		}
		return true;
	}
	
	private void confirmLogout() {
		try {
			new MaterialAlertDialogBuilder(ctx)
			    .setTitle("退出登录")
			    .setMessage("确定要退出当前账号吗？")
			    .setPositiveButton("退出", (d, w) -> logout())
			    .setNegativeButton("取消", null)
			    .show();
		} catch (Exception e) {
			logout();
		}
	}
	
	private void logout() {
		try {
			// Both files are cleared, so the next open has neither credentials nor cached profile
			// and load() returns before any request.
			getSharedPreferences(PREFS_USER, MODE_PRIVATE).edit().clear().commit();
			getSharedPreferences(PREFS_INFO, MODE_PRIVATE).edit().clear().commit();
		} catch (Exception ignored) {}
		// 退出后要回我的页刷新为「未登录」态
		try { ProfilePage.markNeedRefresh(); } catch (Exception ignored) {}
		try {
			// RESULT_OK tells a caller that started this page for a result that the user logged
			// out.
			setResult(RESULT_OK);
		} catch (Exception ignored) {}
		Toast.makeText(ctx, "已退出登录", Toast.LENGTH_SHORT).show();
		finish();
	}
	
	//主题辅助（映射到 Theme 语义色）
	private int pageBg() {
		return Theme.surfaceContainerHigh;
	}
	
	private int cardBg() {
		return Theme.surface;
	}
	
	private int titleColorOf() {
		return Theme.onSurface;
	}
	
	private int subColorOf() {
		return Theme.onSurfaceVariant;
	}
	
	// 给颜色叠一个透明度（alpha 取 0~1）
	private int withAlpha(int color, float alpha) {
		// Replaces the top byte of the colour with alpha×255, clamped to 0–255; for example, 0.5
		// gives 127 (0x7F) on the colour's RGB bits.
		return (color & 0x00FFFFFF) | (Math.max(0, Math.min(255, (int) (alpha * 255))) << 24);
	}
	
	private int dp(float v) {
		// Adding 0.5 before the int cast rounds to the nearest pixel; at density 2.75, dp(16) =
		// 44.5 → 44.
		return (int)(v * ctx.getResources().getDisplayMetrics().density + 0.5f);
	}
	
	/**
	 * Swallows toast failures, because callbacks may reach here while the page is already
	 * finishing.
	 */
	private void toastSafe(String msg) {
		try {
			Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
		} catch (Exception ignored) {}
	}
	
	// 同步系统栏底色与明暗图标
	private void syncSystemBars() {
		try {
			Window w = getWindow();
			if (w == null) {
				return;
			}
			// Both bars use the page background colour, so they blend with the app bar and the
			// content.
			int barBg = Theme.surfaceContainerHigh;
			w.setStatusBarColor(barBg);
			w.setNavigationBarColor(barBg);
			// Each call is gated by the API level where it first became available: divider colour
			// 28, light status-bar icons 23, light navigation-bar icons 26.
			if (Build.VERSION.SDK_INT >= 28) {
				w.setNavigationBarDividerColor(barBg);
			}
			if (Build.VERSION.SDK_INT >= 23) {
				View dv = w.getDecorView();
				int flags = dv.getSystemUiVisibility();
				// A dark theme clears the light-bar flags so the icons turn light; a light theme
				// sets them so the icons turn dark on the light bars.
				if (Theme.isDark) {
					flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
					if (Build.VERSION.SDK_INT >= 26) {
						flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
					}
				} else {
					flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
					if (Build.VERSION.SDK_INT >= 26) {
						flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
					}
				}
				dv.setSystemUiVisibility(flags);
			}
		} catch (Exception ignored) {}
	}
	
	@Override
	public void onBackPressed() {
		// Back goes through ContainerTransition.close instead of the default handling, so the
		// closing transition plays.
		ContainerTransition.close(this);
	}
}
