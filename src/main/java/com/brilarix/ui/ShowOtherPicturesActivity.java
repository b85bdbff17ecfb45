package com.brilarix.ui;

/**
 * The pictures of a state or a message, paged through full size; the same extras and viewer as
 * ShowLivingPicturesActivity ("pictures", "selection", "isMy").
 */
public class ShowOtherPicturesActivity extends ShowLivingPicturesActivity {
}
