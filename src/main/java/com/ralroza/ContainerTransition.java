/*
 * Runs Material container-transform transitions between activities, growing a tapped view into the
 * next page and shrinking it back on return. The launching side calls open or openCtx, which
 * clears the source window's own transitions, stores the view's color and corner radius in the
 * Intent and starts the activity with scene-transition options. The launched side calls
 * beforeCreate before setting its content, then bind or bindPage, which reads those extras,
 * installs enter and return transforms and postpones the enter transition until the content view
 * is first drawn. Per-activity state lives in weak maps so finished activities drop out, and close
 * defers finishing while the enter transform is still running.
 */
package com.ralroza;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.transition.Transition;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.google.android.material.shape.Shapeable;
import com.google.android.material.transition.platform.MaterialContainerTransform;
import com.google.android.material.transition.platform.MaterialContainerTransformSharedElementCallback;

import java.util.Map;
import java.util.WeakHashMap;

public final class ContainerTransition {

  public static final String PAGE_NAME = "ct_page_container";
  public static final String EXTRA_COLOR = "ct_card_color";
  public static final String EXTRA_RADIUS = "ct_card_radius";
  /**
   * Used for every transform and also part of the 820 ms fallback in markEntering.
   */
  public static final long DURATION = 320L;

  private static final float DEFAULT_RADIUS_DP = 24f;
  /**
   * Upper bound on waiting for the first draw before the postponed enter transition is forced to
   * start.
   */
  private static final long POSTPONE_TIMEOUT = 400L;

  /**
   * Called just before startActivity by openCtx and by the shared-element path of open; the plain
   * fallback in open does not call it.
   */
  private static OnLaunchListener sLaunchListener;
  public interface OnLaunchListener {
    void onLaunch(Activity activity);
  }

  public static void setLaunchListener(OnLaunchListener listener) {
    sLaunchListener = listener;
  }

  /**
   * A one-element array lets the transition listener and the delayed fallback flip the same flag,
   * which is true until the enter transform ends.
   */
  private static final Map<Activity, boolean[]> sEntering
      = new WeakHashMap<Activity, boolean[]>();

  /**
   * Marks a close requested during entry; complete removes it and finishes the activity.
   */
  private static final Map<Activity, Boolean> sPendingClose
      = new WeakHashMap<Activity, Boolean>();

  /**
   * Set once bind runs, so bindPage never installs a second set of transitions.
   */
  private static final Map<Activity, Boolean> sBound
      = new WeakHashMap<Activity, Boolean>();

  /**
   * Set only after a shared-element launch returns without throwing; consumeContainerLaunch
   * removes it, so it reports true once per launch.
   */
  private static final Map<Activity, Boolean> sContainerLaunch
      = new WeakHashMap<Activity, Boolean>();

  private ContainerTransition() {
  }

  /**
   * Must run before the activity sets its content, since requestFeature fails after that; the
   * failure is swallowed.
   */
  public static void beforeCreate(Activity activity) {
    if (activity == null) return;
    try {
      activity.getWindow().requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
    } catch (Throwable ignored) {}
  }

  public static void bind(Activity activity, String sharedElementName) {
    if (activity == null) return;
    // Missing extras stay 0, which bind treats as no card color and the default radius.
    int cardColor = 0;
    int cardRadius = 0;
    try {
      Intent it = activity.getIntent();
      if (it != null) {
        cardColor = it.getIntExtra(EXTRA_COLOR, 0);
        cardRadius = it.getIntExtra(EXTRA_RADIUS, 0);
      }
    } catch (Throwable ignored) {}
    bind(activity, sharedElementName, cardColor, cardRadius);
  }

  public static void bind(Activity activity, String sharedElementName,
                          int cardColor, int cardRadiusPx) {
    if (activity == null || sharedElementName == null) return;
    sBound.put(activity, Boolean.TRUE);

    // opaque blends any translucent color over Theme.background, while 0 passes through so build
    // can fall back to the theme color.
    final int cardCol = opaque(cardColor);
    final int pageCol = opaque(readPageBackground(activity));

    try {
      Window win = activity.getWindow();
      win.setAllowEnterTransitionOverlap(true);
      win.setAllowReturnTransitionOverlap(true);

      // The enter transform uses the page color, and the return transform is built with the card
      // color, each replaced by Theme.background when 0.
      MaterialContainerTransform enter =
          build(activity, true, pageCol, cardRadiusPx);
      // Must be given this exact transform object, since its end or cancel callback is what clears
      // the entering flag.
      markEntering(activity, enter);
      win.setSharedElementEnterTransition(enter);
      win.setSharedElementReturnTransition(
          build(activity, false, cardCol, cardRadiusPx));
      win.setSharedElementsUseOverlay(false);

      win.setBackgroundDrawable(new ColorDrawable(pageCol));

      View target = activity.findViewById(android.R.id.content);
      if (target != null) {
        // This name must match the one passed to the source's scene-transition options for the
        // framework to pair the two views.
        target.setTransitionName(sharedElementName);
        postponeUntilDrawn(activity, target);
      }

      activity.setEnterSharedElementCallback(
          new MaterialContainerTransformSharedElementCallback());

      win.setEnterTransition(build(activity, true, pageCol, cardRadiusPx));
      win.setReturnTransition(build(activity, false, cardCol, cardRadiusPx));
    } catch (Throwable ignored) {
    }
  }

  public static boolean isContainerBound(Activity activity) {
    if (activity == null) return false;
    return sBound.containsKey(activity);
  }

  public static boolean consumeContainerLaunch(Activity activity) {
    if (activity == null) return false;
    Boolean v = sContainerLaunch.remove(activity);
    return v != null && v.booleanValue();
  }

  public static void bindPage(Activity activity) {
    if (activity == null) return;
    if (sBound.containsKey(activity)) return;
    bind(activity, PAGE_NAME);
  }

  public static boolean openCtx(Context context, Intent intent) {
    return openCtx(context, intent, null);
  }

  public static boolean openCtx(Context context, Intent intent, View sharedElement) {
    // Without an Activity the launch needs NEW_TASK and no scene transition is possible, so false
    // is returned even when startActivity succeeds.
    Activity activity = findActivity(context);
    if (activity == null) {
      try {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
      } catch (Throwable ignored) {}
      return false;
    }
    try {
      // With an Activity found, NEW_TASK is removed so the launch stays in the source's task.
      intent.removeFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    } catch (Throwable ignored) {}
    // A detached view has no on-screen position to morph from, so the launch goes plain with the
    // source's transitions cleared.
    if (sharedElement != null && sharedElement.isAttachedToWindow()) {
      return open(activity, intent, sharedElement, PAGE_NAME);
    }
    prepareSource(activity);
    notifyLaunch(activity);
    try {
      activity.startActivity(intent);
    } catch (Throwable ignored) {
    }
    return false;
  }

  private static void notifyLaunch(Activity activity) {
    if (sLaunchListener != null && activity != null) {
      try { sLaunchListener.onLaunch(activity); } catch (Throwable ignored) {}
    }
  }

  /**
   * Unwraps ContextWrapper layers until an Activity is found, and stops with null at a context
   * that is neither.
   */
  private static Activity findActivity(Context context) {
    Context c = context;
    while (c != null) {
      if (c instanceof Activity) return (Activity) c;
      if (c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
      else return null;
    }
    return null;
  }

  public static boolean open(Activity source, Class<?> target,
                             View sharedElement, String sharedElementName) {
    if (source == null || target == null) return false;
    return open(source, new Intent(source, target), sharedElement, sharedElementName);
  }

  public static boolean open(Activity source, Intent intent,
                             View sharedElement, String sharedElementName) {
    if (source == null || intent == null) return false;

    // Run before any launch, so the source runs no exit or reenter transitions of its own.
    prepareSource(source);

    // Extras are written even when the shared-element path below is not taken.
    putCardVisual(intent, sharedElement);

    if (sharedElement != null
        && sharedElement.isAttachedToWindow()
        && sharedElementName != null) {
      try {
        Window win = source.getWindow();
        // All other views carrying this name are cleared first so the framework pairs only the
        // tapped view.
        clearSameName(win.getDecorView(), sharedElementName, sharedElement);

        sharedElement.setTransitionName(sharedElementName);

        ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(
            source, sharedElement, sharedElementName);

        notifyLaunch(source);
        source.startActivity(intent, options.toBundle());
        sContainerLaunch.put(source, Boolean.TRUE);
        return true;
      } catch (Throwable ignored) {
      }
    }
    // Reached when there is no usable shared element or the scene-transition launch threw; false
    // is returned either way.
    try {
      source.startActivity(intent);
    } catch (Throwable ignored) {
    }
    return false;
  }

  /**
   * Cards and chips give both color and radius, other Shapeable views give only radius, and a
   * missing color is then read from a plain background.
   */
  private static void putCardVisual(Intent intent, View sharedElement) {
    if (intent == null || sharedElement == null) return;
    int color = 0;
    int radius = 0;
    try {
      if (sharedElement instanceof MaterialCardView) {
        MaterialCardView card = (MaterialCardView) sharedElement;
        color = card.getCardBackgroundColor().getDefaultColor();
        radius = (int) card.getRadius();
      } else if (sharedElement instanceof Chip) {
        Chip chip = (Chip) sharedElement;
        color = chip.getChipBackgroundColor().getDefaultColor();
        radius = (int) chip.getChipCornerRadius();
        if (radius <= 0) radius = radiusOfShape(chip.getShapeAppearanceModel());
      } else if (sharedElement instanceof com.google.android.material.shape.Shapeable) {
        radius = radiusOfShape(
            ((com.google.android.material.shape.Shapeable) sharedElement)
                .getShapeAppearanceModel());
      }

      // A color of exactly 0 counts as unread, so the view's background drawable is tried next.
      if (color == 0) color = backgroundColorOf(sharedElement);
    } catch (Throwable ignored) {
    }
    // Whatever was read before a failure is still passed on.
    try {
      if (color != 0) intent.putExtra(EXTRA_COLOR, opaque(color));
      // A radius of 0 is not written, so the target falls back to DEFAULT_RADIUS_DP.
      if (radius > 0) intent.putExtra(EXTRA_RADIUS, radius);
    } catch (Throwable ignored) {
    }
  }

  private static int radiusOfShape(
      com.google.android.material.shape.ShapeAppearanceModel model) {
    if (model == null) return 0;
    try {
      // The corner size is resolved against a 100 by 100 box, so an absolute size returns itself
      // and a relative one such as 0.5 gives 50.
      return (int) model.getTopLeftCornerSize()
          .getCornerSize(new RectF(0f, 0f, 100f, 100f));
    } catch (Throwable ignored) {
      return 0;
    }
  }

  /**
   * While the enter transform is running, the request is stored and carried out by complete when
   * entry ends.
   */
  public static void close(Activity activity) {
    if (activity == null) return;
    final boolean[] entering = sEntering.get(activity);
    if (entering != null && entering[0]) {
      sPendingClose.put(activity, Boolean.TRUE);
      return;
    }
    finishWithTransition(activity);
  }

  private static void markEntering(final Activity activity,
                                   MaterialContainerTransform enter) {
    // Cleared by whichever comes first: end, cancel, or the fallback after POSTPONE_TIMEOUT +
    // DURATION + 100 = 820 ms. complete may run more than once, but the pending close is removed
    // on the first run, so finish happens once.
    final boolean[] state = new boolean[] { true };
    sEntering.put(activity, state);

    try {
      enter.addListener(new Transition.TransitionListener() {
        @Override public void onTransitionStart(Transition t) { }
        @Override public void onTransitionEnd(Transition t) {
          complete(activity, state);
        }
        @Override public void onTransitionCancel(Transition t) {
          complete(activity, state);
        }
        @Override public void onTransitionPause(Transition t) { }
        @Override public void onTransitionResume(Transition t) { }
      });
    } catch (Throwable ignored) {
    }

    try {
      View decor = activity.getWindow().getDecorView();
      decor.postDelayed(new Runnable() {
        @Override public void run() {
          complete(activity, state);
        }
      }, POSTPONE_TIMEOUT + DURATION + 100L);
    } catch (Throwable ignored) {
    }
  }

  private static void complete(Activity activity, boolean[] state) {
    state[0] = false;
    if (sPendingClose.remove(activity) != null) {
      finishWithTransition(activity);
    }
  }

  /**
   * finishAfterTransition is looked up by reflection, and any failure falls back to an immediate
   * finish with no animation.
   */
  private static void finishWithTransition(Activity activity) {
    try {
      java.lang.reflect.Method m =
          Activity.class.getMethod("finishAfterTransition");
      m.invoke(activity);
    } catch (Throwable ignored) {
      finishPlain(activity);
    }
  }

  private static void finishPlain(Activity activity) {
    try {
      activity.finish();
      // Passing 0, 0 suppresses the default window animation for this finish.
      activity.overridePendingTransition(0, 0);
    } catch (Throwable ignored) {
    }
  }

  /**
   * If postponing fails there is nothing to resume, so no draw hook is installed.
   */
  private static void postponeUntilDrawn(final Activity activity, final View target) {
    try {
      activity.postponeEnterTransition();
    } catch (Throwable ignored) {
      return;
    }

    // Lets the first-draw hook and the timeout together resume the transition only once.
    final boolean[] started = new boolean[] { false };

    final Runnable start = new Runnable() {
      @Override public void run() {
        if (!started[0]) {
          started[0] = true;
          try {
            activity.startPostponedEnterTransition();
          } catch (Throwable ignored) {
          }
        }
      }
    };

    try {
      ViewTreeObserver vto = target.getViewTreeObserver();
      vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
        @Override public boolean onPreDraw() {
          try {
            // Removed on its first call so later frames do not re-run it; returning true lets that
            // frame draw.
            target.getViewTreeObserver().removeOnPreDrawListener(this);
          } catch (Throwable ignored) {
          }
          start.run();
          return true;
        }
      });

      // Fallback for a view that does not draw within POSTPONE_TIMEOUT.
      target.postDelayed(start, POSTPONE_TIMEOUT);
    } catch (Throwable ignored) {
      start.run();
    }
  }

  /**
   * Takes the first direct child of the content view with a visible color background, then the
   * content view itself, then Theme.background.
   */
  private static int readPageBackground(Activity activity) {
    try {
      View content = activity.findViewById(android.R.id.content);
      if (content instanceof ViewGroup) {
        ViewGroup cg = (ViewGroup) content;
        for (int i = 0; i < cg.getChildCount(); i++) {
          int c = backgroundColorOf(cg.getChildAt(i));
          if (c != 0) return c;
        }
      }
      int c = backgroundColorOf(content);
      if (c != 0) return c;
    } catch (Throwable ignored) {
    }
    return Theme.background;
  }

  /**
   * Only plain color fills and, from API 24, gradient fills are read; a fully transparent color or
   * any other drawable returns 0, which callers treat as unknown.
   */
  private static int backgroundColorOf(View v) {
    if (v == null) return 0;
    try {
      Drawable d = v.getBackground();
      if (d instanceof ColorDrawable) {
        int c = ((ColorDrawable) d).getColor();
        if (Color.alpha(c) != 0) return c;
      }
      if (d instanceof GradientDrawable && Build.VERSION.SDK_INT >= 24) {
        ColorStateList csl = ((GradientDrawable) d).getColor();
        if (csl != null) {
          int c = csl.getDefaultColor();
          if (Color.alpha(c) != 0) return c;
        }
      }
    } catch (Throwable ignored) {
    }
    return 0;
  }

  private static MaterialContainerTransform build(
      Activity activity, boolean entering, int pageColor, int cardRadiusPx) {
    // The transform draws on the content view and targets only it, the same view bind names.
    MaterialContainerTransform t = new MaterialContainerTransform(activity, entering);
    t.setDrawingViewId(android.R.id.content);
    t.addTarget(android.R.id.content);
    t.setDuration(DURATION);

    // Entering covers the source with an opaque page-colored scrim; returning uses none.
    t.setScrimColor(
        entering ? (pageColor != 0 ? pageColor : Theme.background) : Color.TRANSPARENT);

    int cColor = pageColor != 0 ? pageColor : Theme.background;
    t.setAllContainerColors(cColor);

    t.setFadeMode(MaterialContainerTransform.FADE_MODE_IN);

    // With no card radius, 24 dp is rounded to pixels; at density 2.75 that is (int) (66 + 0.5) =
    // 66.
    int radiusPx = cardRadiusPx > 0 ? cardRadiusPx
        : (int) (DEFAULT_RADIUS_DP * activity.getResources()
            .getDisplayMetrics().density + 0.5f);

    ShapeAppearanceModel rounded = ShapeAppearanceModel.builder()
        .setAllCornerSizes(radiusPx).build();
    ShapeAppearanceModel square = ShapeAppearanceModel.builder().build();

    // Entering morphs rounded card corners into the square page, and returning reverses it.
    if (entering) {
      t.setStartShapeAppearanceModel(rounded);
      t.setEndShapeAppearanceModel(square);
    } else {
      t.setStartShapeAppearanceModel(square);
      t.setEndShapeAppearanceModel(rounded);
    }
    return t;
  }

  /**
   * Blends over Theme.background; for example 0x80FF0000 over white gives a = 128/255 ≈ 0.502, red
   * 255, green and blue round(255 × 0.498) = 127.
   */
  private static int opaque(int color) {
    if (color == 0 || Color.alpha(color) == 255) return color;
    float a = Color.alpha(color) / 255f;
    int bg = Theme.background;
    int r = Math.round(Color.red(color) * a + Color.red(bg) * (1f - a));
    int g = Math.round(Color.green(color) * a + Color.green(bg) * (1f - a));
    int b = Math.round(Color.blue(color) * a + Color.blue(bg) * (1f - a));
    return Color.rgb(r, g, b);
  }

  /**
   * Clears every source-side window transition and installs the exit callback that pairs with the
   * enter callback set in bind.
   */
  private static void prepareSource(Activity activity) {
    try {
      Window win = activity.getWindow();
      win.setSharedElementsUseOverlay(false);
      win.setExitTransition(null);
      win.setReenterTransition(null);
      win.setEnterTransition(null);
      win.setReturnTransition(null);
      win.setSharedElementExitTransition(null);
      win.setSharedElementReenterTransition(null);
    } catch (Throwable ignored) {
    }
    try {
      activity.setExitSharedElementCallback(
          new MaterialContainerTransformSharedElementCallback());
    } catch (Throwable ignored) {
    }
  }

  /**
   * Walks the tree depth-first; the kept view's subtree is skipped along with the view itself.
   */
  private static void clearSameName(View view, String name, View keep) {
    if (view == null || view == keep) return;
    try {
      if (name.equals(view.getTransitionName())) view.setTransitionName(null);
    } catch (Throwable ignored) {
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        clearSameName(group.getChildAt(i), name, keep);
      }
    }
  }

  public static boolean isBarAnimating(Activity activity) {
    return false;
  }
}
