package harness;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** What a person sees of a screen: its texts, and a picture of it. */
public final class Screens {
    private Screens() {
    }

    /** The texts of the TextViews (buttons included) that show on the laid-out screen. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, root.getWidth(), out);
        return out;
    }

    private static void collect(View view, int screenWidth, List<String> out) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // A closed drawer lies beside the screen.
        if (view.getVisibility() != View.VISIBLE || at[0] + view.getWidth() <= 0 || at[0] >= screenWidth) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), screenWidth, out);
            }
        }
    }

    /** Lays the window out at a phone's size and saves it as a PNG. */
    public static File screenshot(Activity activity, File file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        int width = 720;
        int height = 1280;
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
