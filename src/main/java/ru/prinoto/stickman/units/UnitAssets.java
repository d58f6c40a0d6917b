package ru.prinoto.stickman.units;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.lansatro.commons.utils.BitmapUtils;
import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.ZipUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParser;

import ru.prinoto.stickman.ExternalPack;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.units.assets.IUnitAssets;
import ru.prinoto.stickman.units.manifest.Item;
import ru.prinoto.stickman.units.manifest.data.IItemsRepository;
import ru.prinoto.stickman.units.manifest.data.ItemsRepositoryImpl;

/**
 * This class represent all the bitmaps that may be drawn on each edge in different contexts.
 */
// TODO turn into a tightly encapsulated use-case :)
public class UnitAssets implements IUnitAssets {

	/**
	 * State used when an edgeAsset has no state attribute, and the fallback in getDrawable when
	 * the requested state has no asset.
	 */
	public static final int STATE_DEFAULT = 0;

	private static final String TAG = "UnitAssets";

	// all the bitmaps in several states (contexts, use-cases, menu tabs for example)
	// an empty state is a default state
	// the key holds the unit name and two points that
	// uniquely defines the edge.
	// string name is in form of [scene name + unit name], for example u1, u1_arm, u2
	private Map<EdgeKey, EdgeStates> mEdgeAssetsMap = new HashMap<EdgeKey, EdgeStates>();

	private IItemsRepository mItemsRepo = new ItemsRepositoryImpl();

	UnitAssets() {

	}
	
	/**
	 * Returns the states of the edge, creating an empty entry if there is none yet
	 */
	private EdgeStates getEdgeStates(EdgeKey k) {
		EdgeStates es;
		// Every lookup inserts an entry, so reading a key that was never loaded adds an empty
		// EdgeStates to the map. getStates and isItemAssetsLoaded then see that key.
		if (!mEdgeAssetsMap.containsKey(k)) {
			es = new EdgeStates();
			mEdgeAssetsMap.put(k, es);
		} else {
			es = mEdgeAssetsMap.get(k);
		}
		return es;
	}

	/**
	 * Loads the bitmaps of the given assets from an archive. The assets are described like:
	 *         <pre>
	 *         <item>
	 *             <unit name="u1_arm">
	 *                 <edgeAsset start="20" end="21" x_offset="21" y_offset="100" bm="u1_arm1.png"
	 *                 state=""/>
	 *             </unit>
	 *             <unit name="u1_leg">
	 *                 <edgeAsset start="1" end="20" x_offset="20" y_offset="30" bm="u1_leg1.png"
	 *                 state=""/>
	 *                 <edgeAsset start="1" end="21" x_offset="20" y_offset="50" bm="u1_leg2.png"
	 *                 state=""/>
	 *             </unit>
	 *         </item>
	 *         </pre>
	 * 
	 * @param edges
	 *            assets read from the XML
	 * @param arch
	 *            path to the archive with the drawables
	 * @throws IOException
	 */
	private void initCustomDrawables(List<EdgeAsset> edges, String arch) throws IOException {
		// All edges named in the archive are cleared before any is filled. If clearing happened in
		// the second loop, each new state would wipe the states already put for the same edge.
		// Done this way, states left from an earlier load of these edges are dropped and all
		// states from this archive are kept.
		for (EdgeAsset ea : edges) {
			EdgeKey k = new EdgeKey();
			k.unitName = ea.unit_name;
			k.start = ea.start;
			k.end = ea.end;
			k.flipped = ea.nativeFlipped;

			getEdgeStates(k).clear();
		}

		for (EdgeAsset ea : edges) {
			EdgeKey k = new EdgeKey();
			k.unitName = ea.unit_name;
			k.start = ea.start;
			k.end = ea.end;
			k.flipped = ea.nativeFlipped;

			// When getBitmap returns null, the single pixel bitmap is stored instead, so every
			// asset loaded from an archive carries a bitmap.
			ea.bitmap = ZipUtils.getBitmap(arch, ea.mBmName);
			if (ea.bitmap == null) { // maybe should only try if extension is correct
				ea.bitmap = BitmapUtils.pixel;
			}

			// A later edgeAsset with the same edge and state replaces the earlier one.
			getEdgeStates(k).put(ea.state, ea);
		}
	}

	/**
	 * Loads PNG bitmaps of the given assets from the app assets
	 * 
	 * @param edges
	 *            assets read from the XML
	 * @param prefix
	 *            path to the folder with the drawables
	 * @throws IOException
	 */
	private void initNativeDrawables(List<EdgeAsset> edges, String prefix) throws IOException {
		AssetManager am = StickmanApp.sInstance.getAssets();
		for (EdgeAsset ea : edges) {

			EdgeKey k = new EdgeKey();
			k.unitName = ea.unit_name;
			k.start = ea.start;
			k.end = ea.end;
			k.flipped = ea.nativeFlipped;

			ea.mFullPath = prefix + ea.mBmName;

			// A missing file throws here and aborts the whole load. Edges put before it stay in
			// the map.
			try (InputStream is = am.open(ea.mFullPath)) {

				// Only names ending in ".png" are decoded. Any other asset is still registered
				// below, with a null bitmap.
				if (ea.mBmName.endsWith(".png"))
					prepareBitmapFromPNG(ea, is);

			}
			getEdgeStates(k).put(ea.state, ea);

		}

	}

	/**
	 * Without clear, assets accumulate, and loading an item again replaces its edges' states. The
	 * first matching item kind decides the loader.
	 */
	public static void loadAssets(UnitAssets assets, Set<String> itemNames, boolean clear) throws Exception {
		if (clear) {
			assets.reset();
		}

		for (String itemName : itemNames) {
			if (Scene.isItemCommon(itemName)) {
				assets.loadCommonItemAssets(itemName);
			} else if (Scene.isItemCustom(itemName)) {
				assets.loadCustomItemAssets(itemName);
			} else if (Scene.isItemFromExternalPack(itemName)) {
				assets.loadExternalPackAssets(itemName);
			} else {
				assets.loadOwnItemAssets(itemName);
			}
		}
	}

	/**
	 * Load archived drawables
	 * 
	 * @param arch
	 * @throws Exception
	 */
	private void loadItemFromArchive(String arch) throws Exception {
		// Parses assets.xml from inside the archive, then loads the bitmaps it names from the same
		// archive.
		List<EdgeAsset> edges = new LinkedList<EdgeAsset>();

		ByteArrayOutputStream os = ZipUtils.fetchFileAsByteArray(arch, "assets.xml");
		InputStream is = new ByteArrayInputStream(os.toByteArray());
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(is, null);
		// Each edgeAsset takes the name of the unit element that encloses it. Tag names are
		// matched case-insensitively.
		String unit_name = null;

		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			String name = null;
			switch (eventType) {
			case XmlPullParser.END_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				name = parser.getName();
				if (TextUtils.isEmpty(name))
					break;

				if ("unit".equalsIgnoreCase(name)) {
					unit_name = parser.getAttributeValue("", "name");

				} else if ("edgeAsset".equalsIgnoreCase(name)) {
					EdgeAsset ea = makePngAsset(parser, unit_name);
					edges.add(ea);
				}

				break;
			case XmlPullParser.END_TAG:
				name = parser.getName();
				if ("edgeAsset".equalsIgnoreCase(name)) {
				} else if ("unit".equalsIgnoreCase(name)) {
					unit_name = null;
				}
				break;
			}
			eventType = parser.next();
		}

		initCustomDrawables(edges, arch);
	}

	/**
	 * Used by both readNative and readCustom to get an EdgeAsset filled with XML data
	 * @param parser
	 * @param unit_name
	 * @return
	 */
	private EdgeAsset makePngAsset(XmlPullParser parser, String unit_name) {
		EdgeAsset ea = new EdgeAsset();
		ea.unit_name = unit_name;
		// start, end, x_offset and y_offset are required. A missing one makes the parse call throw
		// and stops the whole item.
		ea.start = Integer.parseInt(parser.getAttributeValue("", "start"));
		ea.end = Integer.parseInt(parser.getAttributeValue("", "end"));
		ea.x_offset = Float.parseFloat(parser.getAttributeValue("", "x_offset"));
		ea.y_offset = Float.parseFloat(parser.getAttributeValue("", "y_offset"));
		String weight = parser.getAttributeValue("", "weight");
		// weight and state are optional and default to 0. flipped is true only for the text "true"
		// in any case.
		ea.weight = TextUtils.isEmpty(weight) ? 0 : Integer.parseInt(weight);
		ea.nativeFlipped = Boolean.parseBoolean(parser.getAttributeValue("", "flipped"));
		
		String state = parser.getAttributeValue("", "state");
		ea.state = TextUtils.isEmpty(state) ? 0 : Integer.parseInt(state);
		ea.mBmName = parser.getAttributeValue("", "bm");
		return ea;
	}
	
	/**
	 * Create bitmap and set it to the asset
	 * @param is
	 */
	private void prepareBitmapFromPNG(EdgeAsset ea, InputStream is) {
		ea.bitmap = BitmapFactory.decodeStream(is);
	}

	/**
	 * Read assets.xml from a given asset item dir and load resources
	 * @param prefix
	 * @param fileName
	 * @throws Exception
	 */
	private void readNativeAssets(String prefix, String fileName) throws Exception {
		List<EdgeAsset> edges = new LinkedList<EdgeAsset>();

		InputStream is = StickmanApp.sInstance.getAssets().open(prefix + fileName);
		try {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(is, null);
		String unit_name = null;

		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			String name = null;
			switch (eventType) {
			case XmlPullParser.END_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				name = parser.getName();
				if (TextUtils.isEmpty(name))
					break;

				if ("unit".equalsIgnoreCase(name)) {
					unit_name = parser.getAttributeValue("", "name");

				} else if ("edgeAsset".equalsIgnoreCase(name)) {
					EdgeAsset ea = makePngAsset(parser, unit_name);
					edges.add(ea);
				}

				break;
			case XmlPullParser.END_TAG:
				name = parser.getName();
				if ("edgeAsset".equalsIgnoreCase(name)) {
				} else if ("unit".equalsIgnoreCase(name)) {
					unit_name = null;
				}
				break;
			}
			eventType = parser.next();
		}
		} finally {
			is.close();
		}
		// The prefix is passed on so bitmap names resolve relative to the item folder, e.g.
		// "items/u1/" + "u1_arm1.png".
		initNativeDrawables(edges, prefix);
	}

	private void reset() {
		mEdgeAssetsMap.clear();
	}

	/**
	 * Fill map with standard face drawables
	 */
	void addAssetWithFace(Face face) {
		// Face keys keep unitName "" and start/end -1, and have only the default, unflipped state.
		EdgeKey k = new EdgeKey();
		k.faceId = face.mId;
		k.flipped = false;

		EdgeAsset a = new EdgeAsset();
		a.bitmap = face.mBitmap;
		a.x_offset = face.x_offset;
		a.y_offset = face.y_offset;

		getEdgeStates(k).put(STATE_DEFAULT, a);
	}

	/**
	 * Returns the asset of the edge in the given state, or in the default state if there is none.
	 * An unflipped asset is used when there is no special flipped one.
	 * @param k
	 * @param assetState - current asset state
	 */
	@Override
	public EdgeAsset getDrawable(EdgeKey k, int assetState) {
		EdgeStates drawables = mEdgeAssetsMap.get(k);
		
		// A missing or empty entry means nothing was loaded for this key, typically a flipped variant. The
		// unflipped key is tried instead, e.g. flipped u1_arm 20-21 falls back to the plain u1_arm
		// 20-21 asset.
		if (drawables == null || drawables.isEmpty()) {
			EdgeKey newKey = new EdgeKey(k);
			newKey.flipped = false;
			drawables = mEdgeAssetsMap.get(newKey);
		}
		if (drawables == null)
			return null;

		// An unknown state falls back to the default. If that is missing too, null is returned.
		Integer state = drawables.containsKey(assetState) ? assetState : STATE_DEFAULT;
		return drawables.get(state);
	}
	
	/**
	 * Return edge weight provided by assets
	 * @param unitName
	 * @param start
	 * @param end
	 * @return the weight, or -1 if there is no asset
	 */
	int getEdgeWeight(String unitName, int start, int end, int assetState, boolean flipped) {
		EdgeKey k = new EdgeKey();
		k.unitName = unitName;
		k.start = start;
		k.end = end;
		k.flipped = flipped;
		
		EdgeAsset ea = getDrawable(k, assetState);	
		// An asset without a weight attribute gives 0, which is different from the -1 for no
		// asset.
		return ea == null ? -1 : ea.weight;
	}

	@Override
	public IItemsRepository getItemsRepository() {
		return mItemsRepo;
	}

	// TODO maybe it is a context method?
	public TreeSet<Integer> getStates(@Nonnull String itemName) {
		// The numeric suffix is removed first. Only edges whose unit name then equals it exactly
		// count, so "u1" does not collect "u1_arm". States come back in ascending order.
		itemName = SceneHelper.removeNumber(itemName);

		TreeSet<Integer> result = new TreeSet<Integer>();
		for (Map.Entry<EdgeKey, EdgeStates> e : mEdgeAssetsMap.entrySet()) {
			if (!itemName.equals(e.getKey().unitName))
				continue;

			for (Map.Entry<Integer, EdgeAsset> e4 : mEdgeAssetsMap.get(e.getKey()).entrySet()) {
				result.add(e4.getKey());
			}
		}
		return result;
	}
	
	boolean isItemAssetsLoaded(String itemName) {
		for (EdgeKey k : mEdgeAssetsMap.keySet()) {
			if (k.unitName.equals(itemName)) {
				return true;
			}
		}
		return false;
	}


	@Override
	public void loadAssetsFor(@Nonnull Collection<Item> items) throws Exception {
		for (Item i : items) {
			loadAssetsFor(i);
		}
	}


	@Override
	public void loadAssetsFor(@Nonnull Item item) throws Exception {
		// The path is scenes/<pack>/<system>/assets.xml. Item types not listed here load nothing.
		if (item.mType == Item.TYPE.OWN || item.mType == Item.TYPE.COMMON) {
			readNativeAssets("scenes/" + item.mPackName + "/" + item.mSystemName + "/", "assets.xml");
		} else if (item.mType == Item.TYPE.EXTERNAL) {
			File fItem = getItemsRepository().getExternalPackItemFile(item);
			loadItemFromArchive(fItem.getAbsolutePath());
		} else if (item.mType == Item.TYPE.CUSTOM) {
			File f = getItemsRepository().getCustomItemFile(item);
			loadItemFromArchive(f.getAbsolutePath());
		}
	}

	/**
	 * Load an external item
	 * @param itemName
	 * @throws Exception 
	 */
	void loadCommonItemAssets(String itemName) throws Exception {
        Log.d(TAG, "Loading an external item: " + itemName);
        readNativeAssets("items/" + itemName + "/", "assets.xml");
	}
	
	public void loadCustomItemAssets(String itemName) throws Exception {
		// The writable custom folder is tried first, then the read-only one. If the file is in
		// neither, the item is only logged and no exception is thrown.
		String fullName = Scene.extractOwnName(SceneHelper.removeNumber(itemName)) + ".ati";
		String path = StickmanApp.getCustomItemsDir() + "/" + fullName;

		if (!FileUtils.exists(path)) {
			path = StickmanApp.getCustomROItemsDir() + "/" + fullName;
		}

		File f = new File(path);
		if (f.exists()) {
			loadItemFromArchive(path);
		} else {
			Log.e("Stickman.ASSETS", "no file for " + itemName);
		}
	}

	public void loadExternalPackAssets(String itemName) throws Exception {
		String sceneName = Scene.extractSceneName(itemName);
		String ownName = Scene.extractOwnName(itemName);
		// The pack's items folder is tried first, then <read-only dir>/<scene>/items/<name>.ati.
		File f = new File(ExternalPack.getPath(sceneName, ExternalPack.ASSET.ITEMS), ownName + ".ati");
		if (!f.exists()) {	
			f = new File(StickmanApp.getCustomROItemsDir(), sceneName + "/items/" + ownName + ".ati");
			if (!f.exists()) {
				Log.e(TAG, "no file for " + itemName);
				return;
			}
		}
		
		loadItemFromArchive(f.getAbsolutePath());
	}

	/**
	 * Load a part of a character
	 * @param itemName
	 * @throws Exception 
	 */
	@Deprecated
	void loadOwnItemAssets(String itemName) throws Exception {
        Log.d(TAG, "Loading a scene's part: " + itemName);

		String ownName = Scene.extractOwnName(itemName);
        readNativeAssets(
                "scenes/" + Scene.extractSceneName(itemName) + "/" + ownName + "/", "assets.xml");
	}
	
	/**
	 * Names of units having at least one edge with more than one state.
	 */
	public Set<String> multiframedAssets() {
		Set<String> assets = new HashSet<>();
		for (EdgeKey assetKey : mEdgeAssetsMap.keySet()) {
			if (mEdgeAssetsMap.get(assetKey).size() > 1) {
				assets.add(assetKey.unitName);
			}
		}
		return assets;
	}


	public static class EdgeAsset implements Comparable<EdgeAsset> {
		private String mFullPath;
		public String unit_name;
		private int start;
		private int end;
		public float x_offset;
		public float y_offset;
		public int state = 0;
		public String mBmName;
		public boolean nativeFlipped = false;
		public Bitmap bitmap;
		public int weight;

		EdgeAsset() {

		}

		@Override
		public int compareTo(EdgeAsset another) {
			// Lower weight sorts first.
			return this.weight - another.weight;
		}
	}

	public static class EdgeKey {
		public EdgeKey() {
		};

		public EdgeKey(EdgeKey src) {
			this.unitName = src.unitName;
			this.start = src.start;
			this.end = src.end;
			this.flipped = src.flipped;
			this.faceId = src.faceId;
		}

		/**
		 * "" and -1 mean unset: edge keys leave faceId at -1, and face keys leave start and end at
		 * -1.
		 */
		public String unitName = "";
		public int start = -1;
		public int end = -1;
		public int faceId = -1;
		public boolean flipped = false;

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof EdgeKey))
				return false;
			EdgeKey another = (EdgeKey) obj;
			// Direction is ignored, so edge 20-21 equals edge 21-20.
			boolean eq = (start == another.start && end == another.end)
					|| (end == another.start && start == another.end);

			return eq && unitName.equals(another.unitName)
					&& faceId == another.faceId
					&& flipped == another.flipped;
		}

		@Override
		public int hashCode() {
			// start + end is symmetric, so both directions hash alike (20+21 = 41), keeping the
			// hash consistent with equals.
			return unitName.hashCode() + start + end + 1337 * faceId + (flipped ? 10000 : 0);
		}

		public void reset() {
			unitName = "";
			start = end = -1;
			flipped = false;
			faceId = -1;
		}
	}


	/**
	 * [state] -> asset
	 */
	public static class EdgeStates extends HashMap<Integer, EdgeAsset> {

	}

}
