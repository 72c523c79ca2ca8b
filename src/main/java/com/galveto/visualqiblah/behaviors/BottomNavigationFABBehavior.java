/*
 * Shifts a floating action button up by the height of a Snackbar while one is shown in the same
 * CoordinatorLayout, and puts it back when the Snackbar is gone. CoordinatorLayout uses
 * layoutDependsOn to decide which sibling views to track, calls onDependentViewChanged when a
 * tracked Snackbar moves, and calls onDependentViewRemoved when it leaves.
 */
package com.galveto.visualqiblah.behaviors;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.util.AttributeSet;
import android.view.View;

/**
 * Behavior for FAB above Bottom Navigation, to allow it to move with Snackbars.
 */
public final class BottomNavigationFABBehavior extends CoordinatorLayout.Behavior<FloatingActionButton> {

  public BottomNavigationFABBehavior(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override public boolean layoutDependsOn(CoordinatorLayout parent,
      FloatingActionButton child, View dependency) {
    return dependency instanceof Snackbar.SnackbarLayout;
  }

  @Override public void onDependentViewRemoved(CoordinatorLayout parent,
      FloatingActionButton child, View dependency) {
    child.setTranslationY(0);
  }

  @Override public boolean onDependentViewChanged(CoordinatorLayout parent,
      FloatingActionButton child, View dependency) {
    return moveAboveSnackbar(child, dependency);
  }

  private boolean moveAboveSnackbar(View child, View dependency) {
    boolean result = false;
    if (dependency instanceof Snackbar.SnackbarLayout) {
      float oldTranslation = child.getTranslationY();
      float dependencyHeight = dependency.getHeight();
      // With a Snackbar 48 px tall at translationY 48 (still hidden), the result is 0; at
      // translationY 0 (fully shown) it is -48, which lifts the button by the whole Snackbar
      // height.
      float newTranslation = dependency.getTranslationY() - dependencyHeight;
      child.setTranslationY(newTranslation);
      // Returning whether the offset changed tells CoordinatorLayout whether the child's position
      // moved.
      result = oldTranslation != newTranslation;
    }
    return result;
  }
}
