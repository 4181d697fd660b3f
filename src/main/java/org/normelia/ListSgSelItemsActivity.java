/*
 * Shows an array of strings from the launching intent as a list. It takes the title from the
 * "label" extra and positions the list at a given index. When an item is tapped, it returns that
 * item's text with RESULT_OK and finishes.
 */
package org.normelia;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.normelia.prefs.Preferences;

/**
 * Just an auxiliary activity to show a list with items.
 */

public class ListSgSelItemsActivity extends ListActivity {

    public final static String LABEL = "label";
    /**
     * The same key carries the starting index (int) in and the chosen text (String) out.
     */
    public final static String SEL_ITEM = "selItem";
    public final static String LIST_ITEMS = "listItems";

    private String [] itemsArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        Preferences.init( this );

        setTitle( getIntent().getExtras().getString("label" ) );
        
		itemsArray = getIntent().getExtras().getStringArray( LIST_ITEMS );
		setListAdapter( new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, itemsArray) );
		// Bundle.getInt returns 0 when SEL_ITEM is absent, so the list starts at the top.
		setSelection( getIntent().getExtras().getInt( SEL_ITEM ) );
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
        Intent intentResult = new Intent();
        // The item's text is returned, not its position.
        intentResult.putExtra( SEL_ITEM, itemsArray[position] );
        setResult(RESULT_OK, intentResult);
        finish();
    }

}
