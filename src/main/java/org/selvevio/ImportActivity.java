/*
 * Offers mod import and mod management entry points that hand off to ModImport and ModManager, and
 * keeps ModImport attached only while the activity is resumed, forwarding activity results to it.
 */
package org.selvevio;

import android.app.NativeActivity;
import android.content.Intent;

public class ImportActivity extends NativeActivity {
    public void importModZip() {
        ModImport.open(this);
    }

    public void manageMods() {
        ModManager.open(this);
    }

    public String startMods(boolean active) {
        // Returns whatever ModManager.start gives, unchanged.
        return ModManager.start(this, active);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ModImport.attach(this);
    }

    @Override
    protected void onPause() {
        ModImport.detach(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Detaches again on destroy, covering the case where onPause did not detach.
        ModImport.detach(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Each result is forwarded with its raw request code, after the base class has handled it.
        ModImport.result(this, request, result, data);
    }
}
