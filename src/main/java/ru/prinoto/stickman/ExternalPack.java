/*
 * Manages installed packs on disk. Embedded packs shipped as .atp assets are unpacked into
 * PACKS_DIR/<name> when their meta version is newer than the installed one, and imported archives
 * are unpacked by doUnpack. getPath maps a pack name and ASSET kind to the on-disk layout that the
 * listing helpers read. Unpacking is scheduled as Callable tasks on the shared Manifest queue,
 * each paired with a reload task, and unpackEmbedded is synchronized so two unpacks never
 * interleave.
 */
package ru.prinoto.stickman;

import android.text.TextUtils;
import android.util.Log;

import com.bugsnag.android.Bugsnag;
import com.google.common.base.Optional;
import com.google.common.collect.Iterables;
import com.google.inject.internal.Preconditions;
import com.lansatro.animation2.R;
import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.ZipUtils;

import io.reactivex.Single;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.annotation.Nonnull;

import org.greenrobot.eventbus.EventBus;

import ru.prinoto.stickman.units.manifest.Manifest;
import ru.prinoto.stickman.units.manifest.PackException;
import ru.prinoto.stickman.units.manifest.ReloadAllTask;
import ru.prinoto.stickman.units.manifest.ReloadPackTask;
import ru.prinoto.stickman.units.manifest.pack.PackMeta;

public class ExternalPack {

  private static final String TAG = "ext_packs";
  /**
   * Passed as doOverwrite, so embedded packs are reinstalled only when the bundled version is
   * higher.
   */
  private static final boolean ENFORCE_OVERRIDING = false;

  public static final Set<String> sHiddenPacks;
  public static final Set<String> sHiddenItems;
  static {
    // Filled from string-array resources when the class is first loaded, which requires
    // StickmanApp.sInstance to be set by then.
    sHiddenPacks = new HashSet<>();
    sHiddenPacks.addAll(Arrays.asList(StickmanApp.sInstance.getResources().getStringArray(R.array.hidden_packs)));
    sHiddenItems = new HashSet<>();
    sHiddenItems.addAll(Arrays.asList(StickmanApp.sInstance.getResources().getStringArray(R.array.hidden_items)));
  }

  public enum ASSET {
    PACK, ITEMS, BGS, THUMB, MANIFEST, META
  }

  /**
   * Queue task for first-run setup: unpacks every embedded pack, then copies the demos.
   */
  private static class UnpackAllEmbeddedTask implements Callable<Boolean> {

    @Override
    public Boolean call() throws Exception {
      long started = System.currentTimeMillis();
      ExternalPack.unpackAllEmbedded();
      StickmanApp.copyDemosIfNeeded();
      return true;
    }
  }

  /**
   * Clears INTERNAL_UTIL_1, the scratch directory that unpackEmbedded uses for meta.txt and
   * temporary pack copies, then unpacks each asset under "packs", turning "a.b.atp" into the pack
   * name "a.b". A failing pack is reported inside unpackEmbedded and does not stop the loop.
   */
  public static void unpackAllEmbedded() throws IOException {
    FileUtils.cleanDirectory(StickmanApp.INTERNAL_UTIL_1);
    String[] packs = StickmanApp.sInstance.getAssets().list("packs");
    for (String pack : packs) {
      pack = pack.replace(".atp", "");
        unpackEmbedded(pack, ENFORCE_OVERRIDING);
    }
  }

  private static class UnpackEmbeddedTask implements Callable<Boolean> {

    String mPackName;

    public UnpackEmbeddedTask(String packName) {
      mPackName = packName;
    }

    @Override
    public Boolean call() throws Exception {
      unpackEmbedded(mPackName, ENFORCE_OVERRIDING);
      return true;
    }
  }

  /**
   * Compares the installed meta.txt version with the one inside the asset: with 3 installed and 4
   * bundled the pack is replaced; with both at 3 it is skipped. A missing or unreadable meta
   * counts as version 0. Replacement copies the asset to a temporary .atp, deletes the old pack
   * directory and unpacks the copy. All exceptions are caught and sent to Bugsnag, with copied
   * still -1 if the failure came before the copy finished.
   */
  private static synchronized void unpackEmbedded(String packName, boolean doOverwrite) {
    long copied = -1;
    try {
      Log.d(TAG, "unpacking " + packName + " from " + Thread.currentThread());
      int previousVersion = 0;

      String meta = getPath(packName, ASSET.META);
      boolean hasVersion = new File(meta).exists();
      if (hasVersion) {
        PackMeta packMeta = PackMeta.getFromFile(meta);
        if (packMeta != null) {
          previousVersion = packMeta.version;
        }
      }

      int newVersion = 0;
      String name = "packs/" + packName + ".atp";
      InputStream is = StickmanApp.sInstance.getAssets().open(name);
      File metaFile = ZipUtils.unpack(is, "meta.txt", StickmanApp.INTERNAL_UTIL_1);
      is.close();
      PackMeta updatedMeta = PackMeta.getFromFile(metaFile.getAbsolutePath());
      if (updatedMeta != null) {
        newVersion = updatedMeta.version;
      }

      if (doOverwrite || newVersion > previousVersion) {
        File dest = new File(StickmanApp.INTERNAL_UTIL_1, "~temp_pack_" + packName + ".atp");
        dest.delete();
        dest.createNewFile();

        is = StickmanApp.sInstance.getAssets().open(name);
        try {
          copied = IOUtils.copyFrom(is, dest.getAbsolutePath());
        } finally {
          is.close();
        }

        // Deleting first means files absent from the new version do not linger from the old one.
        doDeletePack(packName);
        doUnpack(dest);
      } else {
        Log.e(TAG, "Ignoring pack " + packName);
      }
    } catch (Exception e) {
      e.printStackTrace();
      Bugsnag.leaveBreadcrumb("copied " + copied);
      Bugsnag.notify(e);
    }
  }

  /**
   * EventBus message naming the pack that failed to load.
   */
  public static class PackError {
    public final String mFaultyPack;

    public PackError(String faultyPack) {
      mFaultyPack = faultyPack;
    }
  }

  /**
   * A null asset gives the pack directory. PACK and any unlisted kind also resolve to the pack
   * directory through the default branch. For example, ("a.b", MANIFEST) gives
   * PACKS_DIR/a.b/manifest.xml.
   */
  public static String getPath(String packName,
                               ASSET asset) {
    if (asset == null) {
      return StickmanApp.PACKS_DIR + "/" + packName;
    }
    String path;
    switch (asset) {
      case ITEMS:
        path = "/items";
        break;
      case BGS:
        path = "/bgs";
        break;
      case THUMB:
        path = "/logo.png";
        break;
      case MANIFEST:
        path = "/manifest.xml";
        break;
      case META:
        path = "/meta.txt";
        break;
      default:
        path = "";
    }

    return StickmanApp.PACKS_DIR + "/" + packName + path;
  }

  public static String getTranslationPath(String packName, String locale) {
    return StickmanApp.PACKS_DIR + "/" + packName + "/translate_" + locale + ".xml";
  }

  public static void doDeletePack(String packName) throws IOException {
    File del = new File(getPath(packName, null));
    FileUtils.deleteDirectory(del);
  }

  /**
   * Reads the meta from the archive to learn its system name and unpacks every entry into that
   * pack's directory. Nothing is deleted here, so unpackEmbedded removes the old directory before
   * calling it.
   */
  public static PackMeta doUnpack(@Nonnull File srcFile) throws Exception {
    PackMeta meta = PackMeta.extractFromPack(srcFile.getAbsolutePath());
    Log.e(TAG, "Got meta.. " + meta.mSysName);

    File destFile = new File(getPath(meta.mSysName, ASSET.PACK));

    ZipUtils.unpackAll(srcFile.getAbsolutePath(), destFile.getAbsolutePath());

    return meta;
  }

  /**
   * Encrypted variant: the pack name comes from the caller because the meta sits inside the
   * encrypted archive. The meta is read back from the unpacked meta.txt and may be null.
   */
  static PackMeta doUnpack(File srcFile, String packName, String password) throws Exception {
    File destFile = new File(getPath(packName, ExternalPack.ASSET.PACK));
    ZipUtils.unpackAll(srcFile.getAbsolutePath(), destFile.getAbsolutePath(), password);
    return PackMeta.getFromFile(ExternalPack.getPath(packName, ExternalPack.ASSET.META));
  }

  /**
   * Lists the .zip files in the pack's bgs directory as full names, e.g. bgs/tree.zip in pack
   * "a.b" gives "a.b:tree"; an absent directory yields an empty list.
   */
  public static List<String> getPackBgs(String packName) {
    List<String> itemNames = new ArrayList<>();
    File f = new File(getPath(packName, ASSET.BGS));
    if (f.exists()) {
      String[] list = f.list(new FilenameFilter() {
        @Override
        public boolean accept(File dir, String filename) {
          return filename.endsWith(".zip");
        }
      });
      if (list != null && list.length > 0) {
        for (String i : list) {
          itemNames.add(packName + ":" + i.replace(".zip", ""));
        }
      }
    }
    return itemNames;
  }

  /**
   * Finds the stored source archive (<name>.atp in PACKS_SRC_DIR) for a full pack name;
   * checkArgument throws when the name contains no dot.
   */
  public static Optional<File> getPackFile(@Nonnull String fullName) {
    Preconditions.checkArgument(fullName.contains("."));
    return Iterables.tryFind(Arrays.asList(new File(StickmanApp.PACKS_SRC_DIR).listFiles()), (f) -> {
      return TextUtils.equals(fullName, f.getName().replace(".atp", ""));
    });
  }

  /**
   * Installed packs are the directories under PACKS_DIR whose names contain a dot; other entries
   * are skipped, and an unreadable directory yields an empty list.
   */
  public static List<String> getPacks() {
    File[] packsDirs = new File(StickmanApp.PACKS_DIR).listFiles(pathname -> pathname.isDirectory() &&
        pathname.getName().contains("."));

    List<String> res = new LinkedList<>();
    if (packsDirs != null) {
      for (File pdir : packsDirs) {
        res.add(pdir.getName());
      }
    }
    return res;
  }

  /**
   * Queues the full embedded unpack followed by a ReloadAllTask. A PackException during the reload
   * is logged and posted as PackError on EventBus; this handler does nothing with other errors.
   */
  public static Single<Boolean> scheduleInitialUnpacking() {
    Manifest manifest = Manifest.getInstance();
    return manifest.schedule(new UnpackAllEmbeddedTask(), new ReloadAllTask(manifest, e -> {
      if (e instanceof PackException) {
        String faultyPack = ((PackException) e).mFaultyPack;
        Log.e(TAG, "unpacking", e);
        EventBus.getDefault().post(new PackError(faultyPack));
      }
    }));
  }

  /**
   * Re-extracts a single embedded pack and reloads only that pack.
   */
  public static Single<Boolean> scheduleUnpacking(String pack) {
    Manifest manifest = Manifest.getInstance();
    Single<Boolean> res =  manifest.schedule(new UnpackEmbeddedTask(pack), new ReloadPackTask(manifest, pack));
    return res;
  }

}
