package ru.prinoto.stickman.editor2.vector.kurwa.samcut;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Cuts an object out of a picture. The two points span the box the object lies in; the colours
 * along the box border are taken as background, everything inside that differs from them and is
 * not reached from the border through background is the object. The outline of the largest such
 * part is returned as an SVG document with one closed, filled path of cubic segments, in the
 * picture's coordinates.
 */
public class Samcut {

    /**
     * The box is scaled down to at most this many pixels on its longer side for the analysis.
     */
    private static final int WORK_SIZE = 256;

    private static final int BORDER_SAMPLES = 96;

    private static final float MIN_THRESHOLD = 40f;

    private Samcut() {
    }

    public static String cut(Bitmap bmp, Point p1, Point p2) {
        int left = clamp(Math.min(p1.x, p2.x), 0, bmp.getWidth() - 1);
        int right = clamp(Math.max(p1.x, p2.x), 0, bmp.getWidth() - 1);
        int top = clamp(Math.min(p1.y, p2.y), 0, bmp.getHeight() - 1);
        int bottom = clamp(Math.max(p1.y, p2.y), 0, bmp.getHeight() - 1);
        int boxW = right - left + 1;
        int boxH = bottom - top + 1;
        if (boxW < 4 || boxH < 4) {
            throw new IllegalArgumentException("cut box is too small");
        }

        float scale = Math.min(1f, WORK_SIZE / (float) Math.max(boxW, boxH));
        int w = Math.max(4, Math.round(boxW * scale));
        int h = Math.max(4, Math.round(boxH * scale));
        Bitmap box = Bitmap.createBitmap(bmp, left, top, boxW, boxH);
        Bitmap small = scale < 1f ? Bitmap.createScaledBitmap(box, w, h, true) : box;
        w = small.getWidth();
        h = small.getHeight();
        int[] px = new int[w * h];
        small.getPixels(px, 0, w, 0, 0, w, h);

        boolean[] object = classify(px, w, h);
        int[] outline = largestOutline(object, w, h);
        if (outline == null) {
            throw new IllegalStateException("nothing to cut");
        }

        List<float[]> points = new ArrayList<>();
        for (int i = 0; i < outline.length; i += 2) {
            points.add(new float[]{left + outline[i] / scale, top + outline[i + 1] / scale});
        }
        points = simplifyClosed(points, Math.max(1f, 1.2f / scale));
        if (points.size() < 3) {
            throw new IllegalStateException("nothing to cut");
        }
        return toSvg(points, bmp.getWidth(), bmp.getHeight());
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    private static float colorDist(int c1, int c2) {
        int a1 = Color.alpha(c1);
        int a2 = Color.alpha(c2);
        float dr = Color.red(c1) - Color.red(c2);
        float dg = Color.green(c1) - Color.green(c2);
        float db = Color.blue(c1) - Color.blue(c2);
        float da = a1 - a2;
        return (float) Math.sqrt(dr * dr + dg * dg + db * db + da * da);
    }

    /**
     * true for object pixels.
     */
    private static boolean[] classify(int[] px, int w, int h) {
        // border colours
        int perimeter = 2 * (w + h) - 4;
        int step = Math.max(1, perimeter / BORDER_SAMPLES);
        List<Integer> samples = new ArrayList<>();
        for (int i = 0; i < perimeter; i += step) {
            samples.add(px[borderIndex(i, w, h)]);
        }

        // spread of the border colours sets the threshold
        float sum = 0;
        for (int s : samples) {
            float best = Float.MAX_VALUE;
            for (int o : samples) {
                if (o != s) {
                    best = Math.min(best, colorDist(s, o));
                }
            }
            sum += best == Float.MAX_VALUE ? 0 : best;
        }
        float threshold = Math.max(MIN_THRESHOLD, 2.5f * sum / samples.size());

        boolean[] differs = new boolean[w * h];
        for (int i = 0; i < px.length; i++) {
            float best = Float.MAX_VALUE;
            for (int s : samples) {
                best = Math.min(best, colorDist(px[i], s));
                if (best <= threshold) {
                    break;
                }
            }
            differs[i] = best > threshold;
        }

        // background: reached from the border without crossing differing pixels
        boolean[] background = new boolean[w * h];
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        for (int i = 0; i < perimeter; i++) {
            int idx = borderIndex(i, w, h);
            if (!differs[idx] && !background[idx]) {
                background[idx] = true;
                queue.add(idx);
            }
        }
        while (!queue.isEmpty()) {
            int idx = queue.poll();
            int x = idx % w;
            int y = idx / w;
            int[][] nb = {{x - 1, y}, {x + 1, y}, {x, y - 1}, {x, y + 1}};
            for (int[] n : nb) {
                if (n[0] < 0 || n[1] < 0 || n[0] >= w || n[1] >= h) {
                    continue;
                }
                int ni = n[1] * w + n[0];
                if (!background[ni] && !differs[ni]) {
                    background[ni] = true;
                    queue.add(ni);
                }
            }
        }

        boolean[] object = new boolean[w * h];
        for (int i = 0; i < object.length; i++) {
            object[i] = !background[i];
        }
        return object;
    }

    private static int borderIndex(int i, int w, int h) {
        if (i < w) {
            return i;
        }
        i -= w;
        if (i < h - 1) {
            return (i + 1) * w + (w - 1);
        }
        i -= h - 1;
        if (i < w - 1) {
            return (h - 1) * w + (w - 2 - i);
        }
        i -= w - 1;
        return (h - 2 - i) * w;
    }

    /**
     * Outline of the largest 4-connected object part as x, y pairs of pixel corners, or null.
     */
    private static int[] largestOutline(boolean[] object, int w, int h) {
        int[] label = new int[w * h];
        int best = 0;
        int bestSize = 0;
        int bestStart = -1;
        int next = 1;
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        for (int i = 0; i < object.length; i++) {
            if (!object[i] || label[i] != 0) {
                continue;
            }
            int size = 0;
            label[i] = next;
            queue.add(i);
            while (!queue.isEmpty()) {
                int idx = queue.poll();
                size++;
                int x = idx % w;
                int y = idx / w;
                int[][] nb = {{x - 1, y}, {x + 1, y}, {x, y - 1}, {x, y + 1}};
                for (int[] n : nb) {
                    if (n[0] < 0 || n[1] < 0 || n[0] >= w || n[1] >= h) {
                        continue;
                    }
                    int ni = n[1] * w + n[0];
                    if (object[ni] && label[ni] == 0) {
                        label[ni] = next;
                        queue.add(ni);
                    }
                }
            }
            if (size > bestSize) {
                bestSize = size;
                best = next;
                bestStart = i;
            }
            next++;
        }
        if (bestSize < 4) {
            return null;
        }
        return traceCorners(label, best, bestStart, w, h);
    }

    private static boolean in(int[] label, int id, int x, int y, int w, int h) {
        return x >= 0 && y >= 0 && x < w && y < h && label[y * w + x] == id;
    }

    /**
     * Walks the outer boundary along pixel edges, keeping the region on the right. The start is
     * the top-left corner of the region's first pixel in scan order, which lies on the outer
     * boundary.
     */
    private static int[] traceCorners(int[] label, int id, int start, int w, int h) {
        int sx = start % w;
        int sy = start / w;
        int x = sx;
        int y = sy;
        // directions: 0 right, 1 down, 2 left, 3 up
        int dir = 0;
        int[] dx = {1, 0, -1, 0};
        int[] dy = {0, 1, 0, -1};
        List<Integer> pts = new ArrayList<>();
        int guard = 4 * (w + 1) * (h + 1);
        do {
            pts.add(x);
            pts.add(y);
            // try turning left, straight, right, back; the region pixel must be on the right
            int[] order = {(dir + 3) % 4, dir, (dir + 1) % 4, (dir + 2) % 4};
            for (int d : order) {
                if (edgeHasRegionOnRight(label, id, x, y, d, w, h)) {
                    dir = d;
                    break;
                }
            }
            x += dx[dir];
            y += dy[dir];
        } while ((x != sx || y != sy) && --guard > 0);

        int[] res = new int[pts.size()];
        for (int i = 0; i < res.length; i++) {
            res[i] = pts.get(i);
        }
        return res;
    }

    /**
     * Moving from corner (x, y) in direction d, the pixel on the right belongs to the region and
     * the one on the left does not.
     */
    private static boolean edgeHasRegionOnRight(int[] label, int id, int x, int y, int d, int w, int h) {
        switch (d) {
            case 0: // right: right side is pixel (x, y), left is (x, y - 1)
                return in(label, id, x, y, w, h) && !in(label, id, x, y - 1, w, h);
            case 1: // down: right side is (x - 1, y), left is (x, y)
                return in(label, id, x - 1, y, w, h) && !in(label, id, x, y, w, h);
            case 2: // left: right side is (x - 1, y - 1), left is (x - 1, y)
                return in(label, id, x - 1, y - 1, w, h) && !in(label, id, x - 1, y, w, h);
            default: // up: right side is (x, y - 1), left is (x - 1, y - 1)
                return in(label, id, x, y - 1, w, h) && !in(label, id, x - 1, y - 1, w, h);
        }
    }

    private static List<float[]> simplifyClosed(List<float[]> pts, float epsilon) {
        if (pts.size() < 4) {
            return pts;
        }
        // split the ring at the point farthest from the first one
        int far = 0;
        double farDist = -1;
        float[] first = pts.get(0);
        for (int i = 1; i < pts.size(); i++) {
            double d = Math.hypot(pts.get(i)[0] - first[0], pts.get(i)[1] - first[1]);
            if (d > farDist) {
                farDist = d;
                far = i;
            }
        }
        List<float[]> a = douglasPeucker(pts.subList(0, far + 1), epsilon);
        List<float[]> ring = new ArrayList<>(pts.subList(far, pts.size()));
        ring.add(first);
        List<float[]> b = douglasPeucker(ring, epsilon);
        List<float[]> res = new ArrayList<>(a);
        res.addAll(b.subList(1, b.size() - 1));
        return res;
    }

    private static List<float[]> douglasPeucker(List<float[]> pts, float epsilon) {
        List<float[]> res = new ArrayList<>();
        if (pts.size() < 3) {
            res.addAll(pts);
            return res;
        }
        float[] a = pts.get(0);
        float[] b = pts.get(pts.size() - 1);
        int index = -1;
        double max = 0;
        for (int i = 1; i < pts.size() - 1; i++) {
            double d = segmentDistance(pts.get(i), a, b);
            if (d > max) {
                max = d;
                index = i;
            }
        }
        if (max > epsilon) {
            List<float[]> left = douglasPeucker(pts.subList(0, index + 1), epsilon);
            List<float[]> right = douglasPeucker(pts.subList(index, pts.size()), epsilon);
            res.addAll(left.subList(0, left.size() - 1));
            res.addAll(right);
        } else {
            res.add(a);
            res.add(b);
        }
        return res;
    }

    private static double segmentDistance(float[] p, float[] a, float[] b) {
        double vx = b[0] - a[0];
        double vy = b[1] - a[1];
        double len = vx * vx + vy * vy;
        if (len == 0) {
            return Math.hypot(p[0] - a[0], p[1] - a[1]);
        }
        double t = Math.max(0, Math.min(1, ((p[0] - a[0]) * vx + (p[1] - a[1]) * vy) / len));
        return Math.hypot(p[0] - (a[0] + t * vx), p[1] - (a[1] + t * vy));
    }

    /**
     * Catmull-Rom through the outline points, written as cubic segments.
     */
    private static String toSvg(List<float[]> pts, int width, int height) {
        int n = pts.size();
        StringBuilder d = new StringBuilder();
        d.append(String.format(Locale.US, "M %.2f %.2f", pts.get(0)[0], pts.get(0)[1]));
        for (int i = 1; i <= n; i++) {
            float[] p0 = pts.get((i - 2 + n) % n);
            float[] p1 = pts.get(i - 1);
            float[] p2 = pts.get(i % n);
            float[] p3 = pts.get((i + 1) % n);
            float c1x = p1[0] + (p2[0] - p0[0]) / 6f;
            float c1y = p1[1] + (p2[1] - p0[1]) / 6f;
            float c2x = p2[0] - (p3[0] - p1[0]) / 6f;
            float c2y = p2[1] - (p3[1] - p1[1]) / 6f;
            d.append(String.format(Locale.US, " C %.2f %.2f %.2f %.2f %.2f %.2f", c1x, c1y, c2x, c2y, p2[0], p2[1]));
        }
        d.append(" Z");

        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<svg version=\"1.1\" xmlns=\"http://www.w3.org/2000/svg\" width=\"" + width + "px\" height=\"" + height + "px\">"
                + "<path d=\"" + d + "\" style=\"fill:#000000; stroke:#000000; stroke-width:0; fill-opacity:1; stroke-opacity:0\"/>"
                + "</svg>";
    }
}
