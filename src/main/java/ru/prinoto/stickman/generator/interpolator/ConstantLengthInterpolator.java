package ru.prinoto.stickman.generator.interpolator;

import com.google.common.base.Optional;
import com.google.common.collect.FluentIterable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import ru.prinoto.stickman.core.PictureMove;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.SlavesRegistry;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.units.UnitState;

/**
 * In-betweens that keep bone lengths: the base point moves straight from frame A to frame B, and
 * every other point turns around its parent, the start point of its edge, by the shorter way from
 * its angle in A to its angle in B. A bone that has the same length in A and B keeps that length
 * in every in-between; when the lengths differ, the length goes linearly from one to the other.
 */
public class ConstantLengthInterpolator implements IInterpolator {

    /**
     * Units are matched by exact name. A unit that is missing from the to frame, or whose points
     * differ there, keeps its from pose. Units that only the to frame has appear with it. Slaves
     * are put back onto their master points after all units are in-betweened.
     */
    @Override
    public List<Frame> interpolate(@Nonnull Frame from, @Nonnull Frame to, int framesNum, @Nonnull Scene scene) {
        List<Frame> result = new ArrayList<>(Math.max(framesNum, 0));
        if (framesNum <= 0) {
            return result;
        }

        List<PictureMove> bgMoves = tween(from.mBgMove, to.mBgMove, framesNum, Easing.EASING.NO);
        List<PictureMove> cameraMoves = tween(from.mCameraMove, to.mCameraMove, framesNum, Easing.EASING.NO);

        for (int k = 0; k < framesNum; k++) {
            Frame frame = copyOf(from, scene);

            // Entry 0 is the from frame as it is.
            if (k > 0) {
                for (Unit unit : frame.getUnits()) {
                    Optional<Unit> target = to.findUnitByExactName(unit.getName());
                    if (target.isPresent() && sameStructure(unit.mState, target.get().mState)) {
                        // The to frame is point framesNum of framesNum + 1, so it is never reached.
                        UnitState between = inbetweenStates(unit.mState, target.get().mState, k, framesNum + 1, Easing.EASING.NO);
                        unit.mState.setReusingPoints(between);
                    }
                }

                for (Unit unit : FluentIterable.from(frame.getUnits())
                        .toSortedList(new SlavesRegistry.SlaveryComparator())) {
                    unit.moveToMaster();
                }

                frame.mBgMove.set(bgMoves.get(k));
                frame.mCameraMove.set(cameraMoves.get(k));
                frame.onUnitsChanged();
            }

            result.add(frame);
        }

        return result;
    }

    /**
     * State number i of n evenly timed states that go from 'from' (i = 0) to 'to' (i = n - 1),
     * both ends included. The result is a new, unlinked state with the point ids, flags and
     * attachments of 'from'. Alpha and scale change linearly with the eased time; the discrete
     * properties (flip, face, assets state, arrange, meta) stay those of 'from' until the last
     * state, which is a copy of 'to'. Points of 'from' that 'to' lacks, or whose parent differs
     * there, keep their pose relative to their parent.
     */
    public UnitState inbetweenStates(@Nonnull UnitState from, @Nonnull UnitState to, int i, int n, Easing.EASING easing) {
        float time = n > 1 ? Math.max(0f, Math.min(1f, (float) i / (n - 1))) : 0f;

        if (time >= 1f && sameStructure(from, to)) {
            return to.copy(true);
        }

        float progress = Easing.ease(easing, time);

        UnitState result = from.copy(true);
        result.mAlpha = lerp(from.mAlpha, to.mAlpha, progress);
        result.mScale = lerp(from.mScale, to.mScale, progress);

        Map<Integer, UPoint> fromPoints = byId(from.mPoints);
        Map<Integer, UPoint> toPoints = byId(to.mPoints);
        Map<Integer, UPoint> resultPoints = byId(result.mPoints);

        Set<Integer> placed = new HashSet<>();
        for (UPoint p : result.mPoints) {
            place(p, fromPoints, toPoints, resultPoints, placed, progress);
        }

        return result;
    }

    /**
     * Moves of the background or the camera from start towards dest: entry i is at time
     * i / steps, so entry 0 equals start and dest itself is not included.
     */
    public static List<PictureMove> tween(@Nonnull PictureMove start, @Nonnull PictureMove dest, int steps, Easing.EASING easing) {
        List<PictureMove> moves = new ArrayList<>(Math.max(steps, 0));
        for (ru.prinoto.stickman.features.background.PictureMove step :
                ru.prinoto.stickman.features.background.PictureMove.tween(toBackgroundMove(start), toBackgroundMove(dest), steps, easing)) {
            PictureMove move = new PictureMove();
            move.scale = step.scale;
            move.rotate = step.rotate;
            move.translate[0] = step.translate[0];
            move.translate[1] = step.translate[1];
            moves.add(move);
        }
        return moves;
    }

    /**
     * A copy of the frame owned by the scene. Its origin is the index of the source frame in its
     * own scene, which is what movie code maps frame ranges by.
     */
    static Frame copyOf(@Nonnull Frame from, @Nonnull Scene scene) {
        Frame copy = from.clone(scene);
        Scene source = from.getScene();
        int index = source == null ? -1 : source.getIndexOf(from);
        copy.mOriginFrameIndex = index >= 0 ? index : from.mOriginFrameIndex;
        return copy;
    }

    /**
     * Parents are placed before their children. Marking a point before recursing stops on broken
     * parent chains that loop.
     */
    private static void place(@Nonnull UPoint p,
                              @Nonnull Map<Integer, UPoint> fromPoints,
                              @Nonnull Map<Integer, UPoint> toPoints,
                              @Nonnull Map<Integer, UPoint> resultPoints,
                              @Nonnull Set<Integer> placed,
                              float progress) {
        if (!placed.add(p.getId())) {
            return;
        }

        UPoint a = fromPoints.get(p.getId());
        UPoint b = toPoints.get(p.getId());
        UPoint parent = p.isBase() ? null : resultPoints.get(p.mParentId);

        // The base, or a point with no parent, moves in a straight line.
        if (parent == null) {
            if (b != null) {
                p.x = lerp(a.x, b.x, progress);
                p.y = lerp(a.y, b.y, progress);
            }
            return;
        }

        place(parent, fromPoints, toPoints, resultPoints, placed, progress);

        UPoint aParent = fromPoints.get(p.mParentId);
        double angle = Math.atan2(a.y - aParent.y, a.x - aParent.x);
        double length = Math.hypot(a.x - aParent.x, a.y - aParent.y);

        UPoint bParent = b == null || b.mParentId != p.mParentId ? null : toPoints.get(p.mParentId);
        if (bParent != null) {
            double angleB = Math.atan2(b.y - bParent.y, b.x - bParent.x);
            double lengthB = Math.hypot(b.x - bParent.x, b.y - bParent.y);
            // The turn is taken the shorter way, within [-PI, PI].
            angle += Math.IEEEremainder(angleB - angle, 2 * Math.PI) * progress;
            length += (lengthB - length) * progress;
        }

        p.x = parent.x + (float) (length * Math.cos(angle));
        p.y = parent.y + (float) (length * Math.sin(angle));
    }

    /**
     * Same number of points, and every point id of a is in b.
     */
    private static boolean sameStructure(@Nonnull UnitState a, @Nonnull UnitState b) {
        if (a.mPoints.size() != b.mPoints.size()) {
            return false;
        }
        for (UPoint p : a.mPoints) {
            if (b.findPointById(p.getId()) == null) {
                return false;
            }
        }
        return true;
    }

    private static Map<Integer, UPoint> byId(@Nonnull List<UPoint> points) {
        Map<Integer, UPoint> map = new HashMap<>();
        for (UPoint p : points) {
            map.put(p.getId(), p);
        }
        return map;
    }

    private static float lerp(float from, float to, float progress) {
        return from + (to - from) * progress;
    }

    private static ru.prinoto.stickman.features.background.PictureMove toBackgroundMove(@Nonnull PictureMove move) {
        ru.prinoto.stickman.features.background.PictureMove converted = new ru.prinoto.stickman.features.background.PictureMove();
        converted.scale = move.scale;
        converted.rotate = move.rotate;
        converted.translate[0] = move.translate[0];
        converted.translate[1] = move.translate[1];
        return converted;
    }
}
