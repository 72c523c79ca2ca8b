/*
 * Slides a bottom navigation view out of sight as nested content scrolls down and back as it
 * scrolls up, keeping its offset between zero and its own height. When the coordinator checks
 * dependencies, any snackbar layout is re-anchored so it sits on top of the bar.
 */
package com.galveto.visualqiblah.behaviors

import android.content.Context
import android.support.design.widget.BottomNavigationView
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.Snackbar
import android.support.v4.view.ViewCompat
import android.util.AttributeSet
import android.view.Gravity
import android.view.View

class BottomNavigationBehavior : CoordinatorLayout.Behavior<BottomNavigationView>
{
  // MARK: - Construction

  constructor( context:Context, attributeSet:AttributeSet ) : super(context, attributeSet)
  {
  }

  // MARK: - Overrides

  override fun layoutDependsOn(parent:CoordinatorLayout?, child:BottomNavigationView, dependency:View):Boolean
  {
    // Re-anchoring is a side effect of this check, so it is applied again each time the
    // coordinator asks.
    if( dependency is Snackbar.SnackbarLayout )
    {
      this.anchorToSnackbar( child, dependency );
    }

    // The base answer is still returned, so the snackbar is not a layout dependency.
    return super.layoutDependsOn(parent, child, dependency);
  }

  override fun onStartNestedScroll(coordinatorLayout:CoordinatorLayout?, child:BottomNavigationView, directTargetChild:View?, target:View?, axes:Int, type:Int):Boolean
  {
    // Only purely vertical nested scrolls are accepted, since a combined axes value fails this
    // equality test.
    return axes == ViewCompat.SCROLL_AXIS_VERTICAL;
  }

  override fun onNestedPreScroll( coordinatorLayout:CoordinatorLayout?, child:BottomNavigationView, target:View?, dx:Int, dy:Int, consumed:IntArray?, type:Int )
  {
    super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type);

    // With height 56, translation 50 and dy 10, the sum 60 is clamped to 56, so the bar is fully
    // hidden. A negative dy moves it back toward 0. No part of dy is consumed.
    child.translationY = Math.max( 0f, Math.min(child.height.toFloat(), child.translationY + dy ) );
  }

  // MARK: - Private

  private fun anchorToSnackbar( child: BottomNavigationView, snackbar: Snackbar.SnackbarLayout )
  {
    var params = snackbar.layoutParams;

    // Only coordinator params carry the anchor fields.
    if( params !is CoordinatorLayout.LayoutParams )
      return;

    params.anchorId = child.id;
    params.anchorGravity = Gravity.TOP;
    params.gravity = Gravity.TOP;

    // Assigning the params back makes the snackbar request a new layout.
    snackbar.layoutParams = params;
  }
}
