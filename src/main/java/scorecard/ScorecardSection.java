/*
 * Base for one part of the scorecard table. The constructor inflates a container without attaching
 * it, and build fills the container through the subclass hooks in a fixed order before returning
 * it. Every section receives the same sequence of calls, so their rows line up.
 */
package scorecard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import app.session.UserStatus;

public abstract class ScorecardSection {

    private final ViewGroup container;

    public ScorecardSection(Context context, ViewGroup source, int resId) {
        LayoutInflater inflater = LayoutInflater.from(context);
        container = (ViewGroup)inflater.inflate(resId, source, false);
    }

    /**
     * Call build only after the subclass constructor finishes, since the hooks use fields set
     * after super returns.
     */
    public ViewGroup build() {
        addHeaderRows();

        addSecondaryRows();

        // Stat type 3: putts
        addStatRows(3L, false);

        if (UserStatus.getInstance().isPremiumUser()) {
            // Stat types 5 and 6: sand shots and penalty strokes
            addStatRows(5L, false);
            addStatRows(6L, false);
        }

        return container;
    }

    protected ViewGroup getContainer() {
        return container;
    }

    protected abstract void addHeaderRows();

    // Fairways
    protected abstract void addSecondaryRows();

    protected abstract void addStatRows(long statTypeId, boolean putt);

}
