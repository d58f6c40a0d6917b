/*
 * Dialog showing a grid of face images bundled in the assets folder faces/<sceneName>. The adapter
 * lists that folder once at construction and drops faces.xml. It decodes each image lazily in
 * getView and keeps every decoded bitmap in a map for as long as the adapter lives. The column
 * count is set once, after the first layout, from the root width and the thumbnail size. Tapping a
 * cell decodes that face's image and dismisses the dialog.
 */
package ru.prinoto.stickman;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.lansatro.animation2.R;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.ScrProps;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PredefinedFaces extends Dialog {

    private String mSceneName;
    private GridView mGrid;
    private FacesAdapter mAdapter;

    /**
     * Thumbnail edge in pixels: 90 passed through ScrProps.scale, computed once when the class
     * loads.
     */
    private static int THUMB_SIZE = ScrProps.scale(90);

    class FacesAdapter extends BaseAdapter {
        private List<String> mFaces = new LinkedList<>();
        /**
         * This is the enclosing dialog's context. mSceneName must already be assigned, because the
         * constructor reads it.
         */
        private Context mCtx = getContext();
        private Map<String, Bitmap> mCache = new HashMap<>();

        /**
         * If listing the assets fails, the error is printed and the list stays empty, so the grid
         * shows no cells.
         */
        public FacesAdapter() {
            try {
                mFaces.clear();
                mFaces.addAll(Arrays.asList(mCtx.getAssets().list("faces/" + mSceneName)));
                mFaces.remove("faces.xml");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Opens faces/<sceneName>/<path> from assets and decodes it. Returns null on IOException;
         * the stream is closed in both cases.
         */
        private Bitmap getThumb(String path) {
            InputStream is = null;
            try {
                is = mCtx.getAssets().open("faces/" + mSceneName + "/" + path);
                return BitmapFactory.decodeStream(is);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                IOUtils.closeQuietly(is);
            }
            return null;
        }

        @Override
        public int getCount() {
            return mFaces.size();
        }

        @Override
        public Object getItem(int position) {
            return mFaces.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView when one is given. Layout params are reset on every call to a
            // THUMB_SIZE square.
            ImageView iv = null;
            if (convertView == null) {
                iv = new ImageView(getContext());
            }
            else {
                iv = (ImageView)convertView;
            }
            iv.setLayoutParams(new AbsListView.LayoutParams(THUMB_SIZE, THUMB_SIZE));
            String path = getItem(position).toString();
            Bitmap bitmap;
            // containsKey is checked rather than a null result, so a failed decode stored as null
            // is cached as well and is not retried.
            if (mCache.containsKey(path)) {
                bitmap = mCache.get(path);
            }
            else {
                bitmap = getThumb(path);
                mCache.put(path, bitmap);
            }
            iv.setImageBitmap(bitmap);
            return iv;
        }
    }

    public PredefinedFaces(Context context, String sceneName) {
        super(context);

        mSceneName = sceneName;

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The adapter is built only after mSceneName is assigned, because its constructor lists
        // that folder.
        setContentView(R.layout.predefined_faces);
        mGrid = (GridView) findViewById(R.id.predefined_faces);
        mAdapter = new FacesAdapter();
        mGrid.setAdapter(mAdapter);
        mGrid.setBackgroundColor(0xFFFFFFFF);
        mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object obj = mAdapter.getItem(position);
                mAdapter.getThumb(obj.toString());

                dismiss();
            }
        });


        final View root = findViewById(android.R.id.content);

        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // Integer division drops the remainder. For example, a width of 1000 with
                // THUMB_SIZE 90 and a scaled gap of 10 gives 1000 / 100 = 10 columns.
                int col = root.getWidth() / (THUMB_SIZE + ScrProps.scale(10));
                mGrid.setNumColumns(col);

                // Removed after the first call, so the column count stays fixed afterwards.
                root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });



    }
}
