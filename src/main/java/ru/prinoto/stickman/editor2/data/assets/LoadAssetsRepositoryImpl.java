/*
 * Unpacks a zipped asset archive into the app's "bones" folder, reads its assets.xml into
 * picture-frame records and per-edge properties, and turns them into saved bone pictures attached
 * to a unit's edges. loadAssets sets the order: unpack, parse, drop frames whose bitmap file is
 * absent, clear both repositories, save one picture per temporary picture id, remap edge
 * properties from temporary ids to saved ids, then apply them to the unit. Frames are identified
 * by temporary picture id and state, edge properties by start and end point ids. Vector commands
 * are read only on request, and their embedded bitmaps come from the svg_embedded subfolder.
 */
package ru.prinoto.stickman.editor2.data.assets;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.caverock.androidsvg.SVGHelper;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Ordering;
import com.lansatro.commons.utils.BitmapCropper;
import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.Formats;
import com.lansatro.commons.utils.StaticContextHolder;
import com.lansatro.commons.utils.ZipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParser;

import ru.prinoto.stickman.editor2.fingerpaint.Rasterization;
import ru.prinoto.stickman.editor2.fingerpaint.commands.BitmapCommand;
import ru.prinoto.stickman.editor2.fingerpaint.commands.CachedBitmapCommand;
import ru.prinoto.stickman.editor2.fingerpaint.commands.CommandsQueue;
import ru.prinoto.stickman.editor2.fingerpaint.commands.ICommand;
import ru.prinoto.stickman.editor2.fingerpaint.model.BonePicture;
import ru.prinoto.stickman.editor2.fingerpaint.model.PictureFrame;
import ru.prinoto.stickman.editor2.skeleton.IBonePictureRepository;
import ru.prinoto.stickman.editor2.skeleton.model.EditEdge;
import ru.prinoto.stickman.editor2.skeleton.model.EditUnit;
import ru.prinoto.stickman.editor2.skeleton.model.UnitDrawingScene;

public class LoadAssetsRepositoryImpl {
	
	private static final String TAG = "AssetRepositoryImpl";
	
	private static Pattern PNG_FN_PATTERN = Pattern.compile("(.)+\\.png");

	/**
	 * Each load wipes and refills this folder, and every relative file name from assets.xml is
	 * resolved against it.
	 */
	private File mTargetDir 
		= new File(StaticContextHolder.mCtx.getFilesDir(), "bones");

	/**
	 * Embedded bitmaps are looked up here as the command's stored id followed by ".png".
	 */
	private File mEmbeddedBmsDir = new File(mTargetDir, "svg_embedded");

	private IBonePictureRepository mBonesRepo;

	private SvgBitmapsRepository mSvgBitmapsRepo;

	public LoadAssetsRepositoryImpl(@Nonnull IBonePictureRepository bonesRepo, SvgBitmapsRepository svgBitmapsRepo) {
		mBonesRepo = bonesRepo;
		mSvgBitmapsRepo = svgBitmapsRepo;
	}

	/**
	 * Parsing happens before the repositories are cleared, so a malformed assets.xml throws while
	 * the previously stored pictures are still in place; the unpack step has already replaced the
	 * folder contents by then.
	 */
	public void loadAssets(@Nonnull File assetsArchive, @Nonnull UnitDrawingScene unit, boolean loadSVG) throws Exception {

		long now = System.currentTimeMillis();

		List<PictureFrameDTO> frames = new LinkedList<>();
		Set<EdgeProperty> configs = new HashSet<>();

		doUnpack(assetsArchive, mTargetDir);

		// 2) reading structure
		try (InputStream config = new FileInputStream(new File(mTargetDir, "assets.xml"))) {
			readFramesAndWeights(config, frames, configs, loadSVG);
		}

		// check for empty frames
		Iterator<PictureFrameDTO> iter1 = frames.iterator();
		while(iter1.hasNext()) {
			PictureFrameDTO frm = iter1.next();
			// Dropping a frame here also keeps its temporary id out of the saved map unless
			// another frame of the same picture survives, so the matching edge properties are
			// discarded in step 4.
			if (new File(mTargetDir, frm.bitmapSource).exists() == false) {
				iter1.remove();
				Log.w(TAG, "Removing frame: no " + frm.bitmapSource);
			}
		}

		// 3) adding all bone pictures and frames
		if (mSvgBitmapsRepo != null) {
			mSvgBitmapsRepo.clear();
		}
		if (mBonesRepo != null) {
			mBonesRepo.clean();
		}
		Map<Long, Long> bonesMap = storePictures(frames);

		// 4) re-assigning temporary IDs to point to newly created bones;
		// properties referring to unknown bones are dropped
		Iterator<EdgeProperty> iter = configs.iterator();
		while(iter.hasNext()){
			EdgeProperty ep = iter.next();
			// For example, a property holding temporary id 7 whose picture was saved as 42 ends up
			// with boneId 42.
			if (bonesMap.containsKey(ep.boneId)) {
				ep.boneId = bonesMap.get(ep.boneId);
			} else {
				iter.remove();
			}
		}

		// 5) adding edges properties to unit
		if (unit != null) {
			assignEdgeProperties(unit, configs);
		}

		long millis = System.currentTimeMillis() - now;
		Log.d(TAG, "Loading assets "+ (loadSVG ? "with" : "no") + " SVG: took " + (millis / 1000));
	}

	/**
	 * An existing folder is emptied first so files left by an earlier archive cannot be picked up
	 * by name from the new assets.xml.
	 */
	public static void doUnpack(@Nonnull File archive, @Nonnull File targetDir) throws Exception {
		if (targetDir.exists() == false) {
			if (targetDir.mkdirs()) {
				Log.d(TAG, "Created temp dir " + targetDir.getName());
			}
		} else {
			FileUtils.cleanDirectory(targetDir);
		}

		ZipUtils.unpackAll(archive.getAbsolutePath(), targetDir.getAbsolutePath(), null);
	}
	
	/*
	 * @return temp ID (key) mapped to a bp ID
	 */
	private Map<Long, Long> storePictures(@Nonnull List<PictureFrameDTO> framesList) throws Exception {

		// Frames are equal when temporary id and state match, so repeated entries for the same
		// state collapse here, with the first occurrence kept.
		Set<PictureFrameDTO> framesSet = FluentIterable.from(framesList).toSet();

		Map<Long, Long> res = new HashMap<>();

		// bp -> frames
		ListMultimap<Integer, PictureFrameDTO> multimap = FluentIterable.from(framesSet).index(
				dto -> dto.tempBonePictureId);
		// Each temporary id becomes one BonePicture whose frames are keyed by state; saving blocks
		// until the repository returns the new id.
		for (int bpId : multimap.keySet()) {
			BonePicture pic = new BonePicture();
			for (PictureFrameDTO frameDTO : multimap.get(bpId)) {
				pic.putState(frameDTO.state, map(frameDTO));
			}
			Long newId = mBonesRepo.saveBonePicture(pic).blockingGet();
			Log.d(TAG, String.format("Saved bone %d with %d frames", newId, pic.mFrames.size()));
			// The key is widened to long so it can be looked up with EdgeProperty.boneId, which
			// holds the temporary id.
			res.put((long) bpId, newId);
		}
		
		return res;
	}
	
	/**
	 * Every edge is reset to no picture first, so edges without a property end up unassigned;
	 * properties whose edge the unit does not contain are skipped, and the unit is re-sorted once
	 * all weights are set.
	 */
	private static void assignEdgeProperties(@Nonnull UnitDrawingScene unitScene, @Nonnull Set<EdgeProperty> edgeProperties) {
		EditUnit unit = unitScene.unit();

		// reset edge bones
		for(EditEdge e : unit.mEdges) {
			e.setBonePictureId(-1L);
		}

		// setting bone editged according to configs
		for (EdgeProperty ep : edgeProperties) {
			ep.validate();
			EditEdge edge = unit.findEdgeByPointsId(ep.edgeRef.start, ep.edgeRef.end);
			if (edge == null) continue;
			edge.setWeight(ep.weight);
			edge.setBonePictureId(ep.boneId);
		}
		unit.ensureSortingByWeight();
	}
	
	/**
	 * Copies pads and state from the record, decodes the bitmap (which can be null), reads vector
	 * commands only when a vector file name was kept and the file exists, and builds the thumbnail
	 * last.
	 */
	private PictureFrame map(@Nonnull PictureFrameDTO dto) throws Exception {
		PictureFrame pf = new PictureFrame();
		pf.mYPad = dto.ypad;
		pf.mXPad = dto.xpad;
		pf.mState = dto.state;
		pf.mStateWeight = dto.state_weight;
		pf.mBitmap = BitmapFactory.decodeFile(new File(mTargetDir, dto.bitmapSource).getAbsolutePath()); // may return null

		if (TextUtils.isEmpty(dto.svgSource) == false) {
			File svgSrc = new File(mTargetDir, dto.svgSource);
			if (svgSrc.exists()) {
				String commandsStr = FileUtils.fileAsBAOS(svgSrc).toString(Formats.UTF_8);
				prepareSvg(pf, commandsStr);
			}
		}

		Rasterization.ensureThumb(pf);
		
		return pf;
	}

	private void prepareSvg(@Nonnull PictureFrame pf, String commandsStr) throws Exception {
		if (TextUtils.isEmpty(commandsStr) == false) {
			pf.mCommands = SVGHelper.readCommandsFromString(commandsStr);
			removeEmptyBitmapCommands(pf.mCommands);

			// load embedded bitmaps, dropping commands whose bitmap is missing or blank
			if (BmCommandsConverters.hasStoredBitmapCommands(pf)) {
				// Failed commands are collected and removed after the loop, since removing from
				// the list during iteration would break the filtered iterator.
				Collection<CachedBitmapCommand> bad = new LinkedList<>();
				for (CachedBitmapCommand cbcm : Iterables.filter(pf.mCommands.list(), CachedBitmapCommand.class)) {
					File placedAs = new File(mEmbeddedBmsDir, cbcm.mStoredId + ".png");
					Bitmap bitmap = BitmapFactory.decodeFile(placedAs.getAbsolutePath());
					if (bitmap == null || smallAndTransparent(bitmap)) {
						bad.add(cbcm);
					} else {
						mSvgBitmapsRepo.storeEmbeddedBitmap(bitmap, cbcm.mStoredId);
					}
				}
				Iterables.removeAll(pf.mCommands.list(), bad);
			}
		}
	}

	/**
	 * Only bitmaps with a side of 10 pixels or less are checked; for those, an empty crop result
	 * counts as blank. An 8x200 bitmap with no visible pixels returns true, while any 11x11 bitmap
	 * returns false without cropping.
	 */
	private boolean smallAndTransparent(@Nonnull Bitmap bm) {
		boolean verySmall = bm.getWidth() <= 10 || bm.getHeight() <= 10;
		if (!verySmall) {
			return false;
		}
		return !BitmapCropper.crop(bm, 0).isPresent();
	}

	/*
	 * removes trivial bitmap commands
	 */
	private void removeEmptyBitmapCommands(CommandsQueue commands) {
		// Uses the list's own iterator so trivial bitmap commands can be removed in place.
		Iterator<ICommand> iter = commands.list().iterator();

		while(iter.hasNext()) {
			ICommand cmd = iter.next();
			if (cmd instanceof BitmapCommand) {
				if (((BitmapCommand)cmd).isTrivial()) {
					iter.remove();
				}
			}
		}
	}

	/**
	 * Walks the XML with a pull parser; only edgeAsset start tags produce data, each adding one
	 * frame record and one edge property, and weights are renumbered once the whole document is
	 * read.
	 */
	public static void readFramesAndWeights(@Nonnull InputStream config, 
			  @Nonnull List<PictureFrameDTO> framesList, 
			  @Nonnull Set<EdgeProperty> edgeProps, 
			  boolean loadSVG) throws Exception {

		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(config, Formats.UTF_8);

		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if (TextUtils.isEmpty(name)) {
					continue;
				}
				if ("unit".equalsIgnoreCase(name)) {
					if (TextUtils.isEmpty(parser.getAttributeValue("", "version")) == false) {
						Integer.parseInt(parser.getAttributeValue("", "version"));
					}
				} else if ("edgeAsset".equalsIgnoreCase(name)) {
					// start, end, x_offset and y_offset are required: a missing or non-numeric
					// value makes parsing throw and aborts the load.
					int start = Integer.parseInt(parser.getAttributeValue("", "start"));
					int end = Integer.parseInt(parser.getAttributeValue("", "end"));
					float xoffset = Float.parseFloat(parser.getAttributeValue("", "x_offset"));
					float yoffset = Float.parseFloat(parser.getAttributeValue("", "y_offset"));
					String bmpFN = parser.getAttributeValue("", "bm");
					String svgFN = parser.getAttributeValue("", "svg");

					Preconditions.checkState(TextUtils.isEmpty(bmpFN) == false);

					String weightStr = parser.getAttributeValue("", "weight");
					int weight = 0;
					if (TextUtils.isEmpty(weightStr)) {
						Log.w(TAG, "No weight for " + start + " - " + end);
					} else {
						weight = Integer.parseInt(weightStr);
					}

					PictureFrameDTO dto = new PictureFrameDTO();

					// A name matching the pattern supplies the picture id from group 1 and the
					// state from group 2; any other name uses its string hash as the picture id
					// with state 0, so every frame of an old-format picture shares one name.
					Matcher m = Utils.BM_NAME_PATTERN.matcher(bmpFN);
					if (m.matches() == false) {
						dto.formatVersion = OLD_FORMAT;
						dto.tempBonePictureId = bmpFN.hashCode();
						dto.state = 0;
						dto.state_weight = 0;
					} else {
						dto.formatVersion = NEW_FORMAT;
						dto.tempBonePictureId = Integer.parseInt(m.group(1));
						dto.state = Integer.parseInt(m.group(2));
					}

					dto.bitmapSource = bmpFN;
					dto.svgSource = loadSVG ? svgFN : null;
					// Offsets are stored negated as pads, so x_offset 5 becomes xpad -5.
					dto.xpad = -xoffset;
					dto.ypad = -yoffset;
					dto.startNode = start;
					dto.endNode = end;

					String stateWeight = parser.getAttributeValue("", "state_weight");
					// Without an explicit state_weight the state number is used, so state 3 gets
					// state weight 3.
					if (TextUtils.isEmpty(stateWeight)) {
						dto.state_weight = dto.state;
					} else {
						dto.state_weight = Integer.parseInt(stateWeight);
					}

					framesList.add(dto);

					// The set is keyed by start and end only, so a second edgeAsset for the same
					// edge adds its frame but leaves the first property in place.
					EdgeProperty ep = new EdgeProperty(start, end, dto.tempBonePictureId, weight);
					ep.bmName = bmpFN;

					edgeProps.add(ep);
				}
			}
			eventType = parser.next();
		}

		autoAssignWeights(edgeProps);
	}

	private static void autoAssignWeights(@Nonnull Set<EdgeProperty> eps) {
		// Weights become consecutive ranks in ascending order: weights 5, 20, 5 turn into 0, 1, 2,
		// with the two 5s ordered as the set happened to iterate them.
		List<EdgeProperty> sorted = Ordering.from((EdgeProperty o1, EdgeProperty o2) ->
				Integer.compare(o1.weight, o2.weight)).immutableSortedCopy(eps);
		for (int i = 0; i < sorted.size(); i++) {
			sorted.get(i).weight = i;
		}
	}
	
	/**
	 * Carries one parsed edgeAsset entry from the XML to the picture frame built by map.
	 */
	public static class PictureFrameDTO {
		int formatVersion;
		int tempBonePictureId;
		float xpad;
		float ypad;
		int state;
		int state_weight;
		int startNode;
		int endNode;
		String svgSource;
		String bitmapSource;

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof PictureFrameDTO)) {
				return false;
			} else {
				PictureFrameDTO oo = (PictureFrameDTO) o;
				// Identity ignores file names and offsets, which lets storePictures merge entries
				// by picture id and state.
				return oo.tempBonePictureId == tempBonePictureId && oo.state == state;
			}
		}

		@Override
		public int hashCode() {
			// For example, picture id 3 with state 2 hashes to 3002.
			return (tempBonePictureId * 1000) + state;
		}

		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder("PictureFrameDTO{");
			sb.append("formatVersion=").append(formatVersion);
			sb.append(", tempBonePictureId=").append(tempBonePictureId);
			sb.append(", xpad=").append(xpad);
			sb.append(", ypad=").append(ypad);
			sb.append(", state=").append(state);
			sb.append(", state_weight=").append(state_weight);
			sb.append(", startNode=").append(startNode);
			sb.append(", endNode=").append(endNode);
			sb.append(", svgSource='").append(svgSource).append('\'');
			sb.append(", bitmapSource='").append(bitmapSource).append('\'');
			sb.append('}');
			return sb.toString();
		}
	}

	/**
	 * Identified only by its edge; boneId holds the temporary picture id until loadAssets replaces
	 * it with the saved id.
	 */
	public static class EdgeProperty {
		public final EdgeRef edgeRef; // identifies edge
		public int weight;
		long boneId;
		String bmName;

		EdgeProperty(int start, int end, int boneId, int weight) {
			this.edgeRef = new EdgeRef(start, end);
			this.boneId = boneId;
			this.weight = weight;
		}

		void validate() {
			// -1 is the value assignEdgeProperties writes to every edge as "no picture", so it
			// must not be applied as a real id.
			if (boneId == -1) {
				throw new IllegalStateException("bone id is not set");
			}
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			EdgeProperty that = (EdgeProperty) o;
			return Objects.equal(edgeRef, that.edgeRef);
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(edgeRef);
		}

		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder("EdgeProperty{");
			sb.append("edgeRef=").append(edgeRef);
			sb.append(", weight=").append(weight);
			sb.append(", boneId=").append(boneId);
			sb.append('}');
			return sb.toString();
		}
	}

	/**
	 * Direction matters: start 1, end 2 is a different key from start 2, end 1, and negative point
	 * ids are rejected at construction.
	 */
	private static class EdgeRef {
		int start;
		int end;

		EdgeRef(int start, int end) {
			Preconditions.checkArgument(start >= 0 && end >= 0);
			this.start = start;
			this.end = end;
		}

		@Override
		public int hashCode() {
			// For example, start 4 and end 7 hash to 7004.
			return start + (end * 1000);
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof EdgeRef)) {
				return false;
			} else {
				EdgeRef ref = (EdgeRef) o;
				return ref.end == end && ref.start == start;
			}
		}

		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder("EdgeRef{");
			sb.append("start=").append(start);
			sb.append(", end=").append(end);
			sb.append('}');
			return sb.toString();
		}
	}

	/**
	 * OLD_FORMAT marks file names that did not match the name pattern, NEW_FORMAT those that did.
	 */
	static final int OLD_FORMAT = 0;
	static final int NEW_FORMAT = 1;
}
