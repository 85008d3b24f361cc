/*
 * Scrolls the given ScrollView to the owner's trackInfoScrollY with x kept at 0; the offset is
 * read when the runnable runs, not when it is built.
 */
package com.sylalor.sahih16;

import android.widget.ScrollView;

final class ScrollToPosition implements Runnable {
    final Audio63234 owner;
    final ScrollView scrollView;

    ScrollToPosition(Audio63234 owner, ScrollView scrollView) {
        this.owner = owner;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, owner.trackInfoScrollY);
    }
}
