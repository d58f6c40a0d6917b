/*
 * Shows the bundled .ati templates as a vertical list of thumbnails, marking with a lock those not
 * yet unlocked. On first construction, the adapter compares the version.txt inside the raw
 * templates zip with the installed copy and unpacks the zip into TEMPLATES_DIR when the raw one is
 * newer. It then lists the .ati names found there. A tap posts OpenTemplateEvent for an open
 * template, or starts the purchase flow for a locked one. updatePurchaseState rebinds every row so
 * the lock state is recomputed after a purchase.
 */
package ru.prinoto.stickman.editor2.skeleton.landing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.GraphicUtils;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.ZipUtils;
import com.lansatro.fingerpaint.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

import ru.prinoto.stickman.editor2.AppStatic;
import ru.prinoto.stickman.editor2.connections.SceneConnection;

public class TemplatesFragment extends Fragment {

    private TemplatesAdapter mTemplatesAdapter;
    /**
     * Pixel size from the template_icon_size dimension. It is set in onViewCreated before the
     * adapter exists, and every bind reads it.
     */
    private int TEMPLATES_COL_WIDTH;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.empty_rv_contaier, null);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);

        TEMPLATES_COL_WIDTH = (int) getResources().getDimension(R.dimen.template_icon_size);

        mTemplatesAdapter = new TemplatesAdapter();
        RecyclerView rv = new RecyclerView(requireActivity());
        ((ViewManager)view.findViewById(R.id.rv_container)).addView(rv, new FrameLayout.LayoutParams(-1, -2));
        rv.setAdapter(mTemplatesAdapter);
        rv.setLayoutManager(new LinearLayoutManager(requireActivity(), RecyclerView.VERTICAL, false));
    }

    public void updatePurchaseState() {
        // Precondition: onViewCreated has run; otherwise the adapter is still null.
        mTemplatesAdapter.notifyDataSetChanged();
    }

    class TemplatesAdapter extends RecyclerView.Adapter<TemplatesAdapter.ViewHolder> {
        private File mTemplatesDir = new File(AppStatic.TEMPLATES_DIR);
        private List<String> mTemplates = new LinkedList<>();
        private Set<String> mUnlockedTemplates = new HashSet<>();

        /**
         * Templates are unpacked before update() lists the directory, so a fresh install shows
         * them on the first load. The names added to mUnlockedTemplates are usable without a
         * purchase.
         */
        TemplatesAdapter() {
            copyTemplatesIfNeeded();
            update();
            mUnlockedTemplates.add("aaa_sword.ati");
            mUnlockedTemplates.add("ab_simple.ati");
            mUnlockedTemplates.add("color2.ati");
            mUnlockedTemplates.add("snowman.ati");
            mUnlockedTemplates.add("naked.ati");
            mUnlockedTemplates.add("stone_dummy.ati");
        }

        private void copyTemplatesIfNeeded() {
            // Both versions default to 0. If the raw version cannot be read, raw stays 0 and the
            // unpack is skipped; if the local file is missing, any positive raw version forces the
            // unpack.
            int raw = 0;
            int local = 0;

            InputStream is = null;
            try {
                is = requireContext().getResources().openRawResource(R.raw.templates);
                // fetch raw version
                ByteArrayOutputStream versionBytes = ZipUtils.fetchFileAsByteArray(is, "version.txt");
                raw = new Scanner(versionBytes.toString()).nextInt();

                // and local version
                File localVersionFile = new File(mTemplatesDir, "version.txt");
                if (localVersionFile.exists()) {
                    try (Scanner localScanner = new Scanner(localVersionFile)) {
                        local = localScanner.nextInt();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                IOUtils.closeQuietly(is);
            }

            // For example, raw 3 with no local version.txt gives 3 > 0, so the zip is copied,
            // unpacked and deleted. Raw 5 with local 5 only logs "skipping 5 5".
            if (raw > local) {
                if (!mTemplatesDir.exists()) {
                    mTemplatesDir.mkdirs();
                }

                // The raw resource is first copied to a real file, because unpackAll takes a file
                // path rather than a stream.
                File zip = new File(mTemplatesDir, "templates.zip");
                InputStream tis = requireContext().getResources().openRawResource(R.raw.templates);

                try {
                    try (FileOutputStream fos = new FileOutputStream(zip)) {
                        IOUtils.copyLarge(tis, fos);
                    }
                    ZipUtils.unpackAll(zip.getAbsolutePath(), mTemplatesDir.getAbsolutePath());
                    zip.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    IOUtils.closeQuietly(tis);
                }
            } else {
                Log.d("templates", "skipping " + raw + " " + local);
            }
        }

        /**
         * Check if the bundled templates archive version is newer than the installed one
         */
        private boolean needToUnpack() {
            // Returns true when the directory is missing, when it has no .version file, or when
            // reading the archive fails. Otherwise it compares the number in the .version file
            // names.
            if (!mTemplatesDir.exists() || !mTemplatesDir.isDirectory()) {
                return true;
            }

            int dInstalled = 0;

            File[] files = mTemplatesDir.listFiles(pathname -> pathname.getName().endsWith(".version"));
            if (files == null || files.length == 0) {
                return true;
            } else {
                // Only the first listed .version file is read, and File.listFiles gives no fixed
                // order. A name that is not a number throws NumberFormatException here, outside
                // the try.
                dInstalled = Integer.parseInt(files[0].getName().replace(".version", ""));
                Log.i("Editor templates", "local: " + dInstalled);
            }

            // let's check archive
            InputStream in = requireContext().getResources().openRawResource(R.raw.templates);
            int dArchive = 0;
            try {
                Set<String> versionFile = ZipUtils.findWithExtension(in, ".version");
                if (!versionFile.isEmpty()) {
                    dArchive = Integer.parseInt(versionFile.iterator().next().replace(".version", ""));
                    Log.i("Editor templates", "archive: " + dArchive);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return true;
            } finally {
                IOUtils.closeQuietly(in);
            }

            // For example, an installed 4.version and an archive holding 5.version give 5 > 4, so
            // it returns true. An archive with no .version entry leaves dArchive at 0.
            if (dArchive > dInstalled) {
                return true;
            } else {
                return false;
            }
        }

        private void update() {
            mTemplates.clear();

            try {
                // list() returns null when the directory is missing, and the template list then
                // stays empty. Names keep the order that list() returns; they are not sorted.
                String[] list = mTemplatesDir.list();
                if (list != null) {
                    for (String name : list) {
                        if (name.endsWith(".ati")) {
                            mTemplates.add(name);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }


        @Override
        public int getItemCount() {
            return mTemplates.size();
        }

        @Override
        public long getItemId(int id) {
            return 0;
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int i) {
            final int px = TEMPLATES_COL_WIDTH;
            viewHolder.itemView.setMinimumHeight(px);
            viewHolder.itemView.setMinimumWidth(px);
            viewHolder.mLock.setMinimumHeight(px);
            viewHolder.mLock.setMinimumWidth(px);

            final String itemName = mTemplates.get(i);

            try {
                Bitmap bmp = null;
                BitmapFactory.Options opt = new BitmapFactory.Options();
                // Non-tablets decode at half width and height, a quarter of the pixels. For
                // example, a 256x256 thumb.png decodes to 128x128.
                if (!EnvUtils.isTablet()) {
                    opt.inSampleSize = 2;
                }

                // Reads the thumb.png entry from the template file through ZipUtils, on the thread
                // that binds the row.
                bmp = ZipUtils.getBitmap(mTemplatesDir + "/" + itemName, "thumb.png", opt);

                // A template is locked only if the full unlock has not been purchased and its name
                // is not in mUnlockedTemplates. For example, "snowman.ati" is never locked.
                boolean locked = !SceneConnection.instance().purchase.isUnlocked() && !mUnlockedTemplates.contains(itemName);

                viewHolder.mImg.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                viewHolder.mImg.setImageBitmap(bmp);
                viewHolder.mImg.setOnClickListener((l) -> {
                    if (locked) {
                        EditorLandingActivity.purchase(requireActivity());
                    } else {
                        EventBus.getDefault().post(new OpenTemplateEvent(itemName));
                    }
                });
                viewHolder.mLock.setVisibility(locked ? View.VISIBLE : View.GONE);
                // Locked thumbnails are drawn with the pale filter, and open ones have the filter
                // removed, so a recycled holder does not keep the previous row's look.
                viewHolder.mImg.setColorFilter(locked ? GraphicUtils.sPaleFilter : null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public TemplatesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
            final View root = LayoutInflater.from(requireContext()).inflate(R.layout.template_item, null);
            ViewHolder h = new ViewHolder(root);
            h.mImg = (ImageView) root.findViewById(R.id.template_icon);
            h.mLock = (ImageView) root.findViewById(R.id.template_lock);

            return h;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            ImageView mImg;
            ImageView mLock;

            public ViewHolder(View itemView) {
                super(itemView);
            }
        }
    }
}
