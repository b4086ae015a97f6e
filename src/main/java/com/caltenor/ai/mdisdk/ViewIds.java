package com.caltenor.ai.mdisdk;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewParent;

@SuppressWarnings("SpellCheckingInspection")
public class ViewIds {

  /**
   * A view with an id yields its resource entry name, or the id's number when it has no entry.
   * Otherwise it yields a slash path of ancestor names or class names, e.g.
   * "/DecorView/LinearLayout/Button". The path starts with "/" when the chain ends at a non-View
   * parent.
   */
  public static String getId(View view) {
    String chosenViewName;
    if (view.getId() != View.NO_ID) {
      chosenViewName = entryName(view);
    } else {
      StringBuilder builder = new StringBuilder();
      builder.insert(0, view.getClass().getSimpleName());
      while (view.getParent() != null) {
        builder.insert(0, "/");
        ViewParent parent = view.getParent();
        if (parent instanceof View) {
          view = (View) parent;
          if (view.getId() != View.NO_ID) {
            builder.insert(0, entryName(view));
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

  /** An id generated at runtime has no resource entry and yields its number instead. */
  private static String entryName(View view) {
    try {
      return view.getResources().getResourceEntryName(view.getId());
    } catch (Resources.NotFoundException noEntry) {
      return String.valueOf(view.getId());
    }
  }
}
