/*
 * Builds a one-level list dialog over the file system. showDirectory fills the shared adapter with
 * a ".." entry, the subfolders and the matching files, and sets the field directory at the same
 * time. The row renderer reads that field, so it must always match what the adapter holds. Each
 * tap either calls showDirectory again or asks the host activity whether the file can be opened.
 */
package com.sybelia.sailwear;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A file browser: lists the folders and the files with the given extensions, opens folders when
 * tapped, and hands a tapped file to the host activity (a FileSelectorListener) once the host can
 * open it. It starts in the folder last imported from.
 */
public class FileSelectorDialogFragment extends DialogFragment {

    public enum FileSelectorType { FileSelector }

    /**
     * canOpenDatabase is asked first, with the folder path and the file name. onFileSelected
     * follows only when it returns true, and only after the dialog is dismissed.
     */
    public interface FileSelectorListener {
        void onFileSelected(String filePath, String fileName);

        boolean canOpenDatabase(String filePath, String fileName);
    }

    private File directory;
    private ArrayAdapter<File> adapter;

    public static FileSelectorDialogFragment newInstance(FileSelectorType type, int okStringRes, int cancelStringRes,
                                                         int titleStringRes, int folderIconRes, int fileIconRes,
                                                         ArrayList<String> extensions) {
        FileSelectorDialogFragment fragment = new FileSelectorDialogFragment();
        Bundle args = new Bundle();
        args.putString("Type", type.name());
        // The order here fixes the indices that onCreateDialog reads back: 1 is the cancel label,
        // 2 the title, 3 the folder icon and 4 the file icon.
        args.putIntArray("Res", new int[] {okStringRes, cancelStringRes, titleStringRes, folderIconRes, fileIconRes});
        args.putStringArrayList("Extensions", extensions);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int[] res = requireArguments().getIntArray("Res");
        String lastPath = requireActivity().getPreferences(Context.MODE_PRIVATE)
                .getString(getString(R.string.pref_key_file_import_path), null);
        // A saved path that no longer exists, or that now names a file, falls back to external
        // storage.
        directory = lastPath != null && new File(lastPath).isDirectory() ? new File(lastPath)
                : Environment.getExternalStorageDirectory();
        adapter = new ArrayAdapter<File>(requireContext(), android.R.layout.simple_list_item_1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                File file = getItem(position);
                // The item is compared with the current directory when the row is drawn, so only
                // the parent entry shows as "..".
                view.setText(file.equals(directory.getParentFile()) ? ".." : file.getName());
                view.setCompoundDrawablesWithIntrinsicBounds(file.isDirectory() ? res[3] : res[4], 0, 0, 0);
                return view;
            }
        };
        ListView list = new ListView(requireContext());
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> onEntryClicked(adapter.getItem(position)));
        // This call must come after the adapter is created, since showDirectory clears and refills
        // it.
        showDirectory(directory);
        return new AlertDialog.Builder(requireContext())
                .setTitle(res[2])
                .setView(list)
                .setNegativeButton(res[1], null)
                .create();
    }

    private void showDirectory(File dir) {
        directory = dir;
        ArrayList<String> extensions = requireArguments().getStringArrayList("Extensions");
        adapter.clear();
        // A root folder has no parent, so it gets no ".." row.
        if (dir.getParentFile() != null) {
            adapter.add(dir.getParentFile());
        }
        // Names are lowercased before matching, so the extensions must be given in lower case, and
        // a folder always passes. listFiles returns null when the folder cannot be read, which
        // leaves only "..".
        File[] files = dir.listFiles(f -> f.isDirectory() || extensions.stream().anyMatch(e -> f.getName().toLowerCase().endsWith(e)));
        if (files != null) {
            // Folders sort before files, then by name ignoring case: {b.txt, Charts/, a.db}
            // becomes Charts/, a.db, b.txt.
            Arrays.sort(files, (a, b) -> a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1) : a.getName().compareToIgnoreCase(b.getName()));
            adapter.addAll(files);
        }
    }

    private void onEntryClicked(File file) {
        if (file.isDirectory()) {
            showDirectory(file);
            return;
        }
        // The host activity must implement FileSelectorListener, or this cast throws
        // ClassCastException.
        FileSelectorListener listener = (FileSelectorListener) requireActivity();
        String dir = file.getParent();
        if (listener.canOpenDatabase(dir, file.getName())) {
            dismiss();
            listener.onFileSelected(dir, file.getName());
        } else {
            Toast.makeText(requireContext(), getString(R.string.import_failed_uri_msg, file.getName()), Toast.LENGTH_LONG).show();
        }
    }
}
