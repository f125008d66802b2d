/*
 * Keeps the current hole index in the private shared-preferences file round_storage. Writes use
 * apply, so they finish asynchronously. getHoleIndex returns 0 when nothing was saved or after
 * clear, which removes every key in that file.
 */
package app.round2;

import android.content.Context;

import com.valrelio.mobile.core.entities.Hole;

public class RoundStorage {
    private final Context context;

    public RoundStorage(Context context) {
        this.context = context;
    }

    public void clear() {
        context.getSharedPreferences("round_storage", Context.MODE_PRIVATE).edit().clear().apply();
    }

    public int getHoleIndex() {
        return context.getSharedPreferences("round_storage", Context.MODE_PRIVATE).getInt("hole_index", 0);
    }

    public void saveHoleIndex(Hole hole) {
        context.getSharedPreferences("round_storage", Context.MODE_PRIVATE).edit().putInt("hole_index", hole.getIndex()).apply();
    }
}
