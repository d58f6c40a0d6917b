/*
 * Screen that builds a pack file from the user's custom items. On creation it empties the export
 * folder, copies every custom item of the user pack into it on an I/O thread, and only then adds a
 * SlotsFragment listing those files, whose entries can be deleted from a context menu. A tap on
 * the create button builds an unprotected pack, while a long press first asks for a key. Building
 * validates the name, version and picked logo and runs PackBuilder off the main thread. It then
 * either offers to install the pack or shows the returned password.
 */
package ru.prinoto.stickman.features.packcreator;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lansatro.animation2.R;
import com.lansatro.commons.utils.BitmapUtils;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.UIUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import ru.prinoto.stickman.EntryActivity;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.editor2.BaseActivity;
import ru.prinoto.stickman.editor2.skeleton.SlotsFragment;
import ru.prinoto.stickman.units.manifest.Item;
import ru.prinoto.stickman.units.manifest.Manifest;
import ru.prinoto.stickman.units.manifest.pack.PackMeta;
import ru.prinoto.stickman.units.manifest.pack.UserDefinedPack;

/**
 * A wizard to create a new pack from user's custom items
 */

public class CreatePackActivity extends BaseActivity {
	
	private static final String TAG = "packcreator";

    private static final int REQUEST_PHOTO = 42;

    private RecyclerView mItemsList;
    private EditText mName;
    private EditText mVersion;
    private ImageView mPickLogo;
    private TextView mSD;
	private Button mDoCreate;
	private Button mLoad;
    /**
     * Lowercase letters, one dot, lowercase letters: lala.test passes, while Lala.test and
     * lala.test2 fail.
     */
    private Pattern mNamePattern = Pattern.compile("^[a-z]+\\.[a-z]+$");

    private Bitmap mLogoBitmap;
    private SlotsFragment mSlotsFragment;
    private File mSrcItemsDir;
    private File mDstPackDir;
    private Disposable mCopyDisposable;
	
	/**
	 * The copy into the export folder must finish before the slots list exists, so every action
	 * that uses mSlotsFragment relies on that copy having succeeded.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.pack_creator1);

        mName = findViewById(R.id.pack_creator_name);
        mVersion = findViewById(R.id.pack_creator_version);
        mPickLogo = findViewById(R.id.pack_creator_logo);
		mDoCreate = findViewById(R.id.pack_creator_apply);
        mLoad = findViewById(R.id.pack_creator_load);
        mSD = findViewById(R.id.pack_creator_sd);

        mPickLogo.setOnClickListener((view) -> pickFromAlbums());

        mSD.setText(StickmanApp.EXPORTED_ITEMS);

        mName.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Matcher m = mNamePattern.matcher(s);
                // White while the name matches the pattern, red otherwise; this only hints, and
                // validate enforces the rule.
                mName.setTextColor(m.matches() ? 0xffffffff : 0xffff0000);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
		
		// A tap builds with a null key. A long press opens the key dialog and returns true, so the
		// tap isn't also fired.
		mDoCreate.setOnClickListener(v -> onCreatePackRequested(null));
		mDoCreate.setOnLongClickListener((v) -> {
			onCreateProtectedPackRequested();
			return true;
		});

        mLoad.setVisibility(View.GONE);
		
        // The export folder is emptied first, so the list shows only items copied in this session;
        // an IOException here closes the screen.
        try {
        	mSrcItemsDir = new File(StickmanApp.EXPORTED_ITEMS);
        	mSrcItemsDir.mkdirs();
        	FileUtils.cleanDirectory(mSrcItemsDir);
            mDstPackDir = new File(StickmanApp.APP_DIR);
            mDstPackDir.mkdirs();

            // The fragment is set up only after the copy, so it reads the copied files.
            // commitAllowingStateLoss is used because this callback runs asynchronously and may
            // arrive after the activity state was saved.
            mCopyDisposable = copyUserDefinedPack(() -> {
                mSlotsFragment = new SlotsFragment();
                mSlotsFragment.setup(mSrcItemsDir, null, null, true);

                getSupportFragmentManager().beginTransaction().add(R.id.pack_creator_list_cont, mSlotsFragment).commitAllowingStateLoss();
                mSlotsFragment.reloadAllSlots();

            });
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
            finish();
        }
	}

	/**
	 * Keeps only CUSTOM items, copies each on an I/O thread, counts them, and on the main thread
	 * shows the count and runs the callback. A failed copy ends the chain in showError, so the
	 * callback, which adds the list, never runs.
	 */
	private Disposable copyUserDefinedPack(Runnable callback) {
        return UserDefinedPack.make().itemsObservable()
                              .filter((i) -> i.mType == Item.TYPE.CUSTOM)
                              .subscribeOn(Schedulers.io())
                              .doOnNext(i -> doCopyFile(i))
                              .count()
                              .observeOn(AndroidSchedulers.mainThread())
                              .subscribe(count -> {
                                  Toast.makeText(this, String.format(Locale.getDefault(), "Copied %d items", count), Toast.LENGTH_SHORT).show();
                                  if (callback != null) {
                                      callback.run();
                                  }
                              }, e -> showError(e));
    }

    private void onDebugAllCustomsClicked(View v) {
	    debugAllCustoms();
    }

    private void debugAllCustoms() {
        // Copies every item of the pack named "@" into the export folder and reloads the list when
        // the stream ends, whether it succeeded or not; mSlotsFragment must already exist.
        Manifest.getInstance().getPack("@")
                              .itemsObservable()
                              .subscribeOn(Schedulers.io())
                              .doOnNext(i -> doCopyFile(i))
                              .observeOn(AndroidSchedulers.mainThread())
                              .doFinally(() -> {
                                  mSlotsFragment.reloadAllSlots();
                                  Log.d(TAG, "copied all");
                              })
                              .subscribe();
    }

	private void doCopyFile(@Nonnull Item i) throws IOException {
		// The copy keeps the source file name; a missing source file is logged and skipped, not
		// treated as an error.
		File f = Manifest.getInstance().itemsRepository().getCustomItemFile(i);
		File dest =  new File(mSrcItemsDir, f.getName());
        if (f.exists()) {
            FileUtils.copyFile(f, dest, true);
            Log.d(TAG, "copied " + f.getName());
        } else {
            Log.e(TAG, "can't copy item " + i.makeFullName());
        }
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// The long-pressed view's tag is taken as the item's file name and carried in the menu
		// item's intent, which is how onContextItemSelected learns what to delete.
		Intent i = new Intent();
		i.putExtra("name", v.getTag().toString());
		menu.add(0,0,0, getString(R.string.delete)).setIntent(i);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		String fileName = item.getIntent().getStringExtra("name");
		// Id 0 is the delete entry added above; deletion runs on an I/O thread and the list
		// reloads on the main thread.
		if (item.getItemId() == 0) {
			mSlotsFragment.doDeleteByName(fileName)
                          .subscribeOn(Schedulers.io())
                          .observeOn(AndroidSchedulers.mainThread())
                          .subscribe(mSlotsFragment::reloadAllSlots, UIUtils::unknownError);
        }
		
		return true;
	}

	/**
	 * Runs on an I/O thread; validate throws IllegalStateException for bad input, which reaches
	 * showError. Returns PackBuilder's pair of the pack file and a string that showSuccess treats
	 * as a password when it isn't empty.
	 */
	private Pair<File, String> doCreatePack(File packDir, File destDir, @Nullable String protectKey) throws Exception {
        validate();

	    // pack info
        PackMeta pm = new PackMeta();
        pm.mAuthor = "<author>";
        pm.mSysName = mName.getText().toString();
        pm.mHumanName = pm.mSysName;
        // validate has already checked that this parses and is at least 1.
        pm.version = Integer.parseInt(mVersion.getText().toString());

        PackBuilder pb = new PackBuilder(packDir, destDir);
        pb.addItems(mSlotsFragment.getAllFiles());
        pb.setMeta(pm);
        pb.setLogo(mLogoBitmap);
        pb.setKey(protectKey);
        return pb.build();
    }

    private Disposable onCreatePackRequested(String protectKey) {
        return Observable.fromCallable(() -> doCreatePack(mSrcItemsDir, mDstPackDir, protectKey))
                          .subscribeOn(Schedulers.io())
                          .observeOn(AndroidSchedulers.mainThread())
                          .subscribe(r -> showSuccess(r),
                                  (t) -> showError(t));

    }

    private void onCreateProtectedPackRequested() {
        EditText et = new EditText(this);
        et.setHint("Paste the key here, it looks like 0123456789abcdef");
        new MaterialDialog.Builder(this).customView(et, false)
                .title("Creating password-protected pack")
                .iconRes(android.R.drawable.ic_dialog_alert)
                .onPositive((dialog, which) -> {
                    String k = et.getText().toString().trim();
                    // Empty or whitespace-only input leaves the dialog open.
                    if (!TextUtils.isEmpty(k)) {
                        onCreatePackRequested(k);
                        dialog.dismiss();
                    }
                })
                .positiveText(android.R.string.ok)
                .build().show();
    }

	private void showSuccess(Pair<File, String> packData) {
	    // An empty second value means an unprotected pack, which is offered for installation;
	    // otherwise only the password is shown.
	    if (TextUtils.isEmpty(packData.second)) {
            showPackInstallDialog(packData.first);
        } else {
            showPassword(packData.second);
        }
    }

	private void showError(Throwable t) {
		Log.e(TAG, "packbuild", t);
		// Falls back to a fixed text when the exception carries no message.
		String msg = TextUtils.isEmpty(t.getMessage()) ? "Unknown error" : t.getMessage();
        new MaterialDialog.Builder(this)
                .title(R.string.error)
                .content(msg)
                .build().show();
	}

	/**
	 * Checks in this order: the version is an integer of at least 1 ('0' and 'abc' both give
	 * "Illegal version code"), the name matches the pattern, and a logo was picked. The first
	 * failure is thrown as IllegalStateException.
	 */
	private void validate() {
        try {
            int version = Integer.parseInt(mVersion.getText().toString());
            if (version < 1) {
                throw new IllegalStateException("Illegal version code");
            }
        } catch (NumberFormatException nfe) {
            throw new IllegalStateException("Illegal version code");
        }
        Matcher m = mNamePattern.matcher(mName.getText());

		if (! m.matches()) {
			throw new IllegalStateException("Illegal pack name. Should be in format \"lala.test\"");
		}
		
		if (mLogoBitmap == null) {
			throw new IllegalStateException("Poster is missing");
		}
	}

    private void pickFromAlbums() {
        Intent i = new Intent(Intent.ACTION_PICK);
        i.setType("image/*");
        EnvUtils.startActivityForResultSafely(this, i, REQUEST_PHOTO);
    }

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Ignores other request codes, cancelled picks and results without an image URI.
	    if (requestCode == REQUEST_PHOTO && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // The bitmap is loaded off the main thread with bounds 400 by 400; the result is both
            // the preview and the logo later given to PackBuilder.
            Observable.just(data.getData())
                      .subscribeOn(Schedulers.computation())
                      .map(uri -> BitmapUtils.getReasonableBitmap(
                                    data.getData(),
                                    400,
                                    400,
                              null))
                      .observeOn(AndroidSchedulers.mainThread())
                      .subscribe(bmp -> {
                          mPickLogo.setImageBitmap(bmp);
                          mLogoBitmap = bmp;
                      }, UIUtils::unknownError);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Shows an already picked logo again each time the screen becomes visible.
        if (mLogoBitmap != null) {
            mPickLogo.setImageBitmap(mLogoBitmap);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops a copy still running, so its callback can't add the fragment to a destroyed
        // activity.
        if (mCopyDisposable != null) {
            mCopyDisposable.dispose();
        }
        super.onDestroy();
    }

    private void showPackInstallDialog(File pack) {

	    // The dialog names the pack as the entered name followed by .atp.
	    String message = String.format(Locale.getDefault(),
                "Pack %s is ready. Install it?",
                mName.getText().toString() + ".atp");
        new MaterialDialog.Builder(this)
                .content(message)
                .positiveText(android.R.string.ok)
                .onPositive((dialog, which) -> {
                    // Installing hands the pack file's URI to EntryActivity and closes this
                    // screen.
                    Intent i = new Intent(this, EntryActivity.class);
                    i.setData(Uri.fromFile(pack));
                    startActivity(i);
                    dialog.dismiss();
                    finish();
                })
                .build()
                .show();
    }

    private void showPassword(String pass) {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        // The password goes into an editable text field, not a plain message, so it can be
        // selected and copied.
        EditText et = new EditText(this);
        et.setText(pass);
        b.setView(et);
        b.setTitle(R.string.pack_password_long);
        b.setIcon(android.R.drawable.star_on);
        b.setPositiveButton(android.R.string.ok, (di, w) -> di.dismiss());
        b.create().show();
    }
}
