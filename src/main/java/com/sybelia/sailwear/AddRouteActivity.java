/*
 * Lets the user build or edit a route: a name plus an ordered list of route waypoints shown in a
 * list that can be reordered by dragging. Waypoints arrive one at a time from
 * ChooseWaypointActivity through onActivityResult, and each one is then opened in a rounding
 * dialog. A long press starts an action mode that offers edit or delete for that row. Saving
 * returns a Route in the "Route" result extra. When the launching intent carries a "Route", its
 * name and waypoints fill the screen and the title switches to edit mode. Waypoints survive
 * recreation under the "Waypoints" saved-state key.
 */
package com.sybelia.sailwear;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.sybelia.sailwearlibrary.Route;
import com.sybelia.sailwearlibrary.RouteWaypoint;
import com.sybelia.sailwearlibrary.SailwearApp;
import com.sybelia.sailwearlibrary.Waypoint;

import java.util.ArrayList;
import java.util.List;

public class AddRouteActivity extends AppCompatActivity
   {
   private EditText routeName;
   private List<RouteWaypoint> waypoints;
   private WaypointAdapter adapter;
   private TouchInterceptor waypointList;
   private Button previewButton;
   private FloatingActionButton fab;

   /**
    * Position of the row that was long-pressed to start the action mode; the edit and delete
    * actions read it, and it only has meaning while actionMode is non-null.
    */
   private int selectedPosition;
   /**
    * Non-null while the contextual action bar is showing. It is cleared in onDestroyActionMode,
    * and the long-click listener checks it so a second long press cannot start another mode.
    */
   private ActionMode actionMode;

   /**
    * Moves the dragged item by removing it and then inserting it at the target index, so the index
    * is applied after removal. For example, moving from 0 to 2 in [A,B,C] gives [B,C] and then
    * [B,C,A].
    */
   private TouchInterceptor.DropListener dragListener = new TouchInterceptor.DropListener() {
      @Override
      public void onDrop(int from, int to) {
         RouteWaypoint item = adapter.getItem(from);
         adapter.remove(item);
         adapter.insert(item, to);
      }
   };

   /**
    * While the contextual bar is open, rows are disabled, dragging is switched off and the add
    * button is hidden; onDestroyActionMode restores all three.
    */
   private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

      @Override
      public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
         switch (item.getItemId()) {
            case R.id.menu_edit:
               editWaypoint(selectedPosition);
               mode.finish();
               return true;
            // Removes the item by position from the list handed to the adapter, then notifies the
            // adapter. The preview button turns off once the last waypoint is gone.
            case R.id.menu_delete:
               waypoints.remove(selectedPosition);
               adapter.notifyDataSetChanged();
               previewButton.setEnabled(!adapter.isEmpty());
               mode.finish();
               return true;
            default:
               return false;
         }
      }

      @Override
      public boolean onCreateActionMode(ActionMode mode, Menu menu) {
         MenuInflater inflater = mode.getMenuInflater();
         inflater.inflate(R.menu.add_rte, menu);
         // Disabling rows and dropping the drop listener stops clicks and drags from shifting
         // positions while selectedPosition is still in use.
         adapter.setItemsEnabled(false);
         adapter.notifyDataSetChanged();
         waypointList.setDropListener(null);
         fab.hide();
         return true;
      }

      @Override
      public void onDestroyActionMode(ActionMode mode) {
         // Clears the gray selector set on long press, so no row stays highlighted after the mode
         // ends.
         waypointList.setSelector(new ColorDrawable(Color.TRANSPARENT));
         adapter.setItemsEnabled(true);
         adapter.notifyDataSetChanged();
         waypointList.setDropListener(dragListener);
         fab.show();
         actionMode = null;
      }

      @Override
      public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
         return false;
      }
   };

   /**
    * Strips '/' from typed or pasted route-name text and shows a toast for each slash removed.
    * When the source is a SpannableStringBuilder it is edited in place and returned; otherwise a
    * new string is built from the characters that are kept.
    */
   private InputFilter nameFilter = new InputFilter() {
      @Override
      public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
         if (source instanceof SpannableStringBuilder) {
            SpannableStringBuilder sourceBuilder = (SpannableStringBuilder)source;
            // Walking backwards keeps the indices of characters not yet visited valid after each
            // delete. For example, "a/b/" with end 4 deletes index 3 and then index 1, leaving
            // "ab".
            for (int i = end - 1; i >= start; i--) {
               char currentChar = source.charAt(i);
               if (currentChar == '/') {
                  sourceBuilder.delete(i, i + 1);
                  Toast.makeText(AddRouteActivity.this, getString(R.string.add_rte_name_invalid_char), Toast.LENGTH_SHORT).show();
               }
            }
            return source;
         }
         else {
            StringBuilder filteredStringBuilder = new StringBuilder();
            for (int i = start; i < end; i++) {
               char currentChar = source.charAt(i);
               if (currentChar != '/') {
                  filteredStringBuilder.append(currentChar);
               }
               else {
                  Toast.makeText(AddRouteActivity.this, getString(R.string.add_rte_name_invalid_char), Toast.LENGTH_SHORT).show();
               }
            }
            return filteredStringBuilder.toString();
         }
      }
   };

   // Firebase
   private FirebaseAnalytics analytics;

   /**
    * Builds a new ArrayList of the adapter's items in their displayed order, as Route and
    * putParcelableArrayList take. The list is new, but the RouteWaypoint objects in it are the
    * same ones the adapter holds.
    */
   private ArrayList<RouteWaypoint> copyWaypoints() {
      ArrayList<RouteWaypoint> waypoints = new ArrayList<>();
      for (int i = 0; i < adapter.getCount(); i++) {
         waypoints.add(adapter.getItem(i));
      }
      return waypoints;
   }

   /**
    * Checks for at least one waypoint and then for a non-empty name, and shows an alert for the
    * first check that fails. Only when both pass does it set RESULT_OK with the route and finish.
    */
   private void saveRoute() {
      if (adapter.getCount() > 0) {
         if (routeName.getText().toString().length() > 0) {
            Intent result = new Intent();
            result.putExtra("Route", new Route(routeName.getText().toString(), copyWaypoints()));
            setResult(RESULT_OK, result);
            finish();
            // Analytics are logged only when SailwearApp reports ready. The event tells edit from
            // add by comparing the current title with the edit-route title that onCreate sets.
            if (SailwearApp.isReady()) {
               // Firebase
               Bundle params = new Bundle();
               params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Course");
               if (getTitle().toString().equals(this.getString(R.string.title_activity_edit_route))) {
                  params.putString(FirebaseAnalytics.Param.ITEM_ID, "edit-course");
                  params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Edit Course");
               }
               else {
                  params.putString(FirebaseAnalytics.Param.ITEM_ID, "add-course");
                  params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Add Course");
               }
               analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
            }
         }
         else {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.add_name_alert_title);
            alert.setMessage(R.string.add_rte_name_alert_msg);
            alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
               }
            });
            alert.create().show();
         }
      }
      else {
         AlertDialog.Builder alert = new AlertDialog.Builder(this);
         alert.setTitle(R.string.add_rte_no_wpts_alert_title);
         alert.setMessage(R.string.add_rte_no_wpts_alert_msg);
         alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
         });
         alert.create().show();
      }
   }

   /**
    * Opens a single-choice dialog preselected on the waypoint's current rounding. List rows map to
    * Rounding by ordinal, so R.array.roundings has to follow the enum's order.
    */
   private void editWaypoint(final int position) {
      final RouteWaypoint waypoint = adapter.getItem(position);
      int rounding = waypoint.getRounding().ordinal();
      AlertDialog.Builder alert = new AlertDialog.Builder(this);
      alert.setTitle(getString(R.string.rounding_dialog) + " " + waypoint.getName());
      alert.setSingleChoiceItems(R.array.roundings, rounding, null);
      alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();

            // No item listener was passed, so the choice is read from the dialog's list when OK is
            // pressed; checking the third row gives values()[2]. The waypoint is changed in place,
            // and the adapter is notified so the row redraws.
            int selectedRounding = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
            RouteWaypoint.Rounding rounding = RouteWaypoint.Rounding.values()[selectedRounding];
            waypoint.setRounding(rounding);
            adapter.notifyDataSetChanged();
         }
      });
      alert.show();
   }

   public void addWaypoint(View view) {
      Intent addWptIntent = new Intent(this, ChooseWaypointActivity.class);
      // Request code 1 is the one onActivityResult matches.
      startActivityForResult(addWptIntent, 1);
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == 1) {
         if (resultCode == RESULT_OK) {
            Bundle extras = data.getExtras();
            if (extras != null) {
               Waypoint newWpt = extras.getParcelable("Waypoint");
               // The chosen waypoint is appended with rounding NONE, and its rounding dialog opens
               // at once for the new last row.
               adapter.add(new RouteWaypoint(newWpt, RouteWaypoint.Rounding.NONE));
               editWaypoint(adapter.getCount() - 1);
               previewButton.setEnabled(!adapter.isEmpty());
            }
         }
      }
   }

   /**
    * Finishes without setting a result, so the caller receives RESULT_CANCELED.
    */
   public void onCancel(View view) {
      finish();
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.add_route);

      // Firebase
      analytics = FirebaseAnalytics.getInstance(this);

      routeName = findViewById(R.id.rte_name);
      routeName.setFilters(new InputFilter[] { nameFilter });
      previewButton = findViewById(R.id.btn_preview);
      waypointList = findViewById(R.id.wpt_list);
      waypointList.setDropListener(dragListener);
      waypointList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            editWaypoint(position);
         }
      });
      waypointList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
         @Override
         public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Leaves the long press unconsumed while an action mode is already open.
            if (actionMode != null) {
               return false;
            }

            actionMode = startActionMode(actionModeCallback);
            waypointList.setSelector(new ColorDrawable(Color.GRAY));
            view.setSelected(true);
            selectedPosition = position;
            return true;
         }
      });
      registerForContextMenu(waypointList);

      waypoints = new ArrayList<>();
      adapter = new WaypointAdapter(this, R.layout.wpt_list_item_drag, waypoints);
      waypointList.setAdapter(adapter);

      // In edit mode the name and waypoints are filled in only on first creation. On recreation
      // the waypoints come back from the saved "Waypoints" list below, which keeps them from being
      // added twice.
      Bundle extras = getIntent().getExtras();
      if (extras != null) {
         Route route = extras.getParcelable("Route");
         if (route != null) {
            // Leave the soft keyboard state unchanged in edit mode
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
            setTitle(R.string.title_activity_edit_route);

            if (savedInstanceState == null) {
               routeName.setText(route.getName());
               adapter.addAll(route.getWaypoints());
            }
         }
      }

      if (savedInstanceState != null) {
         // Leave the soft keyboard state unchanged when restoring saved state
         getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);

         // The key is missing when the list was empty at save time, because onSaveInstanceState
         // only writes it for a non-empty list.
         if (savedInstanceState.containsKey("Waypoints")) {
            List<RouteWaypoint> savedWaypoints = savedInstanceState.getParcelableArrayList("Waypoints");
            adapter.addAll(savedWaypoints);
         }
      }
      // Preview is enabled only when there is at least one waypoint, matching the check in
      // onPreviewCourse.
      previewButton.setEnabled(!adapter.isEmpty());
      // The action-mode callbacks hide and show fab, so it has to be assigned before any long
      // press can happen.
      this.fab = findViewById(R.id.fab);
   }

   public void onOk(View view) {
      saveRoute();
   }

   public void onPreviewCourse(View view) {
      if (adapter.getCount() > 0) {
         Intent previewIntent = new Intent(getApplicationContext(), CoursePreviewActivity.class);
         // Unlike saveRoute, preview does not require a name, so the route may carry an empty one.
         previewIntent.putExtra("Route", new Route(routeName.getText().toString(), copyWaypoints()));
         startActivity(previewIntent);
      }
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      // An empty list is not saved, so restore simply starts with no waypoints.
      if (adapter.getCount() > 0) {
         outState.putParcelableArrayList("Waypoints", copyWaypoints());
      }
      super.onSaveInstanceState(outState);
   }
}
