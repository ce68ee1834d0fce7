package yalantis.com.sidemenu.interfaces;

import android.graphics.Bitmap;

/**
 * Stand-in for the side-menu library's interface, which no registry serves: a screen that the
 * side menu can take a picture of, with only the members that the app calls.
 */
public interface ScreenShotable {

    void takeScreenShot();

    Bitmap getBitmap();
}
