/*
 * Lists the files returned by MbtilesFileActivity.listMapFiles and lets the user pick, delete or
 * import one. Tapping a row stores that file as the chart preference and asks the hosting
 * NoaaChartsCatalogActivity to show it. A long press records selectedPosition and opens a
 * contextual action mode. Its delete action reads that position, refuses to remove the file
 * currently saved as the chart, and otherwise asks for confirmation. The load button opens the
 * system picker and forwards the chosen Uri to MbtilesFileActivity, and the list is rebuilt on
 * each resume.
 */
package com.sybelia.sailwear.map_tiles;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.sybelia.sailwear.R;
import com.sybelia.sailwear.SailWearPhoneApplication;
import com.sybelia.sailwear.map_tiles.json_models.FileOrMetadataPrefModel;
import com.sybelia.sailwearlibrary.SailwearApp;
import com.sybelia.sailwearlibrary.RawResourceReader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OfflineChartCatalogFragment extends BaseChartFragment {
    private FirebaseAnalytics analytics;

    private FileListAdapter adapter;
    /**
     * This is non-null while the delete mode is showing. onDestroyActionMode resets it, and the
     * long-press listener checks it so only one mode runs at a time.
     */
    private ActionMode actionMode;
    /**
     * Set by the long-press handler and read by the delete action.
     */
    private int selectedPosition;
    private Button loadButton;

    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.choose_race, menu);
            adapter.setEnabled(false);
            adapter.notifyDataSetChanged();
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu needed no update.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int id = item.getItemId();
            if (id == R.id.menu_delete) {
                final File file = adapter.getItem(selectedPosition);
                // Reads the saved chart choice as JSON and falls back to the bundled
                // metadata_50000_1 resource when no choice is stored.
                String metadataString = SailWearPhoneApplication.getInstance().getPreferences().getString(getString(R.string.pref_key_chart_online_metadata), RawResourceReader.readRawResource(getResources(), R.raw.metadata_50000_1));
                FileOrMetadataPrefModel model = new Gson().fromJson(metadataString, FileOrMetadataPrefModel.class);
                // Only a file-type choice with the same absolute path blocks deletion; an online
                // choice never does.
                if (model.isIsfile() && model.getFilepath().equals(file.getAbsolutePath())) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(R.string.mbtiles_in_use);
                    builder.setMessage(getString(R.string.mbtiles_in_use_msg, file.getName()));
                    builder.setIcon(android.R.drawable.ic_dialog_alert);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    builder.show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(R.string.delete_mbtiles);
                    builder.setMessage(getString(R.string.delete_item_msg, file.getName()));
                    builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            file.delete();
                            adapter.remove(file);
                            // The analytics event is sent only when SailwearApp.isReady() returns
                            // true.
                            if (SailwearApp.isReady()) {
                                Bundle params = new Bundle();
                                params.putString("content_type", "Mbtiles");
                                params.putString("item_id", "delete-mbtiles");
                                params.putString("item_name", "Mbtiles Delete");
                                analytics.logEvent("select_content", params);
                            }
                        }
                    });

                    builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    builder.setIcon(android.R.drawable.ic_dialog_alert);
                    builder.show();
                }
                // The mode ends right after the dialog is shown, before the user answers. The
                // dialog listeners hold their own reference to file, so they no longer depend on
                // selectedPosition.
                mode.finish();
                return true;
            }
            // Other menu items are left unhandled.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clears the gray selector set by the long press and re-enables the load button and
            // the rows. Nulling actionMode lets the next long press start a new mode.
            getListView().setSelector(new ColorDrawable(Color.TRANSPARENT));
            loadButton.setEnabled(true);
            adapter.setEnabled(true);
            adapter.notifyDataSetChanged();
            actionMode = null;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.offline_chart_catalog, container, false);
        // Kept in a field because the delete confirmation logs to it later.
        analytics = FirebaseAnalytics.getInstance(getContext());

        loadButton = view.findViewById(R.id.btn_load_mbtiles);
        setHasOptionsMenu(true);
        return view;
    }

    private void populateList() {
        final List<File> files = new ArrayList<>();
        // Arrays.asList returns a fixed-size view, so copying it into an ArrayList gives the
        // adapter a list that supports the removal done after a delete.
        files.addAll(Arrays.asList(MbtilesFileActivity.listMapFiles(getContext())));
        adapter = new FileListAdapter(getContext(),
                android.R.layout.simple_list_item_1, files);
        setListAdapter(adapter);
    }

    private void setupListeners() {
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = adapter.getItem(position);
                FileOrMetadataPrefModel model = new FileOrMetadataPrefModel();
                model.setIsfile(true);
                model.setFilepath(file.getAbsolutePath());
                saveChartPreference(model);
                FragmentActivity activity = getActivity();
                if (activity != null && activity instanceof NoaaChartsCatalogActivity) {
                    ((NoaaChartsCatalogActivity) activity).showCurrentChart(getString(R.string.offline_chart), file.getName());
                }
            }
        });
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A second long press while the mode is open is ignored, and returning false
                // leaves the event unconsumed.
                if (actionMode != null) {
                    return false;
                }
                // Import stays disabled while a row is selected for deletion; onDestroyActionMode
                // re-enables it.
                loadButton.setEnabled(false);
                actionMode = getActivity().startActionMode(actionModeCallback);
                getListView().setSelector(new ColorDrawable(Color.GRAY));
                view.setSelected(true);
                selectedPosition = position;
                return true;
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFilePicker();
            }
        });
        setupListeners();
        populateList();
    }

    @Override
    public void onResume() {
        // The list is rebuilt on each resume, so a file imported through MbtilesFileActivity
        // appears when the user comes back.
        populateList();
        super.onResume();
    }

    void openFilePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        // Request code 1 marks the picker result that onActivityResult handles.
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            // -1 is Activity.RESULT_OK, so a cancelled pick or a null Intent does nothing. The
            // chosen Uri goes to MbtilesFileActivity under the MbtilesUri extra with request code
            // 2.
            if (resultCode == -1) {
                if (data != null) {
                    Uri uri = data.getData();
                    Intent intent = new Intent(getContext(), MbtilesFileActivity.class);
                    intent.putExtra("MbtilesUri", uri);
                    startActivityForResult(intent, 2);
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.chart_search_options, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        // The shared chart menu is inflated but its search item is hidden, because this fragment
        // attaches no search listener.
        item.setVisible(false);
    }
}
