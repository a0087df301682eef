/*
 * Builds the about screen: it inflates the layout, fills text lines with the app name and
 * installed version, a fixed contact address, a build label and an emulator marker, and then wires
 * five buttons. Two buttons open dialogs, one opens a help web page and two open store pages
 * through helpers. The nested LicenseDialog shows the open-source license text that the Play
 * Services utility returns, and falls back to a string resource when it returns null.
 */
package com.gmail.rupimanager.rupimanager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gmail.rupimanager.rupimanager.demo.R;
import com.gmail.rupimanager.rupimanager.storage.Logger;
import com.google.android.gms.common.GooglePlayServicesUtil;

/**
 * A simple {@link android.support.v4.app.Fragment} subclass.
 */
public class AboutFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Logger.logMethodEntry();

        final View view = inflater.inflate(R.layout.fragment_about, container, false);

        final TextView lineVersion = view.findViewById(R.id.lineVersion);
        final TextView lineEmail   = view.findViewById(R.id.lineEmail);

        String packageName = getActivity().getPackageName();
        try {
            // Flags 0 ask only for basic package data, which includes versionName; for appName "X"
            // and versionName "1.2" the line reads "X V 1.2".
            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(packageName, 0);
            // Any lookup failure is swallowed, so the version line keeps whatever text the layout
            // gives it.
            lineVersion.setText(ApplicationRupiManager.appName + " V " + packageInfo.versionName);
        } catch (Exception ignored) {
        }

        lineEmail.setText("contact@mailhost.example");

        // With Logger.enabled set, the label below becomes "Free version (ads) F046 DEBUGGABLE".
        String s;

        // Version identification
        s = "Free version (ads) F046";
        // The debug marker is added only when Logger.enabled is set.
        s = Logger.enabled ? (s + " DEBUGGABLE") : s;
        ((TextView) view.findViewById(R.id.lineEmpty1)).setText(s);

        // Emulator identification
        String key = ApplicationRupiManager.isEmulator ? "EMULATOR":"";
        ((TextView) view.findViewById(R.id.lineEmpty2)).setText(key);


        // Uses the activity's support fragment manager, not a child manager, with the same tag as
        // the help dialog below.
        view.findViewById(R.id.buttonMapsLegal).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                new LicenseDialog().show(getActivity().getSupportFragmentManager(), "ActivityRupiManagerDialog");
            }
        });

        view.findViewById(R.id.buttonRupiManagerHelp).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The system chooses which app handles the https URI through ACTION_VIEW.
                startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://helpsite.example/site/help/")));
            }
        });

        view.findViewById(R.id.buttonHelp1).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                HtmlDialog htmlDialog = new HtmlDialog();
                // setContent is static, so title and file name are stored on the class before show
                // and are not carried by this instance.
                HtmlDialog.setContent(getActivity().getString(R.string.lbl_rupimanager_quick_help),
                        getActivity().getString(R.string.filename_help_main_html));
                htmlDialog.show(getActivity().getSupportFragmentManager(), "ActivityRupiManagerDialog");
            }
        });

        view.findViewById(R.id.buttonGetFullVersion).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Full-version and demo store pages are opened by two separate helpers on the
                // application class.
                ApplicationRupiManager.openStorePage(getActivity());
            }
        });


        view.findViewById(R.id.buttonGPA).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                        ApplicationRupiManager.openDemoStorePage(getActivity());
            }
        });


        return view;
    }


    // Google Play Services license info
    public static class LicenseDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String message;
            // Returns a formatted string containing licensing information, or null if no licensing is required.
            message = GooglePlayServicesUtil.getOpenSourceSoftwareLicenseInfo(
                    getActivity().getApplicationContext());

            // no licensing info available
            if (message == null)
                message = getActivity().getString(R.string.msg_warning_googleplayservicesutil);


            // The message is plain text, so multi-line license content shows as one scrolling
            // block.
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.lbl_legal_notices);
            builder.setMessage(message);

            return builder.create();
        }
    }

}
