/*
 * Rebuilds a bone from a JSON array of frame descriptors and a zip archive. unpackBonePictureData
 * clears the bone, stores one PictureFrame per descriptor under its id, and fills it from the
 * archive entries the descriptor names.
 */
package ru.prinoto.stickman.editor2.vector;

import android.text.TextUtils;

import com.caverock.androidsvg.SVGHelper;
import com.google.gson.Gson;
import com.lansatro.commons.utils.ZipUtils;

public class VectorBoneTools {
    @Deprecated
    public static class FrameDescr {

        public int id;

        public boolean front = false;

        public float xpad;

        public float ypad;

        public String svg;

        public String bm;
    }

    public static void unpackBonePictureData(VectorBone bone, String frameJson, String filename) throws Exception {
        bone.reset();

        FrameDescr[] framesDescr = new Gson().fromJson(frameJson, FrameDescr[].class);
        // An empty array is rejected before any frame is stored, so the bone is left reset.
        if (framesDescr.length == 0) {
            throw new IllegalStateException();
        }

        for (FrameDescr fd : framesDescr) {
            VectorBone.PictureFrame f = new VectorBone.PictureFrame();
            // The frame is stored before it is filled. If a later archive read throws, the bone
            // keeps the frames stored so far, with mActiveState still -1. A repeated id replaces
            // the earlier frame.
            bone.setState(fd.id, f);

            // A missing or empty name keeps the frame's default bitmap or command stack.
            if (!TextUtils.isEmpty(fd.bm)) {
                f.mBitmap = ZipUtils.getBitmap(filename, fd.bm);
            }

            if (!TextUtils.isEmpty(fd.svg)) {
                String svg = ZipUtils.fetchFileAsByteArray(filename, fd.svg).toString("UTF-8");
                f.mCommands = (CommandStack) SVGHelper.readVectorCommandsFromString(svg).first;
            }

            // Every frame loads the same thumb.png entry, each through its own getBitmap call.
            f.mThumb = ZipUtils.getBitmap(filename, "thumb.png");
            f.mXPad = fd.xpad;
            f.mYPad = fd.ypad;
        }

        // start with the first stored frame
        bone.mActiveState = bone.firstState();
    }

}
