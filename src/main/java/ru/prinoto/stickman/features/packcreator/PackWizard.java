/*
 * Runs a six-step activity that creates a new content pack or edits an existing one. Each tab on
 * the progress bar has a content panel, and showStep switches which panel is visible.
 * updateStepState colours the tabs from the name, version, logo and item list, then refreshes the
 * font and background counters. onCreate binds every view first, because showStep and
 * updateStepState read those views. It then empties the temp working directory and either runs the
 * reactive initNewPack chain or loads an existing pack synchronously. The item list lives in a
 * SlotsFragment that shares the itemSets map with this activity, and savePack runs the build on
 * the io scheduler with the result delivered on the main thread.
 */
package ru.prinoto.stickman.features.packcreator;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import actions.PackBuildTask;
import actions.ItemAssignAction;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lansatro.animation2.R;
import com.lansatro.commons.utils.BitmapUtils;
import com.lansatro.commons.utils.Fonts;

import files.FileFilters;

import handlers.WizardCallback;

import assetlib.ImageFiles;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

import ru.prinoto.stickman.EasingCurvesKt;
import ru.prinoto.stickman.ErrorConsumer;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.editor2.BaseActivity;
import ru.prinoto.stickman.editor2.skeleton.SlotsFragment;
import ru.prinoto.stickman.units.manifest.Item;
import ru.prinoto.stickman.units.manifest.pack.PackMeta;
import ru.prinoto.stickman.units.manifest.pack.UserDefinedPack;

import io.reactivex.schedulers.Schedulers;

import appcore.AppContext;

import strings.Strings;

import widgets.DirectoryChipClickListener;

import wizard.ListMapper;
import wizard.PackMapper;
import wizard.WizardClickListener;
import wizard.WizardConsumer;
import wizard.WizardLongClickListener;
import wizard.WizardTextWatcher;

/**
 * All views are bound in onCreate, and most of the state is public so that the helper listener and
 * consumer classes can reach it.
 */
public class PackWizard extends BaseActivity {

    public EditText nameEdit;
    public EditText humanNameEdit;
    public EditText versionEdit;
    public ImageView logoView;
    public CheckBox allowEditItems;
    public EditText authorEdit;
    public Button shareButton;
    public Button installButton;
    public RecyclerView fontList;
    public TextView fontsCountView;
    public ListMapper fontAdapter;
    public RecyclerView backgroundList;
    public TextView backgroundsCountView;
    public ListMapper backgroundAdapter;
    public Bitmap logoBitmap;
    /**
     * Working copy of the pack's item files. It is emptied on every onCreate, loadPack copies
     * existing items into it, and the SlotsFragment uses it as its items directory.
     */
    public File tempDir;
    public File createDir;
    public SlotsFragment slotsFragment;
    /**
     * A non-null value means an existing pack is being edited. In that case the name field is
     * disabled and updateStepState skips the name validation.
     */
    public String packName;

    /**
     * Font names without their extension, for example "Comic" for "Comic.ttf". Only their count is
     * shown, through updateCounters.
     */
    public final HashSet fontNames = new HashSet();
    /**
     * Background names without ".zip". Like fontNames, this set is filled by loadPack only for
     * files that are actually installed.
     */
    public final HashSet backgroundNames = new HashSet();
    /**
     * The whole name must be lowercase letters, one dot, then lowercase letters. "my.pack"
     * matches, while "My.pack", "mypack" and "my.pack.v2" do not.
     */
    public final Pattern namePattern = Pattern.compile("^[a-z]+\\.[a-z]+$");
    /**
     * Maps an item file name such as "hero.ati" to its directory name. attachSlotsFragment hands
     * this same map instance to the SlotsFragment, so changes made on either side are seen by
     * both.
     */
    public final HashMap itemSets = new HashMap();

    // Progress bar step views and containers
    public int currentStep = 0;
    public TextView stepBasic;
    public TextView stepItems;
    public TextView stepFonts;
    public TextView stepBackgrounds;
    public TextView stepAdvanced;
    public TextView stepCreate;

    public View stepBasicContent;
    public View stepItemsContent;
    public View listContainer;
    public TextView itemsEmptyView;
    public View stepFontsContent;
    public View stepBackgroundsContent;
    public View stepAdvancedContent;
    public View stepCreateContent;

    /**
     * GREEN marks a complete step and YELLOW an incomplete one. DARK_GRAY is the active tab's
     * background and the background of unselected chips, and BLUE marks the selected chip.
     */
    public static final int GREEN = Color.parseColor("#4CAF50");
    public static final int YELLOW = Color.parseColor("#FFD600");
    public static final int DARK_GRAY = Color.parseColor("#FF333333");
    public static final int BLUE = Color.parseColor("#448AFF");

    /**
     * Order matters here: every view must be found before showStep(0), because showStep and
     * updateStepState dereference them. Those calls tolerate a null slotsFragment, which is still
     * unset at that point.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pack_wizard);

        // Progress bar steps
        stepBasic = (TextView) findViewById(R.id.step_basic);
        stepItems = (TextView) findViewById(R.id.step_items);
        stepFonts = (TextView) findViewById(R.id.step_fonts);
        stepBackgrounds = (TextView) findViewById(R.id.step_backgrounds);
        stepAdvanced = (TextView) findViewById(R.id.step_advanced);
        stepCreate = (TextView) findViewById(R.id.step_create);

        stepBasic.setOnClickListener(new WizardClickListener(this, 7));
        stepItems.setOnClickListener(new WizardClickListener(this, 8));
        stepFonts.setOnClickListener(new WizardClickListener(this, 0));
        stepBackgrounds.setOnClickListener(new WizardClickListener(this, 1));
        stepAdvanced.setOnClickListener(new WizardClickListener(this, 2));
        stepCreate.setOnClickListener(new WizardClickListener(this, 3));

        stepBasicContent = findViewById(R.id.step_basic_content);
        stepItemsContent = findViewById(R.id.step_items_content);
        listContainer = findViewById(R.id.pack_wizard_list_cont);
        itemsEmptyView = (TextView) findViewById(R.id.pack_wizard_items_empty);
        stepFontsContent = findViewById(R.id.step_fonts_content);
        stepBackgroundsContent = findViewById(R.id.step_backgrounds_content);
        stepAdvancedContent = findViewById(R.id.step_advanced_content);
        stepCreateContent = findViewById(R.id.step_create_content);

        // Basic fields
        nameEdit = (EditText) findViewById(R.id.pack_wizard_name);
        humanNameEdit = (EditText) findViewById(R.id.pack_wizard_human_name);
        versionEdit = (EditText) findViewById(R.id.pack_wizard_version);
        logoView = (ImageView) findViewById(R.id.pack_wizard_logo);

        logoView.setOnClickListener(new WizardClickListener(this, 4));

        // The human name and version fields share this one watcher instance, while the name field
        // gets its own watcher built with a different code.
        WizardTextWatcher updateStepsWatcher = new WizardTextWatcher(this, 0);
        nameEdit.addTextChangedListener(new WizardTextWatcher(this, 1));
        humanNameEdit.addTextChangedListener(updateStepsWatcher);
        versionEdit.addTextChangedListener(updateStepsWatcher);

        // Fonts
        fontsCountView = (TextView) findViewById(R.id.pack_wizard_fonts_count);
        fontList = (RecyclerView) findViewById(R.id.pack_wizard_font_list);
        // Fonts are shown as a vertical list and backgrounds as a grid of four columns.
        fontList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        fontAdapter = new ListMapper(this, 1);
        fontList.setAdapter(fontAdapter);

        // Backgrounds
        backgroundsCountView = (TextView) findViewById(R.id.pack_wizard_backgrounds_count);
        backgroundList = (RecyclerView) findViewById(R.id.pack_wizard_background_list);
        backgroundList.setLayoutManager(new GridLayoutManager(this, 4));
        backgroundAdapter = new ListMapper(this, 0);
        backgroundList.setAdapter(backgroundAdapter);

        // Advanced
        allowEditItems = (CheckBox) findViewById(R.id.pack_wizard_allow_edit_items);
        authorEdit = (EditText) findViewById(R.id.pack_wizard_author);
        shareButton = (Button) findViewById(R.id.pack_wizard_share_btn);
        installButton = (Button) findViewById(R.id.pack_wizard_install_btn);

        // Restore saved author name
        String savedAuthor = getSharedPreferences("pack_wizard", Context.MODE_PRIVATE).getString("author_name", "");
        if (!TextUtils.isEmpty(savedAuthor)) {
            authorEdit.setText(savedAuthor);
        }

        shareButton.setOnClickListener(new WizardClickListener(this, 5));
        shareButton.setOnLongClickListener(new WizardLongClickListener(this, 0));
        installButton.setOnClickListener(new WizardClickListener(this, 6));
        installButton.setOnLongClickListener(new WizardLongClickListener(this, 1));

        // Show the first step
        showStep(0);

        // A "pack_name" extra switches the activity into edit mode, and its value is passed to
        // loadPack as the pack path.
        packName = getIntent().getStringExtra("pack_name");
        try {
            boolean isLoading = packName != null;
            // mkdirs returns false when the directory already exists, and that result is ignored.
            // cleanDirectory then removes items left over from an earlier session, so they cannot
            // leak into this pack.
            tempDir = new File(getFilesDir(), "temp_create_pack");
            tempDir.mkdirs();
            AppContext.cleanDirectory(tempDir);
            createDir = new File(getFilesDir(), "create_pack");
            createDir.mkdirs();
            // Both branches receive an il built the same way. loadPack runs it synchronously at
            // its end, while initNewPack passes it to WizardCallback inside the asynchronous
            // chain.
            if (isLoading) {
                loadPack(packName, () -> attachSlotsFragment(this));
            } else {
                initNewPack(() -> attachSlotsFragment(this));
            }
        } catch (IOException err) {
            err.printStackTrace();
            Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
            finish();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, (CharSequence) ("Error loading pack: " + e.getMessage()), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Builds the item list fragment for wizard mode with no unit and no callback, pointing it at
     * tempDir. itemSets is assigned only after the first reload, and reload runs again after the
     * fragment is placed in pack_wizard_list_cont. The final updateStepState call switches between
     * the list and the empty message and recolours the Items tab.
     */
    public static void attachSlotsFragment(PackWizard packWizard) {
        SlotsFragment fragment = new SlotsFragment();
        packWizard.slotsFragment = fragment;
        File file = packWizard.tempDir;
        fragment.setup(file, null, null, true);
        packWizard.slotsFragment.itemSets = packWizard.itemSets;
        packWizard.getSupportFragmentManager().beginTransaction()
                .add(R.id.pack_wizard_list_cont, packWizard.slotsFragment).commit();
        packWizard.slotsFragment.reloadAllSlots();
        packWizard.updateStepState();
    }

    /**
     * Step indexes run 0 to 5: basic, items, fonts, backgrounds, advanced, create. An index
     * outside that range hides every panel and highlights no tab.
     */
    public final void showStep(int step) {
        currentStep = step;

        stepBasicContent.setVisibility(step == 0 ? View.VISIBLE : View.GONE);
        stepItemsContent.setVisibility(step == 1 ? View.VISIBLE : View.GONE);
        stepFontsContent.setVisibility(step == 2 ? View.VISIBLE : View.GONE);
        stepBackgroundsContent.setVisibility(step == 3 ? View.VISIBLE : View.GONE);
        stepAdvancedContent.setVisibility(step == 4 ? View.VISIBLE : View.GONE);
        stepCreateContent.setVisibility(step == 5 ? View.VISIBLE : View.GONE);

        updateStepState();
    }

    /**
     * hasItems is false until attachSlotsFragment has run, so until then the Items tab stays
     * yellow and the empty message is shown.
     */
    public final void updateStepState() {
        boolean hasItems = slotsFragment != null && !slotsFragment.getAllFiles().isEmpty();

        // A step is green when its data is complete, yellow otherwise; the active step gets a gray background
        boolean basicOk = !(packName == null && (!namePattern.matcher(nameEdit.getText().toString()).matches()
                || nameEdit.getText().toString().length() > 20));
        // The version must parse as an integer of at least 1. "0" fails, and "" or "1.2" throw
        // NumberFormatException, which turns the Basic step yellow.
        try {
            basicOk = basicOk && Integer.parseInt(versionEdit.getText().toString()) >= 1;
        } catch (NumberFormatException ignored) {
            basicOk = false;
        }
        // The Basic step also requires a decoded logo, so a pack whose logo is missing or cannot
        // be decoded stays yellow.
        basicOk = basicOk && logoBitmap != null;
        stepBasic.setTextColor(basicOk ? GREEN : YELLOW);

        stepItems.setTextColor(hasItems ? GREEN : YELLOW);
        // These steps have no required data, so they are always green.
        stepFonts.setTextColor(GREEN);
        stepBackgrounds.setTextColor(GREEN);
        stepAdvanced.setTextColor(GREEN);
        stepCreate.setTextColor(GREEN);

        // A colour of 0 is fully transparent, which clears the highlight on the inactive tabs.
        stepBasic.setBackgroundColor(currentStep == 0 ? DARK_GRAY : 0);
        stepItems.setBackgroundColor(currentStep == 1 ? DARK_GRAY : 0);
        stepFonts.setBackgroundColor(currentStep == 2 ? DARK_GRAY : 0);
        stepBackgrounds.setBackgroundColor(currentStep == 3 ? DARK_GRAY : 0);
        stepAdvanced.setBackgroundColor(currentStep == 4 ? DARK_GRAY : 0);
        stepCreate.setBackgroundColor(currentStep == 5 ? DARK_GRAY : 0);

        // Toggle between list and empty message based on content present
        if (listContainer != null && itemsEmptyView != null) {
            listContainer.setVisibility(hasItems ? View.VISIBLE : View.GONE);
            itemsEmptyView.setVisibility(hasItems ? View.GONE : View.VISIBLE);
        }

        updateCounters();
    }

    /**
     * Called at the end of every updateStepState, so the counters follow any change to the steps.
     * The null checks cover calls made before the count views are bound.
     */
    public final void updateCounters() {
        if (fontsCountView != null)
            fontsCountView.setText(String.format(Locale.getDefault(), "Fonts added: %d", fontNames.size()));
        if (backgroundsCountView != null)
            backgroundsCountView.setText(String.format(Locale.getDefault(), "Backgrounds added: %d", backgroundNames.size()));
    }


    /**
     * Starts from the pack's item source, transforms it, flat-maps it through PackMapper on the io
     * scheduler, and passes each value to WizardConsumer code 3 as a side effect. The result is
     * converted to an observable and delivered on the main thread. onReady goes to WizardCallback,
     * and errors go to WizardConsumer code 4, the same error consumer that savePack uses.
     */
    public final void initNewPack(Runnable onReady) {
        Single<java.util.List<Item>> source = UserDefinedPack.make().itemsObservable().filter(i -> i.mType == Item.TYPE.CUSTOM).toList();
        Single mapped = source.flatMap(new PackMapper(0)).subscribeOn(Schedulers.io());
        Single observed = mapped.doOnSuccess(new WizardConsumer(this, 3));
        Single result = observed.observeOn(AndroidSchedulers.mainThread());
        result.subscribe(new WizardCallback(2, this, onReady), new WizardConsumer(this, 4));
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only request 43 with an image id extra is handled.
        if (requestCode == 43 && resultCode == RESULT_OK && intent != null) {
            String str = "result_image_id";
            if (!TextUtils.isEmpty(intent.getStringExtra(str))) {
                File file = ImageFiles.fileFor(intent.getStringExtra(str));
                if (!file.exists()) {
                    Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
                } else {
                    // The file is read on the computation scheduler and mapped, and the result is
                    // delivered on the main thread to WizardConsumer code 0. Errors go to
                    // ErrorConsumer.
                    Single<File> decoded = Single.just(file).subscribeOn(Schedulers.computation());
                    decoded.map(f -> BitmapUtils.getReasonableBitmap(Uri.fromFile(f), 400, 400, null))
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new WizardConsumer(PackWizard.this, 0), new ErrorConsumer(10));
                }
            }
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Re-applies the stored logo whenever the activity becomes visible again.
        if (logoBitmap != null) {
            logoView.setImageBitmap(logoBitmap);
        }
    }

    /**
     * The long-pressed view's tag must be non-null, because its string is the item name. That name
     * travels to onContextItemSelected inside each menu item's intent, and item id 0 means delete
     * while id 5 means assign to a directory.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        Intent intent = new Intent();
        intent.putExtra("name", view.getTag().toString());
        contextMenu.add(0, 0, 0, getString(R.string.delete)).setIntent(intent);
        contextMenu.add(0, 5, 0, getString(R.string.to_dir)).setIntent(intent);
    }

    @Override
    public final boolean onContextItemSelected(MenuItem item) {
        String name = item.getIntent().getStringExtra("name");
        switch (item.getItemId()) {
            case 0:
                // Deletion runs on the io scheduler, and the observer is called on the main
                // thread.
                slotsFragment.doDeleteByName(name).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                        new WizardConsumer(PackWizard.this, 2),
                        new ErrorConsumer(10));
                break;
            case 5:
                // Converts dp to px, so at density 2.0 dp is 24 px and dp6 is 12 px, used for
                // padding and chip spacing.
                float density = getResources().getDisplayMetrics().density;
                int dp = Math.round(12 * density);
                int dp6 = Math.round(6 * density);

                LinearLayout layout = new LinearLayout(this);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setPadding(dp, dp / 2, dp, 0);

                final EditText input = new EditText(this);
                // Pre-fills the item's current directory with the cursor at the end, so the user
                // can edit it directly.
                String currentSet = (String) itemSets.get(name);
                if (currentSet != null) {
                    input.setText(currentSet);
                    input.setSelection(currentSet.length());
                }
                input.setHint("Enter directory name");
                input.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));

                // Collects the distinct non-empty directory names, sorted and compared
                // case-insensitively. "Heroes" and "heroes" therefore become a single chip, and
                // only one of the two spellings is kept.
                TreeSet<String> uniqueRatNames = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
                for (String val : (Collection<String>) itemSets.values()) {
                    if (!TextUtils.isEmpty(val)) {
                        uniqueRatNames.add(val);
                    }
                }
                ArrayList<String> ratNames = new ArrayList<>(uniqueRatNames);
                // The chip row is added only when at least one directory name already exists.
                if (!ratNames.isEmpty()) {
                    android.widget.HorizontalScrollView scrollView = new android.widget.HorizontalScrollView(this);
                    scrollView.setHorizontalScrollBarEnabled(false);
                    LinearLayout flowLayout = new LinearLayout(this);
                    flowLayout.setOrientation(LinearLayout.HORIZONTAL);
                    flowLayout.setPadding(0, 0, 0, dp6);
                    for (final String ratName : ratNames) {
                        // Unlike the deduplication above, this comparison is case-sensitive, so
                        // "heroes" is not highlighted when the current set is "Heroes".
                        boolean isSelected = ratName.equals(currentSet);
                        TextView chip = new TextView(this);
                        chip.setText(ratName);
                        chip.setTextColor(android.graphics.Color.WHITE);
                        chip.setTextSize(14);
                        chip.setPadding(Math.round(12 * density), Math.round(6 * density),
                                Math.round(12 * density), Math.round(6 * density));
                        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
                        bg.setCornerRadius(16 * density);
                        bg.setColor(isSelected ? BLUE : DARK_GRAY);
                        chip.setBackground(bg);
                        chip.setClickable(true);
                        chip.setFocusable(true);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        params.setMarginEnd(dp6);
                        chip.setLayoutParams(params);
                        chip.setOnClickListener(new DirectoryChipClickListener(9, input, ratName));
                        flowLayout.addView(chip);
                    }
                    scrollView.addView(flowLayout);
                    layout.addView(scrollView);
                }

                layout.addView(input);

                MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
                builder.customView(layout, false);
                builder.title("Assign to Directory");
                builder.positiveText(android.R.string.ok);
                builder.negativeText(getText(android.R.string.cancel));
                // The OK action receives the activity, the input field and the item name, and
                // reads the text when the button is pressed.
                builder.onPositive(new ItemAssignAction(this, input, name, 11));
                builder.onNegative((dialog, which) -> dialog.dismiss());
                builder.show();
                break;
            default:
                break;
        }
        // Returning true marks the selection as handled, including ids that match no case.
        return true;
    }

    /**
     * Logs the full stack trace, but the dialog shows only the message, falling back to "Unknown
     * error" when the message is null or empty.
     */
    public final void showBuildError(Throwable error) {
        Log.e("PackWizard", "packbuild", error);
        String message = TextUtils.isEmpty(error.getMessage()) ? "Unknown error" : error.getMessage();
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.title(R.string.error);
        builder.content(message);
        builder.show();
    }

    /**
     * Stores a non-empty author for the next session, shows a progress dialog that cannot be
     * cancelled, and disables both buttons so a second save cannot start while one is running.
     * PackBuildTask does the work on the io scheduler. The bind step uses WizardConsumer code 1, the
     * success observer receives isShare, and errors go to WizardConsumer code 4.
     */
    public final void savePack(final String protectKey, final boolean isShare) {
        String author = authorEdit.getText().toString().trim();
        if (!TextUtils.isEmpty(author)) {
            getSharedPreferences("pack_wizard", Context.MODE_PRIVATE).edit().putString("author_name", author).apply();
        }
        showProgressDialog(R.string.saving);
        // showProgress may leave progressDialog null, so setCancelable is guarded.
        if (this.mPd != null) {
            this.mPd.setCancelable(false);
        }
        shareButton.setEnabled(false);
        installButton.setEnabled(false);
        Single saving = Single.fromCallable(new PackBuildTask(10,
                this,
                protectKey))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        saving.doFinally(new WizardConsumer(PackWizard.this, 1))
                .subscribe(new WizardConsumer(PackWizard.this, isShare ? 5 : 6), new WizardConsumer(PackWizard.this, 4));
    }

    /**
     * Asks for a key in a text field. The OK action receives the field and isShare, so a share or
     * an install continues from there. No cancel button is set.
     */
    public final void showPasswordDialog(final boolean isShare) {
        EditText passwordInput = new EditText(this);
        passwordInput.setHint("Paste the key here, it looks like aee5bcdc15f1c065");
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.customView(passwordInput, false);
        builder.title("Creating password-protected pack");
        builder.iconRes(android.R.drawable.ic_dialog_alert);
        builder.onPositive(new ItemAssignAction(this, passwordInput, isShare, 2));
        builder.positiveText(android.R.string.ok);
        builder.show();
    }

    /**
     * Runs synchronously from onCreate, and its IOException and XmlPullParserException are handled
     * there. Each packPath call with a different first argument yields a different file or
     * directory inside the pack, starting with its metadata file.
     */
    public final void loadPack(String packFilePath, Runnable onReady) throws IOException, XmlPullParserException {
        PackMeta meta = PackMeta.getFromFile(new File(EasingCurvesKt.packPath(6, packFilePath)).getAbsolutePath());

        // 1. Basic info
        nameEdit.setText(meta.mSysName);
        nameEdit.setEnabled(false); // Name cannot be changed when editing
        // Falls back to the system name when the pack has no human-readable name.
        humanNameEdit.setText(TextUtils.isEmpty(meta.mHumanName) ? meta.mSysName : meta.mHumanName);
        // The field shows the next version, so a stored version 3 appears as 4, which keeps the
        // version check at or above 1.
        versionEdit.setText(String.valueOf(meta.version + 1)); // Increment version
        allowEditItems.setChecked(meta.editableItems);
        authorEdit.setText(meta.mAuthor != null ? meta.mAuthor : "");

        // 2. Logo
        File logoFile = new File(EasingCurvesKt.packPath(4, packFilePath));
        if (logoFile.exists()) {
            // decodeFile returns null for data it cannot decode, which leaves logoBitmap null and
            // the Basic step yellow.
            logoBitmap = BitmapFactory.decodeFile(logoFile.getAbsolutePath());
            if (logoBitmap != null) {
                logoView.setImageBitmap(logoBitmap);
            }
        }

        // 3. Parse the pack config to get item-to-set mappings
        File configFile = new File(EasingCurvesKt.packPath(5, packFilePath));
        if (configFile.exists()) {
            // try-with-resources closes the stream even when parsing throws.
            try (InputStream is = new FileInputStream(configFile)) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(is, null);

                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    // Only item tags, matched case-insensitively, with both sname and set
                    // non-empty add an entry. sname="hero" with set="people" becomes "hero.ati" ->
                    // "people".
                    if (eventType == XmlPullParser.START_TAG && "item".equalsIgnoreCase(parser.getName())) {
                        String sname = parser.getAttributeValue("", "sname");
                        String set = parser.getAttributeValue("", "set");

                        if (!TextUtils.isEmpty(sname)) {
                            // Add ".ati" extension to match the file naming format in itemSets
                            String itemFileName = sname + ".ati";
                            if (!TextUtils.isEmpty(set)) {
                                itemSets.put(itemFileName, set);
                            }
                        }
                    }
                    eventType = parser.next();
                }
            }
        } else {
            configFile.getAbsolutePath();
        }

        // 4. Copy items to temp directory
        File itemsDir = new File(EasingCurvesKt.packPath(2, packFilePath));
        if (itemsDir.exists() && itemsDir.isDirectory()) {
            // Existing item files are copied into tempDir, which the SlotsFragment later reads.
            // listFiles may return null on an I/O error, hence the check.
            File[] itemFiles = itemsDir.listFiles(new FileFilters(3));
            if (itemFiles != null) {
                for (File item : itemFiles) {
                    File tempFile = new File(tempDir, item.getName());
                    AppContext.copyFile(item, tempFile);
                    item.getName();
                }
            }
        }

        // 5. Scan and track fonts from source pack
        fontNames.clear();
        File fontsDir = new File(EasingCurvesKt.packPath(7, packFilePath));
        if (fontsDir.exists() && fontsDir.isDirectory()) {
            File[] fontFiles = fontsDir.listFiles(new FileFilters(5));
            if (fontFiles != null) {
                for (File fontFile : fontFiles) {
                    String name = fontFile.getName();
                    // Remove extension
                    int lastDot = name.lastIndexOf('.');
                    // lastDot > 0 leaves names that start with a dot unchanged, while "Comic.ttf"
                    // becomes "Comic".
                    if (lastDot > 0) {
                        name = name.substring(0, lastDot);
                    }
                    // Verify the font actually exists in the installed fonts directory
                    File installedTtf = new File(StickmanApp.fontsDir, Strings.withSuffix(name, ".ttf"));
                    File installedOtf = new File(StickmanApp.fontsDir, Strings.withSuffix(name, ".otf"));
                    // A pack font is counted only if a .ttf or .otf with the same base name is
                    // installed in StickmanApp.fontsDir.
                    if (installedTtf.exists() || installedOtf.exists()) {
                        fontNames.add(name);
                    }
                }
            }
        }

        // 6. Scan and track backgrounds from source pack
        backgroundNames.clear();
        File bgsDir = new File(EasingCurvesKt.packPath(3, packFilePath));
        if (bgsDir.exists() && bgsDir.isDirectory()) {
            File[] bgFiles = bgsDir.listFiles(new FileFilters(4));
            if (bgFiles != null) {
                for (File bgFile : bgFiles) {
                    // replace removes every ".zip" in the name, not only the suffix. "sky.zip"
                    // becomes "sky".
                    String name = bgFile.getName().replace(".zip", "");
                    // Verify the background actually exists in the installed backgrounds directory
                    File installedFile = new File(StickmanApp.backgroundsDir, Strings.withSuffix(name, ".zip"));
                    if (installedFile.exists()) {
                        backgroundNames.add(name);
                    }
                }
            }
        }

        // Update font and background lists in the UI adapters
        if (fontAdapter != null) {
            // The adapter lists every font in FontRegistry, sorted, not only the pack's fonts. The
            // local fontNames list shadows the field of the same name.
            fontAdapter.items.clear();

            ArrayList<String> fontNames = new ArrayList<>(Fonts.getAvailableFonts());
            Collections.sort(fontNames);
            fontAdapter.items.addAll(fontNames);
            fontAdapter.notifyDataSetChanged();
        }
        if (backgroundAdapter != null) {
            backgroundAdapter.reload();
        }

        // Update progress indicators after loading pack data
        updateStepState();

        // Called last, on the thread that ran loadPack, once every field and set has been
        // populated.
        onReady.run();
    }
}
