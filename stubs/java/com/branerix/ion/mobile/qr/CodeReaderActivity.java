// Stand-in for the platform's QR code reader: the camera can't be had, so the code's text is typed and stored as settings do.
package com.branerix.ion.mobile.qr;

import com.branerix.ion.mobile.config.SettingsActivity;

public class CodeReaderActivity extends SettingsActivity {

    @Override
    protected String action() {
        return "Use code";
    }
}
