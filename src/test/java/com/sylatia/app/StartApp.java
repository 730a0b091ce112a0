/*
 * Launches the main activity and waits for start-up to finish and settle. It then reports the
 * selected tab, the user id, the text of every visible view in the window and in any showing
 * dialog, and a PNG of the rendered window. Native graphics mode is what makes drawing the decor
 * view produce real pixels.
 */
package com.sylatia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.sylatia.app.model.MasterServiceBroker;
import com.sylatia.app.presentation.MainActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README: mvn -q test -Dtest=StartApp): the backend stand-in runs, the app's
 * custom environment points at it, MainActivity is launched as the launcher does, start-up is left
 * to settle, then what the screen shows is printed and target/screenshot.png is written.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        MainActivity activity = launch().get();
        // Start-up counts as done once a user id exists and the individual price has loaded.
        waitUntil(() -> MasterServiceBroker.getInstance().getUserId() != null
                && !MasterServiceBroker.getInstance().getIndividualPrice().isEmpty());
        // A deadline three seconds ahead; waitUntil polls until the clock passes it, which lets
        // remaining start-up work settle.
        long settle = System.currentTimeMillis() + 3000;
        waitUntil(() -> System.currentTimeMillis() > settle);

        BottomNavigationView navigation = activity.findViewById(R.id.bottom_navigation);
        System.out.println("Selected tab: " + navigation.getMenu().findItem(navigation.getSelectedItemId()).getTitle());
        System.out.println("User id: " + MasterServiceBroker.getInstance().getUserId());
        System.out.println("Screen texts:");
        printTexts(activity.getWindow().getDecorView());
        // The latest dialog may already be dismissed, hence the isShowing check.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog texts:");
            printTexts(dialog.getWindow().getDecorView());
        }

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; ARGB_8888 keeps full colour and alpha.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    /**
     * Depth-first walk that prints the non-empty text of each TextView in child order. A view that
     * is not VISIBLE is skipped together with all its children, so text inside hidden or gone
     * subtrees is left out.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
