/*
 * Handles a file the app is asked to open. onCreate waits for the shared Manifest task queue to
 * report all tasks done. processFile then copies the intent's content URI into a temporary file
 * and checks its zip entries to decide whether it holds an item, a pack, a saved scene or a
 * background. Items and scenes are installed by Callable tasks scheduled on the Manifest together
 * with ReloadCustomPackTask; packs are followed by a ReloadAllTask once installed. Results come
 * back on the main thread to open a preview, show a toast or report an error, while backgrounds
 * are copied synchronously.
 */
package ru.prinoto.stickman;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bugsnag.android.Bugsnag;
import com.google.common.base.Optional;
import com.google.inject.internal.Preconditions;
import com.lansatro.animation2.R;
import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.UIUtils;
import com.lansatro.commons.utils.ZipUtils;
import com.lansatro.commons.utils.analytics2.Analytics2;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.greenrobot.eventbus.EventBus;

import ru.prinoto.stickman.editor2.BaseActivity;
import ru.prinoto.stickman.editor2.skeleton.data.CustomUnitIO;
import ru.prinoto.stickman.editor2.skeleton.model.UnitMeta;
import ru.prinoto.stickman.features.landing.SavedFragment;
import ru.prinoto.stickman.features.preview.FullPreviewActivity;
import ru.prinoto.stickman.units.SceneMetadata;
import ru.prinoto.stickman.units.manifest.Manifest;
import ru.prinoto.stickman.units.manifest.PackException;
import ru.prinoto.stickman.units.manifest.ReloadAllTask;
import ru.prinoto.stickman.units.manifest.ReloadCustomPackTask;
import ru.prinoto.stickman.units.manifest.pack.PackMeta;
import ru.prinoto.stickman.utils.Crash;

/**
 * Common activity that processes files that are intended to be opened
 */
public class EntryActivity extends BaseActivity {

  private static final String TAG = "entry_act";

  /**
   * Holds the subscription made in onCreate; onStop disposes it so the pending callback is dropped
   * once the activity stops.
   */
  private CompositeDisposable mDisposables = new CompositeDisposable();

  public static final String ACTION_PACK_PRESENTATION = "entry.pack_presentation";

  /**
   * Copies the stream behind the URI into the fixed file "~temp" under INTERNAL_UTIL_2, because
   * the ZipUtils checks and installers work on file paths, then dispatches on getType. The temp
   * file is shared, so each call replaces the previous one. The inner finally closes the output
   * before the archive is read; the outer one closes the input even when a step throws. Exceptions
   * propagate to onCreate's handler.
   */
  @SuppressWarnings({"StatementWithEmptyBody", "TryFinallyCanBeTryWithResources"})
  private static void processFile(Activity activity, Uri data) throws Exception {
    InputStream is = activity.getContentResolver().openInputStream(data);
    try {
      File dest = new File(StickmanApp.INTERNAL_UTIL_2, "~temp");
      // Delete and recreate so nothing from an earlier import remains in the temp file.
      dest.delete();
      dest.createNewFile();
      FileOutputStream os = new FileOutputStream(dest);
      try {
        IOUtils.copyLarge(is, os);
      } finally {
        os.close();
      }

      switch (getType(dest)) {
        case BG:
          // The background is named from the URI's last path segment, e.g. "forest.atb" is stored
          // as "forest.zip".
          processBg(activity, dest, data.getLastPathSegment());
          UIUtils.niceToast(R.string.bg_copied, UIUtils.TOAST_KIND.SUCCESS);
          Analytics2.event("entry_bg", false);
          break;
        case PACK:
          processPack(activity, dest);
          break;

        case ITEM:
          processItem(activity, dest);
          break;
        case SAVED:
          processSaved(activity, dest);
          break;

        // ERROR means none of the recognised marker entries was found, so nothing was imported and
        // the activity closes.
        case ERROR:
          Toast.makeText(activity, R.string.error, Toast.LENGTH_SHORT).show();
          activity.finish();
          break;
      }

    } finally {
      if (is != null) {
        is.close();
      }
    }
  }

  /**
   * Schedules installation of an unencrypted pack on the Manifest queue. The subscription runs on
   * a new thread and delivers the PackMeta on the main thread to onNewPackInstalled; failures go
   * to UIUtils.unknownError. The returned Disposable lets a caller cancel the callback.
   */
  public static Disposable processPack(@Nonnull Context context, @Nonnull File srcFile) {
    Manifest manifest = Manifest.getInstance();
    Single<PackMeta> sched = manifest.schedule(new ProcessPackTask(srcFile, null));
    Disposable task = sched
        .subscribeOn(Schedulers.newThread())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe((meta) -> {
          onNewPackInstalled(context, meta);
        }, UIUtils::unknownError);
    return task;
  }

  /**
   * Same flow as processPack, but the password is handed to ProcessPackTask, which then reads
   * meta.txt from the encrypted archive. An error whose message contains the substring "Password"
   * is shown as a wrong-password toast; any other error is logged and routed to unknownError.
   */
  public static Disposable processEncryptedPack(@Nonnull Context context, @Nonnull File srcFile, String password) {
    Manifest manifest = Manifest.getInstance();
    Single<PackMeta> sched = manifest.schedule(new ProcessPackTask(srcFile, password));
    Disposable task = sched
        .subscribeOn(Schedulers.newThread())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe((meta) -> {
          onNewPackInstalled(context, meta);
        }, (throwable) -> {
          String m = throwable.getMessage();
          if (!TextUtils.isEmpty(m) && m.contains("Password")) {
            UIUtils.niceToast("Wrong password", UIUtils.TOAST_KIND.ERROR);
          } else {
            Log.e(TAG, "entry", throwable);
            UIUtils.unknownError(throwable);
          }
        });
    return task;
  }

  /**
   * Announces the pack by system name and version, then schedules a ReloadAllTask. Its error
   * handler reacts only to PackException: it posts ExternalPack.PackError on EventBus for
   * listeners and asks the Manifest to delete that pack.
   */
  private static void onNewPackInstalled(@Nonnull Context context,
                                         @Nonnull PackMeta meta) {

    UIUtils.niceToast(String.format(Locale.getDefault(), context.getString(R.string.installed_pack_msg), meta.mSysName, meta.version), UIUtils.TOAST_KIND.SUCCESS);
    Analytics2.event("entry_pack", false);

    Manifest manifest = Manifest.getInstance();
    manifest.schedule(new ReloadAllTask(manifest, e -> {
      if (e instanceof PackException) {
        String faultyPack = ((PackException) e).mFaultyPack;
        Log.e(TAG, "unpacking", e);
        EventBus.getDefault().post(new ExternalPack.PackError(faultyPack));
        manifest.requestDeletingPack(faultyPack);
      }
    }));
  }

  /**
   * Schedules ProcessItemTask together with ReloadCustomPackTask; the result is the full name
   * "@:<name>". On success it writes the custom pack "@" to the log and to a Bugsnag breadcrumb,
   * and asserts that the new item can be found by that full name. It then opens ItemPreview with
   * the name and finishes. Any error shows a toast, is sent to Bugsnag and closes the activity.
   */
  public static Disposable processItem(Activity activity, File srcFile) {
    Manifest manifest = Manifest.getInstance();
    Single<String> sched = manifest.schedule(new ProcessItemTask(srcFile), new ReloadCustomPackTask(manifest));
    return sched
        .subscribeOn(Schedulers.newThread())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe((o)-> {
          String debug = Manifest.getInstance().getPack("@").toString();
          Log.e("manif_queue", "on subscr " + debug);
          Log.e(TAG, debug);
          Bugsnag.leaveBreadcrumb(debug);

          Preconditions.checkState(Manifest.getInstance().findItemByFullName(o) != null);
          Intent intent = new Intent(activity, ItemPreview.class);
          intent.putExtra("item", o);
          activity.startActivity(intent);
          activity.finish();
          UIUtils.niceToast(R.string.item_copied, UIUtils.TOAST_KIND.SUCCESS);
          Analytics2.event("entry_item", false);
        }, (t) -> {
          Log.e(TAG, "custom item", t);
          Toast.makeText(activity, R.string.error, Toast.LENGTH_SHORT).show();
          Bugsnag.notify(t);
          activity.finish();
        });
  }

  /**
   * Schedules ProcessSavedSceneTask with ReloadCustomPackTask and handles the result on the main
   * thread. The task returns true whenever it completes, which opens FullPreviewActivity with ads
   * suppressed via "no_ads". Errors are delegated to SavedFragment.onLoadingError.
   */
  public static Disposable processSaved(Activity activity, File srcFile) {
    Manifest manifest = Manifest.getInstance();
    Single<Boolean> sched = manifest.schedule(new ProcessSavedSceneTask(srcFile), new ReloadCustomPackTask(manifest));
    return sched
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe((c) -> {
          if (c) {
            Intent intent = new Intent(activity, FullPreviewActivity.class);
            intent.putExtra("no_ads", true);
            activity.startActivity(intent);
            activity.finish();
          }
          UIUtils.niceToast(R.string.scene_copied, UIUtils.TOAST_KIND.SUCCESS);
          Analytics2.event("entry_saved", false);
        }, e -> {
          SavedFragment.onLoadingError(activity, e);
        });
  }

  /**
   * The item name comes from an archive entry ending in ".name", e.g. an entry "hero.name" gives
   * "hero". With no such entry it falls back to the file name minus ".ati", so "/x/hero.ati" gives
   * "hero". With several ".name" entries, the set's iteration order decides which one is used.
   */
  public static String getName(String file) throws IOException {
    Set<String> name = ZipUtils.findWithExtension(file, ".name");
    if (name.size() != 0) {
      return name.iterator().next().replace(".name", "");
    } else {
      return new File(file).getName().replace(".ati", "");
    }
  }

  /**
   * Strips ".atb" from the given name, validates it with checkPlainName and stores the archive as
   * <name>.zip in CUSTOM_BG_DIR.
   */
  private static void processBg(Activity activity, File srcFile, String fileName) throws IOException {
    String bgName = fileName.replace(".atb", "");
    checkPlainName(bgName);
    File bgFile = new File(StickmanApp.CUSTOM_BG_DIR, bgName + ".zip");

    FileUtils.copyFile(srcFile, bgFile, true);
    Toast.makeText(activity, "background has been saved", Toast.LENGTH_SHORT).show();
  }

  /**
   * Returns the parsed metadata.txt of a scene archive, decoded with the default charset, or null
   * when the entry is absent; ProcessSavedSceneTask then falls back to a timestamp name.
   */
  private static SceneMetadata extractSceneMeta(File f) throws IOException {
    String path = f.getAbsolutePath();
    boolean hasMeta = ZipUtils.hasFile(path, "metadata.txt");
    if (hasMeta) {
      ByteArrayOutputStream meta = ZipUtils.fetchFileAsByteArray(path, "metadata.txt");
      String metaStr = new String(meta.toByteArray());
      Log.d("Read metadata", metaStr);
      return SceneMetadata.create(metaStr);
    }
    return null;
  }

  /**
   * Classifies the archive by marker entries checked in priority order: any "*.name" entry or
   * assets.xml means ITEM, then manifest.xml means PACK, model.xml means SAVED, and bg.svg or
   * bg.jpg means BG. The order matters: an archive holding both assets.xml and manifest.xml is
   * treated as an item.
   */
  private static TYPE getType(File file) throws IOException {
    if (!ZipUtils.findWithExtension(file.getAbsolutePath(), ".name").isEmpty()
        || ZipUtils.hasFile(file.getAbsolutePath(), "assets.xml")) {
      return TYPE.ITEM;
    } else if (ZipUtils.hasFile(file.getAbsolutePath(), "manifest.xml")) {
      return TYPE.PACK;
    } else if (ZipUtils.hasFile(file.getAbsolutePath(), "model.xml")) {
      return TYPE.SAVED;
    } else if (ZipUtils.hasFile(file.getAbsolutePath(), "bg.svg")
        || ZipUtils.hasFile(file.getAbsolutePath(), "bg.jpg")) {
      return TYPE.BG;
    }
    return TYPE.ERROR;
  }

  /**
   * Processing starts only once Manifest.onAllTasksCompleted signals completion, so the import
   * runs after the queued manifest work. Without intent data there is nothing to open and the
   * activity finishes. Exceptions from processFile are reported via Crash and end the activity
   * with a toast.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.empty_frame);

    Disposable disposable = Manifest
        .getInstance()
        .onAllTasksCompleted()
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(() -> {
          if (getIntent().getData() == null) {
            finish();
          } else {
            try {
              processFile(this, getIntent().getData());
            } catch (Exception e) {
              e.printStackTrace();
              Crash.report(e);
              Toast.makeText(this, R.string.error_unknown, Toast.LENGTH_SHORT).show();
              finish();
            }
          }
        }, (t) -> {
          Bugsnag.notify(t);
          Toast.makeText(this, R.string.error_unknown, Toast.LENGTH_SHORT).show();
          finish();
        });

    mDisposables.add(disposable);
  }

  /**
   * Cancels the onAllTasksCompleted callback if the activity stops before it fired.
   */
  @Override
  protected void onStop() {
    super.onStop();

    mDisposables.dispose();
  }

  /**
   * Runs on the Manifest queue. It derives the item name, rejects archives whose embedded UnitMeta
   * names a pack other than the custom pack "@", then copies the archive to <name>.ati in the
   * custom items directory. It returns "@:<name>", the full name that processItem looks up. An
   * empty name fails checkState before anything is copied.
   */
  private static class ProcessItemTask implements Callable<String> {

    private static final boolean OVERRIDE = true;
    File mSrcFile;

    ProcessItemTask(File srcFile) {
      mSrcFile = srcFile;
    }

    @Override
    public String call() throws Exception {
      String pureName = getName(mSrcFile.getAbsolutePath());

      Preconditions.checkState(!TextUtils.isEmpty(pureName), "Name cannot be empty");

      Optional<UnitMeta> meta = CustomUnitIO.loadMetaFromArchive(mSrcFile.getAbsolutePath());
      // Archives without metadata are accepted; only an explicit foreign pack is refused, e.g.
      // pack "a.b" throws with "a.b" in the message.
      if (meta.isPresent() && !"@".equals(meta.get().pack)) {
        throw new IllegalStateException("Error: item belongs to pack " + meta.get().pack);
      }

      checkPlainName(pureName);
      String customName = "@" + ":" + pureName;
      File customFile = new File(StickmanApp.getCustomItemsDir(), pureName + ".ati");
      if (customFile.exists()) {
        // existing items are overridden
      }

      FileUtils.copyFile(mSrcFile, customFile, true);
      Bugsnag.leaveBreadcrumb("copied " + pureName + " meta: " + meta.toString());

      return customName;
    }
  }


  /**
   * Copies a scene archive into SAVED_DIR under its metadata name, or under the current
   * millisecond count as text when it has no metadata.txt. It then broadcasts "action_saved"
   * locally and loads the copied scene through SceneManager's loader before returning true.
   */
  private static class ProcessSavedSceneTask implements Callable<Boolean> {

    File mSrcFile;

    ProcessSavedSceneTask(File srcFile) {
      mSrcFile = srcFile;
    }

    @Override
    public Boolean call() throws Exception {
      long started = System.currentTimeMillis();

      SceneMetadata meta = extractSceneMeta(mSrcFile);
      String name = meta == null ? (System.currentTimeMillis() + "") : meta.mName;
      checkPlainName(name);
      File dest = new File(StickmanApp.SAVED_DIR, name + ".ats");
      FileUtils.copyFile(mSrcFile, dest, true);


      Intent intent = new Intent("action_saved");
      LocalBroadcastManager.getInstance(StickmanApp.sInstance).sendBroadcast(intent);

      SceneManager.getInstance().mSceneLoader.new LoadSceneTask(dest.getAbsolutePath()).call();
      return true;
    }
  }


  /**
   * Installs a pack archive. Without a password the meta comes from the archive itself; with one,
   * meta.txt is first decrypted into INTERNAL_UTIL_1 to learn the system name. In both cases the
   * original archive is kept under PACKS_SRC_DIR as <sysName>.atp before unpacking. A missing
   * encrypted meta aborts before anything is copied.
   */
  private static class ProcessPackTask implements Callable<PackMeta> {

    File mSrcFile;
    @Nullable String mPassword;

    ProcessPackTask(File srcFile, @Nullable String password) {
      mSrcFile = srcFile;
      mPassword = password;
    }

    @Override
    public PackMeta call() throws Exception {
      long started = System.currentTimeMillis();

      PackMeta meta;
      // An empty string counts as no password, so "" takes the unencrypted path.
      if (TextUtils.isEmpty(mPassword)) {
        meta = PackMeta.extractFromPack(mSrcFile.getAbsolutePath());
        copySrc(mSrcFile, meta.mSysName);
        ExternalPack.doUnpack(mSrcFile);
      } else {
        File metaFile = ZipUtils.unpackEncrypted(mSrcFile.getAbsolutePath(), "meta.txt",
            StickmanApp.INTERNAL_UTIL_1, mPassword);
        meta = PackMeta.getFromFile(metaFile.getAbsolutePath());
        if (meta == null) {
          throw new IllegalStateException("Cannot read meta");
        }

        Log.d(TAG, "Got enc meta " + meta.toString());
        copySrc(mSrcFile, meta.mSysName);
        ExternalPack.doUnpack(mSrcFile, meta.mSysName, mPassword);
      }

      return meta;
    }

    /**
     * E.g. system name "a.b" is stored as PACKS_SRC_DIR/a.b.atp, which ExternalPack.getPackFile
     * finds again by stripping ".atp".
     */
    void copySrc(@Nonnull File srcFile, @Nonnull String packName) throws IOException {
      checkPlainName(packName);
      File packSrc = new File(StickmanApp.PACKS_SRC_DIR, packName +".atp");
      FileUtils.copyFile(srcFile, packSrc, true);
    }
  }


  /**
   * Rejects null and any name containing '/' or the platform separator, e.g. "a/b" throws
   * IOException, so a name taken from an archive cannot add path segments to the destination.
   */
  private static void checkPlainName(String name) throws IOException {
    if (name == null || name.indexOf('/') >= 0 || name.indexOf(File.separatorChar) >= 0) {
      throw new IOException("Invalid name: " + name);
    }
  }

  /**
   * Result of getType; ERROR stands for an archive with none of the recognised entries.
   */
  public enum TYPE {
    ERROR, ITEM, SAVED, PACK, BG
  }
}
