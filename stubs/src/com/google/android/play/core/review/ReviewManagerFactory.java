// Stand-in for Play Core's ReviewManagerFactory (not served here): the request always succeeds
// and the review flow completes without showing anything.
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;

import com.google.android.play.core.tasks.Task;

public class ReviewManagerFactory {
    public static ReviewManager create(Context context) {
        return new ReviewManager() {
            public Task<ReviewInfo> requestReviewFlow() { return new Task<>(true, new ReviewInfo()); }

            public Task<Void> launchReviewFlow(Activity activity, ReviewInfo info) { return new Task<>(true, null); }
        };
    }
}
