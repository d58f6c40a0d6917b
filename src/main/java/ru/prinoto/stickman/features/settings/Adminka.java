/*
 * Screen that lists the purchase ids stored in PurchaseDatabase, with a delete button on each row.
 * A header spinner picks an id from a fixed catalog, and its Add button inserts that id. The list
 * is a CursorAdapter over queryAllPurchasedItems. The spinner's selection is kept in mId for the
 * Add button. The database is opened in onCreate and closed in onDestroy.
 */
package ru.prinoto.stickman.features.settings;

import android.app.ListActivity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.lansatro.animation2.R;

import java.util.Arrays;
import java.util.List;

import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.billing_core.PurchaseDatabase;
import ru.prinoto.stickman.units.manifest.Manifest;

public class Adminka extends ListActivity implements AdapterView.OnItemSelectedListener {

	ListAdapter mAdapter;
	
	SceneManager mSceneManager = SceneManager.getInstance();
	PurchaseDatabase mPurchaseDatabase;
	CatalogAdapter mSpinAdapter;
	private String mId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mPurchaseDatabase = new PurchaseDatabase(this);
		Cursor cursor = mPurchaseDatabase.queryAllPurchasedItems();
		// Hands the cursor's lifecycle to the activity, so it follows the activity's stop and
		// restart.
		startManagingCursor(cursor);
		mAdapter = new CursorAdapter(this, cursor, true) {

			@Override
			public void bindView(View v, Context context, Cursor c) {
				// Each row shows the _id column, which is also the key passed to deletePurchase.
				final String id = c.getString(c.getColumnIndex("_id"));
				((TextView) v.findViewById(R.id.adm_tw)).setText(id);
				((Button) v.findViewById(R.id.adm_del)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Deletes this row's purchase by id, then tells the list its data is
						// invalid.
						mPurchaseDatabase.deletePurchase(id);
						notifyDataSetInvalidated();
					}
				});
			}

			@Override
			public View newView(Context context, Cursor cursor, ViewGroup parent) {
				return LayoutInflater.from(Adminka.this).inflate(R.layout.adminka_elem, null);
			}
		};
		
		View header = LayoutInflater.from(this).inflate(R.layout.aminka_header, null);
		
		Spinner spinner = (Spinner) header.findViewById(R.id.adm_sel);
		Button add = (Button) header.findViewById(R.id.adm_add);
		
		mSpinAdapter = new CatalogAdapter(this);
		spinner.setAdapter(mSpinAdapter);
		spinner.setOnItemSelectedListener(this);
		
		add.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Inserts whichever catalog id onItemSelected last stored, then reloads the
				// manifest so the unlock takes effect.
				mPurchaseDatabase.insertPurchase(mId);
				Manifest.getInstance().requestReload();
			}
		});
		
		// The header is added before setAdapter, which ListView required on older platform
		// versions.
		getListView().addHeaderView(header);
		
		getListView().setAdapter(mAdapter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		mPurchaseDatabase.close();
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Maps the spinner index to its catalog key, for example position 0 to "all".
		mId = mSpinAdapter.getItem(position);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		return;
	}
	
	/**
	 * Spinner adapter filled once with the six fixed catalog keys, in list order.
	 */
	private class CatalogAdapter extends ArrayAdapter<String> {
		
		private List<String> mCatalog = Arrays.asList("all", "christmas", "newstickman", "editor", "lansatro.pc", "combo_rigid");
		
		public CatalogAdapter(Context context) {
			super(context, android.R.layout.simple_spinner_item);
			for (String key : mCatalog) {
				add(key);
			}
			setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		}
		
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			View v = super.getDropDownView(position, convertView, parent);
			// Copies isEnabled onto the dropdown row; with no override here every entry stays
			// enabled.
			v.setEnabled(isEnabled(position));
			return v;
		}
	}
}
