/*
 * Builds two save dialogs: a yes-only confirmation before overwriting, and a form that collects
 * name, author, pack and format options into a UiSaveConfig handed to the caller. Text watchers on
 * the name and pack fields keep the save button enabled only while the input passes the name and
 * pack rules. A long press on the name field recalls the last pack name, which is stored in
 * default shared preferences each time a save is confirmed with a non-empty pack.
 */
package ru.prinoto.stickman.editor2.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.internal.MDButton;
import com.lansatro.commons.utils.FileUtils;
import com.lansatro.fingerpaint.R;

import java.io.File;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

import ru.prinoto.stickman.editor2.skeleton.model.UnitMeta;

public class SaveDialog {

  /**
   * Preference key for the most recently saved non-empty pack name, written on save and read on a
   * long press of the name field.
   */
  private static final String PREF_PACK_NAME = "savedialog.packname";

  public static void confirmOverride(final Context ctx, String name, Runnable nameSelected) {
    String qstr = String.format(Locale.getDefault(), "%s %s?",
            ctx.getString(R.string.override_ask), name);
    // Only the positive button runs nameSelected, which may be null; touches outside the dialog do
    // not cancel it.
    new MaterialDialog.Builder(ctx)
            .title(qstr)
            .backgroundColor(ctx.getResources().getColor(R.color.medium_grey))
            .contentColor(Color.WHITE)
            .positiveColor(ctx.getResources().getColor(R.color.bright_green))
            .positiveText(android.R.string.yes)
            .onPositive((dialog, which) -> {
              if (nameSelected != null) nameSelected.run();
            })
            .canceledOnTouchOutside(false)
            .show();
  }

  public static void show(final Context ctx, final File initDir,
                          final SaveDialog.OnNameSelected cb, UnitMeta meta, final int slot, boolean buildAdv) {

    makeDialog(ctx, initDir, cb, meta, slot, buildAdv);
  }

  private static void makeDialog(final Context ctx, final File initDir,
                                 final OnNameSelected cb, UnitMeta meta, final int slot, boolean advancedOption)  {

    View dialogView = LayoutInflater.from(ctx).inflate(R.layout.save_dialog, null);
    final EditText edit = (EditText) dialogView.findViewById(R.id.prompt_edit);
    final EditText authorEdit = (EditText) dialogView.findViewById(R.id.prompt_author);
    final EditText pack = (EditText) dialogView.findViewById(R.id.save_item_pack);
    final TextView warning = (TextView) dialogView.findViewById(R.id.warning_save);
    final CheckBox defaultKinematic = (CheckBox) dialogView.findViewById(R.id.save_item_default_kinematic);
    final CheckBox skipVector = (CheckBox) dialogView.findViewById(R.id.save_item_skip_vector);
    final CheckBox oldSvgFormat = (CheckBox) dialogView.findViewById(R.id.save_item_old_svg_format);
    defaultKinematic.setChecked(meta.kinematicDefault);
    authorEdit.setText(meta.author);
    // The name becomes meta.name with _copy appended, or item_ plus the current Unix time in
    // seconds when meta has no name.
    if (TextUtils.isEmpty(meta.name)) {
      edit.setText("item_" + (System.currentTimeMillis() / 1000));
    } else {
      edit.setText(meta.name + "_copy");
    }
    pack.setText(meta.pack);

    View customAction = dialogView.findViewById(R.id.save_item_advanced);
    // The advanced section is visible only when advancedOption is set, which also switches the
    // name checks below to the letters, digits and underscore pattern.
    if (advancedOption) {
      customAction.setVisibility(View.VISIBLE);
    } else {
      customAction.setVisibility(View.GONE);
    }

    // The dialog is shown before the watchers are added because they look up its positive button
    // through materialDialog.
    final MaterialDialog materialDialog = new MaterialDialog.Builder(ctx)
            .customView(dialogView, true)
            .title(R.string.save_item)

            .backgroundColor(ctx.getResources().getColor(R.color.medium_grey))
            .titleColor(Color.WHITE)
            .contentColor(Color.WHITE)
            .positiveColor(ctx.getResources().getColor(R.color.bright_green))

            .positiveText(R.string.save)
            .onPositive((dialog, which) -> {
              String newName = edit.getEditableText().toString();
              String authName = authorEdit.getText().toString();
              String packname = pack.getText().toString();
              boolean oldFormat = oldSvgFormat.isChecked();
              boolean isKinematic = defaultKinematic.isChecked();
              boolean isSkipVector = skipVector.isChecked();

              // The same text fills both humanName and sysName, and slot is passed through
              // unchanged from show.
              SaveDialog.UiSaveConfig saveConfig = new SaveDialog.UiSaveConfig();
              saveConfig.humanName = newName;
              saveConfig.sysName = newName;
              saveConfig.author = authName;
              saveConfig.packName = packname;
              saveConfig.stripVector = isSkipVector;
              saveConfig.useOldSvgFormat = oldFormat;
              saveConfig.kinematicDefault = isKinematic;
              saveConfig.slotNumber = slot;
              // The callback runs before the pack name is remembered; cb may be null.
              if (cb != null) cb.onNameSelected(saveConfig);

              String packName = pack.getText().toString();
              // An empty pack leaves the previously remembered pack name in place; apply writes it
              // asynchronously.
              if (!TextUtils.isEmpty(packName)) {
                PreferenceManager.getDefaultSharedPreferences(ctx)
                        .edit()
                        .putString(PREF_PACK_NAME, packName)
                        .apply();
              }
            })
            .canceledOnTouchOutside(false)
            .show();

    // This watcher and the pack watcher both set the same positive button; the pack watcher also
    // rechecks the name before enabling it.
    edit.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        MDButton actionButton = materialDialog.getActionButton(DialogAction.POSITIVE);
        String text = s.toString();
        // In advanced mode the name must be one or more ASCII letters, digits or underscores, e.g.
        // walk_2 passes and walk-2 fails; the warning text and the existing-file check are
        // skipped.
        if (advancedOption) {
          Pattern goodSysNamePattern = Pattern.compile("[a-zA-Z0-9_]+");
          Matcher m = goodSysNamePattern.matcher(text);
          actionButton.setEnabled(m.matches());
          return;
        }
        // An empty name disables saving but shows no warning.
        if (TextUtils.isEmpty(text)) {
          warning.setVisibility(View.GONE);
          actionButton.setEnabled(false);
          return;
        }

        if (!FileUtils.isGoodFileName(text)) {
          warning.setVisibility(View.VISIBLE);
          warning.setText(R.string.illegal_symbols);
          actionButton.setEnabled(false);
          return;
        } else {
          // Enabled here, then disabled again below if the file already exists.
          actionButton.setEnabled(true);
        }
        // A name clashes when initDir already has a file of that name plus .ati, e.g. walk.ati for
        // walk.
        File existing = new File(initDir, text + ".ati");
        if (existing.exists()) {
          warning.setVisibility(View.VISIBLE);
          warning.setText(R.string.file_exists);
          actionButton.setEnabled(false);
        } else {
          warning.setVisibility(View.GONE);
        }
      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    });

    // Fills the pack field with the remembered pack name, or empty if none, which in turn runs the
    // pack watcher; returning true consumes the long press.
    edit.setOnLongClickListener(v -> {
      SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
      String packName = sp.getString(PREF_PACK_NAME, "");
      pack.setText(packName);
      return true;
    });

    pack.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        String str = s.toString();
        // A pack is two runs of ASCII letters joined by one dot, e.g. my.pack passes while
        // my.pack2 and mypack fail; an empty pack is also accepted.
        Pattern p = Pattern.compile("[a-zA-Z]+\\.[a-zA-Z]+");
        Matcher m = p.matcher(str);
        // Saving also needs the current name to pass isNameOk.
        materialDialog.getActionButton(DialogAction.POSITIVE).setEnabled((m.matches() || TextUtils.isEmpty(str))
                && isNameOk(edit.getText().toString(), initDir, advancedOption));
      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    });

  }

  /**
   * Same rules as the name watcher, without touching the warning text.
   */
  private static boolean isNameOk(String text, File initDir, boolean advancedOption) {
    if (advancedOption) return text.matches("[a-zA-Z0-9_]+");
    return !TextUtils.isEmpty(text) && FileUtils.isGoodFileName(text)
            && !new File(initDir, text + ".ati").exists();
  }

  /**
   * Receives the settings when the user confirms the save.
   */
  public static interface OnNameSelected {
    void onNameSelected(@Nonnull UiSaveConfig config);
  }

  /**
   * Plain holder of the form values; slotNumber is the slot given to show.
   */
  public static class UiSaveConfig {
    public String humanName;
    public String sysName;
    public String packName;
    public boolean stripVector;
    public boolean useOldSvgFormat;
    public boolean kinematicDefault;
    public String author;

    public int slotNumber;
  }
}
