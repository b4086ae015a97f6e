package com.caltenor.ai.mdisdk;

import android.view.View;
import android.view.ViewParent;

@SuppressWarnings("SpellCheckingInspection")
public class ViewIds {

  /**
   * A view with an id yields its resource entry name. Otherwise it yields a slash path of ancestor
   * names or class names, e.g. "/DecorView/LinearLayout/Button". The path starts with "/" when the
   * chain ends at a non-View parent.
   */
  public static String getId(View view) {
    String chosenViewName;
    if (view.getId() != View.NO_ID) {
      chosenViewName = view.getResources().getResourceEntryName(view.getId());
    } else {
      StringBuilder builder = new StringBuilder();
      builder.insert(0, view.getClass().getSimpleName());
      while (view.getParent() != null) {
        builder.insert(0, "/");
        ViewParent parent = view.getParent();
        if (parent instanceof View) {
          view = (View) parent;
          if (view.getId() != View.NO_ID) {
            builder.insert(0, view.getResources().getResourceEntryName(view.getId()));
          } else {
            builder.insert(0, view.getClass().getSimpleName());
          }
        } else {
          break;
        }
      }
      chosenViewName = builder.toString();
    }
    return chosenViewName;
  }
}
