/*
 * Runs as a short-lived activity that checks the runtime permissions passed in the "Perms" extra
 * and asks the user for any not yet granted. It finishes with RESULT_OK, carrying the names and a
 * matching array of grant states under "Perms" and "PermResults". A missing extra or an empty
 * answer ends it with RESULT_CANCELED and no data. permissionResults starts from the current grant
 * states and is patched by name once the request returns.
 */
package com.sybelia.sailwearlibrary;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class PermissionsActivity extends AppCompatActivity {

    private String[] permissions;
    private int[] permissionResults;

    /**
     * Linear search returning the first index whose name matches, or -1; depends on permissions
     * having been set in onCreate.
     */
    private int indexOfPermission(String p) {
        int i = 0;
        boolean stop = false;
        while(!stop) {
            if(i >= permissions.length) {
                i = -1;
                stop = true;
            }
            else if(permissions[i].equals(p)) {
                stop = true;
            }
            else {
                i++;
            }
        }
        return i;
    }

    private void finishWithResult(int result) {
        if(result == Activity.RESULT_OK) {
            Intent return_data = new Intent();
            return_data.putExtra("Perms", permissions);
            return_data.putExtra("PermResults", permissionResults);
            setResult(Activity.RESULT_OK, return_data);
        }
        else {
            setResult(Activity.RESULT_CANCELED);
        }

        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the permissions to be retrieved and send back result
        Intent intent = getIntent();
        if(intent != null && intent.hasExtra("Perms")) {

            permissions = intent.getStringArrayExtra("Perms");
            // Slot i always describes permissions[i]; permissions not yet granted start as DENIED
            // and keep that value unless the user's answer changes it.
            permissionResults = new int[permissions.length];

            // Collect the permissions not granted yet
            ArrayList<String> permissionsArray = new ArrayList<String>();
            for(int i = 0; i < permissions.length; i++) {

                if(ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    permissionsArray.add(permissions[i]);
                    permissionResults[i] = PackageManager.PERMISSION_DENIED;
                }
                else {
                    permissionResults[i] = PackageManager.PERMISSION_GRANTED;

                }
            }

            if(permissionsArray.size() > 0) {
                // Request code 1 is the only one onRequestPermissionsResult acts on.
                ActivityCompat.requestPermissions(this,
                        permissionsArray.toArray(new String[permissionsArray.size()]), 1);
            }
            else {
                // Everything already granted: returns at once without prompting.
                finishWithResult(Activity.RESULT_OK);
            }

        }
        else {
            finishWithResult(Activity.RESULT_CANCELED);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                                 String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0) {
                    // The parameter array shadows the field and holds only the requested subset,
                    // so each answer is mapped back to its slot in the full list by name.
                    for(int i = 0; i < permissions.length; i++) {
                        int retAt = indexOfPermission(permissions[i]);
                        if(retAt >= 0) {
                            permissionResults[retAt] = grantResults[i];
                        }
                    }

                    finishWithResult(RESULT_OK);

                } else {
                    finishWithResult(RESULT_CANCELED);

                }

                finish();
            }

        }
    }
}
