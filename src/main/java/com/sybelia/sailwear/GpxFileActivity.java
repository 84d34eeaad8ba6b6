/*
 * Lets an activity export and import GPX files through the system document pickers. startExportGpx
 * opens a create-document picker under request 401, and the chosen URI goes to the subclass's
 * saveGpxToUri. startImportGpx opens a content picker under request 400, and the picked URI is
 * passed to GpxImportDialogActivity. Every result first goes to RouteWaypointActivity's handler,
 * which uses codes 300 to 304.
 */
package com.sybelia.sailwear;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.sybelia.sailwear.rte_wpt_service.GpxImportDialogActivity;

public abstract class GpxFileActivity extends RouteWaypointActivity {
    /**
     * Receives the URI the user chose in the create-document picker; the subclass writes the GPX
     * data there.
     */
    protected abstract void saveGpxToUri(Uri uri);

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Runs first for every code, so the parent's 300 to 304 cases still fire; 400 and 401 must
        // stay clear of those codes.
        super.onActivityResult(requestCode, resultCode, resultData);
        switch (requestCode) {
            case 401:
                if (resultCode == Activity.RESULT_OK && resultData != null) {
                    saveGpxToUri(resultData.getData());
                }
                break;

            case 400:
                if (resultCode == Activity.RESULT_OK && resultData != null) {
                    Uri uri = resultData.getData();

                    Intent intent = new Intent(this, GpxImportDialogActivity.class);
                    // The import dialog reads the picked file's URI from the "GpxPath" extra.
                    intent.putExtra("GpxPath", uri);
                    startActivity(intent);
                }
                break;
        }
    }

    protected void startExportGpx(String routeName) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(getString(R.string.gpx_mime_type));

        // With no route name the picker gets no suggested title; a route named "Harbour" suggests
        // "Harbour.gpx".
        if (routeName != null)
            intent.putExtra(Intent.EXTRA_TITLE, routeName + ".gpx");

        startActivityForResult(intent, 401);
    }

    protected void startImportGpx() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Import accepts any type, unlike export, which sets the GPX MIME type from resources.
        intent.setType("*/*");
        startActivityForResult(intent, 400);
    }
}
