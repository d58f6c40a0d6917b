/*
 * Shows a dialog that sets the current scene's audio: clear it, record voice, use one of four
 * built-in songs, or pick an audio file with the file picker. Each choice is reported by posting a
 * PrepareMusicEvent with a file path or a PrepareVoiceEvent on the default EventBus, and then the
 * dialog dismisses itself. Cancelling the dialog, or clearing the audio, finishes the host
 * activity. A voice choice first goes through EasyPermissions for RECORD_AUDIO; if the permission
 * has to be requested, the grant callback posts the voice event later. The adapter is built in
 * onCreate, and onViewCreated wires it and the buttons using the root view kept from onCreateView.
 */
package ru.prinoto.stickman.features.audio;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.lansatro.commons.R;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import pub.devrel.easypermissions.EasyPermissions;

import ru.prinoto.stickman.FeatureFlags;
import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.utils.AudioUtils;
import ru.prinoto.stickman.utils.Crash;
import ru.prinoto.stickman.utils.filepicker.ExFilePickerActivity;

public class SoundMethodDialog extends DialogFragment
    implements EasyPermissions.PermissionCallbacks {

    /**
     * Shared manager, taken once when the fragment is constructed; it checks and resets the scene
     * audio.
     */
    private AudioManager mAudioManager = AudioManager.getInstance();
    private View mRoot;
    /**
     * Request code for the RECORD_AUDIO request; onPermissionsGranted acts only on this value.
     */
    private static final int REQUEST_AUDIO = 1;
    private MusicAdapter mAdapter;
    /**
     * Key of the adapter's last row; it differs from the four built-in song keys, so selecting
     * that row opens the file picker instead of loading an embedded song.
     */
    private static final String PICK_SUBST = ":pick";



    /**
     * Reads the scene's audio on every call rather than caching it, so each handler sees the scene
     * that is current when the user clicks.
     */
    private AudioData originalAudio() {
        return SceneManager.getInstance().getCurrentScene().mAudioData;
    }

    /**
     * Returns true only when RECORD_AUDIO is already held; otherwise it starts the request with
     * the rationale string and returns false, and the outcome arrives later in
     * onPermissionsGranted or onPermissionsDenied with reqCode.
     */
    private boolean requirePermission(int reqCode) {
        if (!EasyPermissions.hasPermissions(requireContext(), mAudioPermission)) {
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_ask), reqCode, mAudioPermission);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Handles the result of the file picker started with request code 99 in the list click
     * handler; other request codes and any non-OK result leave the dialog open.
     */
    public void onActivityResult(int reqCode, int resultCode, Intent data) {

        switch (reqCode) {
            case 99:

                if (resultCode == Activity.RESULT_OK) {
                    String path = data.getStringExtra("file_path");
                    data.getStringExtra("file_name");

                    // The event post and dismiss run 1000 ms later, through a Handler on the
                    // calling thread's looper, rather than straight away.
                    new Handler().postDelayed(() -> {
                        EventBus.getDefault().post(new SoundMakerActivity.PrepareMusicEvent(path));
                        Log.d("SoundMakerActivity", "event");
                        dismiss();
                    }, 1000);
                }

                break;
        }
    }

    /**
     * Cancelling, which here can only be a back press because outside touches are disabled in
     * onCreateDialog, finishes the host activity, so closing without a choice leaves the audio
     * screen entirely.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        final Activity a = getActivity();
        if (a != null) {
            a.finish();
        }
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built here, before any view exists; its constructor calls update(), which resolves
        // strings through getString and so needs the fragment attached.
        mAdapter = new MusicAdapter();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(getString(com.lansatro.animation2.R.string.add_audio));
        // Only an explicit choice or the back button can close the dialog.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent; mRoot is kept so onViewCreated can look up the buttons and
        // list from it.
        mRoot = LayoutInflater.from(getActivity()).inflate(com.lansatro.animation2.R.layout.audio_method, null);
        return mRoot;
    }

    /**
     * Lists every denied permission in a toast, one per line, and leaves the dialog open so the
     * user can choose something else.
     */
    public void onPermissionsDenied(int requestCode, List<String> list) {
        StringBuilder sb = new StringBuilder();
        sb.append("Permission denied: ");
        for (String s: list) {
            sb.append(s).append("\n");
        }
        Toast.makeText(getContext(), sb, Toast.LENGTH_SHORT).show();
    }



    public void onPermissionsGranted(int requestCode, List<String> list) {
        switch (requestCode) {
            case REQUEST_AUDIO:
                // Rechecks the whole permission array before acting, so the voice event is posted
                // only when RECORD_AUDIO is actually held.
                if (EasyPermissions.hasPermissions(getContext(), mAudioPermission)) {
                    EventBus.getDefault().post(new SoundMakerActivity.PrepareVoiceEvent(true));
                    dismiss();
                }
                break;
        }
    }

    /**
     * Passes runtime permission results to EasyPermissions, which dispatches them to
     * onPermissionsGranted or onPermissionsDenied on this fragment.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }


    public void onViewCreated(View view, Bundle savedInstanceState) {
        final Button doNothingBtn = (Button) mRoot.findViewById(com.lansatro.animation2.R.id.audio_method_delete);
        final Button voiceBtn = (Button) mRoot.findViewById(com.lansatro.animation2.R.id.audio_method_voice);

        // INVISIBLE rather than GONE keeps the voice button's space in the layout when the feature
        // is off.
        voiceBtn.setVisibility(FeatureFlags.USE_VOICE_REC ? View.VISIBLE : View.INVISIBLE);

        final Button musicBtn = (Button) mRoot.findViewById(com.lansatro.animation2.R.id.audio_method_music);
        final ListView musicList = (ListView) mRoot.findViewById(com.lansatro.animation2.R.id.audio_method_list);
        musicList.setAdapter(mAdapter);
        // The song list stays hidden until the music button reveals it.
        musicList.setVisibility(View.GONE);
        musicList.setOnItemClickListener((parent, view1, position, id) -> {
            // The pair's first value is the key and its second is the visible label.
            final String key = mAdapter.getItem(position).first;

            if (PICK_SUBST.equals(key)) {
                final Intent i = new Intent(getActivity(), ExFilePickerActivity.class);
                i.putExtra("pick_item_action", "audio");
                i.putExtra("extensions", AudioUtils.SUPPORTED_FORMATS);
                // Code 99 must match the case in onActivityResult; the picker is limited to the
                // extensions in AudioUtils.SUPPORTED_FORMATS.
                startActivityForResult(i, 99);
            } else {
                try {
                    // Turns a built-in key such as "space" into a file path for the event; an
                    // IOException is logged, reported and shown as an error toast instead.
                    String fpath = AudioManager.ensureEmbeddedSong(key);
                    EventBus.getDefault().post(new SoundMakerActivity.PrepareMusicEvent(fpath));
                } catch (IOException e) {
                    e.printStackTrace();
                    Crash.report(e);
                    Toast.makeText(getActivity(), getString(com.lansatro.animation2.R.string.error), Toast.LENGTH_SHORT).show();
                } finally {
                    // The dialog closes whether or not the song could be prepared.
                    dismiss();
                }
            }
        });

        // The clear button is hidden when the scene already has no audio, so it only appears when
        // there is something to remove.
        if (mAudioManager.hasNothing(originalAudio())) {
            doNothingBtn.setVisibility(View.GONE);
        } else {
            doNothingBtn.setOnClickListener(v -> {
                // Resets the scene to no audio, then closes the dialog and the host activity;
                // getActivity() is checked because the fragment may already be detached.
                mAudioManager.setModeNoAudio(originalAudio());
                dismiss();

                if (getActivity() != null) {
                    getActivity().finish();
                }
            });
        }

        voiceBtn.setOnClickListener(v -> {
            // When the permission still has to be requested, nothing happens here and the event is
            // posted from onPermissionsGranted instead.
            if (requirePermission(REQUEST_AUDIO)) {
                EventBus.getDefault().post(new SoundMakerActivity.PrepareVoiceEvent(true));
                dismiss();
            }
        });

        // Shows the list and removes the music button, so the list cannot be hidden again from
        // this dialog.
        musicBtn.setOnClickListener(v -> {
            musicList.setVisibility(View.VISIBLE);
            musicBtn.setVisibility(View.GONE);
        });
    }

    /**
     * One array serves both the permission check and the request.
     */
    private static final String[] mAudioPermission = {
        Manifest.permission.RECORD_AUDIO
    };

    /**
     * Just a list of built-ins
    */
    class MusicAdapter extends BaseAdapter {

        /**
         * Rows as (key, label) pairs; the key is passed to ensureEmbeddedSong or equals
         * PICK_SUBST.
         */
        List<Pair<String, String>> mData = new LinkedList<>();

        MusicAdapter() {
            update();
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Pair<String, String> getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id, which holds because update() always builds the
            // same fixed list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A recycled row is reused as it is, and only its text is replaced below.
                convertView = LayoutInflater.from(getActivity()).inflate(com.lansatro.animation2.R.layout.music_list_elem, null);
            }

            final TextView t = (TextView) convertView.findViewById(com.lansatro.animation2.R.id.music_elem_list_text);
            t.setText(getItem(position).second);

            return convertView;
        }

        /**
         * Rebuilds the fixed rows: four built-in songs, then the file-pick row last, so position 4
         * opens the picker; clearing first means a repeated call does not duplicate rows.
         */
        void update() {
            final Pair<String, String> p1 = new Pair<String, String>(
                "adventure", getString(com.lansatro.animation2.R.string.music_name_adventure));
            final Pair<String, String> p2 = new Pair<String, String>(
                "mcdonald", getString(com.lansatro.animation2.R.string.music_name_mcdonald));
            final Pair<String, String> p3 = new Pair<String, String>(
                "playful", getString(com.lansatro.animation2.R.string.music_name_playful));
            final Pair<String, String> p4 = new Pair<String, String>(
                "space", getString(com.lansatro.animation2.R.string.music_name_space));
            final Pair<String, String> p5 = new Pair<>(PICK_SUBST, getString(com.lansatro.animation2.R.string.music_pick));

            mData.clear();
            mData.add(p1);
            mData.add(p2);
            mData.add(p3);
            mData.add(p4);
            mData.add(p5);
        }
    }
}
