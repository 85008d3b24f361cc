/*
 * Scrolls the given ScrollView to the owner's trackInfoScrollY with x kept at 0; the offset is
 * read when the runnable runs, not when it is built.
 */
package com.sylalor.sahih16;

import android.widget.ScrollView;

final class ScrollToPositionV2 implements Runnable {
    final Audio63235 owner;
    final ScrollView scrollView;

    ScrollToPositionV2(Audio63235 owner, ScrollView scrollView) {
        this.owner = owner;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, owner.trackInfoScrollY);
    }
}
