package ru.prinoto.stickman.editor2.widget2.core;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lansatro.commons.utils.GeneralMatrixUtils;
import com.lansatro.commons.utils.ScrProps;

/**
 * Общий класс для представлений с управлением (масштабирование, прокрутка, pan and zoom).
 * Инкапсулирует общую логику трансформации.
 */
public abstract class NavigableView extends ImageView {

    /**
     * User zoom applied on top of mDefaultMultiplier. sceneScale is their product, e.g. 2 × 1.5 =
     * 3.
     */
    public float mScaleKoeff = 1;

    /**
     * Матрица трансформации рабочего поля :
     * m[0] - scaleX
     * m[4] - scaleY
     */
    public Matrix mMatrix = new Matrix();

    /**
     * Обратная матрица
     */
    protected Matrix mInvertMatrix = new Matrix();

    public static float MAX_ZOOM = 2.1f;
    public static float MIN_ZOOM = 0.6f;
    private static final int DEF_VIEWPORT_W = ScrProps.screenWidth;
    private static final int DEF_VIEWPORT_H = ScrProps.screenHeight;

    /**
     * Реальные размеры вьюпорта
     * index 0-1 - width,height
     */
    public float mViewport[] = new float[2];

    public float mConstantXOffset = 0f;
    public float mConstantYOffset = 0f;

    protected float getMultiplier() { return ScrProps.getMultiplier(); };

    public NavigableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NavigableView(Context context) {
        super(context);
    }

    /**
     * Read once when the view is constructed, so later changes to the screen multiplier are not
     * picked up.
     */
    public float mDefaultMultiplier = getMultiplier();

    /**
     * Инициализация
     */
    protected void init() {
        // Starts with the viewport equal to the screen size and a matrix that scales only, with no
        // offset.
        mViewport = new float[]{DEF_VIEWPORT_W, DEF_VIEWPORT_H};

        mMatrix.setScale(mDefaultMultiplier, mDefaultMultiplier);
        // mInvertMatrix must be re-inverted after every change to mMatrix, otherwise
        // inverseTransform maps touches with a stale matrix.
        mMatrix.invert(mInvertMatrix);
    }

    /**
     * Трансформировать координаты из системы View в систему холста.
     *
     * @param coords
     *            - массив пар координат (x,y), которые следует обработать
     */
    public void inverseTransform(float[] coords) {
        mInvertMatrix.mapPoints(coords);
    }

    /**
     * Сдвинуть виевпорт на заданую величину
     *
     * @param x
     *            - дельта X
     * @param y
     *            - дельта Y
     */
    public void shift(float x, float y) {
        // modShift lets subclasses alter the delta; the default returns it unchanged.
        float[] mods = modShift(x, y);
        mMatrix.postTranslate(mods[0], mods[1]);
        mMatrix.invert(mInvertMatrix);
        this.invalidate();
    }

    protected void transform(float[] coords) {
        mMatrix.mapPoints(coords);
    }

    /**
     * В некоторых случаях сдвиг можно модифицировать.
     */
    protected float[] modShift(float x, float y){
        float coords[] = {x,y};
        return coords;
    }

    public float sceneScale() {
        return mDefaultMultiplier * mScaleKoeff;
    }

    /**
     * Scale first, then translate, so the offsets are in screen pixels and are not scaled. With
     * scale 2 and offset (10,0), canvas point (5,5) maps to (20,10).
     */
    public Matrix resetMatrix() {
        Matrix m = GeneralMatrixUtils.matrix();
        m.reset();
        m.setScale(sceneScale(), sceneScale());
        m.postTranslate(mConstantXOffset, mConstantYOffset);
        return m;
    }

    /**
     * Сброс матрицы трансформации в начальное положение.
     */
    public void resetViewport() {
        mScaleKoeff = 1;
        mMatrix.set(resetMatrix());
        mMatrix.invert(mInvertMatrix);
        // postInvalidate can be called from a thread other than the UI thread.
        this.postInvalidate();
    }

    /**
     * Сброс матрицы трансформации в начальное положение. Учитывает заданный
     * зум.
     */
    public void resetViewport(float scale) {
        mScaleKoeff = scale;
        mMatrix.set(resetMatrix());

        mMatrix.invert(mInvertMatrix);
        this.postInvalidate();
    }

    /**
     * Задает матрицу сдвигов. Сдвиги идут в экранных координатах.
     *
     * @param x
     *            - величина сдвига по оси X
     * @param y
     *            - величина сдвига по оси Y
     */
    public void resetViewport(int x, int y) {
        // Also resets the zoom to 1.
        mConstantXOffset = x;
        mConstantYOffset = y;
        resetViewport();
    }

    /**
     * Приложить преобразования от другой матрицы.
     * Границ у результирующей матрицы нет.
     */
    public void simpleScale(float multiplier, float npp[], Matrix notMineMatrix) {
        if (notMineMatrix == null) {
            return;
        }

        mScaleKoeff = multiplier;
        mMatrix.setScale(mDefaultMultiplier * multiplier, mDefaultMultiplier
                * multiplier);

        // что было в нашей сцене
        float[] firstPST = new float[] { npp[0], npp[1] };
        notMineMatrix.mapPoints(firstPST);
        // что стало в новой сцене в точке после всех трансформаций
        float[] firstPASS1 = new float[] { npp[0], npp[1] };
        mMatrix.mapPoints(firstPASS1);

        float dX = firstPST[0] - firstPASS1[0];
        float dY = firstPST[1] - firstPASS1[1];
        mMatrix.postTranslate(dX, dY);

        mMatrix.invert(mInvertMatrix);
        this.invalidate();
    }
}
