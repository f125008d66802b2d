/*
 * Groups one hole's view record, point container, polygons and targets, and setPolygons also feeds
 * every polygon point into a supplied Green container.
 */
package golf;

import java.util.ArrayList;
import java.util.List;

public final class Hole {
    private HoleVue holeVue;
    private Green pointVisitor;
    private List<Polygon> polygons = new ArrayList<>();
    private List<Target> targets = new ArrayList<>();

    public Green getPointVisitor() {
        return this.pointVisitor;
    }

    public HoleVue getHoleVue() {
        return this.holeVue;
    }

    public List<Polygon> getPolygons() {
        return this.polygons;
    }

    public List<Target> getTargets() {
        return this.targets;
    }

    public void setPointVisitor(Green pointVisitor) {
        this.pointVisitor = pointVisitor;
    }

    public void setHoleVue(HoleVue holeVue) {
        this.holeVue = holeVue;
    }

    /**
     * Stores the list itself, then, when greenContainer is non-null, passes each point with ch to
     * convertOffsets before appending that same GreenPoint object to the container's points, so
     * both lists share instances and a second call appends them again. The container is not kept
     * here; setPointVisitor stores one separately.
     */
    public void setPolygons(List<Polygon> list, Green greenContainer, CourseHeader ch) {
        this.polygons = list;
        if (greenContainer != null) {
            for (Polygon polygon : list) {
                for (GreenPoint point : polygon.getPoints()) {
                    greenContainer.convertOffsets(point, ch);
                    greenContainer.getPoints().add(point);
                }
            }
        }
    }

    public void setTargets(List<Target> list) {
        this.targets = list;
    }
}
