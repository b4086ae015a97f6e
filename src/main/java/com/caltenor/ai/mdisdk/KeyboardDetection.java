/*
 * Collects typing, focus, clipboard and autofill signals from EditText fields into string lists on
 * one shared instance. init must run first: it sets the reporter and clipboard manager and
 * registers a clipboard listener. That listener logs a copy, or a cut when more than two
 * characters were deleted within the last second. attachListenersToEditViews walks an activity's
 * view tree and passes each EditText to track. track attaches focus and text-change listeners that
 * append timing entries and detect pastes by comparing the inserted text with clipboard items.
 * cleanupListeners drops an activity's entries, and the getters join the lists, which keep
 * lengths, deltas and view ids rather than field text.
 */
package com.caltenor.ai.mdisdk;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.Nullable;

import com.caltenor.ai.mdisdk.sentry.SentryReporter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;

public class KeyboardDetection {
    /**
     * The first entry is an absolute epoch-ms timestamp, and the later entries are
     * "diff,delta,id".
     */
    public final List<String> keyboardEvents = new ArrayList<>();
    public final List<EditViewEntry> trackedEditViews = new ArrayList<>();
    public final List<String> focusEvents = new ArrayList<>();
    public final List<String> clipboardEvents = new ArrayList<>();

    /**
     * lastDeletionTime is set when more than two characters are removed at once, and the clipboard
     * listener uses it to tell a cut from a copy.
     */
    public long lastTextChangeTime;
    public long lastFocusTime;
    public String lastFocusedId = "";
    public long lastDeletionTime = 0;

    public ClipboardManager clipboardManager;
    public SentryReporter reporter;
    /**
     * Set once a field's whole text equals "mdisig" and never cleared here. EventHelper.post reads
     * it to gate its debug broadcast.
     */
    public Boolean debugSignalDetected = Boolean.FALSE;

    public static final KeyboardDetection INSTANCE = new KeyboardDetection();

    public static void init(SentryReporter reporter, Context context) {
        KeyboardDetection.getInstance().reporter = reporter;
        KeyboardDetection.getInstance().clipboardManager =
                (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Each init call adds another listener and none is removed, so calling init twice records
        // every copy twice.
        KeyboardDetection.getInstance().clipboardManager.addPrimaryClipChangedListener(
                new ClipboardManager.OnPrimaryClipChangedListener() {
                    @Override
                    public void onPrimaryClipChanged() {
                        try {
                            if (!KeyboardDetection.getInstance().clipboardManager.hasPrimaryClip()) {
                                return;
                            }
                            ClipData clip = KeyboardDetection.getInstance().clipboardManager.getPrimaryClip();

                            if (clip.getItemCount() == 0) {
                                Logger.error("invalid clipboard status");
                                return;
                            }

                            final ClipData.Item targetItem = clip.getItemAt(0);
                            ClipOperation clipOp = ClipOperation.COPY;
                            // For example, removing a 10-character selection gives a delta of -10
                            // at time t. A clip change at t+400 ms then records "mv", while one at
                            // t+1500 ms records "cp".
                            if (System.currentTimeMillis() - KeyboardDetection.getInstance().lastDeletionTime < 1000) {
                                clipOp = ClipOperation.CUT;
                            }
                            CharSequence data = targetItem.getText();
                            if (data != null) {
                                // The id is the field that last gained focus, which may be stale,
                                // or "" if no tracked field has been focused yet.
                                recordClipEvent(
                                        KeyboardDetection.getInstance(),
                                        clipOp,
                                        KeyboardDetection.getInstance().lastFocusedId,
                                        data.length());
                            }
                        } catch (Exception ex) {
                            KeyboardDetection.getInstance().reporter.report(ex);
                        }
                    }
                });
    }

    public static synchronized KeyboardDetection getInstance() {
        return INSTANCE;
    }

    public static final class EditViewEntry {
        @Nullable public final String activityName;
        public final String id;
        public final WeakReference<EditText> editText;

        public EditViewEntry(final String activityName, final String id, final EditText editText) {
            this.activityName = activityName;
            this.id = id;
            this.editText = new WeakReference<>(editText);
        }
    }

    public enum ClipOperation {
        COPY, PASTE, CUT;

        /**
         * These short codes are what appear as the first field of each clipboard entry.
         */
        @Override
        public String toString() {
            if (this == COPY) {
                return "cp";
            } else if (this == CUT) {
                return "mv";
            }
            return "p";
        }
    }

    /**
     * Entries take the form "op|epoch ms|id|length", for example "cp|1000|<id>|5". The text itself
     * is never stored.
     */
    public static void recordClipEvent(
            KeyboardDetection self, ClipOperation op, String id, int length) {
        self.clipboardEvents.add(
                String.format(Locale.US, "%s|%d|%s|%d", op.toString(), System.currentTimeMillis(), id, length));
    }

    /**
     * Duplicates are keyed on activity class name plus view id, so a second field with the same id
     * in the same activity is not tracked.
     */
    public void track(final String activityName, final String id, final EditText editText) {
        for (EditViewEntry entry : trackedEditViews) {
            if (entry.activityName.equals(activityName) && entry.id.equals(id)) {
                return;
            }
        }

        final KeyboardDetection self = this;
        // The EditText is held weakly in the entry, but the listeners attached below stay on the
        // view. setOnFocusChangeListener replaces any focus listener the app had already set on
        // that field.
        trackedEditViews.add(new EditViewEntry(activityName, id, editText));

        // event for entering an edittext view and leaving the edittext view, comma separated
        // data = [time since last event in ms(long), (f)ocus,(b)lur, view id]
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The very first event writes an absolute timestamp as a header that the later
                // diffs are anchored to. For example, focus at 5000 adds "5000" and then a diff of
                // about "0,f,<id>", and a blur at 5300 adds "300,b,<id>".
                if (self.focusEvents.isEmpty()) {
                    self.focusEvents.add(System.currentTimeMillis() + "");
                    self.lastFocusTime = System.currentTimeMillis();
                }
                Long tsDiff = System.currentTimeMillis() - self.lastFocusTime;
                self.focusEvents.add(String.format(Locale.US, "%d,%s,%s", tsDiff, (hasFocus ? "f" : "b"), id));
                self.lastFocusTime = System.currentTimeMillis();

                if (hasFocus) {
                    self.lastFocusedId = id;
                }
            }
        });

        // edittext keystroke timing
        // data = [timestamp diff, delta, view id]
        // delta = (+#)text inserted, (+1)normal character input, (-#)text removed, (-1) normal delete
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing one character gives +1 (count 1, before 0). Pasting 8 characters gives
                // +8. Replacing 3 selected characters with 1 gives -2.
                int delta = count - before;
                try {
                    if (self.keyboardEvents.isEmpty()) {
                        self.keyboardEvents.add(System.currentTimeMillis() + "");
                        self.lastTextChangeTime = System.currentTimeMillis();
                    }
                    Long tsDiff = System.currentTimeMillis() - self.lastTextChangeTime;
                    self.keyboardEvents.add(String.format(Locale.US, "%d,%d,%s", tsDiff, delta, id));
                    self.lastTextChangeTime = System.currentTimeMillis();

                    // s is the whole field text, so the signal is only seen when the entire field
                    // reads exactly "mdisig".
                    if (!self.debugSignalDetected && s.toString().equals("mdisig")) {
                        self.debugSignalDetected = Boolean.TRUE;
                    }

                    // Only insertions of three or more characters are checked as pastes, so a
                    // two-character paste is never recorded.
                    if (delta > 2) {
                        if (self.clipboardManager == null || !self.clipboardManager.hasPrimaryClip()) {
                            return;
                        }
                        // This is the inserted range. Each clip item whose text equals it adds its
                        // own PASTE entry.
                        CharSequence pasteData = s.subSequence(start, start + count);
                        ClipData clip = self.clipboardManager.getPrimaryClip();
                        if (clip.getItemCount() > 0) {
                            for (int idx = 0; idx < clip.getItemCount(); idx++) {
                                ClipData.Item targetItem = clip.getItemAt(idx);
                                // A non-text item such as an image or a link has no text.
                                if (targetItem.getText() == null) {
                                    continue;
                                }
                                String clipBoardData = targetItem.getText().toString();
                                if (clipBoardData.equals(pasteData.toString())) {
                                    recordClipEvent(self, ClipOperation.PASTE, id, clipBoardData.length());
                                }
                            }
                        }
                    } else if (delta < -2) {
                        // Only bulk removals of three or more characters are timestamped, which is
                        // what lets the clipboard listener label the next copy within a second as
                        // a cut.
                        self.lastDeletionTime = System.currentTimeMillis();
                    }
                } catch (Exception ex) {
                    self.reporter.report(ex);
                }
            }

            @Override
            public void afterTextChanged(Editable text) {

            }
        });
    }

    public synchronized String getKeyboardEvents() {
        return Utils.joinString("|", this.keyboardEvents);
    }

    public synchronized String getFocusData() {
        return Utils.joinString("|", focusEvents);
    }

    /**
     * Returns "" below API 28. isAutofilled is called by reflection, and each autofilled field
     * adds "0,<id>,<text length>". If the method is missing, the whole result is "". Any other
     * failure is reported and also discards the entries already gathered.
     */
    public String getAutofillInfo(final SentryReporter reporter) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return "";
        }
        List<String> autofills = new ArrayList<>();
        for (EditViewEntry entry : this.trackedEditViews) {
            try {
                // A field already collected by the garbage collector is skipped.
                EditText editText = entry.editText.get();
                if (editText != null && (boolean) View.class.getMethod("isAutofilled").invoke(editText)) {
                    autofills.add(String.format(Locale.US,
                            "0,%s,%d",entry.id, editText.getText().length()));
                }
            } catch (NoSuchMethodException notAvailable) {
                return "";
            } catch (Exception exception) {
                reporter.report(exception);
                return "";
            }
        }
        return Utils.joinString("|", autofills);
    }

    public void attachListenersToEditViews(final Activity activity) {
        String activityName = activity.getClass().getName();
        // Walks the tree breadth-first from the decor view's root. Children of an EditText are not
        // descended into, and only views present at this moment are found. Because track skips
        // known fields, a repeated call adds only new ones.
        View view = activity.getWindow().getDecorView().getRootView();
        if (!(view instanceof ViewGroup)) {
            reporter.report(new Error(String.format("root view is not viewgroup: %s", view.getClass().getName())));
            return;
        }
        ViewGroup rootView = (ViewGroup)view;
        Queue<ViewGroup> discoveredGroupViews = new LinkedList<>();
        discoveredGroupViews.add(rootView);
        while (!discoveredGroupViews.isEmpty()) {
            ViewGroup groupView = discoveredGroupViews.poll();
            for (int idx = 0; idx < groupView.getChildCount(); idx++) {
                View child = groupView.getChildAt(idx);
                if (child instanceof EditText) {
                    track(activityName, ViewIds.getId(child), (EditText)child);
                } else if (child instanceof ViewGroup) {
                    discoveredGroupViews.add((ViewGroup) child);
                }
            }
        }
    }

    /**
     * Removal is by class name, so entries from every instance of that activity class go. The
     * listeners stay on the views, and the events already recorded are kept.
     */
    public void cleanupListeners(final Activity activity) {
        String clazzName = activity.getClass().getName();
        for (Iterator<EditViewEntry> views = this.trackedEditViews.iterator(); views.hasNext();) {
            EditViewEntry entry = views.next();
            if (entry.activityName.equals(clazzName)) {
                views.remove();
            }
        }
    }

    public String getFormattedClipString() {
        return Utils.joinString(";", this.clipboardEvents);
    }
}
