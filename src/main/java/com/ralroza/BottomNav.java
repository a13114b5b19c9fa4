/*
 * Builds a three-tab Material bottom navigation bar inside a vertical LinearLayout and reports tab
 * switches to one listener. The constructor creates the container and calls buildContent, which
 * rebuilds the BottomNavigationView with theme colors, ripple, menu items and a selection
 * listener. currentIndex is shared between user taps and setSelectedIndex, so only real changes
 * reach the listener. refreshTheme reapplies Theme colors to the existing views without rebuilding
 * the menu.
 */
package com.ralroza;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;

class BottomNav {
  /**
   * Titles and icon names are matched by position, and TAB_COUNT must not exceed either array's
   * length because buildMd3Nav indexes both with it.
   */
  private static final String[] TAB_TITLES = {"首页", "分类", "我的"};
  private static final String[] TAB_ICONS = {"home", "category", "person"};
  private static final int TAB_COUNT = 3;
  private static final int NAV_HEIGHT_DP = 80;
  private static final int MD3_NAV_HEIGHT_DP = 80;

  private Context ctx;
  private LinearLayout root;
  private BottomNavigationView nav;
  private OnTabChangeListener listener;
  /**
   * Starts at 0, so the first tab is selected on build and a tap on it never reaches the listener.
   */
  private int currentIndex = 0;

  public interface OnTabChangeListener {
    void onTabChange(int index);
  }

  BottomNav(Context context) {
    ctx = context;
    root = new LinearLayout(ctx);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(Theme.surfaceContainer);
    root.setElevation(0);
    buildContent();
  }

  /**
   * Clearing root first means a rebuild never leaves two navigation views stacked in the
   * container.
   */
  private void buildContent() {
    root.removeAllViews();
    nav = null;
    buildMd3Nav();
  }

  private void buildMd3Nav() {
    nav = new BottomNavigationView(ctx);
    nav.setBackgroundColor(Theme.surfaceContainer);
    nav.setElevation(0);
    nav.setLabelVisibilityMode(BottomNavigationView.LABEL_VISIBILITY_LABELED);
    nav.setItemIconSize(Dimen.dp(24));
    nav.setMinimumHeight(Dimen.dp(64));

    // Both helpers return early when nav is null, so they must run after nav is created above.
    updateColorStateList();
    updateRippleEffect();

    nav.getMenu().clear();
    for (int i = 0; i < TAB_COUNT; i++) {
      // The item id equals the tab index, which the selection listener and setSelectedItemId rely
      // on; icons are built in white and then recolored by the tint list.
      nav.getMenu().add(Menu.NONE, i, Menu.NONE, TAB_TITLES[i]).setIcon(getIcon(TAB_ICONS[i], Color.WHITE));
    }

    // Returning true keeps the tapped item shown as selected even with no listener set, though in
    // that case currentIndex is not updated.
    nav.setOnNavigationItemSelectedListener(item -> {
      int id = item.getItemId();
      if (id != currentIndex && listener != null) {
        currentIndex = id;
        listener.onTabChange(id);
      }
      return true;
    });

    android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, Dimen.dp(MD3_NAV_HEIGHT_DP));
    nav.setLayoutParams(lp);
    root.addView(nav);

    // Reselects the stored tab after a rebuild; any callback this triggers sees an id equal to
    // currentIndex, so nothing is reported.
    if (currentIndex >= 0 && currentIndex < TAB_COUNT) {
      nav.setSelectedItemId(currentIndex);
    }
  }

  /**
   * Replaces the alpha byte, clamped to 0..255; for example alpha 0.38 gives (int) 96.9 = 96, so
   * 0xFF112233 becomes 0x60112233.
   */
  private int addAlphaToColor(int color, float alpha) {
    int alphaInt = Math.max(0, Math.min(255, (int) (alpha * 255)));
    return (color & 0x00FFFFFF) | (alphaInt << 24);
  }

  private void updateColorStateList() {
    if (nav == null) return;
    
    // ColorStateList uses the first matching row, so checked, pressed and focused win over
    // disabled, and the last row catches any other unchecked item.
    int[][] states = {
      {android.R.attr.state_checked},
      {android.R.attr.state_pressed},
      {android.R.attr.state_focused},
      {-android.R.attr.state_enabled},
      {-android.R.attr.state_checked}
    };
    
    int[] colors = {
      Theme.primary,
      Theme.primary,
      Theme.primary,
      addAlphaToColor(Theme.onSurfaceVariant, 0.38f),
      Theme.onSurfaceVariant
    };
    
    ColorStateList colorStateList = new ColorStateList(states, colors);
    nav.setItemIconTintList(colorStateList);
    nav.setItemTextColor(colorStateList);
    nav.setItemActiveIndicatorColor(ColorStateList.valueOf(Theme.secondaryContainer));
  }

  private void updateRippleEffect() {
    if (nav == null) return;
    try {
      int rippleColor = addAlphaToColor(Theme.primary, 0.2f);
      // A null content and mask give a ripple with no base fill, drawn in the primary color at
      // alpha 51 (0.2 × 255).
      nav.setItemBackground(new RippleDrawable(ColorStateList.valueOf(rippleColor), null, null));
    } catch (Exception e) {
      nav.setItemBackgroundResource(android.R.color.transparent);
    }
  }

  void refreshTheme() {
    try {
      if (root != null) {
        root.setBackgroundColor(Theme.surfaceContainer);
      }
      if (nav != null) {
        nav.setBackgroundColor(Theme.surfaceContainer);
        nav.setElevation(Dimen.dp(Theme.shadowElevation));
        updateColorStateList();
        updateRippleEffect();
        nav.invalidate();
      }
      if (root != null) {
        root.invalidate();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Falls back to Icons.placeholder when no drawable is made for the name; the 24 dp bounds match
   * setItemIconSize.
   */
  private Drawable getIcon(String name, int color) {
    Drawable draw = Icons.makeIconDrawable(ctx, name, color);
    if (draw != null) {
      draw.setBounds(0, 0, Dimen.dp(24), Dimen.dp(24));
      return draw;
    }
    return Icons.placeholder(ctx);
  }

  View getView() { return root; }

  void setOnTabChangeListener(OnTabChangeListener l) { listener = l; }

  int getCurrentIndex() { return currentIndex; }

  /**
   * Out-of-range or unchanged indices are ignored; the listener is not called from here, and
   * currentIndex is set before setSelectedItemId so the selection callback sees no change.
   */
  void setSelectedIndex(int index) {
    if (index < 0 || index >= TAB_COUNT) return;
    if (index == currentIndex) return;
    currentIndex = index;
    if (nav != null) {
      nav.setSelectedItemId(index);
    }
  }
}
