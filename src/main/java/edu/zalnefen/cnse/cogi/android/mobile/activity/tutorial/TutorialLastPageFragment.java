/*
 * Final tutorial page that either sends the user to registration or simply closes the tutorial,
 * depending on whether the current user already has an account. The fragment registers itself as
 * the service proxy's listener in onCreate, binds while resumed and unbinds on pause.
 * updateButtons re-reads the user whenever it runs, switching the main button's label and the
 * visibility of the "no thanks" button. The hasAccount flag is reset on each resume and only
 * becomes true after a connected check finds an account.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.tutorial;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.cogi.android.mobile.activity.account.CurrentUserSelectorActivity;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiServiceProxy;

public class TutorialLastPageFragment extends TutorialFragment implements CogiServiceProxy.Listener {
    private TextView getAccountButton;
    private View noThanksButton;

    /**
     * Read by the get-account click handler. While it is false, a click opens registration before
     * closing the tutorial.
     */
    private boolean hasAccount = false; // flag to track if the user has set up an account

    private final CogiServiceProxy cogiService = new CogiServiceProxy();

    /**
     * Puts the last-page layout under ARG_LAYOUT_ID, the key inherited from TutorialFragment, so
     * this page is set up like the others but with its own layout.
     */
    public static TutorialFragment newInstance() {
        TutorialLastPageFragment f = new TutorialLastPageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_LAYOUT_ID, R.layout.tutorial_3);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered before any bind in onResume, so the connected callback already reaches this
        // fragment.
        cogiService.setListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        getAccountButton = (TextView)v.findViewById(R.id.get_account);
        getAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tutorial activity finishes in both cases. Without an account, the
                // registration activity is started first with the register action.
                if (! hasAccount) {
                    Intent intent = new Intent(getActivity(), CurrentUserSelectorActivity.class);
                    intent.setAction("com.cogi.curusrslctr.register");
                    startActivity(intent);
                }

                getActivity().finish();
            }
        });

        noThanksButton = v.findViewById(R.id.no_thanks);
        noThanksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Not linked if they don't have an account...yet
        hasAccount = false;

        // If the proxy is not yet connected, the following updateButtons leaves the buttons
        // unchanged, and onCogiServiceConnected runs it again once the connection exists.
        cogiService.bind(getActivity());

        updateButtons();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Paired with the bind in onResume, so the proxy is bound only while the page is resumed.
        cogiService.unbind(getActivity());
    }

    /**
     * Does nothing unless connected. With an account, the label becomes the platform "OK" and "no
     * thanks" is hidden; otherwise the get-account label is shown along with "no thanks". A
     * RemoteException leaves both buttons and the flag as they were.
     */
    void updateButtons() {
        boolean connected = cogiService.isConnected();
        try {
            if (connected) {
                User user = cogiService.getCurrentUser();
                if (user != null && user.hasAccount()) {
                    hasAccount = true;
                    getAccountButton.setText(getString(android.R.string.ok));
                    noThanksButton.setVisibility(View.GONE);
                } else {
                    hasAccount = false;
                    getAccountButton.setText(getString(R.string.get_account));
                    noThanksButton.setVisibility(View.VISIBLE);
                }
            }
        } catch (RemoteException e) {
            // Ignored
        }
    }

    @Override
    public void onCogiServiceConnected() {
        updateButtons();
    }

    @Override
    public void onCogiServiceDisconnected() {
        // Noop
    }
}
