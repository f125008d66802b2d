/*
 * Keeps the shots of the current hole in memory, numbers them from 1 in list order, stores them
 * through ShotDatabase and tells RoundListeners about changes. startRound must run first, because
 * every database call uses the round it loads or creates. loadHole then fills the list for one
 * hole, and stopRound unregisters the reload receiver and requests a sync. Shot-list changes
 * notify with type 1 and are saved at once, while location and target changes notify with types 4
 * and 8 and are not saved.
 */
package app.shot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;

import app.model.LocationFix;
import app.util3.GeoUtils;
import com.google.android.gms.maps.model.LatLng;
import com.valrelio.mobile.core.entities.ScoreCard;
import com.valrelio.mobile.core.entities.Shot;
import sync.SyncAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Tracks the shot records of a round hole by hole, stores them and notifies listeners of
 * changes.
 */
public class ShotRoundTracker {
    private final Context context;
    private final boolean transientRound;
    private ShotDatabase database;
    private int holeNumber;

    public interface RoundListener {
        void onRoundUpdate(int updateType);
    }

    private LocationFix target;
    private Location lastLocation;
    private ScoreCard round;
    private List<Shot> shots = new ArrayList<>();
    private List<RoundListener> listeners = new ArrayList<>();
    private boolean unsaved = false;
    private long scoreId;
    private boolean nextHoleAvailable;

    public ShotRoundTracker(Context context, boolean transientRound) {
        this.context = context;
        this.transientRound = transientRound;
        database = new ShotDatabase(context);
    }

    /**
     * Example: three shots with any earlier numbering become 1, 2 and 3. Every call marks the
     * round unsaved, even when the list is not the current hole's.
     */
    private void renumberShots(List<Shot> shots) {
        int count = 1;
        for(Shot s: shots) {
            s.setShotNumber(count);
            count++;
        }
        unsaved = true;
    }

    private void insertShot(Shot shot, int position) {
        // A shot already in the list, by equals, is ignored, with no renumbering or notification.
        if(!shots.contains(shot)) {
            shots.add(position, shot);
            renumberShots(shots);
            requestRefresh(1);
        }
    }

    /**
     * On the reload broadcast the list is replaced from the database and the unsaved flag is
     * cleared. Notifying with locationTriggered false keeps the reloaded shots from being written
     * back.
     */
    private BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            shots.clear();
            shots.addAll(database.getShotsForHole(round.getId(), holeNumber));
            clearUnsaved();
            notifyRoundListeners(1, false);
        }
    };

    private void requestRefresh(int updateType) {
        notifyRoundListeners(updateType, true);
    }

    private void saveCurrentHole() {
        saveHole(shots, holeNumber);
    }

    /*
     * Replaces the stored shots of a hole with the given shots. The database changes are made
     * right away.
     */
    private void saveHole(List<Shot> shots, int holeNumber) {
        database.deleteHoleShots(round.getId(), holeNumber);

        for(Shot shot : shots) {
            database.insertShot(round.getId(), shot);
        }
    }

    public void setTarget(LocationFix target) {
        // A new target is taken when either target is null or when it lies more than 1 metre from
        // the current one, since Location.distanceTo measures in metres. A fix 0.5 m away is
        // ignored.
        if(target == null || this.target == null || target.toLocation().distanceTo(this.target.toLocation()) > 1) {
            this.target = target;
            requestRefresh(8);
        }
    }

    public void setLocation(Location loc) {
        // Compares references, so a new Location with the same coordinates still counts as a
        // change and triggers a refresh.
        if(lastLocation != loc) {
            this.lastLocation = loc;
            requestRefresh(4);
        }
    }

    public void clearUnsaved() {
        this.unsaved = false;
    }

    public void startRound(long courseVersionId, long customerId, long scoreId, long golferId, int endHole) {
        this.scoreId = scoreId;
        // An existing round for the score id is reused; otherwise a new one is inserted, which
        // gives it its id.
        round = database.getRoundByScore(scoreId);

        if(round == null) {
            round = new ScoreCard(courseVersionId, customerId, scoreId, golferId, endHole);
            database.insertRound(round);
        }

        IntentFilter filter = new IntentFilter("com.valrelio.mobile.SHOT_RECORDS_RELOADED");
        android.support.v4.content.LocalBroadcastManager.getInstance(context).registerReceiver(reloadReceiver,
                                                                                      filter);
    }

    public void stopRound() {
        android.support.v4.content.LocalBroadcastManager.getInstance(context).unregisterReceiver(reloadReceiver);
        saveIfNeeded();
    }

    /**
     * A null shot is ignored. Otherwise the shot type is set to 10, and the type 1 refresh saves
     * the hole.
     */
    public void updateShot(Shot oldShot, int newClubId) {
        if(oldShot != null) {
            oldShot.setClubType(newClubId);
            oldShot.setShotType(10);
            unsaved = true;
            requestRefresh(1);
        }
    }

    public void moveShot(Shot shot, LatLng newPosition) {
        shot.setShotType(3);
        shot.setLocation(GeoUtils.toLocation(newPosition));
        unsaved = true;
        requestRefresh(1);
    }

    public void addListener(ShotRoundTracker.RoundListener listener) {
        if(!listeners.contains(listener))
            listeners.add(listener);
    }

    /**
     * position -1 appends. Any other value is used as a list index, so it must lie between 0 and
     * the list size or add throws.
     */
    public Shot addShot(int clubId, String swingLogId, Date time, Location loc, int position) {
        Shot shot = new Shot(loc, clubId, swingLogId, time, holeNumber);
        shot.setShotType(9);

        if(position == -1) {
            insertShot(shot, shots.size());
        } else {
            insertShot(shot, position);
        }

        return shot;
    }

    public Shot addTrackedShot(Location loc, int clubId, String swingLogId, Date time, Location target,
                               String clubShortName) {
        Shot shot = new Shot(loc, clubId, swingLogId, time, holeNumber);
        shot.setShotType(4);
        shot.setTargetLocation(target);
        shot.setClubTypeCode(clubShortName);
        insertShot(shot, shots.size());

        return shot;
    }

    public void removeShot(Shot selectedShot) {
        if(selectedShot != null) {
            if(shots.remove(selectedShot)) {
                renumberShots(shots);
                requestRefresh(1);
            }
        }
    }

    public Shot findShot(Shot selectedShot) {
        if(shots.contains(selectedShot))
            return selectedShot;

        // otherwise look for a shot record that matches the given one
        for(Shot shot : shots) {
            if(shot.matchesShot(selectedShot))
                return shot;
        }

        return null;
    }

    public long getScoreId() {
        return scoreId;
    }

    public LocationFix getTarget() {
        return target;
    }

    public List<Shot> getShots() {
        // Returns a read-only view of the live list, so callers see later changes but cannot make
        // changes through it.
        return Collections.unmodifiableList(shots);
    }

    public ScoreCard getRound() {
        return round;
    }

    public Location getCurrentLocation() {
        // Falls back to the target's location when no last location is set, and returns null when
        // both are missing.
        return lastLocation != null? lastLocation : (
                target != null? target.toLocation() : null);
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    public boolean isNextHoleAvailable() {
        return nextHoleAvailable;
    }

    public boolean isUnsaved() {
        return unsaved;
    }

    /**
     * Moves a shot to another hole. removeShot first saves the current hole without it; the shot
     * is then placed among the new hole's stored shots by shot time, and that hole is saved and
     * synced. selectedShot must not be null.
     */
    public void reinsertShot(Shot selectedShot, int newHole) {
        removeShot(selectedShot);
        selectedShot.setHoleNumber(newHole);
        selectedShot.setShotType(3);

        List<Shot> shots = database.getShotsForHole(round.getId(), newHole);
        Collections.sort(shots, new Comparator<Shot>() {
            @Override
            public int compare(Shot shot, Shot shot2) {
                return shot.getShotTime().compareTo(shot2.getShotTime());
            }
        });

        // The shot goes before the first stored shot with a later time, and equal times go after.
        // Example: stored times 10:00, 10:05 and 10:10 with a shot at 10:07 give index 2, and a
        // shot later than all of them is appended.
        int insertAt = shots.size();
        for(Shot shot : shots) {
            if(shot.getShotTime().after(selectedShot.getShotTime())) {
                insertAt = shots.indexOf(shot);
                break;
            }
        }

        shots.add(insertAt, selectedShot);

        renumberShots(shots);
        saveHole(shots, newHole);

        if(!transientRound) {
            String collectionKey = "shot_tracking_round/" + round.getId();
            SyncAdapter.requestSync(context, collectionKey);
        }
    }

    /**
     * Listeners run before the save, and only type 1 updates raised through requestRefresh write
     * the current hole.
     */
    public void notifyRoundListeners(int updateType, boolean locationTriggered) {
        for(RoundListener listener : listeners) {
            listener.onRoundUpdate(updateType);
        }

        if(updateType == 1 && locationTriggered) {
            saveCurrentHole();
        }
    }

    public void loadHole(int holeNumber) {
        saveIfNeeded();
        this.holeNumber = holeNumber;
        lastLocation = null;
        shots.clear();
        shots.addAll(database.getShotsForHole(round.getId(), this.holeNumber));
        // True only when this hole has shots and a higher hole has stored shots. With shots on
        // holes 1 to 4, loading hole 3 gives true and hole 4 gives false.
        nextHoleAvailable = shots.size() != 0 &&
                this.holeNumber < database.getMaxHole(round.getId());
        notifyRoundListeners(1, false);
    }

    public void removeListener(RoundListener listener) {
        listeners.remove(listener);
    }

    /**
     * Only requests a sync and leaves the unsaved flag set; only clearUnsaved resets it.
     */
    public void saveIfNeeded() {
        if(!transientRound && unsaved) {
            String collectionKey = "shot_tracking_round/" + round.getId();
            SyncAdapter.requestSync(context, collectionKey);
        }
    }
}
