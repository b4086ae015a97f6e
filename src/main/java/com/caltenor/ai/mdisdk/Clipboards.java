/*
 * Records each text copy to the system clipboard as a timestamped entry that holds only the copied
 * text's length, and joins those entries for submission. The constructor registers this instance
 * as a primary-clip listener, so from then on onPrimaryClipChanged fills events, and
 * getFormattedString reads whatever has built up. Failures while reading a clip go to the
 * SentryReporter instead of propagating.
 */
package com.caltenor.ai.mdisdk;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.caltenor.ai.mdisdk.sentry.SentryReporter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Component for tracking external clipboard operation (copy) in Android.
 *
 * The clipboard listener registered here is never removed.
 */
public class Clipboards implements ClipboardManager.OnPrimaryClipChangedListener {
    public final ClipboardManager clipboardManager;
    /**
     * Entries look like "cp|<epoch ms>||<length>". For example, copying "hello" at time 1000 adds
     * "cp|1000||5". The list grows without bound.
     */
    public final List<String> events = new ArrayList<>();
    public final SentryReporter reporter;

    public Clipboards(Context applicationContext, SentryReporter reporter) {
        clipboardManager = (ClipboardManager)
                applicationContext.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboardManager.addPrimaryClipChangedListener(this);
        this.reporter = reporter;
    }

    @Override
    public void onPrimaryClipChanged() {
        try {
            ClipData clip = clipboardManager.getPrimaryClip();

            // An empty clip is logged and skipped; any exception thrown while reading the clip
            // lands in the catch below.
            if (clip.getItemCount() == 0) {
                Logger.error("invalid clipboard status");
                return;
            }

            // Only the first item is measured, and an item without text adds no entry.
            CharSequence data = clip.getItemAt(0).getText();
            if (data != null) {
                events.add(
                        String.format(Locale.US,
                                "cp|%d||%d", System.currentTimeMillis(), data.length()));
            }
        } catch (Exception ex) {
            reporter.report(ex);
        }
    }

    /**
     * Entries are separated by ";", while the fields inside each entry use "|".
     */
    public String getFormattedString() {
        return Utils.joinString(";", this.events);
    }
}
