// Stand-in for Play Core's ReviewInfo (not served here): an empty token.
package com.google.android.play.core.review;

public class ReviewInfo {
    ReviewInfo() { }
}
