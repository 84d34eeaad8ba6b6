package com.sybelia.sailwear.map_tiles;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.sybelia.sailwear.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.util.List;

public class MbtilesFileActivity extends AppCompatActivity {
    private ImportTask importTask;
    private TextView progressText;

    private static void copyFile(File inputPath, File outputPath) throws IOException {

        InputStream in = new FileInputStream(inputPath);
        OutputStream out = new FileOutputStream(outputPath);

        try {
            FileChannel inChannel = ((FileInputStream)in).getChannel();
            FileChannel outChannel = ((FileOutputStream)out).getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } finally {
            in.close();
            out.close();
        }
    }

    private static void writeStreamToFile(InputStream input, File file) throws IOException {
        OutputStream output = null;
        try {
            output = new FileOutputStream(file);

            byte[] buffer = new byte[4 * 1024]; // Adjust if you want
            int bytesRead;
            while ((bytesRead = input.read(buffer)) > 0) {
                output.write(buffer, 0, bytesRead);
            }
        }
        catch (Exception ex){
            if (file.exists())
                file.delete();
        }finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void copyIntoMapsDir(Context context, File file){
        transferToMapsDir(context, file, false, null);
    }

    private static File getMapsDir(@NonNull Context context) {
        File mapsDir = new File(context.getExternalFilesDir(null), context.getString(R.string.maps_ext_dir));
        if (!mapsDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            if (!mapsDir.mkdir())
                mapsDir = null;
        }
        return mapsDir;
    }

    public static File[] listMapFiles(@NonNull Context context){
        File[] files = new File[0];
        File mapsDir = getMapsDir(context);
        if (mapsDir != null) {
            File[] listed = mapsDir.listFiles();
            if (listed != null)
                files = listed;
        }
        return files;
    }

    public static File getMapFile(@NonNull Context context, @NonNull String filename){
        File mapsDir = getMapsDir(context);
        if (mapsDir != null && mapsDir.exists() && mapsDir.isDirectory()){
            return new File(mapsDir, filename);
        }
        return null;
    }

    private void handleImportUri(Uri fileuri){
        String filename = null;
        Uri importUri = null;
        String scheme = fileuri.getScheme();

        if (scheme.equals(ContentResolver.SCHEME_FILE)) {
            List<String> pathSegments = fileuri.getPathSegments();
            if (pathSegments.size() > 0)
                filename = pathSegments.get(pathSegments.size() -1);
        }else if (scheme.equals(ContentResolver.SCHEME_CONTENT)){
            Cursor returnCursor = getContentResolver().query(fileuri,
                    new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (returnCursor != null) {
                // Read the display name from the first row of the Cursor
                int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (returnCursor.moveToFirst() && nameIndex >= 0)
                    filename = returnCursor.getString(nameIndex);
                returnCursor.close();
            }
        }
        //Verify file name is MBTiles
        if (filename != null) {
            int extContent = filename.lastIndexOf(".");
            if (extContent != -1) {
                if (filename.substring(extContent).equalsIgnoreCase(".mbtiles")) {
                    importUri = fileuri;
                }
            }
        }else if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
            //Content without a display name is accepted anyway
            filename = getString(R.string.import_unknown_name);
            importUri = fileuri;
        }
        if (importUri == null){
            Toast.makeText(this, getString(R.string.import_failed_uri_msg, filename != null ? filename : getString(R.string.import_unknown_name)), Toast.LENGTH_LONG)
                    .show();
            finish();
        }
        else{
            final String fname = filename;
            final Uri uri = importUri;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setTitle(R.string.import_uri_title);
            builder.setMessage(getString(R.string.import_mbtiles_uri_msg, filename));
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Keep only the last path component so the copy stays inside the cache dir
                    importTask = new ImportTask(new File(getCacheDir(), new File(fname).getName()));
                    importTask.execute(uri);
                }
            });
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    public static boolean isSqliteFile(String path){
        File f = new File(path);
        if(f.exists() && f.canRead()){
            try {
                FileReader fr = new FileReader(f);
                char buf[] = new char[16];
                fr.read(buf, 0, 16);
                String str = String.valueOf(buf);
                fr.close();
                return str.equals("SQLite format 3\u0000");
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
        return false;
    }

    private static void moveFile(File src, File dest) throws IOException {
        if (!src.renameTo(dest)){
            copyFile(src, dest);
            //noinspection ResultOfMethodCallIgnored
            src.delete();
        }
    }

    public static void moveIntoMapsDir(Context context, File src, WeakReference<MbtilesFileActivity> ref){
        transferToMapsDir(context, src, true, ref);
    }

    private void showDuplicateDialog(final File file){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.existing_mbtile_title);
        builder.setMessage(getString(R.string.duplicate_alert_msg, file.getName()));
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                copyIntoMapsDir(getApplicationContext(), file);
                finish();
            }
        });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.show();
    }

    private static void transferToMapsDir(@NonNull final Context context, @NonNull final File src,
                                          final boolean move, final WeakReference<MbtilesFileActivity> ref){
        final File mapsDir = getMapsDir(context);
        if (mapsDir == null || !(mapsDir.exists() && mapsDir.isDirectory()) || !src.exists())
            return;
        final File dest = new File(mapsDir, src.getName());
        Runnable moveTask = new Runnable() {
            @Override
            public void run() {
                try {
                    if (move)
                        moveFile(src, dest);
                    else
                        copyFile(src, dest);
                } catch (IOException ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    // A partial copy is no chart: it is removed, and the failure is shown.
                    //noinspection ResultOfMethodCallIgnored
                    dest.delete();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, context.getString(R.string.import_failed_uri_msg, src.getName()), Toast.LENGTH_LONG)
                                    .show();
                        }
                    });
                }
                if (ref != null) { // Called from the import activity, close it once the transfer is done
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Activity activity = ref.get();
                            if (activity != null)
                                activity.finish();
                        }
                    });
                }
            }
        };
        //Perform transfer on background thread
        Thread moveThread = new Thread(moveTask);
        moveThread.start();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_import);
        ProgressBar progressBar = findViewById(R.id.import_progress);
        progressText = findViewById(R.id.import_progress_text);
        progressText.setText(R.string.importing_mbtiles);
        setFinishOnTouchOutside(false);

        Intent startIntent = getIntent();
        if (startIntent != null){
            //If launched by another app to import a file, this action is expected.
            if (Intent.ACTION_VIEW.equals(startIntent.getAction())){
                Uri fileUri = startIntent.getData();
                handleImportUri(fileUri);
            }else if (startIntent.hasExtra("MbtilesUri")){
                //Launched with the file URI passed as an extra
                Uri fileUri = startIntent.getParcelableExtra("MbtilesUri");
                handleImportUri(fileUri);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (importTask != null && importTask.getStatus() != AsyncTask.Status.FINISHED){
            importTask.cancel(true);
        }
    }

    @Override
    public void onBackPressed() {
        //Cannot be cancelled while import is in progress
    }

    private class ImportTask extends AsyncTask<Uri, Void, File>{

        File file;

        ImportTask(File file){
            this.file = file;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected File doInBackground(Uri... uris) {
            Uri uri = uris[0];
            if (file.exists()) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
            try {
                InputStream stream = getContentResolver().openInputStream(uri);
                writeStreamToFile(stream, file);
            } catch (IOException e) {
                if (file.exists())
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
            }
            return file;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(File file) {
            if (file.exists()) {
                if (isSqliteFile(file.getAbsolutePath())) {
                    File mapsDir = getMapsDir(getApplicationContext());
                    if (mapsDir != null) {
                        File dest = new File(mapsDir, file.getName());
                        if (!dest.exists())
                            moveIntoMapsDir(getApplicationContext(), file, new WeakReference<>(MbtilesFileActivity.this)); //TODO: Move activity finish to here?
                        else
                            showDuplicateDialog(file);
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.import_failed_uri_msg, file.getName()), Toast.LENGTH_LONG)
                                .show();
                        finish();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.import_mbtiles_bad_type_uri_msg, file.getName()), Toast.LENGTH_LONG)
                            .show();
                    file.delete();
                    finish();
                }
            }else{
                Toast.makeText(getApplicationContext(), getString(R.string.import_failed_uri_msg, file.getName()), Toast.LENGTH_LONG)
                        .show();
                finish();
            }
        }
    }
}
