/*
 * Shows one checkbox per entry of itemNames, with select-all and clear-all buttons and an action
 * button labelled textBtn. Subclasses must call setItemNames and setTextBtn before onCreate
 * reaches fillItems, and they override doTasks. isAnySelection and getSelectedItems read the
 * checked boxes back from the layout. The activity finishes itself whenever it is paused.
 */
package org.normelia.executors.generaltasks;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.normelia.R;

public class ListTasksActivity extends Activity {
  /**
   * After fillItems runs, this array holds, in the same order, the checkboxes that itemsLayout
   * contains.
   */
  protected CheckBox[] itemsChecks;
  private LinearLayout itemsLayout;
  protected String[] itemNames;
  private CharSequence textBtn;
  protected LinearLayout pluginLayout;
  protected ProgressBar progressBar;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.list_sel_items);

    progressBar = findViewById(R.id.progBar);

    itemsLayout = findViewById(R.id.items);
    itemsLayout.setKeepScreenOn(true);
    Button doBtn = findViewById(R.id.doBtn);
    doBtn.setText(textBtn);

    // itemNames must be non-null by this point, or fillItems fails when it reads the length.
    fillItems();

    Button selAll = findViewById(R.id.selAll);
    selAll.setOnClickListener(new View.OnClickListener() {
      public void onClick(View arg0) {
        for (CheckBox item : itemsChecks)
          item.setChecked(true);
      }
    });

    Button clearAll = findViewById(R.id.clearAll);
    clearAll.setOnClickListener(new View.OnClickListener() {
      public void onClick(View arg0) {
        for (CheckBox item : itemsChecks)
          item.setChecked(false);
      }
    });
  }

  protected void fillItems() {
    // Every call replaces all the checkboxes, so earlier check marks are lost.
    itemsChecks = new CheckBox[itemNames.length];
    itemsLayout.removeAllViews();
    for (int i = 0; i < itemNames.length; i++) {
      itemsChecks[i] = new CheckBox(this);
      itemsChecks[i].setText(itemNames[i]);
      itemsLayout.addView(itemsChecks[i]);
    }
  }

  public void setItemNames(String[] itemNames) {
    this.itemNames = itemNames;
  }

  public void setTextBtn(CharSequence textBtn) {
    this.textBtn = textBtn;
  }

  /**
   * This default does nothing; subclasses such as CleaningActivity override it.
   */
  public void doTasks(View v) {
  }

  protected void onPause() {
    super.onPause();
    // Leaving the screen ends the activity, so returning to it builds a fresh list.
    finish();
  }

  protected boolean isAnySelection() {
    int count = itemsLayout.getChildCount();
    for (int i = 0; i < count; i++) {
      // This cast depends on itemsLayout holding only the checkboxes that fillItems added.
      CheckBox cb = (CheckBox) itemsLayout.getChildAt(i);
      if (cb.isChecked())
        return true;
    }
    Toast.makeText(this, R.string.select_at_least_one_item, Toast.LENGTH_LONG).
        show();
    return false;
  }

  protected List<String> getSelectedItems() {
    int count = itemsLayout.getChildCount();
    List<String> selItems = new ArrayList<>();
    for (int i = 0; i < count; i++) {
      CheckBox cb = (CheckBox) itemsLayout.getChildAt(i);
      if (cb.isChecked())
        selItems.add(cb.getText().toString());
    }
    return selItems;
  }
}
